/*
 * Checked exception for a failed web request that carries a message and, optionally, an integer
 * status code.
 */
package ru.ixrevia.ecgdongle.transport.util;

public class WebRequestException extends Exception {

    protected int statusCode;

    public WebRequestException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
    /**
     * statusCode keeps its default of 0 with this constructor.
     */
    public WebRequestException(String message) {
        super(message);
    }
}
