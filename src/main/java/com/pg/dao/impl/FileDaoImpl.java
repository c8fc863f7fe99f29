/*
 * Keeps FileInfo records in MongoDB: per-cloud queue collections, a local set-aside collection for
 * each queue, and the default FileInfo collection. queueCollection builds a queue's name from the
 * cloud name and a backup/sync flag, and localCollection derives its companion. Every method that
 * touches a queue rebuilds the same names from those two inputs. Files leave a local collection
 * only through backToQueue, which saves into the queue before removing from the local copy. Id
 * lookups go through byFileId, so records stored with either an ObjectId or a string id are found.
 */
package com.pg.dao.impl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.pg.dao.FileDao;
import com.pg.domain.FileInfo;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;

/**
 * The gateway's own file queues. Per cloud there is a backup queue and a sync queue of FileInfo
 * records ("privacy_gateway_backup_<cloud>_bkp" / "_sync", with '.', '@' and ' ' turned into '_'
 * and '/' removed), and for each queue a local collection (the queue name plus "_LOCAL", upper
 * case) holding the files set aside, e.g. for a black-listed user, until they are put back.
 */
@Repository
public class FileDaoImpl implements FileDao {

	private static final Logger logger = LogManager.getLogger(FileDaoImpl.class);

	/**
	 * getBluKyptCollections matches this prefix ignoring case, so the upper-case local collections
	 * are listed along with the queues.
	 */
	static final String QUEUE_PREFIX = "privacy_gateway_backup_";

	private final MongoTemplate mongoTemplate;

