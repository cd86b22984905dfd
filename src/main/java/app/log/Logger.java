/*
 * Sink for log lines, each given as a tag and a message.
 */
package app.log;

public interface Logger {
    void log(String tag, String message);
}
