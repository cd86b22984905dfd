/*
 * Checked exception that carries only a message; it is not a RequestFailedException.
 */
package ru.ixrevia.transport.exception;

/**
 * The dongle could not be brought into a usable state.
 */
public class InitialiseDongleException extends Exception {
    public InitialiseDongleException(String message) {
        super(message);
    }
}
