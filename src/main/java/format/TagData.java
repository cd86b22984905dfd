package format;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The annotation signal of one data record: the time-keeping annotation with the record's onset,
 * then any added annotations, as EDF+ TALs ("+onset[\x15duration]\x14text\x14\0").
 */
public class TagData extends SignalData {
    private final byte[] bytes;
    private int length;

    /**
     * @param sampleCount 2-byte samples of the annotation signal in one record
     * @param onset       start of the record from the start of the file, in milliseconds
     */
    public TagData(int sampleCount, long onset) {
        super(new int[0]);
        bytes = new byte[sampleCount * 2];
        append("+" + EdfText.seconds(onset) + "\u0014\u0014\u0000");
    }

    /**
     * @param text     annotation text
     * @param onset    milliseconds from the start of the file
     * @param duration milliseconds; 0 leaves the duration out
     */
    public void addTag(String text, long onset, long duration) {
        StringBuilder tal = new StringBuilder("+").append(EdfText.seconds(onset));
        if (duration > 0) {
            tal.append('\u0015').append(EdfText.seconds(duration));
        }
        tal.append('\u0014').append(text).append('\u0014').append('\u0000');
        append(tal.toString());
    }

    private void append(String tal) {
        byte[] b = EdfText.utf8(tal);
        if (length + b.length > bytes.length) {
            throw new IllegalStateException("annotation does not fit the record: " + tal);
        }
        System.arraycopy(b, 0, bytes, length, b.length);
        length += b.length;
    }

    @Override
    public void writeTo(OutputStream os, int sampleCount) throws IOException {
        byte[] out = new byte[sampleCount * 2];
        System.arraycopy(bytes, 0, out, 0, Math.min(bytes.length, out.length));
        os.write(out);
    }
}
