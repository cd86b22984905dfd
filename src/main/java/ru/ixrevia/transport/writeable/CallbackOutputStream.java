/*
 * Wraps an OutputStream, forwards writes and flushes to it, and runs an optional callback after
 * the wrapped stream is flushed and closed. WriteableDocument uses it to finish a write.
 */
package ru.ixrevia.transport.writeable;

import java.io.IOException;
import java.io.OutputStream;

public class CallbackOutputStream extends OutputStream {
    private final OutputStream stream;
    private final OutputCloseCallback closeCallback;

    public CallbackOutputStream(OutputStream stream, OutputCloseCallback closeCallback) {
        this.stream = stream;
        this.closeCallback = closeCallback;
    }

    @Override
    public void close() throws IOException {
        // The callback runs only after flush and close succeed, so the written data is complete
        // when it fires.
        stream.flush();
        stream.close();
        if (closeCallback != null) closeCallback.onClose();
    }

    @Override
    public void flush() throws IOException {
        stream.flush();
    }

    @Override
    public void write(int b) throws IOException {
        stream.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        stream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        stream.write(b, off, len);
    }

    public interface OutputCloseCallback {
        void onClose();
    }
}
