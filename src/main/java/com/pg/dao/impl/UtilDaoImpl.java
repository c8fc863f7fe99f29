/*
 * MongoDB access for backup batches and attempts, capacity-savings batches, restore events and
 * progress, mail and PST restores, chunks and backup images, failed files, users, devices and
 * settings. Static helpers (byId, where, exactIgnoreCase) and the status constants are shared with
 * other DAOs of this package. Batch counters are stored as text such as "12/40", so every change
 * to them goes through changeBatchCounters. It reads the batch, builds the update from what it
 * read and applies it only if the counters are unchanged. Restore events pass from QUEUE to
 * RUNNING through a conditional update. Most other methods are one find, save, update or remove
 * call.
 */
package com.pg.dao.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.domain.BackupFile;
import com.pg.domain.MailRestoreFileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.dao.impl.ExternalStorageBackupFileDaoImpl;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.BlockedDeviceUser;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.C2CAppSettings;
import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.CPBackupBatch;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

@Repository
public class UtilDaoImpl implements UtilDao {

	private static final Logger logger = LogManager.getLogger(UtilDaoImpl.class);

	/**
	 * Batch status STARTED: getCPBackupBatch, getMailBackupBatch and dropBluCollBasedonBatchstatus
	 * in FileDaoImpl all treat batches in this status as still running.
	 */
	static final String STARTED = "STARTED";
	static final String COMPLETED = "COMPLETED";
	/**
	 * jobType value that marks a restore batch; notRestore excludes it from backup queries.
	 */
	static final String RESTORE = "RESTORE";
	static final String QUEUE = "QUEUE";
	static final String RUNNING = "RUNNING";
	static final String INTERRUPTED = "INTERRUPTED";
	/**
	 * Collection name for failed sync files, kept apart from the collection mapped for
	 * FailedFileInfo.
	 */
	static final String SYNC_FAILED_FILES = "SyncFailedFileInfo";
	static final String PST_DOWNLOAD_PREFIX = "PstDownloadFile_";
	/**
	 * Collection holding one token document per cloud id, read and written as raw documents.
	 */
	static final String EWS_TOKEN = "EWSToken";
	/**
	 * After this many lost races the counter change is dropped and an error is logged.
	 */
	private static final int CAS_RETRIES = 20;
	/**
	 * Caps how many queued restore events one call tries to claim.
	 */
	private static final int RESTORE_EVENTS_PER_CALL = 100;

	private final MongoTemplate mongoTemplate;

