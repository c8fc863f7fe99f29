/*
 * Keeps process-wide settings in static volatile fields behind static getters and setters. It also
 * provides helpers that combine those settings with caller arguments into mount-point paths and
 * SharePoint or Graph URLs. A setter replaces its field wholesale, and readers on any thread see
 * the latest write. Related settings are not updated together atomically, so a reader may see a
 * new proxy host with an old port. String-taking numeric setters go through toInt or toLong, and a
 * parse failure throws before the field changes, which leaves the earlier value in place.
 */
package com.pg.helper.constant;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide settings, filled from the database by InitiateSettings and UtilServiceImpl.
 * Numeric settings arrive as strings and are parsed when stored; a blank value stores 0.
 */
public class PCHelperConstant {

	public enum REVISION_STATUS {
		ADDED, MODIFIED
	}

	public enum EVENTHUB_ACTION_STATUS {
		RESTORE_CREATED
	}

	/**
	 * Each field is volatile, so a value written by one thread is visible to every other thread
	 * without locking. No field is final, so any caller can overwrite a setting at runtime.
	 */
	private static volatile String componentName;
	private static volatile String msClientId;
	private static volatile String msClientSecret;
	private static volatile String msTenantId;
	private static volatile String msSharePointUrl;
	private static volatile String c2cGraphClientId;
	private static volatile String c2cGraphClientSecret;
	private static volatile String c2cGraphTenantId;
	private static volatile String graphAppName;

	/**
	 * Defaults to "/mnt/", so the path helpers give usable paths before settings load. A
	 * replacement must also end with "/", because the helpers append segments without adding a
	 * separator.
	 */
	private static volatile String propertyFileValueParacloudMountPoint = "/mnt/";
	/**
	 * A string-typed flag that starts as "false" rather than null, unlike the property-file
	 * strings after it.
	 */
	private static volatile String propertyFileValueSslAuthEnabled = "false";
	private static volatile String propertyFileValueParacloudUrl;
	private static volatile String proxyParacloudUrl;
	private static volatile String propertyFileValueGatewayname;
	private static volatile String propertyFileValueLoadBalancerIp;
	private static volatile String propertyFileValueEncryptionEnabled;
	private static volatile String propertyFileValueSyncUploadPath;
	private static volatile String propertyFileValueSyncFtpEnabled;
	private static volatile String propertyFileValueLocalStorageEnabled;
	private static volatile String propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv;
	private static volatile String propertyFileValueDeleteBkptblWhenChunksNotFound;
	private static volatile String syncFtpHostProperty;
	private static volatile String syncFtpUserProperty;
	private static volatile String syncFtpPwdProperty;

	/**
	 * Proxy settings. setProxyPort parses the port from a string, while host, user name and
	 * password are stored as given.
	 */
	private static volatile String proxyHost;
	private static volatile int proxyPort;
	private static volatile String proxyUserName;
	private static volatile String proxyPassword;

	/**
	 * The ClamAV port and delay setters take ints directly, unlike setProxyPort, so no parsing or
	 * blank-to-zero rule applies to them.
	 */
	private static volatile String clamAvHost;
	private static volatile int clamAvPort;
	private static volatile int clamAvScanDelayInSec;

	/**
	 * The boolean flags default to false, except brevityLogging, which starts true.
	 */
	private static volatile boolean httpEnabled;
	private static volatile boolean muxedEnabled;
	private static volatile boolean brevityLogging = true;
	private static volatile boolean globalCheckForLocalStorage;
	private static volatile boolean migratedTenant;
	private static volatile boolean blobFuseEnabled;
	private static volatile boolean blobFusePresent;
	private static volatile boolean validateAuthToken;
	private static volatile boolean paracloud;
	private static volatile long lastUpdatedTimestamp;

