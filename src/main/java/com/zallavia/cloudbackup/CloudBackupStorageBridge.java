/*
 * Backs up Office 365 items by downloading each one from Graph, writing it to the gateway's chunk
 * store under its MD5 and recording it through UtilService. It also runs Microsoft 365 Backup
 * Storage restores through Graph's backupRestore endpoints. notifyService builds the item URL with
 * itemUrl and passes a successful body to store. A restore takes a restore point id from
 * getLatestRestorePoint, then starts and activates a session through one of the restore methods.
 * waitForRestoreCompletion then follows that session, and getRestoredSiteId reads where it
 * restored to. Most other public methods hand queue reads and writes straight to UtilService or
 * MongoOperations.
 */
package com.zallavia.cloudbackup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

import com.pg.controller.Graph;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.RestorePoint;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.pg.service.impl.UploadServiceImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.User;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What the Office 365 loops (StorageService, OfficeRestoreService) call as their uploadService: the
 * backup queue in the database, the download of each Office 365 item through Graph into this gateway's
 * upload store, and the Microsoft 365 Backup Storage restores through Graph's backupRestore endpoints.
 */
@Component
public class CloudBackupStorageBridge {

	private static final Logger logger = LogManager.getLogger(CloudBackupStorageBridge.class);
	private static final String GRAPH_URL = "https://graph.microsoft.com/v1.0";
	/**
	 * Statuses that end waitForRestoreCompletion; any other value, including the empty string read
	 * when the answer has no status, keeps it polling.
	 */
	private static final Set<String> SESSION_END_STATES = Set.of("completed", "completedWithError", "failed");
	/**
	 * Pause of ten seconds between two status reads of a restore session.
	 */
	private static final long RESTORE_POLL_MILLIS = 10000;

	/**
	 * Does the database reads and writes for batches, devices, images, file infos and restore
	 * events.
	 */
	@Autowired
	private UtilService utilService;

	@Autowired
	private MongoOperations mongoOperations;

	/**
	 * Downloads the item the arguments describe and stores it as a backup of its device. The status is
	 * 200 when stored, 409 when the newest backup of the item has the same content, 555 when the item is
	 * gone, 0 when Graph asks to come back later, otherwise Graph's answer or 500.
	 */
	public CompletableFuture<UploadStatus> notifyService(Map<String, Object> arguments, OkHttpClient httpClient,
			User user) {
		String itemId = text(arguments, "itemID");
		try {
			// A null client falls back to the shared client of the Graph singleton.
			OkHttpClient client = httpClient != null ? httpClient : Graph.getInstance().getOkHttpClient();
			// The try-with-resources closes the response, and with it the body stream, on every
			// path, including after store has read the body.
			try (Response response = client.newCall(new Request.Builder().url(itemUrl(arguments, user)).build())
					.execute()) {
				if (!response.isSuccessful()) {
					int code = response.code();
					logger.debug(itemId + " download answered " + code);
					// Failures map to statuses: 404 becomes 555 (item gone), 429 or 503 becomes 0
					// (come back later), and any other code passes through, so 403 stays 403.
					int status = code == 404 ? 555 : (code == 429 || code == 503) ? 0 : code;
					return CompletableFuture.completedFuture(new UploadStatus(itemId, false, status, 0L));
				}
				// store reads the whole body before returning, so the response stays open only
				// while the copy runs.
				return CompletableFuture.completedFuture(store(arguments, response.body().byteStream()));
			}
		} catch (Exception e) {
			// Any exception from building the URL, the call or store lands here, and the future
			// still completes normally, with status 500 and size 0.
			logger.error("backup of item " + itemId + " failed: " + e.getMessage(), e);
			return CompletableFuture.completedFuture(new UploadStatus(itemId, false, 500, 0L));
		}
	}

