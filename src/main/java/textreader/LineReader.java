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
        // Only '\n' ends a line; a '\r' stays in the text, unlike readLine().
        while ((ch = reader.read()) > -1) {
            if (ch == '\n') break;
            sb.append((char) ch);
        }
        // An empty line and end of stream both return null, so callers cannot tell them apart.
        return sb.length() > 0 ? sb.toString() : null;
    }

    public String nextLine() throws IOException {
        return rawMode ? readRawLine() : reader.readLine();
    }
}
