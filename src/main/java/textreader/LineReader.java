/*
 * Reads lines either through BufferedReader.readLine or, in raw mode, character by character. Raw
 * mode splits only on newline, so carriage returns stay in the returned text.
 */
package textreader;

import java.io.BufferedReader;
import java.io.IOException;

public class LineReader {
    private BufferedReader reader;
    private boolean rawMode;

    public LineReader(BufferedReader br, boolean rawMode) {
        this.reader = br;
        this.rawMode = rawMode;
    }

    private String readRawLine() throws IOException {
        StringBuilder sb = new StringBuilder(1024);
        int ch;
        while ((ch = reader.read()) > -1) {
            // The newline is consumed but not added to the returned line.
            if (ch == '\n') break;
            sb.append((char) ch);
        }
        // Only end of stream with no text read returns null; an empty line returns "".
        return (ch == -1 && sb.length() == 0) ? null : sb.toString();
    }

    public String nextLine() throws IOException {
        return rawMode ? readRawLine() : reader.readLine();
    }
}
