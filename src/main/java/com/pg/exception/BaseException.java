/*
 * Unchecked base exception carrying an int error code with its message. The one-argument
 * constructor sets the code to 0.
 */
package com.pg.exception;

public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public BaseException(String message) {
		this(message, 0);
	}

	public BaseException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
