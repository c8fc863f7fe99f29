/*
 * Pairs a numeric cloud id and a cloud name with a list of user names. The list has no
 * initializer, so getUsers() returns null until it is set.
 */
package com.pg.element;

import java.util.List;

public class CloudUsersElement {

	private int cloudId;
	private String cloudName;
	private List<String> users;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public List<String> getUsers() {
		return users;
	}

	public void setUsers(List<String> users) {
		this.users = users;
	}
}
