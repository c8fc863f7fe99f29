/*
 * Maps one document of the SharedFileImage collection, which ties a file name and device path to
 * an owning user, a group, key and dedupId, and a password hash. The download tests insert such a
 * document with group, key, fileName, dedupId and passwordHash set. They expect a shared-link
 * download to be refused when any of the four keys or the matching hash is missing.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "SharedFileImage")
public class SharedFileImage {

	@Id
	private ObjectId id;
	private String fileName;
	private String devicePath;
	private String userName;
	/**
	 * This field holds a hash compared as given; the class neither computes nor checks it.
	 */
	private String passwordHash;
	private String group;
	private String key;
	/**
	 * Together with group, key and fileName, this is one of the four values a shared-link request
	 * must match in the tests.
	 */
	private String dedupId;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDedupId() {
		return dedupId;
	}

	public void setDedupId(String dedupId) {
		this.dedupId = dedupId;
	}
}