	/**
	 * These settings are stored raw even when they hold numbers such as limits and delays. No
	 * parsing or blank check happens when they are set.
	 */
	private static volatile String searchExclusionExtName;
	private static volatile String oneDriveBackupType;
	private static volatile String odbCallFrequency;
	private static volatile String odbDecorationValue;
	private static volatile String odbDownloadPriorityTimeStamp;
	private static volatile String queryLimit;
	private static volatile String restoreQueryLimit;
	private static volatile String uploadFileSizeLimitInMB;
	private static volatile String backupCollectionQueryRequired;
	private static volatile String chunkCollectionQueryRequired;
	private static volatile String jobThreadLimit;
	private static volatile String jobsStopEnabled;
	private static volatile String crawlThreadsLimit;
	/**
	 * Starts as "2" rather than null.
	 */
	private static volatile String officeThreadsValue = "2";
	private static volatile String delayInUploadInSec;
	private static volatile String delayIn429CaseInSec;
	private static volatile String countOfContinuous429;
	private static volatile String moveFileFromBkpToLocalInterval;
	/**
	 * The wildcard value type accepts entries of any type. isJobEnabled reads each one through
	 * String.valueOf.
	 */
	private static volatile Map<String, ?> jobConfig;

	/**
	 * The integer settings default to 0 unless given a value here. The three count and wait
	 * settings below start at 10.
	 */
	private static volatile int skipOverLoadCount;
	private static volatile int uploadLocalChunkLimit;
	private static volatile int numOfChunksToCheckPgOverloadLimit = 10;
	private static volatile int numOfHitsToDBForContentChunkCheck = 10;
	private static volatile int numOfSecsToWaitBeforeSEndDummyContentToAgent = 10;
	private static volatile int numOfThreadsToUseForContentChunkFile;
	private static volatile int numOfThreadsToUseForPSTCreation;
	private static volatile int numOfDaysOldEmptyFolderToDelete;
	private static volatile int retryOdbFolderValue;
	private static volatile int chunkTotalBuckets;
	private static volatile int maxRetryForChunkUpdate;
	private static volatile int pgOverloadLimit;
	private static volatile int pgOverloadLimitFreqCheck;
	/**
	 * A long parsed with toLong, so values beyond int range are accepted.
	 */
	private static volatile long pgOverLoadInactivityPeriod;
	private static volatile int noOfO365BkpThreads;
	private static volatile int graphTimeoutInMins;
	private static volatile int threadLimit;
	private static volatile int countOfODBFiles;
	private static volatile long addn429WaitMultiplier;

	/**
	 * The private constructor means the class is used only through its static members.
	 */
	private PCHelperConstant() {
	}

