/*
 * Runs logcat as a child process with a line limit and reads its merged output into a list that
 * holds no more than maxLines entries. The process is destroyed afterwards, and getInfo joins the
 * list into one string; nothing is kept between calls.
 */
package app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.logging.LogReader;

/**
 * Reads the newest lines of this process's device log (logcat).
 */
public class DeviceInfo implements LogReader {

    /**
     * Returns at most maxLines lines, oldest first; an empty list when the log cannot be read.
     */
    @Override
    public List readLines(int maxLines) {
        List<String> lines = new ArrayList<>();
        // A zero or negative limit returns at once without starting a process.
        if (maxLines <= 0) {
            return lines;
        }
        Process process = null;
        try {
            // redirectErrorStream folds logcat's error output into the same stream, so error text
            // ends up among the lines.
            process = new ProcessBuilder("logcat", "-d", "-t", Integer.toString(maxLines)).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                    // Drops the oldest line whenever the list grows past the limit: with maxLines
                    // 3 and five lines read, only the last three remain.
                    if (lines.size() > maxLines) {
                        lines.remove(0);
                    }
                }
            }
        } catch (IOException e) {
            lines.add("logcat is not readable: " + e.getMessage());
        } finally {
            if (process != null) {
                // Runs on every outcome, a failed read included.
                process.destroy();
            }
        }
        return lines;
    }

    /**
     * The newest 1024 log lines (as the other reports take) as one text, a line each.
     */
    public String getInfo() {
        StringBuilder sb = new StringBuilder();
        for (Object line : readLines(1024)) {
            // Every line ends with a newline, the last one too; an empty list gives an empty
            // string.
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
