/*
 * Holds a single name and is stored embedded in Cloud's list of customisable details.
 */
package com.zallavia.pcbd.domain;

public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
