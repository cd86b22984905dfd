/*
 * Static front for one pluggable LogBackend: every static method other than setBackend forwards to
 * the installed backend and does nothing while none is set. Each one copies the volatile field
 * into a local first, so a concurrent setBackend cannot swap or clear it between the null check
 * and the call.
 */
package app.logging;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Logger {

    /**
     * Operations a logger implementation provides; BaseLogger implements all of them except
     * logMessage.
     */
    public interface LogBackend {
        void log2(String message);

        void recordException(Throwable exception, Map customData, int logBufferLimit);

        void writeTo(OutputStream stream)throws IOException;

        void logMessage(String message);

        void sendException(Context context, Exception exception, int logBufferLimit);

        void sendReport(Context context, String str);

        void onStart();

        void onStop();
    }

    /**
     * Null means logging is off; setBackend(null) turns it off again.
     */
    private static volatile LogBackend backend = null;

    public static void log(String message) {
        LogBackend l = backend;
        if (l != null) {
            l.log2(message);
        }
    }

    public static void start() {
        LogBackend l = backend;
        if (l != null) {
            l.onStart();
        }
    }

    public static void stop() {
        LogBackend l = backend;
        if (l != null) {
            l.onStop();
        }
    }

    /**
     * Records the exception with no extra data and no device log lines.
     */
    public static void logException(Throwable exception) {
        recordException(exception, null, 0);
    }

    /**
     * Wraps the single key/value pair in a new map; no map is built when no backend is set.
     */
    public static void logWithKeyValue(Throwable exc, String keyValue, String value, int bottomLogLines) {
        LogBackend l = backend;
        if (l != null) {
            Map data = new HashMap();
            data.put(keyValue, value);
            l.recordException(exc, data, bottomLogLines);
        }
    }

    public static void logWithData(Throwable exc, Map data) {
        recordException(exc, data, 0);
    }

    public static void recordException(Throwable exception, Map customData, int maxLines) {
        LogBackend l = backend;
        if (l != null) {
            l.recordException(exception, customData, maxLines);
        }
    }

    /**
     * Writes nothing to the stream when no backend is set.
     */
    public static void writeLogs(OutputStream destination) throws IOException {
        LogBackend l = backend;
        if (l != null) {
            l.writeTo(destination);
        }
    }

    public static void setBackend(LogBackend newBackend) {
        backend = newBackend;
    }

    public static void sendMessage(String message) {
        LogBackend l = backend;
        if (l != null) {
            l.logMessage(message);
        }
    }

    public static void sendException(Context context, Exception ex, int bottomLogLines) {
        LogBackend l = backend;
        if (l != null) {
            l.sendException(context, ex, bottomLogLines);
        }
    }

    public static void sendReport(Context context, String extra) {
        LogBackend l = backend;
        if (l != null) {
            l.sendReport(context, extra);
        }
    }
}
