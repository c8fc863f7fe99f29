/*
 * Maps documents of the EncryptionKey collection, each pairing a productType string with a saltKey
 * string. Nothing here makes productType unique, so several documents may share one.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "EncryptionKey")
public class EncryptionKey {

	@Id
	private ObjectId id;
	private String productType;
	private String saltKey;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getSaltKey() {
		return saltKey;
	}

	public void setSaltKey(String saltKey) {
		this.saltKey = saltKey;
	}
}
