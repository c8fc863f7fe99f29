/*
 * Bean pairing an auto-migration flag and a policy name with two site collections: a
 * string-to-string site map and a list of discovered sites.
 */
package com.pg.element;

import java.util.List;
import java.util.Map;

public class SiteElement {

	private boolean autoMigrationEnabled;
	private String policyName;
	/**
	 * Both collections are stored and returned by reference. Changes made through a getter's
	 * result therefore show up in this object too.
	 */
	private Map<String, String> siteMap;
	private List<String> discoveredSites;

	public boolean isAutoMigrationEnabled() {
		return autoMigrationEnabled;
	}

	public void setAutoMigrationEnabled(boolean autoMigrationEnabled) {
		this.autoMigrationEnabled = autoMigrationEnabled;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public Map<String, String> getSiteMap() {
		return siteMap;
	}

	public void setSiteMap(Map<String, String> siteMap) {
		this.siteMap = siteMap;
	}

	public List<String> getDiscoveredSites() {
		return discoveredSites;
	}

	public void setDiscoveredSites(List<String> discoveredSites) {
		this.discoveredSites = discoveredSites;
	}
}
