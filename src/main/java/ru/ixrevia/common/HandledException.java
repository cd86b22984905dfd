/*
 * Checked exception carrying an optional message and nothing else.
 */
package ru.ixrevia.common;

public class HandledException extends Exception {
    public HandledException() {

    }

    public HandledException(String message) {
        super(message);
    }
}
