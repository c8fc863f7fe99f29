/*
 * Mutable bean for one throttling entry: an id and name, a gateway name, a throttle type, start
 * and end times kept as strings, and upload and download speeds as longs. The accessors pass
 * values straight through without parsing or checking them.
 */
package com.pg.element;

public class NetworkThrottlingElement {

	private String id;
	private String networkThrottlingName;
	private String privacyGatewayName;
	private String throttleType;
	/**
	 * The times are raw strings. This class neither parses them nor checks that the start comes
	 * before the end.
	 */
	private String startTime;
	private String endTime;
	/**
	 * The speeds are primitive longs, so an unset speed reads as 0 rather than null. No unit is
	 * fixed here.
	 */
	private long uploadSpeed;
	private long downloadSpeed;

	public String getId() {
		return id;
	}

	public void setId(String id) {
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

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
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
