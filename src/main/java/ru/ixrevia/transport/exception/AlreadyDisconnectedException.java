/*
 * Checked exception with a fixed message; SerdechkoTransport.release throws it when no recording
 * is open.
 */
package ru.ixrevia.transport.exception;

/**
 * The device was already disconnected when it was to be used or released.
 */
public class AlreadyDisconnectedException extends Exception {
    public AlreadyDisconnectedException() {
        super("device is already disconnected");
    }
}
