/*
 * A RequestFailedException, so its isDeviceDisconnectedReason answers true, as the base class
 * does.
 */
package ru.ixrevia.transport.exception;

/**
 * The device answered with a reply that could not be used.
 */
public class BadResponceException extends RequestFailedException {
    public BadResponceException() {
        super();
    }

    public BadResponceException(String message) {
        super(message);
    }
}
