/*
 * Maps one document of the RetryPolicyTable collection, giving a retry type string its maximum
 * retry count and delay; no retry loop lives here.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "RetryPolicyTable")
public class RetryPolicyTable {

	@Id
	private ObjectId id;
	private String retryType;
	/**
	 * Primitives, so a missing value reads as 0 retries and 0 delay; nothing stops negative
	 * values.
	 */
	private int maxRetries;
	private long delayInSecs;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getRetryType() {
		return retryType;
	}

	public void setRetryType(String retryType) {
		this.retryType = retryType;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public long getDelayInSecs() {
		return delayInSecs;
	}

	public void setDelayInSecs(long delayInSecs) {
		this.delayInSecs = delayInSecs;
	}
}
