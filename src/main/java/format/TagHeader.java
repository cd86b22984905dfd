/*
 * Sets up the annotation signal's header: a fixed label, empty units, the full 16-bit digital
 * range mapped onto -1..1, and a per-record sample count taken from the UTF-8 length of the text.
 */
package format;

/**
 * The EDF+ annotation signal ("EDF Annotations"). Each data record holds the time-keeping
 * annotation; the record signal is sized so that the first record also holds the given text.
 */
public class TagHeader extends LeadHeader {
    /**
     * Room for the time-keeping annotation "+onset\x14\x14\0" with an onset of up to 11
     * characters.
     */
    private static final int TIME_KEEPING_BYTES = 15;

    private final long blockLength;

    /**
     * @param text        annotation text that the first data record carries
     * @param blockLength duration of a data record in milliseconds
     */
    public TagHeader(String text, long blockLength) {
        this.blockLength = blockLength;
        setLabel("EDF Annotations");
        setUnits("");
        // EDF+ requires an annotation signal's digital range to be -32768 to 32767; the physical
        // range only has to differ at its two ends.
        setMinLevel(-1);
        setMaxLevel(1);
        setMinOffset(-32768);
        setSampleLimit(32767);
        // "+0\x14" text "\x14\0" after the time-keeping annotation
        int bytes = TIME_KEEPING_BYTES + 3 + (text == null ? 0 : EdfText.utf8(text).length) + 2;
        // Rounded up because each sample holds two bytes. The text "Start" gives 15 + 3 + 5 + 2 =
        // 25 bytes, so 13 samples, or 26 bytes.
        setBlockSamples((bytes + 1) / 2);
    }

    public long getBlockLength() {
        return blockLength;
    }
}