	/**
	 * Null, empty and whitespace-only input count as blank. Any other input is trimmed before
	 * parsing, so " 8 " gives 8. "8.5", "abc" or a value past Integer.MAX_VALUE throws
	 * NumberFormatException.
	 */
	private static int toInt(String value) {
		return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * Same rules with the long range, so "3000000000" parses here but would throw in toInt.
	 */
	private static long toLong(String value) {
		return StringUtils.isBlank(value) ? 0L : Long.parseLong(value.trim());
	}

	// paths under the mount point; the mount point ends with "/"

	public static String getZallaviaFolderBasePath() {
		// Returns the mount point unchanged, the same value as
		// getPropertyFileValueParacloudMountPoint.
		return propertyFileValueParacloudMountPoint;
	}

	public static String getMntTempChunkPath() {
		// With the default mount point this gives "/mnt/tempchunk/". The path is rebuilt on every
		// call, so it follows later changes to the mount point.
		return propertyFileValueParacloudMountPoint + "tempchunk/";
	}

	/**
	 * cloudName is inserted as given. For "c1" the default mount gives "/mnt/c1/upload/", and a
	 * null cloudName yields "/mnt/null/upload/".
	 */
	public static String getPropertyFileValueDefaultUploadPath(String cloudName) {
		return propertyFileValueParacloudMountPoint + cloudName + "/upload/";
	}

	/**
	 * Same shape as the upload path but with "sync-upload". For "c1" this gives
	 * "/mnt/c1/sync-upload/".
	 */
	public static String getPropertyFileValueDefaultSyncUploadPath(String cloudName) {
		return propertyFileValueParacloudMountPoint + cloudName + "/sync-upload/";
	}

	// OneDrive for Business locations

	private static String withUserFolder(String userFolder, String path) {
		// A null path becomes "", so this method never throws on it and the checks below need no
		// null guard.
		String folderPath = StringUtils.defaultString(path);
		// The prefix is added only when userFolder is non-empty and the path is neither that
		// folder nor already inside it. Testing startsWith(userFolder + "/") stops "u1x/docs" from
		// counting as inside "u1". For example, ("u1", "docs") gives "u1/docs", ("u1", "u1/docs")
		// stays unchanged, and ("u1", null) gives "u1/".
		if (StringUtils.isNotEmpty(userFolder) && !folderPath.equals(userFolder)
				&& !folderPath.startsWith(userFolder + "/")) {
			folderPath = userFolder + "/" + folderPath;
		}
		return folderPath;
	}

	/**
	 * Strips slashes from both ends of each part, skips parts left empty, and joins the rest with
	 * one leading slash each. For example, ("Documents", "/PB/", null, "u1/docs/", "f.txt") gives
	 * "/Documents/PB/u1/docs/f.txt". Slashes inside a part are kept, and with no usable part the
	 * result is "" rather than "/".
	 */
	private static String joinPath(String... parts) {
		StringBuilder path = new StringBuilder();
		for (String part : parts) {
			// Removes any run of slashes at either end. It returns null for null input, and the
			// next check then skips that part.
			String trimmed = StringUtils.strip(part, "/");
			if (StringUtils.isNotEmpty(trimmed)) {
				path.append('/').append(trimmed);
			}
		}
		return path.toString();
	}

	private static String personalSite(String accountId) {
		return "/personal/" + accountId.replaceAll("[@.]", "_");
	}

	private static String sharePointRestBase(String sharePointUrl, String accountId) {
		// removeEnd drops one trailing slash from the site URL so that "/personal/..." is not
		// joined with a double slash. A URL ending in two slashes would keep one. The result ends
		// with "/_api/web/", ready for a method call to be appended.
		return StringUtils.removeEnd(sharePointUrl, "/") + personalSite(accountId) + "/_api/web/";
	}

	public static String getZallaviaLibraryUrl(String sharePointUrl, String accountId, String userFolder,
			String cloudStoragePath, String pbFolderName) {
		// Builds the server-relative folder path: the personal site, then "Documents",
		// pbFolderName and the storage path adjusted for the user folder. An example result is
		// "/personal/u_v_w_x/Documents/PB/u1/docs".
		String folder = personalSite(accountId)
				+ joinPath("Documents", pbFolderName, withUserFolder(userFolder, cloudStoragePath));
		// Single quotes are doubled because the path sits inside a quoted literal in the REST
		// call, so a folder "it's" becomes "it''s". Without this, the first quote would end the
		// literal early.
		return sharePointRestBase(sharePointUrl, accountId) + "GetFolderByServerRelativeUrl('"
				+ StringUtils.replace(folder, "'", "''") + "')";
	}

	public static String getLibraryDownloadUrl(String sharePointUrl, String fileName, String accountId,
			String userFolder, String cloudStoragePath, String pbFolderName) {
		// Same path as the folder URL with fileName added as the last segment. A null fileName is
		// skipped by joinPath and leaves the folder path.
		String file = personalSite(accountId)
				+ joinPath("Documents", pbFolderName, withUserFolder(userFolder, cloudStoragePath), fileName);
		// Quotes are doubled as in the folder URL. The "/$value" suffix asks SharePoint REST for
		// the file's raw content rather than its metadata.
		return sharePointRestBase(sharePointUrl, accountId) + "GetFileByServerRelativeUrl('"
				+ StringUtils.replace(file, "'", "''") + "')/$value";
	}

	public static String getGraphLibraryDownloadUrl(String driveId, String userFolder, String cloudStoragePath,
			String fileName) {
		// The path is appended as is after the drive root, with no personal-site or "Documents"
		// prefix. For example, driveId "d1", userFolder "u1", path "docs" and file "f.txt" give
		// ".../drives/d1/root:/u1/docs/f.txt".
		return "https://graph.microsoft.com/v1.0/drives/" + driveId + "/root:"
				+ joinPath(withUserFolder(userFolder, cloudStoragePath), fileName);
	}

	public static boolean isJobEnabled(String jobName) {
		// Reads the volatile map once into a local, so both lookups use the same map even if
		// setJobConfig replaces it in between.
		Map<String, ?> config = jobConfig;
		// True only for a present, non-null entry whose trimmed text equals "true" in any letter
		// case. Boolean.TRUE, "true" and " TRUE " enable a job. "yes", "1", false, a missing name
		// or a null map all give false.
		return config != null && config.get(jobName) != null
				&& Boolean.parseBoolean(String.valueOf(config.get(jobName)).trim());
	}

	/**
	 * Stores the caller's map itself rather than a copy, so later changes to that map change
	 * isJobEnabled results.
	 */
	public static void setJobConfig(Map<String, ?> jobConfig) {
		PCHelperConstant.jobConfig = jobConfig;
	}

	// application settings

	public static String getComponentName() {
		return componentName;
	}

	public static void setComponentName(String componentName) {
		PCHelperConstant.componentName = componentName;
	}

	public static String getMSClientId() {
		return msClientId;
	}

	public static void setMSClientId(String msClientId) {
		PCHelperConstant.msClientId = msClientId;
	}

	public static String getMSClientSecret() {
		return msClientSecret;
	}

	public static void setMSClientSecret(String msClientSecret) {
		PCHelperConstant.msClientSecret = msClientSecret;
	}

	public static String getMSTenantId() {
		return msTenantId;
	}

	public static void setMSTenantId(String msTenantId) {
		PCHelperConstant.msTenantId = msTenantId;
	}

	public static void setMSSharePointUrl(String msSharePointUrl) {
		PCHelperConstant.msSharePointUrl = msSharePointUrl;
	}

	public static String getC2cGraphClientId() {
		return c2cGraphClientId;
	}

	public static void setC2cGraphClientId(String c2cGraphClientId) {
		PCHelperConstant.c2cGraphClientId = c2cGraphClientId;
	}

	public static String getC2cGraphClientSecret() {
		return c2cGraphClientSecret;
	}

	public static void setC2cGraphClientSecret(String c2cGraphClientSecret) {
		PCHelperConstant.c2cGraphClientSecret = c2cGraphClientSecret;
	}

	public static String getC2cGraphTenantId() {
		return c2cGraphTenantId;
	}

	public static void setC2cGraphTenantId(String c2cGraphTenantId) {
		PCHelperConstant.c2cGraphTenantId = c2cGraphTenantId;
	}

	public static void setGraphAppName(String graphAppName) {
		PCHelperConstant.graphAppName = graphAppName;
	}

	public static int getGraphTimeoutInMins() {
		return graphTimeoutInMins;
	}

	/**
	 * Parsed with toInt, so " 30 " stores 30, while "30m" throws and leaves the old timeout.
	 */
	public static void setGraphTimeoutInMins(String graphTimeoutInMins) {
		PCHelperConstant.graphTimeoutInMins = toInt(graphTimeoutInMins);
	}

	// property-file values

	public static String getPropertyFileValueParacloudMountPoint() {
		return propertyFileValueParacloudMountPoint;
	}

	/**
	 * Stored exactly as given, with no slash added. A mount point of "/data" would make
	 * getMntTempChunkPath return "/datatempchunk/", so supply a trailing "/".
	 */
	public static void setPropertyFileValueParacloudMountPoint(String mountPoint) {
		PCHelperConstant.propertyFileValueParacloudMountPoint = mountPoint;
	}

	public static void setPropertyFileValueSslAuthEnabled(String sslAuthEnabled) {
		PCHelperConstant.propertyFileValueSslAuthEnabled = sslAuthEnabled;
	}

	public static String getPropertyFileValueForParacloudUrl() {
		return propertyFileValueParacloudUrl;
	}

	public static void setPropertyFileValueParacloudUrl(String paracloudUrl) {
		PCHelperConstant.propertyFileValueParacloudUrl = paracloudUrl;
	}

	public static String getProxyParacloudUrl() {
		return proxyParacloudUrl;
	}

	public static void setProxyParacloudUrl(String proxyParacloudUrl) {
		PCHelperConstant.proxyParacloudUrl = proxyParacloudUrl;
	}

	public static void setPropertyFileValueGatewayname(String gatewayName) {
		PCHelperConstant.propertyFileValueGatewayname = gatewayName;
	}

	public static String getPropertyFileValueLoadBalancerIp() {
		return propertyFileValueLoadBalancerIp;
	}

	public static void setPropertyFileValueLoadBalancerIp(String loadBalancerIp) {
		PCHelperConstant.propertyFileValueLoadBalancerIp = loadBalancerIp;
	}

	public static String getPropertyFileValueEncryptionEnabled() {
		return propertyFileValueEncryptionEnabled;
	}

	public static void setPropertyFileValueEncryptionEnabled(String encryptionEnabled) {
		PCHelperConstant.propertyFileValueEncryptionEnabled = encryptionEnabled;
	}

	public static void setPropertyFileValueSyncUploadPath(String syncUploadPath) {
		PCHelperConstant.propertyFileValueSyncUploadPath = syncUploadPath;
	}

	public static void setPropertyFileValueSyncFtpEnabled(String syncFtpEnabled) {
		PCHelperConstant.propertyFileValueSyncFtpEnabled = syncFtpEnabled;
	}

	public static void setPropertyFileValueLocalStorageEnabled(String localStorageEnabled) {
		PCHelperConstant.propertyFileValueLocalStorageEnabled = localStorageEnabled;
	}

	public static void setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(String value) {
		PCHelperConstant.propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv = value;
	}

	public static void setPropertyFileValueDeleteBkptblWhenChunksNotFound(String value) {
		PCHelperConstant.propertyFileValueDeleteBkptblWhenChunksNotFound = value;
	}

	public static void setSyncFtpHostProperty(String syncFtpHostProperty) {
		PCHelperConstant.syncFtpHostProperty = syncFtpHostProperty;
	}

	public static void setSyncFtpUserProperty(String syncFtpUserProperty) {
		PCHelperConstant.syncFtpUserProperty = syncFtpUserProperty;
	}

	public static void setSyncFtpPwdProperty(String syncFtpPwdProperty) {
		PCHelperConstant.syncFtpPwdProperty = syncFtpPwdProperty;
	}

	// proxy

	public static String getProxyHost() {
		return proxyHost;
	}

	public static void setProxyHost(String proxyHost) {
		PCHelperConstant.proxyHost = proxyHost;
	}

	public static int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Parsed with toInt, so "8080" stores 8080 and a blank port stores 0. No range check is made,
	 * so "70000" is also accepted.
	 */
	public static void setProxyPort(String proxyPort) {
		PCHelperConstant.proxyPort = toInt(proxyPort);
	}

	public static String getProxyUserName() {
		return proxyUserName;
	}

	public static void setProxyUserName(String proxyUserName) {
		PCHelperConstant.proxyUserName = proxyUserName;
	}

	public static String getProxyPassword() {
		return proxyPassword;
	}

	public static void setProxyPassword(String proxyPassword) {
		PCHelperConstant.proxyPassword = proxyPassword;
	}

	// ClamAV daemon

	public static String getClamAvHost() {
		return clamAvHost;
	}

	public static void setClamAvHost(String clamAvHost) {
		PCHelperConstant.clamAvHost = clamAvHost;
	}

	public static int getClamAvPort() {
		return clamAvPort;
	}

	/**
	 * Takes an int, so callers parse the port themselves. Any value, including 0 or a negative, is
	 * stored.
	 */
	public static void setClamAvPort(int clamAvPort) {
		PCHelperConstant.clamAvPort = clamAvPort;
	}

	public static void setClamAvScanDelayInSec(int clamAvScanDelayInSec) {
		PCHelperConstant.clamAvScanDelayInSec = clamAvScanDelayInSec;
	}

	// flags

	public static boolean isHttpEnabled() {
		return httpEnabled;
	}

	public static void setHttpEnabled(boolean httpEnabled) {
		PCHelperConstant.httpEnabled = httpEnabled;
	}

	public static void setMuxedEnabled(boolean muxedEnabled) {
		PCHelperConstant.muxedEnabled = muxedEnabled;
	}

	public static boolean isBrevityLogging() {
		return brevityLogging;
	}

	/**
	 * Replaces the true default with the given value.
	 */
	public static void setBrevityLogging(boolean brevityLogging) {
		PCHelperConstant.brevityLogging = brevityLogging;
	}

	public static void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		PCHelperConstant.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	public static boolean isMigratedTenant() {
		return migratedTenant;
	}

	public static void setMigratedTenant(boolean migratedTenant) {
		PCHelperConstant.migratedTenant = migratedTenant;
	}

	public static boolean isBlobFuseEnabled() {
		return blobFuseEnabled;
	}

	public static void setBlobFuseEnabled(boolean blobFuseEnabled) {
		PCHelperConstant.blobFuseEnabled = blobFuseEnabled;
	}

	public static void setBlobFusePresent(boolean blobFusePresent) {
		PCHelperConstant.blobFusePresent = blobFusePresent;
	}

	/**
	 * Stored as given. This class imposes no unit or clock on it.
	 */
	public static void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
		PCHelperConstant.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}

