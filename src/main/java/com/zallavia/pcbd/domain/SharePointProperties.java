/*
 * Maps one document of the MongoDB collection SharePointProperties, which holds an
 * automatic-migration switch and a default policy name for SharePoint.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "SharePointProperties")
public class SharePointProperties {

	/**
	 * This field stays null on a new object, and MongoTemplate.save assigns an ObjectId to it on
	 * the first save.
	 */
	@Id
	private ObjectId id;
	private boolean autoMigrationEnabled;
	private String defaultSPPolicyName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public boolean isAutoMigrationEnabled() {
		return autoMigrationEnabled;
	}

	public void setAutoMigrationEnabled(boolean autoMigrationEnabled) {
		this.autoMigrationEnabled = autoMigrationEnabled;
	}

	public String getDefaultSPPolicyName() {
		return defaultSPPolicyName;
	}

	public void setDefaultSPPolicyName(String defaultSPPolicyName) {
		this.defaultSPPolicyName = defaultSPPolicyName;
	}
}
