/*
 * Abstract source of int values whose subclasses set eof; readValues fills a caller's array until
 * it is full or eof turns true.
 */
package app.renneza.zip;

import java.io.IOException;
import java.io.InputStream;

public abstract class IntStreamReader {

    protected final InputStream input;
    protected boolean eof;

    public IntStreamReader(InputStream input) {
        this.input = input;
    }

    public abstract int readValue() throws IOException;

    /**
     * Returns -1 if eof was already set, otherwise how many slots count as read; the value read
     * when eof turns true is stored but not counted, e.g. eof on the third read returns 2.
     */
    public int readValues(int[] samples) throws IOException {
        if (eof) { return -1; }
        for (int i = 0; i < samples.length; i++) {
            samples[i] = readValue();
            if (eof) { return i; }
        }
        return samples.length;
    }

}
