/*
 * Connection failure kinds, each with a fixed numeric code: 1 and 2.
 */
package ru.ixrevia.ecgdongle.model;

public enum ConnectionError {
    NoOtgSupport(1), NoDongleConnected(2);

    final public int code;

    ConnectionError(int code) {
        this.code = code;
    }
}
