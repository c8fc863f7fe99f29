/*
 * BaseException with error code 0. getErrMsg simply returns the message.
 */
package com.pg.exception;

public class BlukryptClientAbortException extends BaseException {

	private static final long serialVersionUID = 1L;

	public BlukryptClientAbortException(String errMsg) {
		super(errMsg);
	}

	public String getErrMsg() {
		return getMessage();
	}
}
