/*
 * Holds one list of RestoreElement items as a single object. The list is null until set and is
 * returned exactly as stored.
 */
package com.pg.element;

import java.util.List;

public class RestoreElementList {

	private List<RestoreElement> restoreElements;

	public List<RestoreElement> getRestoreElements() {
		return restoreElements;
	}

	public void setRestoreElements(List<RestoreElement> restoreElements) {
		this.restoreElements = restoreElements;
	}
}
