/*
 * Runs the export on an AsyncTask. doInBackground copies archive entries group by group into a zip
 * opened on the target document and checks for cancellation after each group; onPostExecute then
 * routes the returned object to the ExportListener. Cancellation can come from the cancelled flag
 * or from AsyncTask.cancel, and either way the partial output is closed and the document deleted.
 * The object given to setListener is handed back untouched through onSaved.
 */
package app.ecg.export;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.logging.Logger;
import app.util.NumberFormatter;

import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserInfo2;
import ru.ixrevia.ecgdongle.model.ResearchInfo;
import ru.ixrevia.transport.writeable.IWriteableDocument;

/**
 * Copies the .hea, .dat and .txt entries of the research's lanlavik archive into the target
 * document, then adds a research.ixf header. The result passed to onPostExecute is the document,
 * an Exception, or null when cancelled.
 */
public class ExportTask extends AsyncTask<Object, Object, Object> {
	final Context appContext;
	
	final Research research;
	final ResearchInfo dongle;
	final ExportListener exportListener;
				
	/**
	 * Checked only between entry groups, so a group that is being copied finishes before
	 * cancellation takes effect.
	 */
	volatile boolean cancelled = false;
	private volatile Object listener;
	private IWriteableDocument document;

	public ExportTask(Context context, Research research,
			IWriteableDocument document, ResearchInfo dongle,
			ExportListener exportListener) {
		this.appContext = context.getApplicationContext();
		this.research = research;
		this.dongle = dongle;
		this.exportListener = exportListener;
		this.document = document;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		// Only the first file of the research is read, and it must be a LanlavikFile.
		File lanlavikFile = new File(((LanlavikFile) research.getFiles().get(0)).getPath());
		try {
			ZipFile zipFile = new ZipFile(lanlavikFile); 
			ZipOutputStream zos = new ZipOutputStream(document.openOutputStream(appContext));
			
			// 1. copy other files to ZIP
			copyEntries(zipFile, zos, findEntries(zipFile, ".hea"));
			if (finishIfCancelled(zipFile, zos))
				return null;
			copyEntries(zipFile, zos, findEntries(zipFile, ".dat"));
			if (finishIfCancelled(zipFile, zos))
				return null;
			copyEntries(zipFile, zos, findEntries(zipFile, ".txt"));
			if (finishIfCancelled(zipFile, zos))
				return null;
			
			// 2. write header to ZIP
			writeHeader(zos, dongle, research);
			
			zos.close();
			zipFile.close();
			return document;
		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
			Logger.logException(ex);
			// The exception becomes the task result, and onPostExecute reports it through onError.
			return (Object)ex;
		}
	}

	private boolean finishIfCancelled(ZipFile zipFile, ZipOutputStream zos) throws IOException {
		// Both flags are checked. After AsyncTask.cancel, Android calls onCancelled instead of
		// onPostExecute. When only the local flag is set, the null returned still reaches
		// onPostExecute, which also ends in onCancel.
		if (cancelled || isCancelled()) {
			finishDocument(zos);
			zipFile.close();
			return true;
		}
		return false;
	}

	void copyStream(InputStream is, OutputStream os) throws IOException {
		byte data[] = new byte[1024];
		int count;
		// Copies in 1024-byte chunks and stops when read returns 0 or -1.
		while ((count = is.read(data)) > 0) {
		       os.write(data, 0, count);
		}
	}
	
	void copyEntries(ZipFile zipFile, ZipOutputStream zos,
			List entries) throws IOException {
		
		for (Iterator i = entries.iterator(); i.hasNext();) {
			final ZipEntry icEntry = (ZipEntry) i.next();
			InputStream is = zipFile.getInputStream(icEntry);
			// A fresh entry that carries only the name lets ZipOutputStream set its own
			// compression, sizes and CRC instead of using the source entry's.
			zos.putNextEntry(new ZipEntry(icEntry.getName()));
			copyStream(is, zos);
			zos.closeEntry();
			is.close();
		}
	} 
	
	void finishDocument(ZipOutputStream zos) throws IOException {
		zos.close();
		document.delete(appContext);
	}
	
	List findEntries(ZipFile zipFile, String extension) {
		Enumeration entries = zipFile.entries();
		
		final List matchingEntries = new ArrayList();
		
		while (entries.hasMoreElements()) {
			ZipEntry icEntry = (ZipEntry) entries.nextElement();
			// Directories are skipped, and the suffix test is case-sensitive; matches keep archive
			// order, and an empty list makes copyEntries do nothing.
			if (icEntry.isDirectory())
				continue;
			if (icEntry.getName().endsWith(extension)) {
				matchingEntries.add(icEntry);
			}
		}

		return matchingEntries;
	}

	void writeHeader(ZipOutputStream zos, UserInfo2 owner,
			Research research)
			throws IOException {
		
		zos.putNextEntry(new ZipEntry("research.ixf")); 
		
		// Written as key=value lines under a [CardFile] section; Locale.US keeps digits
		// independent of the device locale.
		zos.write("[CardFile]\n".getBytes());
		zos.write("Source=ECGDongle\n".getBytes());
		zos.write(String.format(Locale.US, "Sex=%d\n",
				owner.getSex().ordinal()).getBytes());
		
		final long startTime = research.getStartTime();
		// Day, month and two-digit year, each two digits and separated by dots, all taken from the
		// same millisecond startTime; Time uses 24-hour hours and minutes.
		zos.write(String.format(Locale.US, "Date=%td.%tm.%ty\n",
				startTime,
				startTime,
				startTime
				).getBytes());
		zos.write(String.format(Locale.US, "Time=%tH:%tM\n",
				startTime,
				startTime
				).getBytes());
		zos.write("DateFormat=0\n".getBytes());
		// Optional keys are left out entirely when their value is null, while Comments is always
		// written and is left empty when there is no nickname.
		if (owner.getBirthDate() != null)
			zos.write(String.format(Locale.US, "BornYear=%d\n",
					owner.getBirthDate().getYear()
					).getBytes());
		zos.write(String.format(Locale.US, "Height=%d\n",
				owner.getHeight()
				).getBytes());
		zos.write(String.format(Locale.US, "Weight=%s\n",
				NumberFormatter.formatDecimal(owner.getScale(), 3)
				).getBytes());
		zos.write(String.format(Locale.US, "Name=%s\n",
				owner.getName()
				).getBytes());
		if (owner.getAddress() != null)
			zos.write(String.format(Locale.US, "BioType=%s\n",
					owner.getAddress()
					).getBytes());
		if (owner.getComment() != null)
			zos.write(String.format(Locale.US, "Breed=%s\n",
					owner.getComment()
					).getBytes());
		if (owner.getNickname() == null)
			zos.write("Comments=\n".getBytes());
		else
			zos.write(String.format("Comments=%s\n",
					owner.getNickname()
					).getBytes());
		zos.closeEntry();
	}

	public static interface ExportListener {
		void onError(Exception e);
		void onCancel();
		void onSaved(IWriteableDocument exportedDocument, Object listener);
	}

	public ExportTask setListener(Object pdfableObject) {
		this.listener = pdfableObject;
		return this;
	}

	
	@Override
	protected void onCancelled() {
		exportListener.onCancel();
	}
	@Override
	protected void onPostExecute(Object result) {
		// Dispatches by runtime type: a document means success, an Exception means failure, and
		// anything else means cancelled, in practice the null from a cancellation check.
		if (result instanceof IWriteableDocument)
			exportListener.onSaved((IWriteableDocument) result, listener);
		else if (result instanceof Exception)
			exportListener.onError((Exception) result);
		else
			exportListener.onCancel();
	}

}
