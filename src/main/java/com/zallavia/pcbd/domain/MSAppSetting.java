/*
 * Maps documents of the MSAppSetting collection, holding a tenant id, a client id and a billing
 * tenant id, a client secret key and a token URL string.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "MSAppSetting")
public class MSAppSetting {

	@Id
	private ObjectId id;
	/**
	 * tenantId and billingTenantId are separate strings; nothing here requires them to match or to
	 * differ.
	 */
	private String tenantId;
	private String clientId;
	/**
	 * The getter returns this value exactly as stored; this class applies no encoding or masking.
	 */
	private String clientSecretKey;
	/**
	 * Held as a plain String; this class does not parse it or check that it is a valid URL.
	 */
	private String clientTokenURL;
	private String billingTenantId;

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

	public String getClientTokenURL() {
		return clientTokenURL;
	}

	public void setClientTokenURL(String clientTokenURL) {
		this.clientTokenURL = clientTokenURL;
	}

	public String getBillingTenantId() {
		return billingTenantId;
	}

	public void setBillingTenantId(String billingTenantId) {
		this.billingTenantId = billingTenantId;
	}
}
