package ru.ixrevia.ecgdongle.iap.util;

/**
 * Exception thrown when encountering an invalid Base64 input character.
 *
 */
public class Base64DecoderException extends Exception {

	/**
	 * Carries no message or cause, so callers can only tell the failure by its type.
	 */
	public Base64DecoderException() {
		super();
	}

}
