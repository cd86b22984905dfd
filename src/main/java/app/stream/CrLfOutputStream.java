/*
 * Filters bytes so that every LF leaves as a CR LF pair, without doubling a CR that is already
 * present.
 */
package app.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Writes a bare LF as CR LF.
public final class CrLfOutputStream extends FilterOutputStream {
    /**
     * True right after a CR is written. It persists across calls, so a CR ending one buffer and an
     * LF starting the next still form a single pair.
     */
    private boolean needNewLine = false;

    public CrLfOutputStream(OutputStream stream) {
        super(stream);
    }

    @Override
    public synchronized void write(int value) throws IOException {
        // Trace: "a\nb" writes a, CR, LF, b. In "\r\n" the CR sets the flag, so the LF passes
        // through unchanged.
        switch (value) {
            case 10:
                if (!this.needNewLine) {
                    this.out.write(13);
                    break;
                }
                break;
            case 13:
                this.needNewLine = true;
                this.out.write(13);
                return;
        }
        this.needNewLine = false;
        this.out.write(value);
    }

    @Override
    public synchronized void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        // Writes exactly length bytes from offset, each through write(int) so the translation
        // applies.
        int i = offset;
        int remaining = length;
        while (true) {
            remaining--;
            if (length <= 0) {
                return;
            }
            write(buffer[i]);
            i++;
            length = remaining;
        }
    }
}
