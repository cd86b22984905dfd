/*
 * Checked exception outside the RequestFailedException family, so handlers for request failures do
 * not catch it.
 */
package ru.ixrevia.transport.exception;

/**
 * The device refused the access code of the request.
 */
public class BadAccessCodeException extends Exception {
    public BadAccessCodeException() {
        super();
    }

    public BadAccessCodeException(String message) {
        super(message);
    }
}
