/*
 * Holds one set of client settings (client id, secret, scope and tenant id) as a MongoDB document.
 * UserDaoImpl.getApiGateWayProperties reads it with an empty query, taking the first document
 * found. The accessors are plain and do no checks.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "ApiGateWayProperties")
public class ApiGateWayProperties {

	/**
	 * Null until the document is first saved, when Spring Data assigns an ObjectId.
	 */
	@Id
	private ObjectId id;
	private String clientId;
	private String clientSecret;
	private String scope;
	private String tenantId;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
