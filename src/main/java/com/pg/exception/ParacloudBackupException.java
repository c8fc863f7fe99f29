/*
 * BaseException subtype taking a caller-chosen error code along with its message.
 */
package com.pg.exception;

public class ParacloudBackupException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ParacloudBackupException(String message, int errorCode) {
		super(message, errorCode);
	}
}
