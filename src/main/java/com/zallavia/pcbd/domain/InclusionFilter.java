/*
 * Holds one extension name string; with no @Document annotation, it has no collection of its own.
 */
package com.zallavia.pcbd.domain;

public class InclusionFilter {

	private String extensionName;

	public String getExtensionName() {
		return extensionName;
	}

	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}
}
