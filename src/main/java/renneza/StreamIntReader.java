/*
 * Reads two bytes per value and rebuilds a signed 16-bit number, low byte first.
 */
package renneza;

import java.io.IOException;
import java.io.InputStream;

import app.renneza.zip.IntStreamReader;

/**
 * Reads the values written by StreamIntEncoder: 16-bit two's complement, low byte first. At the end
 * of the stream eof is set and 0 is returned.
 */
public class StreamIntReader extends IntStreamReader {

    public StreamIntReader(InputStream input) {
        super(input);
    }

    @Override
    public int readValue() throws IOException {
        int low = input.read();
        // A missing second byte also counts as the end, so a trailing odd byte is dropped.
        int high = low < 0 ? -1 : input.read();
        if (high < 0) {
            eof = true;
            return 0;
        }
        // The short cast restores the sign: bytes 0xFE, 0xFF give 0xFFFE, which is -2.
        return (short) ((high << 8) | low);
    }
}
