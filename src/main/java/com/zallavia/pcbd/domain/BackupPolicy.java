/*
 * Holds the settings of a named policy in the BackupPolicy collection. These are a dedup setting,
 * a per-user size allowance, several on/off switches, pack elements from com.pg.element, search
 * inclusion filters with a filter type, a search algorithm name, and a list of PrivacyGateway
 * entries. It only stores values; the code that reads a policy decides what each one means.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import com.pg.element.PackElement;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "BackupPolicy")
public class BackupPolicy {

	@Id
	private ObjectId id;
	private String policyName;
	/**
	 * dedup is free text rather than a flag or an enum, so its accepted values are set by its
	 * callers.
	 */
	private String dedup;
	/**
	 * An int, so it reads 0 when never set and cannot exceed 2147483647 in whatever unit callers
	 * use.
	 */
	private int userSizeAllowed;
	private boolean legalHoldEnabled;
	/**
	 * None of the list fields has an initializer, so each stays null until set. Check for null
	 * before iterating.
	 */
	private List<PackElement> packs;
	private boolean contentIndexEnabled;
	private List<InclusionFilter> searchInclusionFilter;
	private String filterType;
	private boolean rwDetectionEnabled;
	private String searchAlgoForPg;
	private List<PrivacyGateway> privacyGateways;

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

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}

	/**
	 * Returns the stored list itself, so changes to it alter this policy.
	 */
	public List<PackElement> getPacks() {
		return packs;
	}

	public void setPacks(List<PackElement> packs) {
		this.packs = packs;
	}

	public boolean isContentIndexEnabled() {
		return contentIndexEnabled;
	}

	public void setContentIndexEnabled(boolean contentIndexEnabled) {
		this.contentIndexEnabled = contentIndexEnabled;
	}

	public List<InclusionFilter> getSearchInclusionFilter() {
		return searchInclusionFilter;
	}

	public void setSearchInclusionFilter(List<InclusionFilter> searchInclusionFilter) {
		this.searchInclusionFilter = searchInclusionFilter;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public boolean isRwDetectionEnabled() {
		return rwDetectionEnabled;
	}

	public void setRwDetectionEnabled(boolean rwDetectionEnabled) {
		this.rwDetectionEnabled = rwDetectionEnabled;
	}

	public String getSearchAlgoForPg() {
		return searchAlgoForPg;
	}

	public void setSearchAlgoForPg(String searchAlgoForPg) {
		this.searchAlgoForPg = searchAlgoForPg;
	}

	public List<PrivacyGateway> getPrivacyGateways() {
		return privacyGateways;
	}

	public void setPrivacyGateways(List<PrivacyGateway> privacyGateways) {
		this.privacyGateways = privacyGateways;
	}
}