	/**
	 * Picks the Graph endpoint by the first set flag in the order mail or archive, contact,
	 * calendar, tasks, then drive content; a flag counts only when the map holds Boolean.TRUE, so
	 * a string "true" reads as false.
	 */
	private HttpUrl itemUrl(Map<String, Object> arguments, User user) {
		String itemId = text(arguments, "itemID");
		// The mailbox is the first non-empty of graphUserId, userMailId and the user's email; user
		// must be non-null even when graphUserId is set, because its email is read before the
		// choice is made.
		String mailbox = StringUtils.firstNonEmpty(text(arguments, "graphUserId"), text(arguments, "userMailId"),
				user.getEmailId());
		if (flag(arguments, "isMail") || flag(arguments, "isInPlaceArchive")) {
			// The $value segment asks Graph for the message's raw MIME content instead of its
			// JSON.
			return graphUrl("users", mailbox, "messages", itemId, "$value");
		}
		if (flag(arguments, "isContact")) {
			return graphUrl("users", mailbox, "contacts", itemId);
		}
		if (flag(arguments, "isCalendar")) {
			return graphUrl("users", mailbox, "events", itemId);
		}
		if (flag(arguments, "isTasks")) {
			return graphUrl("users", mailbox, "todo", "lists", text(arguments, "parentItemID"), "tasks", itemId);
		}
		HttpUrl.Builder url;
		// The drive is the SharePoint list's drive when isSharePoint is set, else the given
		// driveId, else the mailbox user's own drive.
		if (flag(arguments, "isSharePoint")) {
			url = graphUrl("sites", text(arguments, "siteId"), "lists", text(arguments, "listId"), "drive").newBuilder();
		} else if (StringUtils.isNotEmpty(text(arguments, "driveId"))) {
			url = graphUrl("drives", text(arguments, "driveId")).newBuilder();
		} else {
			url = graphUrl("users", mailbox, "drive").newBuilder();
		}
		// addPathSegment percent-encodes each id, so an id containing a slash stays one segment.
		url.addPathSegment("items").addPathSegment(itemId);
		// With driveId d1, itemId i1 and versionId 3 the URL ends
		// drives/d1/items/i1/versions/3/content, fetching that version instead of the current
		// content.
		if (StringUtils.isNotEmpty(text(arguments, "versionId"))) {
			url.addPathSegment("versions").addPathSegment(text(arguments, "versionId"));
		}
		return url.addPathSegment("content").build();
	}

	/**
	 * Writes the content as one chunk named by its MD5 under the upload path of the device and batch,
	 * then records it as the agent uploads are recorded: a BackUpImage, a FileInfo and the device's
	 * storage use.
	 */
	private UploadStatus store(Map<String, Object> arguments, InputStream content) throws Exception {
		String itemId = text(arguments, "itemID");
		String deviceUUID = text(arguments, "deviceUUID");
		String batchId = text(arguments, "backupBatchId");
		// The cloud is looked up by the fixed id 1; its id selects the device and backup
		// collection, and its name selects the chunk folder.
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);

