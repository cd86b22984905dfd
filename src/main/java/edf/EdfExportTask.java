/*
 * Runs an EDF+ export off the main thread and reports the outcome through a callback on the main
 * thread. doInBackground asks the source for the header and writes it. It then pulls one record
 * from next for each block the header counts, writes every lead's samples, and publishes a
 * progress fraction after each record. The returned object carries the outcome, and onPostExecute
 * dispatches on its type to onSaved, onError or onCancel. The config from withFtpConfig is read
 * only when the result is delivered.
 */
package edf;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

import app.logging.Logger;

import format.BlockSource;
import format.LeadHeader;
import format.SignalData;
import format.SignalHeader;

import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.transport.writeable.IWriteableDocument;
import ru.ixrevia.transport.writeable.WriteableDocument;

/**
 * Writes a recording as an EDF+ file into the document on a background thread: the header from
 * the source's createBlock, then as many data records as the header counts. The result is the
 * document, an Exception, or null when cancelled (the partial file is then deleted).
 */
public class EdfExportTask extends AsyncTask<Object, Float, Object> {
    private final Context context;
    private final WriteableDocument document;
    private final BlockSource source;
    private final Callback callback;
    private FtpConfig ftpConfig;

    public EdfExportTask(Context context, WriteableDocument document, BlockSource source, Callback callback) {
        // Keeping the application context means the background work holds no reference to the
        // activity that started it.
        this.context = context.getApplicationContext();
        this.document = document;
        this.source = source;
        this.callback = callback;
    }

    /**
     * The config comes back as the second argument of onSaved.
     */
    public EdfExportTask withFtpConfig(FtpConfig ftpConfig) {
        this.ftpConfig = ftpConfig;
        return this;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            SignalHeader header = source.createBlock();
            LeadHeader[] leads = header.getLeadHeaders();
            // SignalHeader leaves the count at -1 until it is set; with -1 the loop below writes
            // no records at all.
            int count = header.getBlockCount();
            // The stream is closed, and its buffer flushed, by try-with-resources before the
            // cancel check below can delete the document.
            try (OutputStream os = new BufferedOutputStream(document.openOutputStream(context))) {
                header.writeTo(os);
                for (int block = 0; block < count; block++) {
                    // Cancellation is checked only between records, so a record is never left half
                    // written.
                    if (isCancelled()) {
                        break;
                    }
                    SignalData[] signals = source.next();
                    // Signals are matched to lead headers by position, so next must return at
                    // least leads.length entries; a shorter array throws, and the exception
                    // becomes the task's result.
                    for (int i = 0; i < leads.length; i++) {
                        // Each signal is written with its header's sample count, so the record
                        // size always matches the header even when a SignalData holds fewer
                        // samples.
                        signals[i].writeTo(os, leads[i].getSampleCount());
                    }
                    // Block index 4 of 10 gives (4 + 1) / 10 = 0.5, so the last record reports
                    // 1.0.
                    publishProgress((float) (block + 1) / count);
                }
            }
            if (isCancelled()) {
                document.delete(context);
                return null;
            }
            return document;
        } catch (Exception e) {
            Log.e("EdfExportTask", e.getMessage(), e);
            Logger.logException(e);
            return e;
        }
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        callback.onDocumentProgress(values[0]);
    }

    @Override
    protected void onCancelled() {
        callback.onCancel();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof IWriteableDocument) {
            callback.onSaved((IWriteableDocument) result, ftpConfig);
        } else if (result instanceof Exception) {
            callback.onError((Exception) result);
        } else {
            callback.onCancel();
        }
    }

    public interface Callback {
        void onDocumentProgress(float value);

        void onSaved(IWriteableDocument document, Object extra);

        void onError(Exception e);

        void onCancel();
    }
}
