/*
 * Checked exception with a fixed message and no cause; it is unrelated to RequestFailedException.
 */
package ru.ixrevia.transport.exception;

/**
 * The device has to be reconnected before a new session can start on it.
 */
public class ShouldReconnectDeviceException extends Exception {
    public ShouldReconnectDeviceException() {
        super("device should be reconnected");
    }
}
