/*
 * Maps documents of the MSGTokens collection. Each pairs a cloudName with an access token, a
 * refresh token, a client id and secret, a redirect URI, an account id and a SharePoint URL, all
 * held as strings.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "MSGTokens")
public class MSGTokens {

	@Id
	private ObjectId id;
	private String cloudName;
	/**
	 * accessToken and refreshToken are set independently. Nothing here stores an expiry or ties
	 * one token to the other. A setter changes only this object, so the document must be saved
	 * again for a replaced token to persist.
	 */
	private String accessToken;
	private String refreshToken;
	private String clientId;
	/**
	 * Held as a plain string and returned unchanged; this class adds no masking.
	 */
	private String clientSecret;
	private String redirectUri;
	private String accountId;
	/**
	 * Kept as a String; it is not parsed or checked here.
	 */
	private String sharePointUrl;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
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

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSharePointUrl() {
		return sharePointUrl;
	}

	public void setSharePointUrl(String sharePointUrl) {
		this.sharePointUrl = sharePointUrl;
	}
}
