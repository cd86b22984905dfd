/*
 * Packs each value into two bytes, low byte first, in a 4096-byte buffer. The buffer goes to the
 * stream when the next pair would not fit and at finish.
 */
package renneza;

import java.io.IOException;
import java.io.OutputStream;

import app.renneza.zip.IntStreamEncoder;

/**
 * Writes each value as a 16-bit two's complement number, low byte first (format "16"). Values
 * outside the short range keep only their low 16 bits. Bytes are collected in a small buffer, so
 * finish must be called before the stream is closed.
 */
public class StreamIntEncoder extends IntStreamEncoder {
    private final byte[] pending = new byte[4096];
    private int pendingCount = 0;

    public StreamIntEncoder(OutputStream out) {
        super(out);
    }

    @Override
    protected void writeValue(int value) throws IOException {
        // Flushes before writing the pair, so a value is never split. Because 4096 is even the
        // buffer fills exactly: after 2048 values pendingCount is 4096 and the next write flushes
        // first.
        if (pendingCount + 2 > pending.length) {
            flushPending();
        }
        pending[pendingCount++] = (byte) (value & 0xff);
        // Shifting and then masking keeps bits 8..15. For example, -2 (0xFFFFFFFE) is written as
        // 0xFE then 0xFF.
        pending[pendingCount++] = (byte) ((value >> 8) & 0xff);
    }

    private void flushPending() throws IOException {
        if (pendingCount > 0) {
            out.write(pending, 0, pendingCount);
            pendingCount = 0;
        }
    }

    /**
     * Writes the buffered values and flushes; the stream itself stays open.
     */
    @Override
    public void finish() throws IOException {
        flushPending();
        out.flush();
    }
}
