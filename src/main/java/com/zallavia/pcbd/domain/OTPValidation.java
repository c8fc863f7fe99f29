/*
 * Maps one document of the OTPValidation collection, keeping a token string against a uniqueId
 * string with a modifiedTime long; no expiry or comparison logic lives here.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "OTPValidation")
public class OTPValidation {

	@Id
	private ObjectId id;
	private String uniqueId;
	private String token;
	/**
	 * Raw long with no unit fixed here; it reads as 0 when never set.
	 */
	private long modifiedTime;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}
}
