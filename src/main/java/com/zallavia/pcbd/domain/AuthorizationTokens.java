/*
 * Maps an issued token to the AuthorizationTokens collection, tying it to a user and a client
 * type. UserDaoImpl looks entries up either by token string or by user and client type.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "AuthorizationTokens")
public class AuthorizationTokens {

	@Id
	private ObjectId id;
	private String token;
	/**
	 * Stored as a reference to the User document rather than a copy, which is why queries match on
	 * user.$id.
	 */
	@DBRef
	private User user;
	private int clientType;
	private long validitoryPeriod;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public long getValiditoryPeriod() {
		return validitoryPeriod;
	}

	public void setValiditoryPeriod(long validitoryPeriod) {
		this.validitoryPeriod = validitoryPeriod;
	}
}
