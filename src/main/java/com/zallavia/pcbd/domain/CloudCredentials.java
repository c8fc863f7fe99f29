/*
 * Holds only a cloud name and is stored embedded in Cloud's credential list.
 */
package com.zallavia.pcbd.domain;

public class CloudCredentials {

	private String cloudName;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}
}
