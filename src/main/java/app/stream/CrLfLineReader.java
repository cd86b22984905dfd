/*
 * Reads text lines one character at a time while holding the reader's lock.
 */
package app.stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public final class CrLfLineReader extends BufferedReader {
    public CrLfLineReader(Reader reader) {
        super(reader);
    }

    // Lines end only at CR LF; a lone CR or LF stays part of the line.
    @Override
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean carriageReturn = false;
        synchronized (this.lock) {
            while (true) {
                int ch = read();
                if (ch == -1) {
                    break;
                }
                // The CR has already been appended, so it is cut off: "ab\r\n" returns "ab", and a
                // bare "\r\n" returns an empty string rather than null.
                if (carriageReturn && ch == 10) {
                    return sb.substring(0, sb.length() - 1);
                }
                carriageReturn = ch == 13;
                sb.append((char) ch);
            }
            // At end of stream the unterminated remainder is returned, including any trailing CR;
            // only an empty remainder yields null.
            String line = sb.toString();
            if (line.length() == 0) {
                return null;
            }
            return line;
        }
    }
}
