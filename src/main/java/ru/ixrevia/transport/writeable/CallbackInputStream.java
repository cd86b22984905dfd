/*
 * Wraps an InputStream and forwards reads, skips, marks and available to it unchanged. It also
 * runs an optional callback once the wrapped stream has closed. WriteableDocument uses it to close
 * the ParcelFileDescriptor behind a FileInputStream when the reader closes the stream.
 */
package ru.ixrevia.transport.writeable;

import java.io.IOException;
import java.io.InputStream;

public class CallbackInputStream extends InputStream {
    private final InputStream stream;
    /**
     * May be null, in which case close only closes the wrapped stream.
     */
    private final InputCloseCallback closeCallback;

    public CallbackInputStream(InputStream stream, InputCloseCallback closeCallback) {
        this.stream = stream;
        this.closeCallback = closeCallback;
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        // The wrapped stream is closed before the callback runs; if this close throws, the
        // callback is skipped.
        stream.close();
        if (closeCallback != null) closeCallback.onClose();
    }

    @Override
    public synchronized void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return stream.read(b);
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return stream.skip(n);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    public interface InputCloseCallback {
        void onClose() throws IOException;
    }
}
