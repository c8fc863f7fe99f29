/*
 * Holds an attachment name and a Long size, which, unlike a primitive, can be null when unset.
 */
package com.zallavia.pcbd.domain;

public class MailAttachment {

	private String name;
	private Long size;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}
}