	public static boolean isValidateAuthToken() {
		return validateAuthToken;
	}

	public static void setValidateAuthToken(boolean validateAuthToken) {
		PCHelperConstant.validateAuthToken = validateAuthToken;
	}

	public static boolean isParacloud() {
		return paracloud;
	}

	public static void setParacloud(boolean paracloud) {
		PCHelperConstant.paracloud = paracloud;
	}

	// string-valued settings

	public static String getSearchExclusionExtName() {
		return searchExclusionExtName;
	}

	public static void setSearchExclusionExtName(String searchExclusionExtName) {
		PCHelperConstant.searchExclusionExtName = searchExclusionExtName;
	}

	public static void setOneDriveBackupType(String oneDriveBackupType) {
		PCHelperConstant.oneDriveBackupType = oneDriveBackupType;
	}

	public static void setODBCallFrequency(String odbCallFrequency) {
		PCHelperConstant.odbCallFrequency = odbCallFrequency;
	}

	public static String getODBDecorationValue() {
		return odbDecorationValue;
	}

	public static void setODBDecorationValue(String odbDecorationValue) {
		PCHelperConstant.odbDecorationValue = odbDecorationValue;
	}

	public static void setODBDownloadPriorityTimeStamp(String odbDownloadPriorityTimeStamp) {
		PCHelperConstant.odbDownloadPriorityTimeStamp = odbDownloadPriorityTimeStamp;
	}

