/*
 * Maps one document of the PciAuthorizationTokens collection, holding the credentials for one
 * cloud account: access, authentication and refresh tokens, client id and secret, redirect URI and
 * account identifiers. The owning user is linked by a raw ObjectId, and the storage type is
 * embedded as a small nested object. Values are stored exactly as the setters receive them;
 * nothing here refreshes, checks or expires a token.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "PciAuthorizationTokens")
public class PciAuthorizationTokens {

	@Id
	private ObjectId id;
	/**
	 * A plain ObjectId, not a mapped reference, so loading this document does not load the user;
	 * callers must look the user up separately.
	 */
	private ObjectId userId;
	private String cloudName;
	private String accessToken;
	private String authenticationToken;
	private String refreshToken;
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String emailId;
	private String accountId;
	private String sharePointUrl;
	/**
	 * Primitive flag, false by default and for a stored document missing the field.
	 */
	private boolean serviceAcct;
	/**
	 * Written as an embedded subdocument holding only the name; null when never set.
	 */
	private CloudStorageType cloudStorageType;

	/**
	 * Static, so the mapper can build it without an enclosing PciAuthorizationTokens instance; its
	 * only state is the name string.
	 */
	public static class CloudStorageType {
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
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

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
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

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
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

	public boolean isServiceAcct() {
		return serviceAcct;
	}

	public void setServiceAcct(boolean serviceAcct) {
		this.serviceAcct = serviceAcct;
	}

	public CloudStorageType getCloudStorageType() {
		return cloudStorageType;
	}

	public void setCloudStorageType(CloudStorageType cloudStorageType) {
		this.cloudStorageType = cloudStorageType;
	}
}
