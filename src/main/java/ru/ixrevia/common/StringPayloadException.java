/*
 * Checked exception that wraps a cause and keeps a string payload beside it.
 */
package ru.ixrevia.common;

public class StringPayloadException extends Exception {
    private final String payload;

    public StringPayloadException(Throwable e, String payload) {
        super(e);
        this.payload = payload;
    }
}
