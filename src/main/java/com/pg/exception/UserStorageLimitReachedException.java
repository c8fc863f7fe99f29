/*
 * BaseException subtype forwarding both its message and its error code unchanged to the parent.
 */
package com.pg.exception;

public class UserStorageLimitReachedException extends BaseException {

	private static final long serialVersionUID = 1L;

	public UserStorageLimitReachedException(String message, int errorCode) {
		super(message, errorCode);
	}
}