	public UtilDaoImpl(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	static Query byId(Object id) {
		// Only a String that is valid ObjectId hex becomes an ObjectId. Other strings, ObjectIds
		// and numbers such as a cloud id are matched as they are.
		Object key = id instanceof String && ObjectId.isValid((String) id) ? new ObjectId((String) id) : id;
		return new Query(Criteria.where("_id").is(key));
	}

	/**
	 * Passing a Pattern as the value gives a regex match instead of equality, as
	 * getPolicyForBluKrypt does.
	 */
	static Query where(String field, Object value) {
		return new Query(Criteria.where(field).is(value));
	}

	static Pattern exactIgnoreCase(String value) {
		// Quoting makes regex characters literal, so "gw.1" matches "GW.1" but not "gwx1". A null
		// value matches only the empty string.
		return Pattern.compile("^" + Pattern.quote(StringUtils.defaultString(value)) + "$", Pattern.CASE_INSENSITIVE);
	}

	private static long parseLong(String value) {
		try {
			// Surrounding spaces are trimmed. Blank or non-numeric text counts as 0, so a bad
			// counter reads as zero instead of failing the update.
			return StringUtils.isBlank(value) ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** {done, total} from the "done/total" text, the total falling back to totalNoOfFiles. */
	static long[] uploadedCounts(BackupBatch batch) {
		// The total used when the uploaded text has no "/total" part.
		long total = parseLong(batch.getTotalNoOfFiles());
		String uploaded = batch.getUploadedFiles();
		if (StringUtils.isBlank(uploaded)) {
			return new long[] { 0, total };
		}
		// Examples with totalNoOfFiles "50": "12/40" gives {12, 40}, "12" gives {12, 50}, blank
		// gives {0, 50}, and "x/40" gives {0, 40}.
		String[] parts = uploaded.split("/");
		return new long[] { parseLong(parts[0]), parts.length > 1 ? parseLong(parts[1]) : total };
	}

	/**
	 * The counters are text ("done/total", sizes), so they are read, changed and written back only
	 * if nobody changed them in between; concurrent uploads of one batch retry.
	 */
	private void changeBatchCounters(String batchId, Function<BackupBatch, Update> change) {
		for (int i = 0; i < CAS_RETRIES; i++) {
			// Re-read on each attempt so the update function sees the values that the guard below
			// checks.
			BackupBatch batch = mongoTemplate.findOne(byId(batchId), BackupBatch.class);
			// A missing batch ends the change quietly, with a debug log only.
			if (batch == null) {
				logger.debug("no backup batch " + batchId);
				return;
			}
			// The update applies only if all three text counters still hold what was read. A null
			// value read also matches an absent field.
			Query unchanged = byId(batchId).addCriteria(Criteria.where("uploadedFiles").is(batch.getUploadedFiles()))
					.addCriteria(Criteria.where("uploadedSize").is(batch.getUploadedSize()))
					.addCriteria(Criteria.where("totalNoOfFiles").is(batch.getTotalNoOfFiles()));
			// Matched, not modified, is tested, so an update that writes the same values still
			// counts as done.
			if (mongoTemplate.updateFirst(unchanged, change.apply(batch), BackupBatch.class).getMatchedCount() > 0) {
				return;
			}
		}
		logger.error("backup batch " + batchId + " counters not updated after retries");
	}

	/**
	 * Newest first by the field, with the higher _id winning ties so the pick is repeatable.
	 */
	private static Sort latest(String field) {
		return Sort.by(Sort.Direction.DESC, field).and(Sort.by(Sort.Direction.DESC, "_id"));
	}

	/**
	 * $ne also matches batches without a jobType, so those count as backups.
	 */
	private static Criteria notRestore() {
		return Criteria.where("jobType").ne(RESTORE);
	}

	// backup batches and attempts

	@Override
	public void saveBackupBatch(int cloudId, BackupBatch backupBatch) {
		// save inserts a batch without an id, or replaces the whole stored batch with the same id.
		mongoTemplate.save(backupBatch);
	}

	@Override
	public void removeBackupBatch(int cloudId, ObjectId id) {
		mongoTemplate.remove(byId(id), BackupBatch.class);
	}

	@Override
	public void updateBackBatch(int cloudId, ObjectId id, String status) {
		// The end time is the gateway's clock in epoch milliseconds.
		mongoTemplate.updateFirst(byId(id),
				new Update().set("status", status).set("batchEndTimestamp", System.currentTimeMillis()), BackupBatch.class);
	}

	@Override
	public void updateBackBatch(int cloudId, ObjectId id, String status, int errorCode) {
		// The error code is stored as text.
		mongoTemplate.updateFirst(byId(id), new Update().set("status", status).set("errorCode", String.valueOf(errorCode))
				.set("batchEndTimestamp", System.currentTimeMillis()), BackupBatch.class);
	}

	@Override
	public void updateBackBatch(int cloudId, String batchId, int uploadedFiles, Long uploadedSize) {
		updateBackBatch(cloudId, batchId, uploadedFiles, uploadedSize, 0);
	}

	@Override
	public void updateBackBatch(int cloudId, String batchId, int uploadedFiles, Long uploadedSize, long filesInfected) {
		// A null size adds nothing.
		long size = uploadedSize == null ? 0 : uploadedSize;
		changeBatchCounters(batchId, batch -> {
			long[] counts = uploadedCounts(batch);
			// Example: "12/40" and size "1000", plus 3 files and 500 bytes, gives "15/40" and
			// "1500". The total is kept.
			Update update = new Update().set("uploadedFiles", (counts[0] + uploadedFiles) + "/" + counts[1])
					.set("uploadedSize", String.valueOf(parseLong(batch.getUploadedSize()) + size));
			// The infected count is changed only when there is something to add, as a numeric
			// $inc.
			if (filesInfected != 0) {
				update.inc("noOfFilesInfected", filesInfected);
			}
			return update;
		});
	}

	@Override
	public void updateBackBatchForRestore(int cloudId, String batchId, int restoredFiles, Long restoredSize) {
		// Restore progress replaces the done count and size instead of adding to them. Example:
		// "5/40" with 9 files and a null size gives "9/40" and "0".
		changeBatchCounters(batchId, batch -> new Update().set("uploadedFiles", restoredFiles + "/" + uploadedCounts(batch)[1])
				.set("uploadedSize", String.valueOf(restoredSize == null ? 0 : restoredSize)));
	}

	@Override
	public void updateBackupBatchFailedFile(int cloudId, String batchId) {
		// A numeric $inc, outside the text counters, so it needs no read-and-compare.
		mongoTemplate.updateFirst(byId(batchId), new Update().inc("failedFiles", 1), BackupBatch.class);
	}

	@Override
	public void updateBackupBatchStatusAndSize(int cloudId, ObjectId id, String status, long folderSize,
			long totalNoOfFiles) {
		// The done count is kept and the total replaced: "12/40" with 55 files gives "12/55". The
		// total is written both as text and as the number noOfFiles. The status change is guarded
		// like the counters.
		changeBatchCounters(id.toString(), batch -> new Update().set("status", status)
				.set("totalSizeToUpload", folderSize).set("noOfFiles", totalNoOfFiles)
				.set("totalNoOfFiles", String.valueOf(totalNoOfFiles))
				.set("uploadedFiles", uploadedCounts(batch)[0] + "/" + totalNoOfFiles));
	}

	/** One file of the batch will not be counted (already stored or failed for a later retry). */
	@Override
	public void updateBackupBatchTotalCount(int cloudId, String batchId) {
		changeBatchCounters(batchId, batch -> {
			long[] counts = uploadedCounts(batch);
			// Example: "12/40" becomes "12/39". A total already at 0 stays at 0.
			long total = Math.max(0, counts[1] - 1);
			return new Update().set("totalNoOfFiles", String.valueOf(total)).set("uploadedFiles", counts[0] + "/" + total);
		});
	}

	@Override
	public void updateTotalNoOFFiles(int cloudId, String batchId, long totalNoOfFiles) {
		// Example: "12/40" with a new total of 70 gives "12/70".
		changeBatchCounters(batchId, batch -> new Update().set("totalNoOfFiles", String.valueOf(totalNoOfFiles))
				.set("uploadedFiles", uploadedCounts(batch)[0] + "/" + totalNoOfFiles));
	}

	@Override
	public void updateAbortBackBatch(int cloudId, ObjectId id) {
		mongoTemplate.updateFirst(byId(id), new Update().set("status", "ABORTED").set("errorCode", "1207")
				.set("batchEndTimestamp", System.currentTimeMillis()), BackupBatch.class);
	}

	/** The device's running backups (not restores) end as INTERRUPTED. */
	@Override
	public void updateInterruptedBackBatch(int cloudId, String deviceUUID) {
		// Only batches still STARTED are touched, and restore batches are left as they are.
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID).and("status").is(STARTED)
				.andOperator(notRestore()));
		mongoTemplate.updateMulti(query,
				new Update().set("status", INTERRUPTED).set("batchEndTimestamp", System.currentTimeMillis()),
				BackupBatch.class);
	}

	@Override
	public void updateFullBkpForBatch(int cloudId, ObjectId id) {
		mongoTemplate.updateFirst(byId(id), new Update().set("fullBackup", true), BackupBatch.class);
	}

	@Override
	public void updaterestoreSessionIdForBatch(int cloudId, BackupBatch backupBatch, String restoreSessionId) {
		mongoTemplate.updateFirst(byId(backupBatch.getId()), new Update().set("restoreSessionId", restoreSessionId),
				BackupBatch.class);
	}

	@Override
	public void updateSiteUrl(int cloudId, BackupBatch backupBatch, String webUrl) {
		mongoTemplate.updateFirst(byId(backupBatch.getId()), new Update().set("siteUrl", webUrl), BackupBatch.class);
	}

	@Override
	public BackupBatch getBackupBatchForStatusandDeviceUUID(int cloudId, String status, String deviceUUID) {
		// The newest batch of the device in that status by start time, or null.
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID).and("status").is(status))
				.with(latest("batchStartTimestamp"));
		return mongoTemplate.findOne(query, BackupBatch.class);
	}

	@Override
	public BackupBatch getLastRestoreBatch(int cloudId, String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID).and("jobType").is(RESTORE))
				.with(latest("batchStartTimestamp"));
		return mongoTemplate.findOne(query, BackupBatch.class);
	}

	@Override
	public Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID) {
		// The oldest completed backup by end time. Null when the device has none.
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID).and("status").is(COMPLETED)
				.andOperator(notRestore())).with(Sort.by(Sort.Direction.ASC, "batchEndTimestamp"));
		BackupBatch first = mongoTemplate.findOne(query, BackupBatch.class);
		return first == null ? null : first.getBatchEndTimestamp();
	}

	/**
	 * Slots: 0 last successful backup end, 1 first successful backup start, 2 last status, 3 its
	 * reason (error code), 4 last start, 5 total files of the last backup, 6 files remaining.
	 */
	@Override
	public Object[] getBackupDateHistoryElement(int cloudId, String cloudName, String userName, String deviceUUID) {
		// Slots 5 and 6 start as the text "0", and the others as null, for devices with no
		// batches.
		Object[] history = new Object[] { null, null, null, null, null, "0", "0" };
		// The last batch is taken from all backups of the device, whatever their status.
		Criteria backups = Criteria.where("deviceUUID").is(deviceUUID).andOperator(notRestore());
		Query completed = new Query(Criteria.where("deviceUUID").is(deviceUUID).and("status").is(COMPLETED)
				.andOperator(notRestore()));
		// Query.of copies the query, so the two differently sorted lookups do not add their sorts
		// to one shared Query.
		BackupBatch lastCompleted = mongoTemplate.findOne(Query.of(completed).with(latest("batchEndTimestamp")),
				BackupBatch.class);
		BackupBatch firstCompleted = mongoTemplate
				.findOne(Query.of(completed).with(Sort.by(Sort.Direction.ASC, "batchStartTimestamp")), BackupBatch.class);
		BackupBatch last = mongoTemplate.findOne(new Query(backups).with(latest("batchStartTimestamp")),
				BackupBatch.class);
		if (lastCompleted != null) {
			history[0] = lastCompleted.getBatchEndTimestamp();
		}
		if (firstCompleted != null) {
			history[1] = firstCompleted.getBatchStartTimestamp();
		}
		// A last batch with a null status leaves slots 2 to 6 at their defaults.
		if (last != null && last.getStatus() != null) {
			long[] counts = uploadedCounts(last);
			history[2] = last.getStatus();
			history[3] = StringUtils.defaultString(last.getErrorCode());
			history[4] = last.getBatchStartTimestamp();
			history[5] = String.valueOf(counts[1]);
			// Example: "30/100" gives total "100" and remaining "70". More done than total gives
			// "0".
			history[6] = String.valueOf(Math.max(0, counts[1] - counts[0]));
		}
		return history;
	}

	/** Slot 0 completed restores, slot 1 completed backups of the device. */
	@Override
	public Object[] getCountForJobType(int cloudId, String deviceUUID, String userName) {
		// Both counts include only COMPLETED batches, and a batch without a jobType counts as a
		// backup.
		long restores = mongoTemplate.count(new Query(Criteria.where("deviceUUID").is(deviceUUID).and("status")
				.is(COMPLETED).and("jobType").is(RESTORE)), BackupBatch.class);
		long backups = mongoTemplate.count(new Query(Criteria.where("deviceUUID").is(deviceUUID).and("status")
				.is(COMPLETED).andOperator(notRestore())), BackupBatch.class);
		return new Object[] { restores, backups };
	}

	@Override
	public void saveBackupAttempt(int cloudId, BackupAttempt attempt) {
		mongoTemplate.save(attempt);
	}

	@Override
	public BackupAttempt getLastBackupAttemptById(int cloudId, String batchId) {
		return mongoTemplate.findOne(where("batchId", batchId).with(latest("batchStartTimestamp")), BackupAttempt.class);
	}

	@Override
	public List<BackupAttempt> getLastTwoBackupAttemptById(int cloudId, String batchId) {
		// At most two attempts, newest first.
		return mongoTemplate.find(where("batchId", batchId).with(latest("batchStartTimestamp")).limit(2),
				BackupAttempt.class);
	}

	@Override
	public void updateBackupAttempt(int cloudId, String uploadedFiles, String batchId) {
		// Only the newest attempt of the batch is updated. With none, nothing happens.
		BackupAttempt last = getLastBackupAttemptById(cloudId, batchId);
		if (last != null) {
			mongoTemplate.updateFirst(byId(last.getId()), new Update().set("uploadedFiles", uploadedFiles),
					BackupAttempt.class);
		}
	}

	@Override
	public void updateAttemptForRestart(int cloudId, ObjectId id, String errorCode) {
		// Marks the attempt INTERRUPTED with the given code and the current time as its end.
		mongoTemplate.updateFirst(byId(id), new Update().set("status", INTERRUPTED).set("errorCode", errorCode)
				.set("batchEndTimestamp", System.currentTimeMillis()), BackupAttempt.class);
	}

	@Override
	public void removebkpAttempt(int cloudId, ObjectId id) {
		mongoTemplate.remove(byId(id), BackupAttempt.class);
	}

	// capacity savings

	private String cmCollection(String destType, String productType) {
		// Example: product "p" and destination "d" give "<mapped name>_p_d". Null parts become
		// empty, giving "<mapped name>__".
		return mongoTemplate.getCollectionName(CMBackUpImage.class) + "_" + StringUtils.defaultString(productType) + "_"
				+ StringUtils.defaultString(destType);
	}

	@Override
	public void createCPBackupBatch(int cloudId, String productType, boolean manual) {
		CPBackupBatch batch = new CPBackupBatch();
		batch.setProductType(productType);
		batch.setManual(manual);
		batch.setStatus(STARTED);
		batch.setBatchStartTimestamp(System.currentTimeMillis());
		// insert, unlike save, never replaces. The new batch has no id, so MongoDB assigns one.
		mongoTemplate.insert(batch);
	}

	@Override
	public String saveCPBackupBatch(int cloudId, CPBackupBatch cpBackupBatch) {
		// Returns the id after saving, generated by MongoDB when the batch had none.
		return mongoTemplate.save(cpBackupBatch).getId().toString();
	}

	@Override
	public CPBackupBatch getCPBackupBatch(int cloudId, String productType) {
		// The newest STARTED batch of the product, or null.
		Query query = new Query(Criteria.where("productType").is(productType).and("status").is(STARTED))
				.with(latest("batchStartTimestamp"));
		return mongoTemplate.findOne(query, CPBackupBatch.class);
	}

	@Override
	public CPBackupBatch getCPBackupBatchById(int cloudId, String batchId) {
		return mongoTemplate.findOne(byId(batchId), CPBackupBatch.class);
	}

	@Override
	public CPBackupBatch getLatestCPBackupBatch(int cloudId, String productType) {
		// The newest batch of the product, in any status.
		return mongoTemplate.findOne(where("productType", productType).with(latest("batchStartTimestamp")),
				CPBackupBatch.class);
	}

	@Override
	public void updateCPBackupBatch(int cloudId, String batchId, int totalNoOfFiles, Long totalSize) {
		// Numeric increments. A null size adds 0.
		mongoTemplate.updateFirst(byId(batchId), new Update().inc("totalNoOfFiles", totalNoOfFiles)
				.inc("totalSize", totalSize == null ? 0L : totalSize), CPBackupBatch.class);
	}

	@Override
	public void saveCapacityMgmtImage(int cloudId, CMBackUpImage cmBackUpImage, String destType, String productType) {
		mongoTemplate.save(cmBackUpImage, cmCollection(destType, productType));
	}

	@Override
	public void deleteCPMgtImage(int cloudId, BackUpImage backUpImage, String destType, String productType) {
		// Deletes from the collection that cmCollection names, so destType and productType must be
		// the ones used when the image was saved.
		mongoTemplate.remove(byId(backUpImage.getId()), cmCollection(destType, productType));
	}

	@Override
	public void updateCapacityMgmt(int cloudId, String deviceUUID, long actualFileSize, long compressedStorage) {
		// Only the first overview found for the device is increased.
		mongoTemplate.updateFirst(where("deviceUUID", deviceUUID),
				new Update().inc("actualFileSize", actualFileSize).inc("compressedStorage", compressedStorage),
				DeviceBackupOverView.class);
	}

	// restore events and progress

	@Override
	public void saveRestoreEvents(int cloudId, RestoreEvents restoreEvents) {
		mongoTemplate.save(restoreEvents);
	}

	@Override
	public RestoreEvents getRestoreEventByID(int cloudId, ObjectId id) {
		return mongoTemplate.findById(id, RestoreEvents.class);
	}

	@Override
	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID) {
		// The event acting on the device with the highest _id, which is the newest for ObjectId
		// ids.
		return mongoTemplate.findOne(where("actionOnDeviceUUID", deviceUUID).with(latest("_id")), RestoreEvents.class);
	}

	@Override
	public RestoreEvents getRestoreEvents(int cloudId, String deviceUUID) {
		// Matches the device as either the destination or the source of the event.
		Query query = new Query(new Criteria().orOperator(Criteria.where("destinationDeviceUUID").is(deviceUUID),
				Criteria.where("actionOnDeviceUUID").is(deviceUUID))).with(latest("_id"));
		return mongoTemplate.findOne(query, RestoreEvents.class);
	}

	@Override
	public RestoreEvents getRestoreEventsByDestUUIDAndFolder(int cloudId, String deviceUUID, String destinationFolder) {
		Query query = where("destinationDeviceUUID", deviceUUID);
		if (StringUtils.isNotEmpty(destinationFolder)) {
			query.addCriteria(Criteria.where("destinationPath").is(destinationFolder));
		}
		return mongoTemplate.findOne(query.with(latest("_id")), RestoreEvents.class);
	}

	/** PST exports are the events of the device that have no destination device. */
	@Override
	public RestoreEvents getRestoreEventsByDestUUIDForPst(int cloudId, String deviceUUID, String destinationFolder) {
		// in(null, "") matches a destination that is missing, null or empty.
		Query query = new Query(Criteria.where("actionOnDeviceUUID").is(deviceUUID).and("destinationDeviceUUID")
				.in(null, ""));
		if (StringUtils.isNotEmpty(destinationFolder)) {
			query.addCriteria(Criteria.where("destinationPath").is(destinationFolder));
		}
		return mongoTemplate.findOne(query.with(latest("_id")), RestoreEvents.class);
	}

	/**
	 * The restore queue of this gateway. With interruptedRestoresFirst the events this gateway took
	 * and did not finish (RUNNING under its name) come back. Otherwise queued events are taken in
	 * arrival order, skipping those of office policies served by another gateway; each is moved to
	 * RUNNING under this gateway's name only if it is still QUEUE, so two gateways never take the
	 * same event.
	 */
	@Override
	public List<RestoreEvents> getRestoreEventsForBlukrypt(int cloudId, String componentName,
			boolean interruptedRestoresFirst) {
		Sort arrival = Sort.by(Sort.Direction.ASC, "_id");
		if (interruptedRestoresFirst) {
			// Resumes this gateway's own events, with no claim step and no limit.
			return mongoTemplate.find(new Query(Criteria.where("status").is(RUNNING).and("blukryptName").is(componentName))
					.with(arrival), RestoreEvents.class);
		}
		// Policies with a gateway name set that differs from this one, ignoring case. Events of
		// policies with no gateway, or with no policy, stay open to any gateway.
		List<String> otherGatewayPolicies = mongoTemplate.findDistinct(
				new Query(Criteria.where("msAppBluKrypt").nin(null, "")
						.andOperator(Criteria.where("msAppBluKrypt").not().regex(exactIgnoreCase(componentName)))),
				"policyName",
				OfficeBackupPolicy.class, String.class);
		// $nin also matches events without an officePolicyName, so they are eligible.
		Query queued = new Query(Criteria.where("status").is(QUEUE).and("officePolicyName").nin(otherGatewayPolicies))
				.with(arrival).limit(RESTORE_EVENTS_PER_CALL);
		List<RestoreEvents> taken = new ArrayList<>();
		for (RestoreEvents event : mongoTemplate.find(queued, RestoreEvents.class)) {
			// If another gateway claimed the event between the find and this update, nothing is
			// modified and the event is skipped.
			Query stillQueued = byId(event.getId()).addCriteria(Criteria.where("status").is(QUEUE));
			if (mongoTemplate.updateFirst(stillQueued, new Update().set("status", RUNNING).set("blukryptName", componentName),
					RestoreEvents.class).getModifiedCount() > 0) {
				event.setStatus(RUNNING);
				taken.add(event);
			}
		}
		return taken;
	}

	@Override
	public List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName) {
		// Every queued event of the policy in arrival order, whichever gateway may take it.
		return mongoTemplate.find(new Query(Criteria.where("officePolicyName").is(policyName).and("status").is(QUEUE))
				.with(Sort.by(Sort.Direction.ASC, "_id")), RestoreEvents.class);
	}

	@Override
	public void deleteRestoreEventForDeviceUUID(int cloudId, String deviceUUID, String policyName) {
		// Without this guard, a null id would match every event that has no destination device,
		// including PST exports.
		if (StringUtils.isBlank(deviceUUID)) {
			return;
		}
		Query query = where("destinationDeviceUUID", deviceUUID);
		if (StringUtils.isNotEmpty(policyName)) {
			query.addCriteria(Criteria.where("officePolicyName").is(policyName));
		}
		mongoTemplate.remove(query, RestoreEvents.class);
	}

	@Override
	public void deleteRestoreEventForPst(int cloudId, ObjectId restoreEventId) {
		mongoTemplate.remove(byId(restoreEventId), RestoreEvents.class);
	}

	@Override
	public void saveRestoreProgressForDevice(int cloudId, RestoreProgressEvents restoreProgressEvents) {
		mongoTemplate.save(restoreProgressEvents);
	}

	/** The endpoint restore keeps one progress record per source device, created on first report. */
	@Override
	public void saveOrUpdateRestoreForEndPoint(int cloudId, RestoreProgressEvents progressEvents) {
		// Only these fields are written. On insert, deviceUUID comes from the query. If several
		// records match, only one is updated.
		Update update = new Update().set("totalsize", progressEvents.getTotalsize())
				.set("totalNoOfFilesForRestore", progressEvents.getTotalNoOfFilesForRestore())
				.set("totalNoOfRestoreFilesForFolder", progressEvents.getTotalNoOfRestoreFilesForFolder())
				.set("totalRestorableSize", progressEvents.getTotalRestorableSize())
				.set("batchId", progressEvents.getBatchId());
		mongoTemplate.upsert(where("deviceUUID", progressEvents.getDeviceUUID()), update, RestoreProgressEvents.class);
	}

	/**
	 * One progress record is kept per device and user pair.
	 */
	private Query progressOf(String deviceUUID, String userName) {
		return new Query(Criteria.where("deviceUUID").is(deviceUUID).and("userName").is(userName));
	}

	@Override
	public RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId, String deviceUUID, String actionBy) {
		return mongoTemplate.findOne(progressOf(deviceUUID, actionBy).with(latest("_id")), RestoreProgressEvents.class);
	}

	/** The portal user's progress for the device, or the device's progress recorded without a user. */
	@Override
	public RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId, String deviceUUID, String loginUserName) {
		Query query = where("deviceUUID", deviceUUID);
		if (StringUtils.isNotEmpty(loginUserName)) {
			// The null in the list also matches records without a userName field.
			query.addCriteria(Criteria.where("userName").in(loginUserName, null));
		}
		return mongoTemplate.findOne(query.with(latest("_id")), RestoreProgressEvents.class);
	}

	@Override
	public RestoreProgressEvents getProgressEvent(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(where("deviceUUID", deviceUUID).with(latest("_id")), RestoreProgressEvents.class);
	}

	@Override
	public void updateRestoreProgress(int cloudId, int restoredFiles, int restoredSize, long currentFolderRestoredFiles,
			String currentRestorePath, String deviceUUID, String subject, String actionBy) {
		// The int counts are widened so they are stored as long values. Only the first record of
		// the device and user is updated.
		Update update = new Update().set("restoredFiles", (long) restoredFiles).set("size", (long) restoredSize)
				.set("restoredFilesForFolder", currentFolderRestoredFiles).set("currentFolderPath", currentRestorePath)
				.set("subject", subject);
		mongoTemplate.updateFirst(progressOf(deviceUUID, actionBy), update, RestoreProgressEvents.class);
	}

	@Override
	public void updateCurrentRestoreProgressPath(int cloudId, long currentFolderRestoredFiles, String currentRestorePath,
			String deviceUUID) {
		// Updates the records of every user for the device.
		mongoTemplate.updateMulti(where("deviceUUID", deviceUUID), new Update()
				.set("restoredFilesForFolder", currentFolderRestoredFiles).set("currentFolderPath", currentRestorePath),
				RestoreProgressEvents.class);
	}

	@Override
	public void updateRapidRestoreProgress(int cloudId, String deviceUUID, String actionBy, String currentRestoreFile,
			long rapidRestoredFiles, String rapidRestoreStatus) {
		Update update = new Update().set("currentRestoreFile", currentRestoreFile)
				.set("rapidRestoredFiles", rapidRestoredFiles).set("rapidRestoreStatus", rapidRestoreStatus);
		mongoTemplate.updateFirst(progressOf(deviceUUID, actionBy), update, RestoreProgressEvents.class);
	}

	@Override
	public void removeRestoreProgress(int cloudId, String deviceUUID) {
		// A blank id removes nothing. Otherwise the progress of every user for the device is
		// removed.
		if (StringUtils.isNotBlank(deviceUUID)) {
			mongoTemplate.remove(where("deviceUUID", deviceUUID), RestoreProgressEvents.class);
		}
	}

	@Override
	public void saveRestoreHistory(int cloudId, RestoreHistory restoreHistory) {
		mongoTemplate.save(restoreHistory);
	}

	@Override
	public RestoreHistory getRestoreHistoryById(int cloudId, ObjectId id) {
		return mongoTemplate.findById(id, RestoreHistory.class);
	}

	@Override
	public void saveOfficeRestoreFileInfo(int cloudId, OfficeRestoreFileInfo officeRestoreFileInfo) {
		mongoTemplate.save(officeRestoreFileInfo);
	}

	@Override
	public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId) {
		return mongoTemplate.find(where("restoreEventId", batchId), OfficeRestoreFileInfo.class);
	}

	@Override
	public void removeOfficeRestoreDriveItem(int cloudId, ObjectId id) {
		mongoTemplate.remove(byId(id), OfficeRestoreFileInfo.class);
	}

	// mail restore and pst

	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		// Any STARTED mail batch of the device. The order is not specified when there are several.
		return mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(deviceUUID).and("status").is(STARTED)),
				MailBackupBatch.class);
	}

	@Override
	public void saveMailBackupBatch(int cloudId, MailBackupBatch mailBackupBatch, EventHub eventHub) {
		// The batch is saved first, so a failing event save leaves the batch stored.
		mongoTemplate.save(mailBackupBatch);
		if (eventHub != null) {
			mongoTemplate.save(eventHub);
		}
	}

	@Override
	public List<MailBackupBatch> getMailBatchList(int cloudId, String policyName) {
		return mongoTemplate.find(new Query(Criteria.where("officePolicyName").is(policyName).and("status").is(STARTED)),
				MailBackupBatch.class);
	}

	@Override
	public void deleteMailRestoreBatch(int cloudId, ObjectId id, String policyName) {
		// The policy narrows only the batch remove. The file records of that batch id are removed
		// either way.
		Query query = byId(id);
		if (StringUtils.isNotEmpty(policyName)) {
			query.addCriteria(Criteria.where("officePolicyName").is(policyName));
		}
		mongoTemplate.remove(query, MailBackupBatch.class);
		mongoTemplate.remove(where("batchId", id.toString()), MailRestoreFileInfo.class);
	}

	@Override
	public void saveRestoreFileInfo(int cloudId, MailRestoreFileInfo mailRestoreFileInfo) {
		mongoTemplate.save(mailRestoreFileInfo);
	}

	@Override
	public List<MailRestoreFileInfo> getMailRestoreFileInfoFromListForBatchId(int cloudId, String batchId) {
		return mongoTemplate.find(where("batchId", batchId), MailRestoreFileInfo.class);
	}

	@Override
	public void removeMailRestoreItem(int cloudId, ObjectId mailBackupBatchId, String backupId) {
		// The batch id is matched as its hex text, the form in which file records store it.
		mongoTemplate.remove(new Query(Criteria.where("batchId").is(mailBackupBatchId.toString()).and("backupId")
				.is(backupId)), MailRestoreFileInfo.class);
	}

	@Override
	public boolean checkActionIsPresent(int cloudId, EventHub eventHub) {
		// True when an event with the same action already targets the device.
		return mongoTemplate.exists(new Query(Criteria.where("action").is(eventHub.getAction())
				.and("actionToDeviceUUID").is(eventHub.getActionToDeviceUUID())), EventHub.class);
	}

	@Override
	public void deleteEventHubRestoreForDeviceUUID(int cloudId, String deviceUUID, String action) {
		mongoTemplate.remove(new Query(Criteria.where("actionToDeviceUUID").is(deviceUUID).and("action").is(action)),
				EventHub.class);
	}

	@Override
	public PstBatch getPstBatch(String batchId) {
		return mongoTemplate.findOne(byId(batchId), PstBatch.class);
	}

	@Override
	public List<PstBatchDetail> getPstBatchDetails(String pstBatchId) {
		return mongoTemplate.find(where("pstBatchId", pstBatchId), PstBatchDetail.class);
	}

	/** The mails of one PST export are kept in a collection of their own, dropped with the batch. */
	static String pstCollection(String batchId) {
		// Example: batch id "b1" gives the collection "PstDownloadFile_b1".
		return PST_DOWNLOAD_PREFIX + batchId;
	}

	@Override
	public void saveFileForPstDownload(BackupFile backupFile, String batchId) {
		mongoTemplate.save(backupFile, pstCollection(batchId));
	}

	@Override
	public List<BackupFile> getFilesForMailBatchId(int cloudId, String batchId) {
		return mongoTemplate.findAll(BackupFile.class, pstCollection(batchId));
	}

	@Override
	public long countFilesForMailBatchId(int cloudId, String batchId) {
		return mongoTemplate.count(new Query(), pstCollection(batchId));
	}

	@Override
	public void removeFileForPstDownload(String batchId, String ewsId) {
		// Removes by the mail's EWS id within that batch's collection.
		mongoTemplate.remove(where("ewsId", ewsId), BackupFile.class, pstCollection(batchId));
	}

	@Override
	public void removeBackupFileFromBatch(int cloudId, String id, String batchId) {
		mongoTemplate.remove(byId(id), BackupFile.class, pstCollection(batchId));
	}

	@Override
	public void deletePSTBatch(int cloudId, String batchId) {
		// Dropping the collection removes all of the batch's files in one step.
		mongoTemplate.dropCollection(pstCollection(batchId));
	}

	// chunks and backup images

	/**
	 * The newest chunk stored under the md5, scoped as ExternalStorageBackupFileDaoImpl.chunkQuery
	 * says. Uploads skip chunks whose delete has begun.
	 */
	@Override
	public ChunkDetail getChunkDetailForMd5ForRestore(int cloudId, String md5, String dedupType, String userName,
			boolean isUpload, boolean caseInsensitiveUser) {
		Query query = ExternalStorageBackupFileDaoImpl.chunkQuery(md5, dedupType, userName, true, caseInsensitiveUser);
		// ne(true) also keeps chunks where the flag is missing.
		if (isUpload) {
			query.addCriteria(Criteria.where("deleteProcessStarted").ne(true));
		}
		return mongoTemplate.findOne(query, ChunkDetail.class);
	}

	@Override
	public void updateChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		mongoTemplate.save(chunkDetail);
	}

	/** A chunk nothing refers to any more, due for deletion. */
	@Override
	public ChunkDetail getDeletedChunkDetail(int cloudId) {
		return mongoTemplate.findOne(new Query(ExternalStorageBackupFileDaoImpl.unreferencedChunks()),
				ChunkDetail.class);
	}

	@Override
	public void deleteChunkEntries(int cloudId, ChunkDetail chunkDetail, String chunkBucketName) {
		// The entries of the md5 in the given bucket collection. Without a user name, every user's
		// entries for that md5 are removed.
		Query query = where("md5", chunkDetail.getMd5());
		if (chunkDetail.getUserName() != null) {
			query.addCriteria(Criteria.where("userName").is(chunkDetail.getUserName()));
		}
		mongoTemplate.remove(query, chunkBucketName);
	}

	@Override
	public void deleteChunkEntriesFinal(int cloudId, ChunkDetail chunkDetail) {
		// Removes the chunk record itself, by its id.
		mongoTemplate.remove(byId(chunkDetail.getId()), ChunkDetail.class);
	}

	@Override
	public BackUpImage getParentBackupImageForMd5(int cloudId, String md5, Device device) {
		// "chunkFiles.0" exists only when the image has at least one chunk, so images without
		// chunks are skipped. The newest by last server modification wins.
		Query query = new Query(Criteria.where("md5Checksum").is(md5).and("deviceUUID").is(device.getDeviceUUID())
				.and("chunkFiles.0").exists(true)).with(latest("lastServerModifiedTime"));
		return mongoTemplate.findOne(query, BackUpImage.class, BackUpImageDaoImpl.collection(mongoTemplate, device));
	}

	@Override
	public BackUpImage getSyncParentBackUpImageForMd5(int cloudId, String md5, User user, MiniCloud miniCloud) {
		// Looks in the collection mapped for BackUpImage, not a per-device one.
		Query query = new Query(Criteria.where("md5Checksum").is(md5).and("sync").is(true).and("userName")
				.is(user.getUserName()).and("chunkFiles.0").exists(true)).with(latest("lastServerModifiedTime"));
		return mongoTemplate.findOne(query, BackUpImage.class);
	}

	/** At most 1000 images under the folder per call; callers repeat until none is left. */
	@Override
	public List<BackUpImage> getAllChildFilesOfFolder(int cloudId, String folderPath, Device device) {
		// Matches the folder itself or anything under "folder/". Quoting keeps the path literal,
		// so "/a/b" matches "/a/b/c" but not "/a/bc".
		Criteria inFolder = new Criteria().orOperator(Criteria.where("devicePath").is(folderPath),
				Criteria.where("devicePath").regex("^" + Pattern.quote(folderPath + "/")));
		// There is no sort, so which 1000 images come back is up to the server.
		Query query = new Query(Criteria.where("deviceUUID").is(device.getDeviceUUID()).andOperator(inFolder))
				.limit(1000);
		return mongoTemplate.find(query, BackUpImage.class, BackUpImageDaoImpl.collection(mongoTemplate, device));
	}

	@Override
	public void updateEwsId(int cloudId, String backupId, String ewsId, String odItemId, String destCollection) {
		// The image is found by its id in the collection that destCollection names.
		mongoTemplate.updateFirst(byId(backupId), new Update().set("ewsId", ewsId).set("odItemId", odItemId),
				BackUpImageDaoImpl.collection(mongoTemplate, destCollection));
	}

	@Override
	public void saveReBackupImage(int cloudId, ReBackUpImage reBackUpImage) {
		mongoTemplate.save(reBackUpImage);
	}

	@Override
	public List<DeletedBackupFile> getAllDeletedBackupFiles(int cloudId, boolean folder) {
		return mongoTemplate.find(where("folder", folder), DeletedBackupFile.class);
	}

	@Override
	public void deleteBackupFile(int cloudId, DeletedBackupFile deletedBackupFile) {
		// Removes the document with the entity's id.
		mongoTemplate.remove(deletedBackupFile);
	}

	@Override
	public com.zallavia.pcbd.domain.BackupFile getSyncFileByUserNameFileNameandFilePath(int cloudId, String cloudName,
			String userName, String fileName, String filePath) {
		// The newest matching file by last server modification.
		Query query = new Query(Criteria.where("userName").is(userName).and("fileName").is(fileName).and("filePath")
				.is(filePath)).with(latest("lastServerModifiedTime"));
		return mongoTemplate.findOne(query, com.zallavia.pcbd.domain.BackupFile.class);
	}

	// failed files

	@Override
	public void saveFailedFile(int cloudId, FailedFileInfo failedFileInfo) {
		mongoTemplate.save(failedFileInfo);
	}

	@Override
	public List<FailedFileInfo> getFailedFiles(int cloudId, String userName) {
		return mongoTemplate.find(where("userName", userName), FailedFileInfo.class);
	}

	@Override
	public void deleteFailedFile(int cloudId, String fileInfoId) {
		mongoTemplate.remove(byId(fileInfoId), FailedFileInfo.class);
	}

	@Override
	public void saveSyncFailedFile(int cloudId, FailedFileInfo failedFileInfo) {
		// Sync failures are saved to their own collection, so the read and delete below must name
		// it too.
		mongoTemplate.save(failedFileInfo, SYNC_FAILED_FILES);
	}

	@Override
	public List<FailedFileInfo> getSyncFailedFiles(int cloudId, String userName) {
		return mongoTemplate.find(where("userName", userName), FailedFileInfo.class, SYNC_FAILED_FILES);
	}

	@Override
	public void deleteSyncFailedFile(int cloudId, String fileInfoId) {
		mongoTemplate.remove(byId(fileInfoId), FailedFileInfo.class, SYNC_FAILED_FILES);
	}

	@Override
	public void saveFailedFilesReason(int cloudId, FailedFileReason failedFileReason) {
		mongoTemplate.save(failedFileReason);
	}

	// users, devices, settings

	@Override
	public User getUserForName(int cloudId, String userName) {
		return mongoTemplate.findOne(where("userName", userName), User.class);
	}

	@Override
	public Device getDeviceInfoByUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(where("deviceUUID", deviceUUID), Device.class);
	}

	@Override
	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView) {
		mongoTemplate.save(deviceBackupOverView);
	}

	@Override
	public void updateUserLimitMailSent(int cloudId, String deviceUUID, boolean mailSent) {
		// Updates every overview record of the device.
		mongoTemplate.updateMulti(where("deviceUUID", deviceUUID), new Update().set("storageLimitMailSent", mailSent),
				DeviceBackupOverView.class);
	}

	@Override
	public void updateAzureProperties(int cloudId, String userName, String odbDriveid) {
		mongoTemplate.updateFirst(where("userName", userName), new Update().set("odbDriveid", odbDriveid), User.class);
	}

	@Override
	public void updateSiteId(int cloudId, String userName, String siteId) {
		mongoTemplate.updateFirst(where("userName", userName), new Update().set("siteId", siteId), User.class);
	}

	@Override
	public void updateGDParentFolderId(int cloudId, String userName, String folderId) {
		mongoTemplate.updateFirst(where("userName", userName), new Update().set("gdParentFolderId", folderId),
				User.class);
	}

	/** Users whose OneDrive answered 404 to an upload (no drive mapped), as recorded in the black list. */
	@Override
	public List<String> getUnMappedUsersForOneDrive(int cloudId) {
		// Matches the text "404", so a numeric response code would not be found.
		return mongoTemplate.findDistinct(where("responseCode", "404"), "userName", BlackListUser.class, String.class);
	}

	/** The unmapped OneDrive users that have a sync policy. */
	@Override
	public List<String> getUnMappedSyncUsersForOneDrive(int cloudId) {
		List<String> unmapped = getUnMappedUsersForOneDrive(cloudId);
		// An empty unmapped list matches nobody. $nin with null and "" drops users whose sync
		// policy is missing or empty.
		Query query = new Query(Criteria.where("userName").in(unmapped).and("syncPolicyName").nin(null, ""));
		return mongoTemplate.findDistinct(query, "userName", User.class, String.class);
	}

	@Override
	public List<String> getAllUniqueBlackListUsersFromLocal(int cloudId, String localHost) {
		return mongoTemplate.findDistinct(where("localHost", localHost), "userName", BlackListUser.class, String.class);
	}

	private Query blockedDevice(String deviceUUID, String userName) {
		return new Query(Criteria.where("deviceUUID").is(deviceUUID).and("userName").is(userName));
	}

	@Override
	public BlockedDeviceUser getBlockedDeviceUser(int cloudId, String deviceUUID, String userName) {
		return mongoTemplate.findOne(blockedDevice(deviceUUID, userName), BlockedDeviceUser.class);
	}

	@Override
	public void updateBlockedDeviceDataProgress(int cloudId, String deviceUUID, String userName, boolean dataDeleted) {
		// Upsert creates the record on the first report. The data and database flags are set
		// separately.
		mongoTemplate.upsert(blockedDevice(deviceUUID, userName), new Update().set("dataDeleted", dataDeleted),
				BlockedDeviceUser.class);
	}

	@Override
	public void updateBlockedDeviceDBProgress(int cloudId, String deviceUUID, String userName, boolean dbDeleted) {
		mongoTemplate.upsert(blockedDevice(deviceUUID, userName), new Update().set("dbDeleted", dbDeleted),
				BlockedDeviceUser.class);
	}

	@Override
	public void saveAudit(int cloudId, AuditHistory auditHistory) {
		mongoTemplate.save(auditHistory);
	}

	@Override
	public EncryptionKey getEncryptionKey(int cloudId, String productType) {
		return mongoTemplate.findOne(where("productType", productType), EncryptionKey.class);
	}

	@Override
	public OfficeBackupPolicy getODBBackupPolicy(int cloudId, String policyName) {
		return mongoTemplate.findOne(where("policyName", policyName), OfficeBackupPolicy.class);
	}

	/** The office backup policies served by this gateway. */
	@Override
	public List<OfficeBackupPolicy> getPolicyForBluKrypt(int cloudId) {
		// Exact, case-insensitive match on this gateway's component name.
		return mongoTemplate.find(where("msAppBluKrypt", exactIgnoreCase(PCHelperConstant.getComponentName())),
				OfficeBackupPolicy.class);
	}

	@Override
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
		return mongoTemplate.findOne(where("policyName", policyName), SyncPolicy.class);
	}

	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		// The first settings document found.
		return mongoTemplate.findOne(new Query(), MSAppSetting.class);
	}

	@Override
	public C2CAppSettings getC2CAppSettingsDetails(int cloudId) {
		return mongoTemplate.findOne(new Query(), C2CAppSettings.class);
	}

	/** The EWS access token is kept per cloud in a collection of its own. */
	@Override
	public String getEWSToken(int cloudId) {
		// The int id stays numeric in byId, so each cloud has one document. A document without a
		// "token" field gives null.
		Document token = mongoTemplate.findOne(byId(cloudId), Document.class, EWS_TOKEN);
		return token == null ? null : token.getString("token");
	}

	@Override
	public void updateEWSToken(int cloudId, String token) {
		// Upsert creates the cloud's document on first use. "updated" holds the epoch milliseconds
		// of the write.
		mongoTemplate.upsert(byId(cloudId), new Update().set("token", token).set("updated", System.currentTimeMillis()),
				EWS_TOKEN);
	}

	@Override
	public List<PrivacyGateway> getAllPrivacyGateways(int cloudId) {
		return mongoTemplate.findAll(PrivacyGateway.class);
	}

	@Override
	public OTPValidation getOTPForUniqueId(int cloudId, String uniqueId) {
		// The newest OTP for the id by modification time.
		return mongoTemplate.findOne(where("uniqueId", uniqueId).with(latest("modifiedTime")), OTPValidation.class);
	}

	/** One mapping per gateway: a new save replaces the gateway's earlier one. */
	@Override
	public void saveBlukryptStorage(int cloudId, BluKryptStorageMapping bluKryptStorageMapping) {
		BluKryptStorageMapping existing = mongoTemplate.findOne(
				where("blukrytName", bluKryptStorageMapping.getBlukrytName()), BluKryptStorageMapping.class);
		// Reusing the existing id turns the save below into a replacement instead of a second
		// record.
		if (existing != null) {
			bluKryptStorageMapping.setId(existing.getId());
		}
		mongoTemplate.save(bluKryptStorageMapping);
	}
}
