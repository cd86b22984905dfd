/*
 * An exception for a failed reply that stores an integer code and never reports the failure as
 * caused by the device disconnecting.
 */
package ru.ixrevia.serdechkotransport.exception;

import ru.ixrevia.transport.exception.RequestFailedException;

public class SerdechkoReplyFailedException extends RequestFailedException {
	int code;
	public SerdechkoReplyFailedException(int code) {
		this.code = code;
	}
	@Override
	public boolean isDeviceDisconnectedReason() {
		return false;
	}
}