	public static void setQueryLimit(String queryLimit) {
		PCHelperConstant.queryLimit = queryLimit;
	}

	public static void setRestoreQueryLimit(String restoreQueryLimit) {
		PCHelperConstant.restoreQueryLimit = restoreQueryLimit;
	}

	public static void setUploadFileSizeLimitInMB(String uploadFileSizeLimitInMB) {
		PCHelperConstant.uploadFileSizeLimitInMB = uploadFileSizeLimitInMB;
	}

	public static void setBackupCollectionQueryRequired(String backupCollectionQueryRequired) {
		PCHelperConstant.backupCollectionQueryRequired = backupCollectionQueryRequired;
	}

	public static void setChunkCollectionQueryRequired(String chunkCollectionQueryRequired) {
		PCHelperConstant.chunkCollectionQueryRequired = chunkCollectionQueryRequired;
	}

	public static void setJobThreadLimit(String jobThreadLimit) {
		PCHelperConstant.jobThreadLimit = jobThreadLimit;
	}

	public static void setJobsStopEnabled(String jobsStopEnabled) {
		PCHelperConstant.jobsStopEnabled = jobsStopEnabled;
	}

	public static void setCrawlThreadsLimit(String crawlThreadsLimit) {
		PCHelperConstant.crawlThreadsLimit = crawlThreadsLimit;
	}

