/*
 * SerdechkoTransport.sendRequest throws it with the offending request in the message when the
 * request has another type.
 */
package ru.ixrevia.transport.exception;

/**
 * The device sent a reply that does not belong to the request; the message describes it.
 */
public class WeirdReplyException extends Exception {
    public WeirdReplyException(String message) {
        super(message);
    }
}
