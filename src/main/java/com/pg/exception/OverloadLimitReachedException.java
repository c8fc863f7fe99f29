/*
 * BaseException subtype that passes its message and error code straight through.
 */
package com.pg.exception;

public class OverloadLimitReachedException extends BaseException {

	private static final long serialVersionUID = 1L;

	public OverloadLimitReachedException(String message, int errorCode) {
		super(message, errorCode);
	}
}