	/**
	 * Overwrites the "2" default. Null is accepted, so a later read may see null instead of "2".
	 */
	public static void setOfficeThreadsValue(String officeThreadsValue) {
		PCHelperConstant.officeThreadsValue = officeThreadsValue;
	}

	public static void setDelayInUploadInSec(String delayInUploadInSec) {
		PCHelperConstant.delayInUploadInSec = delayInUploadInSec;
	}

	public static void setDelayIn429CaseInSec(String delayIn429CaseInSec) {
		PCHelperConstant.delayIn429CaseInSec = delayIn429CaseInSec;
	}

	public static void setCountOfContinuous429(String countOfContinuous429) {
		PCHelperConstant.countOfContinuous429 = countOfContinuous429;
	}

	public static String getMoveFileFromBkpToLocalInterval() {
		return moveFileFromBkpToLocalInterval;
	}

	public static void setMoveFileFromBkpToLocalInterval(String moveFileFromBkpToLocalInterval) {
		PCHelperConstant.moveFileFromBkpToLocalInterval = moveFileFromBkpToLocalInterval;
	}

	// numeric settings

	public static void setSkipOverLoadCount(int skipOverLoadCount) {
		PCHelperConstant.skipOverLoadCount = skipOverLoadCount;
	}

	public static void setUploadLocalChunkLimit(int uploadLocalChunkLimit) {
		PCHelperConstant.uploadLocalChunkLimit = uploadLocalChunkLimit;
	}