	public FileDaoImpl(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Example: cloud name "a.b@c d/e" with backup false gives "privacy_gateway_backup_a.b@c
	 * d/e_sync", which becomes "privacy_gateway_backup_a_b_c_de_sync". Cloud names that differ
	 * only in these characters share one queue.
	 */
	static String queueCollection(String cloudName, boolean backup) {
		String name = QUEUE_PREFIX + cloudName + (backup ? "_bkp" : "_sync");
		return name.replace(".", "_").replace("@", "_").replace(" ", "_").replace("/", "");
	}

	/**
	 * Takes an already-built queue name. For example, "privacy_gateway_backup_x_bkp" becomes
	 * "PRIVACY_GATEWAY_BACKUP_X_BKP_LOCAL".
	 */
	static String localCollection(String queueCollection) {
		return (queueCollection + "_local").toUpperCase();
	}

	/**
	 * Matches _id against both the ObjectId and the text form when the text is valid ObjectId hex,
	 * and against the text twice otherwise. A null id becomes the text "null".
	 */
	private static Query byFileId(Object id) {
		String text = String.valueOf(id);
		return new Query(Criteria.where("_id").in(ObjectId.isValid(text) ? new ObjectId(text) : text, text));
	}

	@Override
	public boolean saveFileInfo(FileInfo fileInfo, boolean isBackup, String cloudName) {
		try {
			// save inserts, or replaces the document with the same id in the chosen queue. The
			// flag picks "_bkp" when true and "_sync" when false.
			mongoTemplate.save(fileInfo, queueCollection(cloudName, isBackup));
			return true;
		} catch (RuntimeException e) {
			logger.error("file info not queued: " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean saveFileInfoInMongo(FileInfo fileInfo) {
		try {
			// Writes to the collection mapped for FileInfo, not to a queue.
			mongoTemplate.save(fileInfo);
			return true;
		} catch (RuntimeException e) {
			logger.error("file info not saved: " + e.getMessage());
			return false;
		}
	}

	@Override
	public FileInfo getFileFromMainMongoDb(int cloudId, String cloudName, String backupId) {
		// Reads the collection mapped for FileInfo, not a queue collection.
		return mongoTemplate.findOne(byFileId(backupId), FileInfo.class);
	}

	@Override
	public FileInfo getPgFileFromMongo(int cloudId, String cloudName, String backupId, boolean isBackup) {
		return mongoTemplate.findOne(byFileId(backupId), FileInfo.class, queueCollection(cloudName, isBackup));
	}

	/** From the queue, or else from the files set aside in its local collection. */
	@Override
	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync) {
		// The flag is inverted here: sync true selects the sync queue, and false selects the
		// backup queue.
		String queue = queueCollection(cloudName, !sync);
		FileInfo fileInfo = mongoTemplate.findOne(byFileId(id), FileInfo.class, queue);
		if (fileInfo == null) {
			// Only reached when the queue has no such id. A file is expected in at most one of the
			// two collections at a time.
			fileInfo = mongoTemplate.findOne(byFileId(id), FileInfo.class, localCollection(queue));
		}
		return fileInfo;
	}

	@Override
	public List<FileInfo> getFilesForSyncUpload(String cloudName) {
		// Ascending _id puts ObjectId ids oldest first, because an ObjectId begins with its
		// creation second.
		return mongoTemplate.find(new Query().with(Sort.by(Sort.Direction.ASC, "_id")), FileInfo.class,
				queueCollection(cloudName, false));
	}

	@Override
	public long getPgFileCount(int cloudId, String cloudName, String gatewayName) {
		Query query = new Query();
		// With a null or empty gateway name, the whole backup queue is counted.
		if (StringUtils.isNotEmpty(gatewayName)) {
			query.addCriteria(Criteria.where("gatewayName").is(gatewayName));
		}
		return mongoTemplate.count(query, queueCollection(cloudName, true));
	}

	/** The number of files waiting in the cloud's backup and sync queues. */
	@Override
	public long getThreadSize(String cloudName) {
		// Two separate counts, so files moving between the queues during the call can be counted
		// twice or missed.
		return mongoTemplate.count(new Query(), queueCollection(cloudName, true))
				+ mongoTemplate.count(new Query(), queueCollection(cloudName, false));
	}

	@Override
	public void removeBackupFromTempDb(int cloudId, String cloudName, ObjectId backupId, boolean isBackup) {
		// The ObjectId is turned into its hex text by byFileId, so a string-keyed copy is removed
		// too.
		mongoTemplate.remove(byFileId(backupId), queueCollection(cloudName, isBackup));
	}

	@Override
	public void deleteSyncFile(FileInfo fileInfo, String cloudName) {
		mongoTemplate.remove(byFileId(fileInfo.getId()), queueCollection(cloudName, false));
	}

	@Override
	public void deleteSyncFile(FileInfo fileInfo, String cloudName, String gatewayName) {
		// A null gateway name matches documents whose gatewayName is null or absent.
		Query query = byFileId(fileInfo.getId()).addCriteria(Criteria.where("gatewayName").is(gatewayName));
		mongoTemplate.remove(query, queueCollection(cloudName, false));
	}

	/**
	 * Saving first means a failure never loses the file. If the save fails, it stays in the local
	 * collection. If the remove fails, it sits in both collections and false is returned.
	 */
	private boolean backToQueue(FileInfo fileInfo, String queue) {
		try {
			mongoTemplate.save(fileInfo, queue);
			mongoTemplate.remove(byFileId(fileInfo.getId()), localCollection(queue));
			return true;
		} catch (RuntimeException e) {
			logger.error("file not put back in " + queue + ": " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
		return backToQueue(fileInfo, queueCollection(cloud.getCloudName(), true));
	}

	@Override
	public boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloud) {
		return backToQueue(fileInfo, queueCollection(cloud.getCloudName(), false));
	}

	@Override
	public void moveFailedFilesToBkpQueueAndDeleteInLocalForSync(FileInfo fileInfo, String cloudName, boolean isSync) {
		// isSync true puts the file back in the sync queue. The boolean result of backToQueue is
		// dropped here.
		backToQueue(fileInfo, queueCollection(cloudName, !isSync));
	}

	/** Every file of the user set aside in the local collections goes back to its queue. */
	@Override
	public void restoreMultiFileForBlackListUser(String userName, Cloud cloud) {
		// Both the backup queue and the sync queue are walked, each with its own local collection.
		for (boolean backup : new boolean[] { true, false }) {
			String queue = queueCollection(cloud.getCloudName(), backup);
			for (FileInfo fileInfo : mongoTemplate.find(UtilDaoImpl.where("userName", userName), FileInfo.class,
					localCollection(queue))) {
				// backToQueue logs and swallows its own failures, so one file that cannot move
				// does not stop the rest.
				backToQueue(fileInfo, queue);
			}
		}
	}

	/** Drops what the gateway holds for the device: its queued files and its backup images. */
	@Override
	public boolean deleteAllBlukryptDbForDeviceUUID(Cloud cloud, String deviceUUID, String userName,
			String destCollection) {
		try {
			// One query is reused for six removes: both queues, both local collections, the
			// default FileInfo collection and the image collection.
			Query ofDevice = UtilDaoImpl.where("deviceUUID", deviceUUID);
			for (boolean backup : new boolean[] { true, false }) {
				String queue = queueCollection(cloud.getCloudName(), backup);
				mongoTemplate.remove(ofDevice, queue);
				mongoTemplate.remove(ofDevice, localCollection(queue));
			}
			mongoTemplate.remove(ofDevice, FileInfo.class);
			// Removes already done stay done if a later one throws; the method then returns false.
			mongoTemplate.remove(ofDevice, BackUpImageDaoImpl.collection(mongoTemplate, destCollection));
			return true;
		} catch (RuntimeException e) {
			logger.error("records of device " + deviceUUID + " not deleted: " + e.getMessage());
			return false;
		}
	}

	/** Backup images left marked busy (e.g. by a stopped gateway) become free again. */
	@Override
	public boolean resetBusyFlag(String cloudName) {
		// Acts on the whole collection mapped for BackUpImage. The result is true whenever the
		// server acknowledged the write, even if no image was busy.
		return mongoTemplate.updateMulti(UtilDaoImpl.where("busy", true), new Update().set("busy", false),
				BackUpImage.class).wasAcknowledged();
	}

	@Override
	public void removeFileInfoForPrevDeltaItem(String driveFileInfoId) {
		mongoTemplate.remove(byFileId(driveFileInfoId), FileInfo.class);
	}

	@Override
	public Set<String> getBluKyptCollections() {
		// Lists both queue and local collections, because the local names are the upper-cased
		// queue names.
		return mongoTemplate.getCollectionNames().stream()
				.filter(name -> StringUtils.startsWithIgnoreCase(name, QUEUE_PREFIX)).collect(Collectors.toSet());
	}

	/** The collection is dropped once no backup batch of its files is still running. */
	@Override
	public void dropBluCollBasedonBatchstatus(String collectionName) {
		// The batch ids stored on the collection's files, as text.
		List<String> batchIds = mongoTemplate.findDistinct(new Query(), "batchId", collectionName, String.class);
		// Ids that are not valid ObjectId hex cannot name a batch and are dropped before the
		// lookup.
		List<Object> ids = batchIds.stream().filter(ObjectId::isValid).map(ObjectId::new).collect(Collectors.toList());
		// With no usable ids, $in over an empty list matches nothing, so exists is false and the
		// collection is dropped. Example: a collection with no batchId field is always dropped.
		Query running = new Query(Criteria.where("_id").in(ids).and("status").is(UtilDaoImpl.STARTED));
		if (!mongoTemplate.exists(running, BackupBatch.class)) {
			mongoTemplate.dropCollection(collectionName);
		}
	}

	@Override
	public ConsolidatedImage getConsolImgbyFilenameDevicepathandUsername(int cloudId, String fileName,
			String devicePath, String userName) {
		// All three fields must match exactly. If several images match, whichever the server
		// returns first is used.
		return mongoTemplate.findOne(new Query(Criteria.where("fileName").is(fileName).and("devicePath").is(devicePath)
				.and("userName").is(userName)), ConsolidatedImage.class);
	}
}
