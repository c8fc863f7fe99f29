/*
 * BaseException subtype taking a message only, so its error code is 0.
 */
package com.pg.exception;

public class RestoreEventDeletedException extends BaseException {

	private static final long serialVersionUID = 1L;

	public RestoreEventDeletedException(String message) {
		super(message);
	}
}
