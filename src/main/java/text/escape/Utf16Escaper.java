package text.escape;

/**
 * Translate characters out of the specified range into their escaped UTF-16 hex
 * equivalent. Code points above 0xFFFF are written as two UTF-16 code units
 * (4 hex digits for each).
 *
 */
public class Utf16Escaper extends UnicodeEscaper {

    /**
     * Constructs a <code>Utf16Escaper</code> for the specified range. This is the <i>underlying method</i>
     * for the {@link #between(int, int)} factory.
     * @param below int value representing the lowest code point boundary
     * @param above int value representing the highest code point boundary
     * @param between whether to escape between the boundaries or outside them
     */
    public Utf16Escaper(final int below, final int above, final boolean between) {
		// With between false, the code points inside [below, above] pass through and the ones
		// outside are escaped.
		super(below, above, between);
	}

    /**
     * Constructs a {@code Utf16Escaper} that escapes code points outside the specified range.
     * This is a convenience method for the {@link #Utf16Escaper(int, int, boolean)} constructor.
     * @param below int value representing the lowest code point boundary
     * @param above int value representing the highest code point boundary
     * @return the newly created {@code Utf16Escaper} instance
     */
    public static Utf16Escaper between(final int below, final int above) {
        // The name refers to the range that is kept, because the flag passed is false.
        return new Utf16Escaper(below, above, false);
    }

    /**
     * Converts the given code point to a hex UTF16 representation.
     *
     * @param codePoint
     *            The code point
     * @return The hex UTF16 representation
     */
    @Override
    protected String toUtf16Escape(final int codePoint) {
        final char[] surrogatePair = Character.toChars(codePoint);
        return "\\u" + toHex(surrogatePair[0]) + "\\u" + toHex(surrogatePair[1]);
    }
}