		// The temp file lives under the temp chunk path per device and batch; mkdirs is needed
		// because createTempFile throws IOException when the directory is missing.
		File tempDir = new File(PCHelperConstant.getMntTempChunkPath() + deviceUUID
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId);
		tempDir.mkdirs();
		File temp = File.createTempFile("o365", ".tmp", tempDir);
		try {
			// The MD5 is computed while the content is copied, through DigestInputStream, so the
			// item is read once; the digest is taken only after the stream is closed and every
			// byte has passed.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			long size;
			try (InputStream in = new DigestInputStream(content, digest)) {
				size = Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			String md5 = Hex.encodeHexString(digest.digest());
			BackUpImage previous = utilService.getBackupImageForItemId(cloudId, itemId, device.getDestCollection(),
					deviceUUID);
			// When the checksum equals that of the image UtilService returns for this item,
			// nothing is recorded, the status is 409 and the finally block deletes the temp file;
			// encodeHexString gives lower-case hex, hence the case-insensitive compare.
			if (previous != null && md5.equalsIgnoreCase(previous.getMd5Checksum())) {
				return new UploadStatus(itemId, false, 409, size);
			}
			// The chunk file is named by the MD5 in the device and batch chunk folder;
			// REPLACE_EXISTING lets equal content in the same batch land on the same file.
			File chunk = new File(UploadServiceImpl.chunkFolder(cloud.getCloudName(), deviceUUID, batchId, true), md5);
			chunk.getParentFile().mkdirs();
			Files.move(temp.toPath(), chunk.toPath(), StandardCopyOption.REPLACE_EXISTING);

			long now = System.currentTimeMillis();
			// Kilobytes round up: 0 bytes gives 0, 1 and 1024 bytes give 1, 1025 bytes give 2.
			long sizeInKb = (long) Math.ceil(size / 1024.0);
			ChunkFile chunkFile = new ChunkFile();
			chunkFile.setFileName(md5);
			chunkFile.setMd5(md5);
			chunkFile.setSize(size);
			chunkFile.setUploadedTimeStamp(now);
			List<ChunkFile> chunkFiles = new ArrayList<>();
			chunkFiles.add(chunkFile);

			BackUpImage image = new BackUpImage();
			image.setId(new ObjectId());
			image.setUserName(text(arguments, "userName"));
			image.setDeviceUUID(deviceUUID);
			image.setFileName(text(arguments, "file-name"));
			image.setDevicePath(text(arguments, "file-path"));
			image.setSize(sizeInKb);
			image.setSizeInBytes(size);
			image.setMd5Checksum(md5);
			// ADDED when the item had no image yet, MODIFIED when it had one with another
			// checksum.
			image.setStatus((previous == null ? PCHelperConstant.REVISION_STATUS.ADDED
					: PCHelperConstant.REVISION_STATUS.MODIFIED).toString());
			image.setPresent(true);
			Object modified = arguments.get("o365LastModifiedTime");
			// The item's own time is kept only when o365LastModifiedTime is a positive Long; an
			// Integer, a String, 0 or a missing value falls back to now.
			image.setLastServerModifiedTime(modified instanceof Long && (Long) modified > 0 ? (Long) modified : now);
			image.setCrawlStartTimestamp(now);
			image.setGatewayName(PCHelperConstant.getComponentName());
			image.setOdItemId(itemId);
			if (flag(arguments, "isTasks")) {
				image.setTaskListId(text(arguments, "parentItemID"));
			}
			image.setChunkFiles(chunkFiles);
			// The image is saved before the FileInfo is built, since the FileInfo copies its id,
			// name, path, user and gateway from it.
			utilService.saveImageToBackUp(cloudId, image, device);

			FileInfo fileInfo = new FileInfo();
			fileInfo.setId(image.getId().toString());
			fileInfo.setFileName(image.getFileName());
			fileInfo.setFilePath(image.getDevicePath());
			fileInfo.setMd5(md5);
			fileInfo.setSize(size);
			fileInfo.setDeviceUUID(deviceUUID);
			fileInfo.setUserName(image.getUserName());
			fileInfo.setOsType(device.getOsType());
			fileInfo.setGatewayName(image.getGatewayName());
			fileInfo.setBatchId(batchId);
			fileInfo.setFullBackup(flag(arguments, "isFullBackup"));
			fileInfo.getChunkFiles().add(md5);
			utilService.saveFileInfo(fileInfo, true, cloud.getCloudName());
			// The same rounded-up size is passed for all three storage figures.
			utilService.updateStorageUtilized(cloudId, deviceUUID, sizeInKb, sizeInKb, sizeInKb);
			return new UploadStatus(itemId, true, 200, size);
		} finally {
			// Runs on every path: after the move the temp file is already gone, while on 409 or an
			// exception this removes it.
			Files.deleteIfExists(temp.toPath());
		}
	}

	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(int cloudId, String batchId, String deviceUUID) {
		return utilService.getDriveFileInfoFromListForBatchId(batchId, deviceUUID);
	}

	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId,
			String deviceUUID) {
		return utilService.getOneDriveFileInfoFromListForBatchId(cloudId, batchId, deviceUUID);
	}

	public List<ODBBackupBatch> getODBBatchList(int cloudId, String policyName, boolean retryDeferredBatch) {
		return utilService.getODBBatchList(policyName, retryDeferredBatch);
	}

	public long getTotalFilesCountByBatchId(int cloudId, String batchId, String deviceUUID) {
		return utilService.getTotalFilesCountByBatchId(batchId, deviceUUID);
	}

	public List<DriveFileInfo> getFailedFiles(String deviceUUID) {
		return utilService.getPrevBatchFailedFiles(deviceUUID);
	}

	/**
	 * Keeps a failed copy of the item, outside any batch, for the device's next batch to try again; the
	 * caller then removes the item itself from its batch.
	 */
	public void addFailedFiles(DriveFileInfo item, String policyName) {
		DriveFileInfo failed = new DriveFileInfo();
		// The copy gets a new ObjectId so it is saved as a separate document instead of replacing
		// the item, and a null batch id so it belongs to no batch.
		BeanUtils.copyProperties(item, failed);
		failed.setId(new ObjectId());
		failed.setBackupBatchId(null);
		failed.setFailedFile(true);
		utilService.saveDriveFileInfo(failed);
		logger.debug(item.getItemName() + " kept as failed item of policy " + policyName);
	}

	public void removeDriveItem(String driveFileInfoId, boolean isMail, String deviceUUID) {
		// The filter needs both the id and the device, so an id belonging to another device
		// removes nothing; driveFileInfoId must be a valid ObjectId hex string or the ObjectId
		// constructor throws.
		mongoOperations.remove(new Query(Criteria.where("_id").is(new ObjectId(driveFileInfoId))
				.and("deviceUUID").is(deviceUUID)), DriveFileInfo.class);
	}

	public void deleteBatchFromOdServer(ObjectId batchId, String policyName) {
		utilService.deleteBatchFromOdServer(batchId, policyName);
	}

	public List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName) {
		return utilService.getRestoreEventsList(cloudId, policyName);
	}

	/**
	 * The latest restore point of the device's protection unit, found by the user's directory object id
	 * (mailbox, OneDrive) or the site id (SharePoint).
	 */
	public RestorePoint getLatestRestorePoint(Device device) throws IOException {
		// The user is read from cloud 1 by the device's user name.
		User user = utilService.getUserInfoByName(1, device.getUserName());
		HttpUrl units;
		// SharePoint units are found by site id; mailbox and drive units need the directory object
		// id, found by looking up the directory user whose mail equals the user's email.
		if (Device.TYPE.SHAREPOINT.name().equals(device.getDeviceType())) {
			units = withFilter(backupUrl("siteProtectionUnits"), "siteId eq '" + user.getSiteId() + "'");
		} else {
			// Single quotes are doubled for the OData string literal, so a mail x'y@z is sent as
			// x''y@z.
			JSONArray users = call("GET",
					withFilter(graphUrl("users"), "mail eq '" + user.getEmailId().replace("'", "''") + "'"), null).getJSONArray("value");
			if (users.isEmpty()) {
				throw new IOException("no directory user for " + user.getEmailId());
			}
			// OUTLOOK devices use mailbox units and every other non-SharePoint type uses drive
			// units.
			String kind = Device.TYPE.OUTLOOK.name().equals(device.getDeviceType()) ? "mailboxProtectionUnits"
					: "driveProtectionUnits";
			units = withFilter(backupUrl(kind),
					"directoryObjectId eq '" + users.getJSONObject(0).getString("id") + "'");
		}
		// When several units match, the first one returned is used.
		JSONArray found = call("GET", units, null).getJSONArray("value");
		if (found.isEmpty()) {
			throw new IOException("no protection unit for device " + device.getDeviceUUID());
		}
		// The search window runs from 365 days before now to now, truncated to whole seconds and
		// written as ISO-8601 UTC strings by Instant.toString.
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		JSONObject search = new JSONObject()
				.put("protectionUnitIds", new JSONArray().put(found.getJSONObject(0).getString("id")))
				.put("protectionTimePeriod", new JSONObject().put("startDateTime", now.minus(Duration.ofDays(365)).toString())
						.put("endDateTime", now.toString()))
				.put("restorePointPreference", "latest");
		// Only the first search result's restorePoint id is kept; an empty result, like an empty
		// user or unit list above, ends in IOException.
		JSONArray results = call("POST", backupUrl("restorePoints", "search"), search).getJSONArray("searchResults");
		if (results.isEmpty()) {
			throw new IOException("no restore point for device " + device.getDeviceUUID());
		}
		RestorePoint restorePoint = new RestorePoint();
		restorePoint.setId(results.getJSONObject(0).getJSONObject("restorePoint").getString("id"));
		return restorePoint;
	}

	public String restoretMailboxProtectionUnitsByDirectoryObjectId(Device device, boolean inPlaceRestore,
			String restorePointId) throws IOException {
		return startRestoreSession(device, "mailboxRestoreArtifacts", inPlaceRestore, restorePointId);
	}

	public String restoreOdbProtectionUnitsByDirectoryObjectId(Device device, boolean inPlaceRestore,
			String restorePointId) throws IOException {
		return startRestoreSession(device, "driveRestoreArtifacts", inPlaceRestore, restorePointId);
	}

	public String restoreSPProtectionUnitsByDirectoryObjectId(Device device, boolean inPlaceRestore,
			String restorePointId) throws IOException {
		return startRestoreSession(device, "siteRestoreArtifacts", inPlaceRestore, restorePointId);
	}

	/** Creates the restore session of the device's kind for the restore point, activates it, returns its id. */
	private String startRestoreSession(Device device, String artifacts, boolean inPlaceRestore,
			String restorePointId) throws IOException {
		// One artifact carries the restore point id and destinationType inPlace or new.
		JSONObject artifact = new JSONObject().put("restorePoint", new JSONObject().put("id", restorePointId))
				.put("destinationType", inPlaceRestore ? "inPlace" : "new");
		// The session collection comes from the device type and the artifact key from the caller;
		// for example, an OUTLOOK device with mailboxRestoreArtifacts posts to
		// exchangeRestoreSessions.
		JSONObject session = call("POST", backupUrl(sessions(device.getDeviceType())),
				new JSONObject().put(artifacts, new JSONArray().put(artifact)));
		String sessionId = session.getString("id");
		// The session is created first and then activated by a second POST on its id; the returned
		// id is what waitForRestoreCompletion and getRestoredSiteId take.
		call("POST", backupUrl("restoreSessions", sessionId, "activate"), new JSONObject());
		logger.debug("restore session " + sessionId + " activated for device " + device.getDeviceUUID());
		return sessionId;
	}

	/** Follows the session until it ends, keeping its status on the batch as msRestoreStatus. */
	public void waitForRestoreCompletion(String restoreSessionId, BackupBatch backupBatch, int cloudId,
			String deviceType) throws IOException, InterruptedException {
		// Starting from null means the first status read is always saved, since optString never
		// returns null.
		String lastStatus = null;
		while (true) {
			String status = call("GET", backupUrl(sessions(deviceType), restoreSessionId), null).optString("status");
			if (!status.equals(lastStatus)) {
				// The batch is re-read by id before the write, so its other fields come from the
				// database rather than the caller's copy. Saving only on change keeps the
				// ten-second polls from writing each time; for example, active, active, completed
				// gives two saves.
				BackupBatch batch = utilService.getBackupBatchById(cloudId, backupBatch.getId().toString());
				batch.setMsRestoreStatus(status);
				utilService.saveBackupBatch(cloudId, batch);
				lastStatus = status;
			}
			// Returns normally on failed as well; the outcome is left on the batch's
			// msRestoreStatus for the caller to read.
			if (SESSION_END_STATES.contains(status)) {
				return;
			}
			// An interrupt during the sleep ends the wait with InterruptedException.
			Thread.sleep(RESTORE_POLL_MILLIS);
		}
	}

	/** The site a OneDrive or SharePoint restore session restored into (its web URL when given), or "". */
	public String getRestoredSiteId(String restoreSessionId, String deviceType) throws IOException {
		// SharePoint sessions are read for siteRestoreArtifacts and all other types for
		// driveRestoreArtifacts.
		String artifacts = Device.TYPE.SHAREPOINT.name().equals(deviceType) ? "siteRestoreArtifacts"
				: "driveRestoreArtifacts";
		JSONArray restored = call("GET", backupUrl(sessions(deviceType), restoreSessionId, artifacts), null)
				.getJSONArray("value");
		if (restored.isEmpty()) {
			return "";
		}
		JSONObject artifact = restored.getJSONObject(0);
		// Returns the restored web URL when present, else the restored site id, else "" when
		// neither is in the artifact; only the first artifact is read.
		return artifact.optString("restoredSiteWebUrl", artifact.optString("restoredSiteId"));
	}

	/**
	 * OUTLOOK maps to exchangeRestoreSessions, SHAREPOINT to sharePointRestoreSessions, and any
	 * other type, null included, to oneDriveForBusinessRestoreSessions.
	 */
	private static String sessions(String deviceType) {
		if (Device.TYPE.OUTLOOK.name().equals(deviceType)) {
			return "exchangeRestoreSessions";
		}
		return Device.TYPE.SHAREPOINT.name().equals(deviceType) ? "sharePointRestoreSessions"
				: "oneDriveForBusinessRestoreSessions";
	}

	/**
	 * Every JSON request to Graph here goes through UploadServiceImpl.graphCall with the URL as a
	 * string; GET calls pass a null body.
	 */
	private static JSONObject call(String method, HttpUrl url, JSONObject body) throws IOException {
		return UploadServiceImpl.graphCall(method, url.toString(), body);
	}

	private static HttpUrl graphUrl(String... segments) {
		return url(GRAPH_URL, segments);
	}

	private static HttpUrl backupUrl(String... segments) {
		return url(GRAPH_URL + "/solutions/backupRestore", segments);
	}

	/**
	 * Each segment is appended after the base's own path and percent-encoded on its own.
	 */
	private static HttpUrl url(String base, String... segments) {
		HttpUrl.Builder url = HttpUrl.get(base).newBuilder();
		for (String segment : segments) {
			url.addPathSegment(segment);
		}
		return url.build();
	}

	/**
	 * addQueryParameter encodes the filter text, so its spaces and quotes need no URL escaping
	 * here.
	 */
	private static HttpUrl withFilter(HttpUrl url, String filter) {
		return url.newBuilder().addQueryParameter("$filter", filter).build();
	}

	/**
	 * A missing or null value reads as "", any other value as its toString, so a Long argument
	 * becomes its decimal text.
	 */
	private static String text(Map<String, Object> arguments, String key) {
		Object value = arguments.get(key);
		return value == null ? "" : value.toString();
	}

	private static boolean flag(Map<String, Object> arguments, String key) {
		return Boolean.TRUE.equals(arguments.get(key));
	}
}
