package text.escape;

import java.io.IOException;
import java.io.Writer;

/**
 * Translate a single codepoint into another.
 *
 */
public abstract class CodePointTranslator extends CharSequenceTranslator {

    /**
     * Define this method to translate an input codepoint into a replacement.
     *
     * @param codepoint int representing a codepoint to potentially replace
     * @param out The <code>Writer</code> to write the replacement to.
     * @return true if the codepoint was replaced, false otherwise.
     * @throws IOException if and only if the Writer produces an IOException.
     */
    public abstract boolean translateCodePoint(int codepoint, Writer out) throws IOException;

    /**
     * Implementation of translate that creates a bridge to the
     * {@link #translateCodePoint(int, Writer)} method. If the codepoint was replaced
     * then this method returns 1 for "consumed 1 character", otherwise it returns 0.
     * {@inheritDoc}
     */
    @Override
    public final int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        // Character.codePointAt joins a surrogate pair into one codepoint, so a replaced pair
        // still counts as 1 consumed codepoint and translateTo skips both chars.
        if (translateCodePoint(Character.codePointAt(input, index), out)) {
            return 1;
        }
        // Nothing is written here, and the caller copies the codepoint through.
        return 0;
    }

}
