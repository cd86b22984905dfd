/*
 * Base of the request failures: catching it also catches BadResponceException,
 * RequestTimeoutException and UsbRequestTimeoutException.
 */
package ru.ixrevia.transport.exception;

/**
 * A request to the device failed. Subclasses tell whether the failure means the device is gone.
 */
public class RequestFailedException extends Exception {
    public RequestFailedException() {
        super();
    }

    public RequestFailedException(String message) {
        super(message);
    }

    /**
     * True when the failure is caused by the device having been disconnected.
     */
    public boolean isDeviceDisconnectedReason() {
        // The base answers true, so any subclass that does not override this counts as a
        // disconnect.
        return true;
    }
}
