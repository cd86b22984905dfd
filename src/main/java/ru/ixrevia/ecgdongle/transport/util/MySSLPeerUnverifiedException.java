package ru.ixrevia.ecgdongle.transport.util;

/**
 * Unchecked, so it can be thrown where a checked exception cannot be declared.
 */
public class MySSLPeerUnverifiedException extends RuntimeException {

    /**
     * Creates an instance without a detail message.
     */
    public MySSLPeerUnverifiedException() {
    }

    /**
     * Creates an instance with a detail message.
     * @param message a detail message for this exception.
     */
    public MySSLPeerUnverifiedException(String message) {
        super(message);
    }
}
