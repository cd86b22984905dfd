/*
 * Writes a text report into a zipped, timestamped document and then offers that document for
 * sharing. The report holds log entries, exceptions, extra text and lines from a LogReader. share
 * opens the document, passes its stream to writeLogs and closes it, then pauses briefly and hands
 * the document to the share launcher.
 */
package app.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import app.logging.LogEntry;
import app.logging.LogReader;
import ru.ixrevia.transport.writeable.DocumentIntentLauncher;
import ru.ixrevia.transport.writeable.MediaKind;
import ru.ixrevia.transport.writeable.WriteableDocument;
import ru.ixrevia.transport.writeable.WriteableDocumentBuilder;

public class LogExporter {
    private final Context context;

    public LogExporter(Context context) {
        this.context = context;
    }

    /**
     * The name is prefixed report_ with a timestamp, in the ECG subdirectory, with extension log,
     * and zipped.
     */
    public static WriteableDocument buildDocument(Context context) {
        return new WriteableDocumentBuilder(context, MediaKind.Document).setTimestampedName("report_")
                .setSubDirectory("ECG").setExtension("log")
                .setZipped(true).build();
    }

    public static void clearLog(Context context) {
    }

    /**
     * Sections come in order: entries, exceptions, a blank line, the additional text, then reader
     * lines for catLogNum. A null or empty list skips its section, and the stream is flushed but
     * left open.
     */
    public static void writeLogs(OutputStream stream, List exceptions, List entries, String additionalLog, LogReader logReader, int catLogNum) throws IOException {
        Writer wr = new OutputStreamWriter(stream);
        PrintWriter writer = new PrintWriter(wr);

        if (entries != null && entries.size() > 0) {
            writer.println("LogEntries:");

            // Holding the list's monitor while iterating blocks other code that synchronizes on
            // the same list from changing it mid-write.
            synchronized (entries) {
                Iterator iterator = entries.iterator();
                while(iterator.hasNext()) {
                    LogEntry entry = (LogEntry)iterator.next();
                    writer.println(entry.toString());
                }
            }

            writer.println();
        }

        if (exceptions != null && exceptions.size() > 0) {
            writer.println("Exceptions:");
            Iterator iterator = exceptions.iterator();
            while(iterator.hasNext()) {
                Throwable exc = (Throwable)iterator.next();

                writer.print(exc.getClass().getCanonicalName());
                writer.print(" ");
                writer.print(exc.getMessage());
                exc.printStackTrace(writer);
                writer.println();
            }
        }

        writer.println();

        if (additionalLog != null) {
            writer.println("AdditionalLog:");
            writer.println(additionalLog);
            writer.println();
        }

        LogReader logReader1 = logReader;
        // Without a reader, a DeviceInfo supplies the lines.
        if (logReader == null)
            logReader1 = new DeviceInfo();

        writer.write("\n\n\nCatLog:\n");

        Iterator iterator = logReader1.readLines(catLogNum).iterator();
        while(iterator.hasNext()) {
            String line = (String)iterator.next();
            writer.println(line);
        }

        wr.flush();
    }

    public void share(List exceptions, List entries, String additionalLog, LogReader logReader, int catLogNum) {
        clearLog(context);
        WriteableDocument logFile = buildDocument(context);
        try {
            OutputStream s = logFile.openOutputStream(context);
            // Mirrors try-with-resources by hand: a close failure after a write failure is added
            // as suppressed, not thrown in its place.
            Throwable throwable = null;
            try {
                writeLogs(s, exceptions, entries, additionalLog, logReader, catLogNum);
            } catch (Throwable t) {
                throwable = t;
                throw t;
            } finally {
                if (s != null) {
                    if (throwable != null) {
                        try {
                            s.close();
                        } catch (Throwable t) {
                            throwable.addSuppressed(t);
                        }
                    } else {
                        s.close();
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException is handled here, with a log line and a short toast; other
            // throwables propagate out of share.
            Log.e("dongleTransport", "share: ", e);
            Toast.makeText(context, "Error creating log: " + e, Toast.LENGTH_SHORT).show();
        }
        // Waits up to 500 ms on this object's monitor before sharing; an interrupt ends the wait
        // and is ignored.
        synchronized (this) {
            try {
                this.wait(500);
            } catch (InterruptedException e) {
            }
        }
        DocumentIntentLauncher.instance.shareDocument(context, logFile);
    }
}
