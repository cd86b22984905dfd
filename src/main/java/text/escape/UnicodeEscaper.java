package text.escape;

import java.io.IOException;
import java.io.Writer;

public class UnicodeEscaper extends CodePointTranslator {

	private final int codePointStart;

	private final int codePointEnd;

	private final boolean between;

	/**
	 * Constructs a {@code UnicodeEscaper} that escapes every code point.
	 */
	public UnicodeEscaper() {
		this(0, Integer.MAX_VALUE, true);
	}

	/**
	 * Constructs a <code>UnicodeEscaper</code> for the specified range. This is
	 * the <i>underlying method</i> for the other constructors/builders. The
	 * boundaries are inclusive when <code>between</code> is <code>true</code>
	 * and exclusive when it is <code>false</code>.
	 * 
	 * @param codePointStart
	 *            int value representing the lowest code point boundary
	 * @param codePointEnd
	 *            int value representing the highest code point boundary
	 * @param between
	 *            whether to escape between the boundaries or outside them
	 */
	protected UnicodeEscaper(final int codePointStart, final int codePointEnd,
			final boolean between) {
		this.codePointStart = codePointStart;
		this.codePointEnd = codePointEnd;
		this.between = between;
	}

	@Override
	public boolean translateCodePoint(final int codePoint, final Writer out) throws IOException {
		if (between) {
			if (codePoint < codePointStart || codePoint > codePointEnd) {
				return false;
			}
		} else {
			if (codePoint >= codePointStart && codePoint <= codePointEnd) {
				return false;
			}
		}

		if (codePoint > 0xffff) {
			out.write(toUtf16Escape(codePoint));
		} else if (codePoint > 0xfff) {
			out.write("\\u" + toHex(codePoint));
		} else if (codePoint > 0xff) {
			out.write("\\u0" + toHex(codePoint));
		} else if (codePoint > 0xf) {
			out.write("\\u00" + toHex(codePoint));
		} else {
			out.write("\\u000" + toHex(codePoint));
		}
		return true;
	}

	protected String toUtf16Escape(final int codePoint) {
		return "\\u" + toHex(codePoint);
	}

}
