/*
 * Wraps one list of user names. The getter returns the same list reference the setter stored, or
 * null before any set.
 */
package com.pg.element;

import java.util.List;

public class MStorageElement {

	private List<String> usernamesToRestore;

	public List<String> getUsernamesToRestore() {
		return usernamesToRestore;
	}

	public void setUsernamesToRestore(List<String> usernamesToRestore) {
		this.usernamesToRestore = usernamesToRestore;
	}
}
