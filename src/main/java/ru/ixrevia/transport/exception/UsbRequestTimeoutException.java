/*
 * A RequestTimeoutException that carries a status number, which its message also includes.
 */
package ru.ixrevia.transport.exception;

/**
 * A USB request timed out; holds the transport status at that moment.
 */
public class UsbRequestTimeoutException extends RequestTimeoutException {
    /**
     * Public and final, so handlers can read the status without parsing the message.
     */
    public final int status;

    public UsbRequestTimeoutException(int status) {
        super("usb request timed out, status " + status);
        this.status = status;
    }
}
