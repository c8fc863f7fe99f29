/*
 * Maps a name to two enable flags and a list of cloud credential strings, stored in the
 * BluKryptStorageMapping collection.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "BluKryptStorageMapping")
public class BluKryptStorageMapping {

	@Id
	private ObjectId id;
	/**
	 * The stored key uses this field's exact spelling, blukrytName, so queries must use that
	 * spelling too.
	 */
	private String blukrytName;
	/**
	 * The accessors are named isGDEnabled and setGDEnabled, but Spring Data maps by field, so the
	 * stored key is gDEnabled.
	 */
	private boolean gDEnabled;
	private boolean oDBEnabled;
	/**
	 * Null until set. It holds plain strings, not CloudCredentials objects.
	 */
	private List<String> cloudCredentials;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getBlukrytName() {
		return blukrytName;
	}

	public void setBlukrytName(String blukrytName) {
		this.blukrytName = blukrytName;
	}

	public boolean isGDEnabled() {
		return gDEnabled;
	}

	public void setGDEnabled(boolean gDEnabled) {
		this.gDEnabled = gDEnabled;
	}

	public boolean isODBEnabled() {
		return oDBEnabled;
	}

	public void setODBEnabled(boolean oDBEnabled) {
		this.oDBEnabled = oDBEnabled;
	}

	public List<String> getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(List<String> cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}
}
