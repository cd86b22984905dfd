/*
 * A RequestFailedException, so isDeviceDisconnectedReason answers true for a timeout as well.
 */
package ru.ixrevia.transport.exception;

/**
 * The device did not answer a request in time.
 */
public class RequestTimeoutException extends RequestFailedException {
    public RequestTimeoutException() {
        super();
    }

    public RequestTimeoutException(String message) {
        super(message);
    }
}
