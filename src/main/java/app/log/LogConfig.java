/*
 * Singleton whose getLevel returns the fixed QUIET level on every call.
 */
package app.log;

public final class LogConfig {
    public static final LogConfig INSTANCE = new LogConfig();

    private static final LogPolicy.Level DEFAULT_LEVEL = LogPolicy.Level.QUIET;

    private LogConfig() { }

    public final LogPolicy.Level getLevel() {
        return DEFAULT_LEVEL;
    }
}
