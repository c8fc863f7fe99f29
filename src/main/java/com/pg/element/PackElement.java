/*
 * Bean for a pack with an active flag, a storage size and a list of add-ons. Each add-on is itself
 * a PackElement, so packs can nest to any depth.
 */
package com.pg.element;

import java.util.List;

public class PackElement {

	private boolean subscriptionActive;
	private long storageSize;
	/**
	 * Null until set. Each add-on may carry its own add-ons list.
	 */
	private List<PackElement> addons;

	public boolean isSubscriptionActive() {
		return subscriptionActive;
	}

	public void setSubscriptionActive(boolean subscriptionActive) {
		this.subscriptionActive = subscriptionActive;
	}

	public long getStorageSize() {
		return storageSize;
	}

	public void setStorageSize(long storageSize) {
		this.storageSize = storageSize;
	}

	public List<PackElement> getAddons() {
		return addons;
	}

	public void setAddons(List<PackElement> addons) {
		this.addons = addons;
	}
}