	public static int getNumOfChunksToCheckPgOverloadLimit() {
		return numOfChunksToCheckPgOverloadLimit;
	}

	/**
	 * Nothing here stops the default of 10 from being replaced with 0 or a negative value.
	 */
	public static void setNumOfChunksToCheckPgOverloadLimit(int numOfChunksToCheckPgOverloadLimit) {
		PCHelperConstant.numOfChunksToCheckPgOverloadLimit = numOfChunksToCheckPgOverloadLimit;
	}

	public static int getNumOfHitsToDBForContentChunkCheck() {
		return numOfHitsToDBForContentChunkCheck;
	}

	public static void setNumOfHitsToDBForContentChunkCheck(int numOfHitsToDBForContentChunkCheck) {
		PCHelperConstant.numOfHitsToDBForContentChunkCheck = numOfHitsToDBForContentChunkCheck;
	}

	public static int getNumOfSecsToWaitBeforeSEndDummyContentToAgent() {
		return numOfSecsToWaitBeforeSEndDummyContentToAgent;
	}

	public static void setNumOfSecsToWaitBeforeSEndDummyContentToAgent(int seconds) {
		PCHelperConstant.numOfSecsToWaitBeforeSEndDummyContentToAgent = seconds;
	}

	public static int getNumOfThreadsToUseForContentChunkFile() {
		return numOfThreadsToUseForContentChunkFile;
	}

	/**
	 * The String parameter is parsed with toInt, unlike the int-taking setters nearby, so "4"
	 * stores 4.
	 */
	public static void setNumOfThreadsToUseForContentChunkFile(String threads) {
		PCHelperConstant.numOfThreadsToUseForContentChunkFile = toInt(threads);
	}

