package text.escape;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

/**
 * Base for all translators. A translate call returns how many codepoints it consumed; returning 0
 * tells translateTo to copy the current codepoint through unchanged.
 */
public abstract class CharSequenceTranslator {

   
    /**
     * Translate a set of codepoints, represented by an int index into a CharSequence,
     * into another set of codepoints. The number of codepoints consumed must be returned,
     * and the only IOExceptions thrown must be from interactions with the Writer so that
     * the top level API may reliably ignore StringWriter IOExceptions.
     *
     * @param input CharSequence that is being translated
     * @param index int representing the current point of translation
     * @param out Writer to translate the text to
     * @return int count of codepoints consumed
     * @throws IOException if and only if the Writer produces an IOException
     */
    public abstract int translate(final CharSequence input, final int index, final Writer out) throws IOException;

    /**
     * Helper for non-Writer usage.
     *
     * @param input CharSequence to be translated
     * @return String output of translation
     */
    public final String translateToString(final CharSequence input) {
        // A null input gives null, while an empty input gives an empty String.
        if (input == null) {
            return null;
        }
        try {
            // Twice the input length is only the initial capacity, sized for escapes that usually
            // grow the text.
            final StringWriter writer = new StringWriter(input.length() * 2);
            translateTo(input, writer);
            return writer.toString();
        }
        catch (IOException ioe) {
            // this should never ever happen while writing to a StringWriter
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Translate an input onto a Writer. This is intentionally final as its algorithm is
     * tightly coupled with the abstract method of this class.
     *
     * @param input CharSequence that is being translated
     * @param out Writer to translate the text to
     * @throws IOException if and only if the Writer produces an IOException
     */
    public final void translateTo(final CharSequence input, final Writer out) throws IOException {
        // The Writer is checked first, so a null Writer is rejected even when the input is null.
        if (out == null) {
            throw new IllegalArgumentException("The Writer must not be null");
        }
        if (input == null) {
            return;
        }
        int pos = 0;
        final int len = input.length();
        while (pos < len) {
            final int consumed = translate(input, pos, out);
            if (consumed == 0) {
                // An unmatched codepoint is copied whole: a surrogate pair is written as two chars
                // and pos moves by 2, and a lone surrogate moves it by 1.
                final char[] c = Character.toChars(Character.codePointAt(input, pos));
                out.write(c);
                pos+= c.length;
                continue;
            }
            // contract with translators is that they have MUST
            // consume codepoints
            // pairs (i.e. do not break Characters in two)
            // the behavior below is undefined otherwise
            for (int pt = 0; pt < consumed; pt++) {
                // The consumed count is in codepoints, not chars. For example, consuming 2 at the
                // start of a surrogate pair followed by 'a' advances pos by 3.
                pos+= Character.charCount(Character.codePointAt(input, pos));
            }
        }
    }

    /**
     * Helper method to create a merger of this translator with another set of translators.
     * Useful in customizing the standard functionality.
     *
     * @param translators CharSequenceTranslator array that should be used after this translator
     * @return CharSequenceTranslator merging translators together
     */
    public final CharSequenceTranslator with(final CharSequenceTranslator... translators) {
        // This translator goes first, so its matches win over the ones passed in.
        final CharSequenceTranslator[] newArray = new CharSequenceTranslator[translators.length + 1];
        newArray[0] = this;
        System.arraycopy(translators, 0, newArray, 1, translators.length);
        return new AggregateTranslator(newArray);
    }

    /**
     * Returns an upper case hexadecimal <code>String</code> for the given
     * character.
     *
     * @param codepoint The codepoint to convert.
     * @return An upper case hexadecimal <code>String</code>
     */
    public static String toHex(final int codepoint) {
        // No zero padding is added, so toHex(0x3A) gives "3A". The fixed locale keeps the
        // upper-casing independent of the default locale.
        return Integer.toHexString(codepoint).toUpperCase(Locale.ENGLISH);
    }
}
