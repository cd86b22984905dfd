package text.escape;

import java.io.Writer;

/**
 * Translator able to remove any unpaired Surrogates codepoints from the input.
 *
 */
public class UnpairedSurrogateRemover extends CodePointTranslator {

	@Override
	public boolean translateCodePoint(final int codepoint, final Writer out) {
		// This returns true without writing, which drops the codepoint. Paired surrogates reach
		// here as one supplementary codepoint, so only lone ones fall in this range.
		return codepoint >= Character.MIN_SURROGATE
				&& codepoint <= Character.MAX_SURROGATE;
	}
	
}
