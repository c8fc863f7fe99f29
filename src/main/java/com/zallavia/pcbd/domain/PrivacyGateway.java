/*
 * Maps one document of the PrivacyGateway collection to a generated id and a gatewayName string,
 * with plain accessors, no validation and no uniqueness check on the name.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "PrivacyGateway")
public class PrivacyGateway {

	@Id
	private ObjectId id;
	private String gatewayName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}
}
