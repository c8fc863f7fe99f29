/*
 * Describes a cloud in the Cloud collection by a numeric id and a name, with a status code, a
 * validity period, a size-limit flag, three int settings, and two lists. The CloudCredentials and
 * CloudCustomisableDetails entries are embedded in this document, not stored separately. The
 * accessors do no conversion or checks.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "Cloud")
public class Cloud {

	@Id
	private ObjectId id;
	/**
	 * cloudId is an int, separate from the ObjectId in id. Nothing here keeps it unique.
	 */
	private int cloudId;
	private String cloudName;
	private String statusCode;
	/**
	 * A long with no unit fixed here. It reads 0 when unset.
	 */
	private long validityPeriod;
	private boolean cloudSizeLimitReached;
	/**
	 * These three settings are ints rather than booleans, so a value such as 2 is accepted as
	 * readily as 0 or 1. The code that reads them decides what each number means.
	 */
	private int contentSearchEnabled;
	private int graphApiEnabled;
	private int versioningEnabled;
	/**
	 * cloudCredentials starts as null, while cloudCustomisableDetails starts as an empty list.
	 * Check the first for null before iterating it.
	 */
	private List<CloudCredentials> cloudCredentials;
	private List<CloudCustomisableDetails> cloudCustomisableDetails = new ArrayList<>();

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public long getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(long validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public boolean isCloudSizeLimitReached() {
		return cloudSizeLimitReached;
	}

	public void setCloudSizeLimitReached(boolean cloudSizeLimitReached) {
		this.cloudSizeLimitReached = cloudSizeLimitReached;
	}

	public int getContentSearchEnabled() {
		return contentSearchEnabled;
	}

	public void setContentSearchEnabled(int contentSearchEnabled) {
		this.contentSearchEnabled = contentSearchEnabled;
	}

	public int getGraphApiEnabled() {
		return graphApiEnabled;
	}

	public void setGraphApiEnabled(int graphApiEnabled) {
		this.graphApiEnabled = graphApiEnabled;
	}

	public int getVersioningEnabled() {
		return versioningEnabled;
	}

	public void setVersioningEnabled(int versioningEnabled) {
		this.versioningEnabled = versioningEnabled;
	}

	public List<CloudCredentials> getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(List<CloudCredentials> cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}
}
