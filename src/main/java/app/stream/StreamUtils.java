/*
 * Stream and socket helpers. closeQuietly closes a socket and ignores its IOException. copyStream
 * pumps bytes from input to output until end of stream, reporting progress after each write and
 * wrapping any failure together with the count copied so far.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.net.io.CopyStreamException;

public final class StreamUtils {
    private StreamUtils() {
    }

    public static void closeQuietly(Socket closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * streamSize is only passed on to the listener, and copying stops at end of input regardless
     * of it. Returns the total bytes written.
     */
    public static final long copyStream(InputStream input, OutputStream output, int bufferSize, long streamSize, CopyProgressListener listener, boolean flush) throws CopyStreamException {
        // A zero or negative size falls back to 1024-byte chunks.
        if (bufferSize <= 0) {
            bufferSize = 1024;
        }
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        while (true) {
            try {
                int n = input.read(buffer);
                if (n == -1) {
                    return total;
                }
                if (n == 0) {
                    // No bytes available for the buffer; fall back to a single-byte read.
                    int b = input.read();
                    if (b < 0) {
                        return total;
                    }
                    output.write(b);
                    // With flush set, every chunk is pushed through immediately, at the cost of
                    // one flush per read.
                    if (flush) {
                        output.flush();
                    }
                    total++;
                    if (listener != null) {
                        listener.onCopyProgress(total, 1, streamSize);
                    }
                } else {
                    output.write(buffer, 0, n);
                    if (flush) {
                        output.flush();
                    }
                    total += n;
                    // For reads of 1024 then 300 bytes, the listener gets (1024, 1024, size) and
                    // then (1324, 300, size).
                    if (listener != null) {
                        listener.onCopyProgress(total, n, streamSize);
                    }
                }
            } catch (IOException e) {
                // The byte count up to the failure travels with the exception, so a caller knows
                // how much reached the output.
                throw new CopyStreamException("IOException caught while copying.", total, e);
            }
        }
    }
}
