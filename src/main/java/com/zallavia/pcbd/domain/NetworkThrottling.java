/*
 * Maps one document of the NetworkThrottling collection: a named rule tied to a gateway name, with
 * a type string, a start and end time and upload and download speeds. Every field is set and read
 * through plain accessors, so nothing here keeps start before end or the speeds non-negative;
 * callers must hold to those ranges themselves.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "NetworkThrottling")
public class NetworkThrottling {

	@Id
	private ObjectId id;
	private String networkThrottlingName;
	/**
	 * Holds the gateway as a plain name string rather than an ObjectId; nothing here resolves it
	 * or checks that such a gateway exists.
	 */
	private String privacyGatewayName;
	private String throttleType;
	/**
	 * Both times are raw longs with no unit fixed in this class, and each reads as 0 when never
	 * set.
	 */
	private long startTime;
	private long endTime;
	private long uploadSpeed;
	private long downloadSpeed;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getNetworkThrottlingName() {
		return networkThrottlingName;
	}

	public void setNetworkThrottlingName(String networkThrottlingName) {
		this.networkThrottlingName = networkThrottlingName;
	}

	public String getPrivacyGatewayName() {
		return privacyGatewayName;
	}

	public void setPrivacyGatewayName(String privacyGatewayName) {
		this.privacyGatewayName = privacyGatewayName;
	}

	public String getThrottleType() {
		return throttleType;
	}

	public void setThrottleType(String throttleType) {
		this.throttleType = throttleType;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getUploadSpeed() {
		return uploadSpeed;
	}

	public void setUploadSpeed(long uploadSpeed) {
		this.uploadSpeed = uploadSpeed;
	}

	public long getDownloadSpeed() {
		return downloadSpeed;
	}

	public void setDownloadSpeed(long downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}
}
