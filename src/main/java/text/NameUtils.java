/*
 * Turns free text, such as a person's name, into a piece usable in a file name, through one static
 * method.
 */
package text;

/**
 * Names as parts of file names.
 */
public final class NameUtils {
    private NameUtils() {
    }

    /**
     * Null gives "". Characters that file systems refuse (/ \ : * ? " < > |) and control
     * characters are dropped, and each run of blanks becomes one '_', e.g. " Ann  Lee " gives
     * "Ann_Lee".
     */
    public static String sanitize(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean blank = false;
        // Trimming first means there is no leading or trailing '_', and '_' is written only before
        // a kept character that follows blanks.
        for (char c : name.trim().toCharArray()) {
            if (Character.isWhitespace(c)) {
                blank = true;
            } else if (c >= 32 && "/\\:*?\"<>|".indexOf(c) < 0) {
                if (blank && sb.length() > 0) {
                    sb.append('_');
                }
                blank = false;
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
