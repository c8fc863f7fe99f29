/*
 * Maps documents of the EWSAppSetting collection, each holding a tenant id, a client id, a client
 * secret key and an account id as plain strings alongside the document id.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "EWSAppSetting")
public class EWSAppSetting {

	@Id
	private ObjectId id;
	private String tenantId;
	private String clientId;
	/**
	 * The getter returns the stored string unchanged; this class applies no encoding or masking of
	 * its own.
	 */
	private String clientSecretKey;
	private String accountId;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecretKey() {
		return clientSecretKey;
	}

	public void setClientSecretKey(String clientSecretKey) {
		this.clientSecretKey = clientSecretKey;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
