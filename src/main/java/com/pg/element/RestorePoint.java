/*
 * Holds a single string id, null until set, and no other state.
 */
package com.pg.element;

public class RestorePoint {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
