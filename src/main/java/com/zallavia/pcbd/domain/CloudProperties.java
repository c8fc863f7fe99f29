/*
 * Gathers a set of settings in the CloudProperties collection: URLs and paths, on/off switches,
 * numeric limits and delays, and several names. It only stores values, so changing one has an
 * effect only through the code that reads it. Unset primitives read as false or 0, and unset
 * Strings read as null. Callers must therefore treat 0 or false as a valid setting that could also
 * mean never written.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "CloudProperties")
public class CloudProperties {

	@Id
	private ObjectId id;
	private String adfsUrl;
	private String mntParacloudPath;
	/**
	 * sslAuthEnabled is the only boxed Boolean here, so it can be null. Unboxing it straight into
	 * a boolean then throws NullPointerException, and getSslAuthEnabled returns it unchanged.
	 */
	private Boolean sslAuthEnabled;
	/**
	 * The primitive flags from here on default to false when not set.
	 */
	private boolean httpEnabled;
	private boolean muxedEnabled;
	private boolean brevityLogging;
	private boolean globalCheckForLocalStorage;
	private boolean migratedTenant;
	private boolean blobFuseEnabled;
	private boolean validateAuthToken;
	/**
	 * These four int settings read 0 when not set, so code using them as a count or a delay gets 0
	 * rather than an error. The last two have seconds in their names.
	 */
	private int numOfChunksToCheckPgOverloadLimit;
	private int numOfHitsToDBForContentChunkCheck;
	private int numOfSecsToWaitBeforeSEndDummyContentToAgent;
	private int clamAvScanDelayInSec;
	/**
	 * A single String rather than a list, so the code that parses it decides how several
	 * extensions are separated.
	 */
	private String searchExclusionExtName;
	private String oneDriveBackupType;
	private String graphAppName;
	private String odbFolderName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getAdfsUrl() {
		return adfsUrl;
	}

	public void setAdfsUrl(String adfsUrl) {
		this.adfsUrl = adfsUrl;
	}

	public String getMntParacloudPath() {
		return mntParacloudPath;
	}

	public void setMntParacloudPath(String mntParacloudPath) {
		this.mntParacloudPath = mntParacloudPath;
	}

	public Boolean getSslAuthEnabled() {
		return sslAuthEnabled;
	}

	public void setSslAuthEnabled(Boolean sslAuthEnabled) {
		this.sslAuthEnabled = sslAuthEnabled;
	}

	public boolean isHttpEnabled() {
		return httpEnabled;
	}

	public void setHttpEnabled(boolean httpEnabled) {
		this.httpEnabled = httpEnabled;
	}

	public boolean isMuxedEnabled() {
		return muxedEnabled;
	}

	public void setMuxedEnabled(boolean muxedEnabled) {
		this.muxedEnabled = muxedEnabled;
	}

	public boolean isBrevityLogging() {
		return brevityLogging;
	}

	public void setBrevityLogging(boolean brevityLogging) {
		this.brevityLogging = brevityLogging;
	}

	public boolean isGlobalCheckForLocalStorage() {
		return globalCheckForLocalStorage;
	}

	public void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		this.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	public boolean isMigratedTenant() {
		return migratedTenant;
	}

	public void setMigratedTenant(boolean migratedTenant) {
		this.migratedTenant = migratedTenant;
	}

	public boolean isBlobFuseEnabled() {
		return blobFuseEnabled;
	}

	public void setBlobFuseEnabled(boolean blobFuseEnabled) {
		this.blobFuseEnabled = blobFuseEnabled;
	}

	public boolean isValidateAuthToken() {
		return validateAuthToken;
	}

	public void setValidateAuthToken(boolean validateAuthToken) {
		this.validateAuthToken = validateAuthToken;
	}

	public int getNumOfChunksToCheckPgOverloadLimit() {
		return numOfChunksToCheckPgOverloadLimit;
	}

	public void setNumOfChunksToCheckPgOverloadLimit(int numOfChunksToCheckPgOverloadLimit) {
		this.numOfChunksToCheckPgOverloadLimit = numOfChunksToCheckPgOverloadLimit;
	}

	public int getNumOfHitsToDBForContentChunkCheck() {
		return numOfHitsToDBForContentChunkCheck;
	}

	public void setNumOfHitsToDBForContentChunkCheck(int numOfHitsToDBForContentChunkCheck) {
		this.numOfHitsToDBForContentChunkCheck = numOfHitsToDBForContentChunkCheck;
	}

	public int getNumOfSecsToWaitBeforeSEndDummyContentToAgent() {
		return numOfSecsToWaitBeforeSEndDummyContentToAgent;
	}

	/**
	 * The accessor names keep the capital E in SEnd, so callers must use that exact spelling.
	 */
	public void setNumOfSecsToWaitBeforeSEndDummyContentToAgent(int numOfSecsToWaitBeforeSEndDummyContentToAgent) {
		this.numOfSecsToWaitBeforeSEndDummyContentToAgent = numOfSecsToWaitBeforeSEndDummyContentToAgent;
	}

	public int getClamAvScanDelayInSec() {
		return clamAvScanDelayInSec;
	}

	public void setClamAvScanDelayInSec(int clamAvScanDelayInSec) {
		this.clamAvScanDelayInSec = clamAvScanDelayInSec;
	}

	public String getSearchExclusionExtName() {
		return searchExclusionExtName;
	}

	public void setSearchExclusionExtName(String searchExclusionExtName) {
		this.searchExclusionExtName = searchExclusionExtName;
	}

	public String getOneDriveBackupType() {
		return oneDriveBackupType;
	}

	public void setOneDriveBackupType(String oneDriveBackupType) {
		this.oneDriveBackupType = oneDriveBackupType;
	}

	public String getGraphAppName() {
		return graphAppName;
	}

	public void setGraphAppName(String graphAppName) {
		this.graphAppName = graphAppName;
	}

	public String getOdbFolderName() {
		return odbFolderName;
	}

	public void setOdbFolderName(String odbFolderName) {
		this.odbFolderName = odbFolderName;
	}
}
