/*
 * Abstract sink for int values: write adds each value to a running total, hands it to the
 * subclass's writeValue, then counts it.
 */
package app.renneza.zip;

import java.io.IOException;
import java.io.OutputStream;

public abstract class IntStreamEncoder {

    protected final OutputStream out;
    protected int count = 0;
    protected int total = 0;

    public IntStreamEncoder(OutputStream out) {
        this.out = out;
    }

    protected abstract void writeValue(int value) throws IOException;

    public void write(int value) throws IOException {
        total += value;
        writeValue(value);
        // The count rises only after writeValue returns, so a failing write leaves total ahead of
        // count.
        count++;
    }

    public abstract void finish() throws IOException;

}