	/**
	 * A null Integer stores 0 instead of throwing on unboxing. Any other value is stored as is.
	 */
	public static void setNumOfThreadsToUseForPSTCreation(Integer threads) {
		PCHelperConstant.numOfThreadsToUseForPSTCreation = threads == null ? 0 : threads;
	}

	public static int getNumOfDaysOldEmptyFolderToDelete() {
		return numOfDaysOldEmptyFolderToDelete;
	}

	/**
	 * Same null-to-0 rule: null gives 0 and 30 gives 30.
	 */
	public static void setNumOfDaysOldEmptyFolderToDelete(Integer days) {
		PCHelperConstant.numOfDaysOldEmptyFolderToDelete = days == null ? 0 : days;
	}

	public static int getRetryOdbFolderValue() {
		return retryOdbFolderValue;
	}

	public static void setRetryOdbFolderValue(String retryOdbFolderValue) {
		PCHelperConstant.retryOdbFolderValue = toInt(retryOdbFolderValue);
	}

	public static int getChunkTotalBuckets() {
		return chunkTotalBuckets;
	}

	public static void setChunkTotalBuckets(String chunkTotalBuckets) {
		PCHelperConstant.chunkTotalBuckets = toInt(chunkTotalBuckets);
	}

	public static int getMaxRetryForChunkUpdate() {
		return maxRetryForChunkUpdate;
	}

	public static void setMaxRetryForChunkUpdate(String maxRetryForChunkUpdate) {
		PCHelperConstant.maxRetryForChunkUpdate = toInt(maxRetryForChunkUpdate);
	}

	public static int getPGOverloadLimit() {
		return pgOverloadLimit;
	}

	/**
	 * For example, "" stores 0 and " 50 " stores 50, while "50%" throws and keeps the previous
	 * limit.
	 */
	public static void setPGOverloadLimit(String pgOverloadLimit) {
		PCHelperConstant.pgOverloadLimit = toInt(pgOverloadLimit);
	}

	public static int getPGOverloadLimitFreqCheck() {
		return pgOverloadLimitFreqCheck;
	}

	public static void setPGOverloadLimitFreqCheck(String pgOverloadLimitFreqCheck) {
		PCHelperConstant.pgOverloadLimitFreqCheck = toInt(pgOverloadLimitFreqCheck);
	}

	public static long getPGOverLoadInactivityPeriod() {
		return pgOverLoadInactivityPeriod;
	}

	/**
	 * Parsed with toLong. The number is stored exactly as written, with no unit conversion.
	 */
	public static void setPGOverLoadInactivityPeriod(String pgOverLoadInactivityPeriod) {
		PCHelperConstant.pgOverLoadInactivityPeriod = toLong(pgOverLoadInactivityPeriod);
	}

	public static int getNoOfO365BkpThreads() {
		return noOfO365BkpThreads;
	}

	public static void setNoOfO365BkpThreads(String noOfO365BkpThreads) {
		PCHelperConstant.noOfO365BkpThreads = toInt(noOfO365BkpThreads);
	}

	public static int getThreadLimit() {
		return threadLimit;
	}

	public static void setThreadLimit(String threadLimit) {
		PCHelperConstant.threadLimit = toInt(threadLimit);
	}

	public static int getCountOfODBFiles() {
		return countOfODBFiles;
	}

	public static void setCountOfODBFiles(String countOfODBFiles) {
		PCHelperConstant.countOfODBFiles = toInt(countOfODBFiles);
	}

	public static long getAddn429WaitMultiplier() {
		return addn429WaitMultiplier;
	}

	/**
	 * Parsed with toLong, so " 2 " stores 2 and a blank stores 0.
	 */
	public static void setAddn429WaitMultiplier(String addn429WaitMultiplier) {
		PCHelperConstant.addn429WaitMultiplier = toLong(addn429WaitMultiplier);
	}
}
