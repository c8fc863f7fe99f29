/*
 * Mutable carrier for one account's cloud authorization data: user and cloud names, access,
 * authentication and refresh tokens, a client id, secret and redirect URI, email and account ids,
 * a SharePoint URL, a storage type string and a service-account flag. Every accessor reads or
 * writes its field directly, so the object keeps whatever values it was last given and changes
 * none of them itself.
 */
package com.pg.element;

public class PciAuthorizationTokenElement {

	private String userName;
	private String cloudName;
	/**
	 * The three token fields are independent strings. Setting one never clears or changes another,
	 * so a caller replacing one token must update the others itself.
	 */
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
	 * A free string. No set of allowed storage types is enforced here.
	 */
	private String cloudStorageType;
	/**
	 * A primitive boolean, so an object never given a value reads as false.
	 */
	private boolean serviceAcct;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public String getCloudStorageType() {
		return cloudStorageType;
	}

	public void setCloudStorageType(String cloudStorageType) {
		this.cloudStorageType = cloudStorageType;
	}

	public boolean isServiceAcct() {
		return serviceAcct;
	}

	public void setServiceAcct(boolean serviceAcct) {
		this.serviceAcct = serviceAcct;
	}
}
