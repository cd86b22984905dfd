package text.escape;

import java.io.IOException;
import java.io.Writer;

/**
 * Translates escaped Octal character values to their Java String representations.
 *
 */
public class OctalUnescaper  extends CharSequenceTranslator {

    /**
     * @param ch
     *            The char to lookup
     * @return Returns true if the given char is an octal digit.
     */
    private boolean isOctalDigit(final char ch) {
        return ch >= '0' && ch <= '7';
    }

    /**
     * @param ch
     *            The char to lookup
     * @return Returns true if the given char is a digit in the range [0, 3].
     */
    private boolean isZeroToThreeDigit(final char ch) {
        return ch >= '0' && ch <= '3';
    }

    /**
     * Converts an octal escape sequence (a backslash followed by up to three octal
     * digits) at the given position into the character it represents.
     *
     * @param input The potential String to convert.
     * @param index The current position in the input.
     * @param out   Writer receiving the converted octal sequence.
     * @return The number of chars consumed, or 0 if there is no octal sequence at the position.
     * @throws IOException if the Writer produces an IOException.
     */
    @Override
    public int translate(final CharSequence input, final int index, final Writer out) throws IOException {

        // This counts the chars after the backslash, and it is 0 when the backslash is the last
        // char.
        final int remaining = input.length() - index - 1;
        final StringBuilder builder = new StringBuilder();
        // The index must be below input.length(); translateTo only calls with such indexes.
        if (input.charAt(index) == '\\' && remaining > 0 && isOctalDigit(input.charAt(index + 1))) {
            final int next = index + 1;
            final int next2 = index + 2;
            final int next3 = index + 3;

            // we know this is good as we checked it in the if block above
            builder.append(input.charAt(next));

            if (remaining > 1 && isOctalDigit(input.charAt(next2))) {
                builder.append(input.charAt(next2));
                // A third digit is taken only when the first is 0 to 3, which keeps the value at
                // or below octal 377 (255). For example, "\477" reads "\47" (39) and leaves '7' as
                // a literal.
                if (remaining > 2 && isZeroToThreeDigit(input.charAt(next)) && isOctalDigit(input.charAt(next3))) {
                    builder.append(input.charAt(next3));
                }
            }

            out.write(Integer.parseInt(builder.toString(), 8));
            // The count is the backslash plus 1 to 3 digits. All of these are ASCII, so chars
            // equal codepoints.
            return 1 + builder.length();
        }
        return 0;
    }
}
