/*
 * Supplies up to maxLines lines of log text as a list.
 */
package app.logging;

import java.util.List;

public interface LogReader {
    List readLines(int maxLines);
}
