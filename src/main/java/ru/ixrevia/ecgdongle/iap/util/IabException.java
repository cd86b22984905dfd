package ru.ixrevia.ecgdongle.iap.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 */
public class IabException extends Exception {

	/**
	 * Carries no message or cause; the exception type alone signals the billing failure.
	 */
	public IabException() {
		super();
	}

}
