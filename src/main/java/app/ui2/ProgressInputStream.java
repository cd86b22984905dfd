package app.ui2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reports cumulative bytes read to the listener after every read call, including the final
 * end-of-stream call.
 */
public class ProgressInputStream extends InputStream {

    private final InputStream stream;
    private final ProgressListener listener;
    private long total;
    private long bytesRead;

    public ProgressInputStream(
            InputStream stream,
            ProgressListener listener,
            long total
    ) {
        this.stream = stream;
        this.listener = listener;
        this.total = total;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public int read() throws IOException {
        int v = stream.read();
        // A result of -1 means end of stream and adds nothing to the count.
        if (v >= 0) {
            bytesRead++;
        }
        listener.onProgress(bytesRead, total);
        return v;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int i = stream.read(b, off, len);
        if (i > 0) {
            bytesRead += i;
        }
        listener.onProgress(bytesRead, total);
        return i;
    }

}
