/*
 * Formats header values as fixed-width, printable-ASCII text for EDF header records. It covers
 * padding and cutting, compact numbers, identification words and durations in seconds, and it
 * gives the UTF-8 bytes that annotation text needs.
 */
package format;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fixed-width ASCII fields of the EDF header.
 */
final class EdfText {
    private EdfText() {
    }

    /**
     * Writes text left-aligned in a field of the given width, padded with spaces and cut when
     * longer. Characters outside printable ASCII become '_'.
     */
    static void write(OutputStream os, String text, int width) throws IOException {
        byte[] field = new byte[width];
        // Null text gives a field of spaces only. "ECG II" in a width of 16 gives its 6 characters
        // followed by 10 spaces.
        int n = text == null ? 0 : Math.min(width, text.length());
        for (int i = 0; i < width; i++) {
            if (i < n) {
                char c = text.charAt(i);
                field[i] = (byte) (c >= 32 && c < 127 ? c : '_');
            } else {
                field[i] = ' ';
            }
        }
        os.write(field);
    }

    /**
     * A number as short as possible so that it fits 8 characters, e.g. 0.1234567 gives "0.123456".
     */
    static String number(double value) {
        // Decimals are dropped one at a time until the string fits. For 123456.789, scales 6 to 2
        // give 10 or 9 characters, and scale 1 gives "123456.8". toPlainString avoids the "1E+2"
        // form that stripTrailingZeros would otherwise show for 100.
        for (int decimals = 6; decimals >= 0; decimals--) {
            String s = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP)
                    .stripTrailingZeros().toPlainString();
            if (s.length() <= 8) {
                return s;
            }
        }
        // This is reached only when the integer part alone is longer than 8 characters; write then
        // cuts the string to the field width.
        return String.format(Locale.US, "%.0f", value);
    }

    /**
     * One word of an EDF+ identification field: blanks become '_', an empty value "X".
     */
    static String word(String value) {
        if (value == null || value.trim().length() == 0) {
            return "X";
        }
        // " John Smith " becomes "John_Smith"; only spaces are replaced.
        return value.trim().replace(' ', '_');
    }

    /**
     * Seconds with at most millisecond precision, e.g. 40000 ms gives "40" and 2500 ms "2.5".
     */
    static String seconds(long millis) {
        // valueOf(millis, 3) treats the milliseconds as an unscaled value with three decimals, so
        // 40000 becomes 40.000 and is then stripped.
        return BigDecimal.valueOf(millis, 3).stripTrailingZeros().toPlainString();
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
