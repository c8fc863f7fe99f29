/*
 * Wraps a single user name string and has no other state.
 */
package com.pg.element;

public class DeletedUser {

	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
