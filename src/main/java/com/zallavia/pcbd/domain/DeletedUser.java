/*
 * Maps documents of the DeletedUser collection, each holding an id and a user name string. No
 * index or uniqueness is declared here, so duplicate names are not prevented.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "DeletedUser")
public class DeletedUser {

	@Id
	private ObjectId id;
	private String userName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
