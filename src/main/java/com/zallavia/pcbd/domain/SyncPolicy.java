/*
 * Maps one document of the SyncPolicy collection, a named policy with settings for dedup, allowed
 * user size, version count, filter types, a list of search inclusion filters, and content-index
 * and AV-scan switches. The class holds plain values and does not check them: strings are stored
 * as given and numbers are not range-checked.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "SyncPolicy")
public class SyncPolicy {

	@Id
	private ObjectId id;
	private String policyName;
	/**
	 * This field is a free-form string, not a boolean; the class does not define which values it
	 * may take.
	 */
	private String dedup;
	/**
	 * The int fields default to 0 on a new object and on a document that lacks them. Their units
	 * and limits are not checked here.
	 */
	private int userSizeAllowed;
	private int maxVersions;
	private String filterType;
	private String searchFilterType;
	/**
	 * This list stays null until it is set. Callers must handle null, and also the empty list that
	 * a stored empty array gives back.
	 */
	private List<InclusionFilter> searchInclusionFilter;
	private boolean contentIndexEnabled;
	/**
	 * The boolean switches default to false when unset.
	 */
	private boolean enableAVScan;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getDedup() {
		return dedup;
	}

	public void setDedup(String dedup) {
		this.dedup = dedup;
	}

	public int getUserSizeAllowed() {
		return userSizeAllowed;
	}

	public void setUserSizeAllowed(int userSizeAllowed) {
		this.userSizeAllowed = userSizeAllowed;
	}

	public int getMaxVersions() {
		return maxVersions;
	}

	public void setMaxVersions(int maxVersions) {
		this.maxVersions = maxVersions;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getSearchFilterType() {
		return searchFilterType;
	}

	public void setSearchFilterType(String searchFilterType) {
		this.searchFilterType = searchFilterType;
	}

	public List<InclusionFilter> getSearchInclusionFilter() {
		return searchInclusionFilter;
	}

	public void setSearchInclusionFilter(List<InclusionFilter> searchInclusionFilter) {
		this.searchInclusionFilter = searchInclusionFilter;
	}

	public boolean isContentIndexEnabled() {
		return contentIndexEnabled;
	}

	public void setContentIndexEnabled(boolean contentIndexEnabled) {
		this.contentIndexEnabled = contentIndexEnabled;
	}

	public boolean isEnableAVScan() {
		return enableAVScan;
	}

	public void setEnableAVScan(boolean enableAVScan) {
		this.enableAVScan = enableAVScan;
	}
}
