/*
 * Holds a service status string and three long counts of protection units, for Exchange, OneDrive
 * and SharePoint. Without a @Document annotation, it is not mapped to a collection of its own.
 */
package com.zallavia.pcbd.domain;

public class MSStoargeInfo {

	private String serviceStatus;
	/**
	 * The three unit counts are primitives, so an unset count is 0 and cannot be told apart from a
	 * real zero.
	 */
	private long exchangeProtectionUnits;
	private long oneDriveProtectionUnits;
	private long sharePointProtectionUnits;

	public String getServiceStatus() {
		return serviceStatus;
	}

	public void setServiceStatus(String serviceStatus) {
		this.serviceStatus = serviceStatus;
	}

	public long getExchangeProtectionUnits() {
		return exchangeProtectionUnits;
	}

	public void setExchangeProtectionUnits(long exchangeProtectionUnits) {
		this.exchangeProtectionUnits = exchangeProtectionUnits;
	}

	public long getOneDriveProtectionUnits() {
		return oneDriveProtectionUnits;
	}

	public void setOneDriveProtectionUnits(long oneDriveProtectionUnits) {
		this.oneDriveProtectionUnits = oneDriveProtectionUnits;
	}

	public long getSharePointProtectionUnits() {
		return sharePointProtectionUnits;
	}

	public void setSharePointProtectionUnits(long sharePointProtectionUnits) {
		this.sharePointProtectionUnits = sharePointProtectionUnits;
	}
}
