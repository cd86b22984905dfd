/*
 * Declares only a nested Level enum with the single value QUIET.
 */
package app.log;

/**
 * How much a component logs.
 */
public interface LogPolicy {
    enum Level {
        QUIET
    }
}
