/*
 * Persists backup and sync file records, their shared chunk records and the chunk lists of backup
 * images in MongoDB. Every md5 chunk look-up builds its query through chunkQuery, which sets the
 * dedup scope and sort, so they differ only in whether one or all matches come back and in extra
 * filters. Image queries take their collection name from BackUpImageDaoImpl.collection for the
 * device, or for sync images when there is none. Ids passed as strings are checked with
 * ObjectId.isValid first, and a malformed id yields null rather than an exception.
 */
package com.zallavia.pcbd.dao.impl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;

/**
 * Backup and sync file records (BackupFile), the chunk records they share (ChunkDetail) and the chunk
 * lists of backup images.
 *
 * Chunk look-ups by md5 follow the policy's dedup value: "GLOBAL" shares a chunk among all users,
 * any other value keeps chunks per user (the user name matched exactly, or ignoring case when
 * caseInsensitive). latestFirst orders the matches newest first by chunkCreatedTime, else oldest first.
 */
@Repository
public class ExternalStorageBackupFileDaoImpl implements ExternalStorageBackupFileDao {

	/**
	 * chunkQuery compares this ignoring case, so "global" also shares chunks among users.
	 */
	private static final String GLOBAL_DEDUP = "GLOBAL";
	/** Records per page of the paged look-ups; skipValue counts pages. */
	private static final int PAGE_SIZE = 100;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void deleteSyncFile(int cloudId, String cloudName, String userName, String fileName, String filePath) {
		// Removes every record of the user whose file name and path both match exactly.
		mongoTemplate.remove(byUserNameAndPath(userName, fileName, filePath), BackupFile.class);
	}

	@Override
	public void deleteSyncFiles(int cloudId, ObjectId id, String cloudName) {
		mongoTemplate.remove(new Query(Criteria.where("_id").is(id)), BackupFile.class);
	}

	/** Removes chunk records no file refers to any more; pre-entries of uploads in progress stay. */
	@Override
	public void deleteUnReferencedChunks(int cloudId) {
		// Shares its criteria with the public unreferencedChunks, so other code can count or
		// inspect exactly the set this removes.
		mongoTemplate.remove(new Query(unreferencedChunks()), ChunkDetail.class);
	}

	public static Criteria unreferencedChunks() {
		// A chunk qualifies only when both counts are zero or below and preEntry is not true. For
		// example, refCount 0 with clientDedupRefCount 1 stays. lte does not match a missing
		// field, so a record lacking either count is kept, while ne(true) also admits records with
		// no preEntry field.
		return Criteria.where("refCount").lte(0).and("clientDedupRefCount").lte(0).and("preEntry").ne(true);
	}

	/** By id only: a deduplicated file may point at another user's record. */
	@Override
	public BackupFile getBackupFile(int cloudId, String cloudName, String userName, String backupId) {
		// findById returns null for a malformed id.
		return findById(backupId, BackupFile.class);
	}

	@Override
	public BackUpImage getBackupFileById(int cloudId, Device device, String backupId) {
		// Delegates with the arguments reordered; a null device turns it into a sync-image
		// look-up.
		return getBackupImageForId(cloudId, backupId, device);
	}

	@Override
	public BackupFile getBackupFileBydeviceUUID(int cloudId, Device device) {
		// device must not be null. Without a sort, findOne returns whichever of the device's files
		// the collection yields first.
		return mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(device.getDeviceUUID())),
				BackupFile.class);
	}

	@Override
	public List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int skipValue) {
		// Sorting by _id keeps the order stable from page to page, so skipValue 2 skips 200
		// records and returns records 201 to 300. Casting skipValue to long makes the
		// multiplication long, so a large page number cannot overflow int.
		Query query = new Query(Criteria.where("userName").is(userName)).with(Sort.by(Sort.Direction.ASC, "_id"))
				.skip((long) skipValue * PAGE_SIZE).limit(PAGE_SIZE);
		return mongoTemplate.find(query, BackupFile.class);
	}

	/** One page (skipValue counts pages) of the device's files directly under basePath. */
	@Override
	public List<BackUpImage> getBackupFilesForBasePathSkipValue(int cloudId, String cloudName, String userName,
			Device device, String basePath, int skipValue) {
		// ne(true) drops folder entries but keeps records with no folder field; sort and paging
		// follow getBackupFiles.
		Query query = new Query(Criteria.where("deviceUUID").is(device.getDeviceUUID()).and("devicePath").is(basePath)
				.and("folder").ne(true)).with(Sort.by(Sort.Direction.ASC, "_id")).skip((long) skipValue * PAGE_SIZE)
				.limit(PAGE_SIZE);
		return mongoTemplate.find(query, BackUpImage.class, BackUpImageDaoImpl.collection(mongoTemplate, device));
	}

	/** An image of the device; without a device, a sync image (sync images belong to a user, not a device). */
	@Override
	public BackUpImage getBackupImageForId(int cloudId, String backupId, Device device) {
		if (device == null) {
			// Sync images are found by id alone, with no user or mini cloud.
			return getSyncBackUpImageForId(cloudId, backupId, null, null);
		}
		// Checked first because new ObjectId throws IllegalArgumentException on a malformed
		// string; here such an id returns null, as for no match.
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		// Requiring the deviceUUID as well means an id of another device's image yields null.
		return mongoTemplate.findOne(new Query(Criteria.where("_id").is(new ObjectId(backupId)).and("deviceUUID")
				.is(device.getDeviceUUID())), BackUpImage.class, BackUpImageDaoImpl.collection(mongoTemplate, device));
	}

	@Override
	public ChunkDetail getChunkDetailForMd51(int cloudId, String md5, String dedupVal, String userName,
			boolean latestFirst, boolean caseInsensitive) {
		// findOne takes the first match in chunkQuery's sort, so latestFirst chooses between the
		// newest and the oldest record of this md5.
		return mongoTemplate.findOne(chunkQuery(md5, dedupVal, userName, latestFirst, caseInsensitive),
				ChunkDetail.class);
	}

	@Override
	public ChunkDetail getChunkDetailForMd5AndUserName(int cloudId, String md5, String userName) {
		// Always the exact user name and newest first, whatever the dedup setting.
		return mongoTemplate.findOne(new Query(Criteria.where("md5").is(md5).and("userName").is(userName))
				.with(Sort.by(Sort.Direction.DESC, "chunkCreatedTime")), ChunkDetail.class);
	}

	@Override
	public List<ChunkDetail> getChunkDetailForMd5ForRestore(int cloudId, String md5, String dedupVal,
			String userName, boolean latestFirst, boolean caseInsensitive) {
		// Same query as getChunkDetailForMd51, but every match comes back, in the chosen order.
		return mongoTemplate.find(chunkQuery(md5, dedupVal, userName, latestFirst, caseInsensitive),
				ChunkDetail.class);
	}

	@Override
	public List<ChunkDetail> getChunkDetailForMd5ToUpload(int cloudId, String md5, String dedupVal, String userName,
			boolean latestFirst, boolean caseInsensitive) {
		// Same query and order as getChunkDetailForMd5ForRestore.
		return mongoTemplate.find(chunkQuery(md5, dedupVal, userName, latestFirst, caseInsensitive),
				ChunkDetail.class);
	}

	@Override
	public ChunkDetail getChunkDetailForMd5UserNameAndProductType(int cloudId, String md5, String userName,
			String productType) {
		// productType narrows the exact md5 and user match; newest first.
		return mongoTemplate.findOne(new Query(Criteria.where("md5").is(md5).and("userName").is(userName)
				.and("productType").is(productType)).with(Sort.by(Sort.Direction.DESC, "chunkCreatedTime")),
				ChunkDetail.class);
	}

	@Override
	public List<ChunkDetail> getChunkDetailListForMd5(int cloudId, String md5, String dedupVal, String userName,
			boolean latestFirst, boolean caseInsensitive) {
		// Same query and order as getChunkDetailForMd5ForRestore.
		return mongoTemplate.find(chunkQuery(md5, dedupVal, userName, latestFirst, caseInsensitive),
				ChunkDetail.class);
	}

	/** A chunk whose removal has not started, to take a reference change in place of one being removed. */
	@Override
	public ChunkDetail getChunkForUpdateRefCount(int cloudId, String md5, String dedupVal, String userName,
			boolean latestFirst, boolean caseInsensitive) {
		Query query = chunkQuery(md5, dedupVal, userName, latestFirst, caseInsensitive);
		// ne(true) also keeps chunks with no deleteProcessStarted field, and the sort set by
		// chunkQuery is unchanged. addCriteria throws if the query already holds this key, which
		// chunkQuery does not set.
		query.addCriteria(Criteria.where("deleteProcessStarted").ne(true));
		return mongoTemplate.findOne(query, ChunkDetail.class);
	}

	@Override
	public CloudSettings getCloudSettings(int cloudId) {
		// With no criteria, returns the first CloudSettings document, or null when there is none.
		return mongoTemplate.findOne(new Query(), CloudSettings.class);
	}

	@Override
	public long getCountOfTheTable(int cloudId, String cloudName, String userName) {
		// Counts all of the user's file records, across every page that getBackupFiles would
		// return.
		return mongoTemplate.count(new Query(Criteria.where("userName").is(userName)), BackupFile.class);
	}

	@Override
	public BackupFile getLastBackupFile(int cloudId, String cloudName, String userName) {
		// Newest by uploadedTimestamp, with _id breaking ties between records sharing a timestamp.
		// In a descending sort, records with no uploadedTimestamp come last.
		return mongoTemplate.findOne(new Query(Criteria.where("userName").is(userName))
				.with(Sort.by(Sort.Direction.DESC, "uploadedTimestamp", "_id")), BackupFile.class);
	}

	/** The device's newest backup image stored since the start of today. */
	@Override
	public BackUpImage getLastUploadedBackupFileBydeviceUUID(int cloudId, Device device) {
		// Midnight of today in the JVM's default zone, in epoch milliseconds. At 15:00 the cut-off
		// is 00:00 the same day, so an image stored at 23:00 yesterday is excluded, and the result
		// depends on the server's zone.
		long startOfDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// lastServerModifiedTime has to be stored in epoch milliseconds for this comparison with
		// startOfDay to hold.
		return mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(device.getDeviceUUID())
				.and("lastServerModifiedTime").gte(startOfDay))
				.with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime")), BackUpImage.class,
				BackUpImageDaoImpl.collection(mongoTemplate, device));
	}

	@Override
	public BackUpImage getSyncBackUpImageForId(int cloudId, String backupId, User user, MiniCloud miniCloud) {
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		// The sync flag keeps device images with the same id out, and the query runs on the
		// default BackUpImage collection.
		return mongoTemplate.findOne(new Query(Criteria.where("_id").is(new ObjectId(backupId)).and("sync").is(true)),
				BackUpImage.class);
	}

	@Override
	public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id) {
		// The same id-only look-up as getBackupFile.
		return findById(id, BackupFile.class);
	}

	@Override
	public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String fileName, String filePath) {
		// Name, path and user all matched exactly; the first match only.
		return mongoTemplate.findOne(byUserNameAndPath(userName, fileName, filePath), BackupFile.class);
	}

	@Override
	public BackupFile getSyncFileForMd5(int cloudId, String cloudName, String fileName, String md5) {
		// Matches file name and md5 across all users; the first match only.
		return mongoTemplate.findOne(new Query(Criteria.where("fileName").is(fileName).and("md5").is(md5)),
				BackupFile.class);
	}

	/** Number of chunks of the user's files stored under cloudStoragePath. */
	@Override
	public int getchunkFileCountForGivenPath(int cloudId, String cloudName, String userName, String cloudStoragePath) {
		// The query selects files with at least one chunk under the path, but such a file may also
		// have chunks stored elsewhere.
		Query query = new Query(Criteria.where("userName").is(userName).and("chunkFiles.cloudStoragePath")
				.is(cloudStoragePath));
		int count = 0;
		for (BackupFile backupFile : mongoTemplate.find(query, BackupFile.class)) {
			for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
				// Only chunks whose own path equals cloudStoragePath are counted: a file with
				// three chunks, two under the path, adds 2. Calling equals on the argument
				// tolerates a chunk with a null path.
				if (cloudStoragePath.equals(chunkFile.getCloudStoragePath())) {
					count++;
				}
			}
		}
		return count;
	}

	/** Saved with its version, so a concurrent change makes this throw OptimisticLockingFailureException. */
	@Override
	public void saveChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		// save inserts a chunk record that has no id.
		mongoTemplate.save(chunkDetail);
	}

	/** As saveChunksForBackup, on the device's images, or on the sync images when isSync. */
	@Override
	public BackUpImage saveChunksAndUpdateStorageForBackup(int cloudId, ObjectId backupId, List<ChunkFile> chunkFiles,
			boolean compressed, Device device, User user, MiniCloud miniCloud, boolean isSync) {
		// When isSync the device is replaced by null, so the collection is chosen for sync images
		// whatever device was passed.
		return saveChunks(backupId, chunkFiles, compressed,
				BackUpImageDaoImpl.collection(mongoTemplate, isSync ? null : device));
	}

	/** Attaches the chunk list to the backup image; null when there is no image with that id. */
	@Override
	public BackUpImage saveChunksForBackup(int cloudId, ObjectId backupId, List<ChunkFile> chunkFiles,
			boolean compressed) {
		// Uses the collection mapped to BackUpImage by default.
		return saveChunks(backupId, chunkFiles, compressed, mongoTemplate.getCollectionName(BackUpImage.class));
	}

	@Override
	public void saveSyncFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile) {
		// Stamps the user name onto the caller's object before saving, overwriting any name it
		// carried, so the stored record belongs to userName.
		backupFile.setUserName(userName);
		mongoTemplate.save(backupFile);
	}

	private BackUpImage saveChunks(ObjectId backupId, List<ChunkFile> chunkFiles, boolean compressed,
			String collection) {
		// chunkFiles is replaced whole, not appended to. returnNew(true) makes findAndModify
		// return the document after the update, so the caller sees the new chunk list; without it,
		// the old document would come back.
		return mongoTemplate.findAndModify(new Query(Criteria.where("_id").is(backupId)),
				new Update().set("chunkFiles", chunkFiles).set("compressed", compressed),
				FindAndModifyOptions.options().returnNew(true), BackUpImage.class, collection);
	}

	public static Query chunkQuery(String md5, String dedupVal, String userName, boolean latestFirst,
			boolean caseInsensitive) {
		Criteria criteria = Criteria.where("md5").is(md5);
		// A null dedupVal is not GLOBAL and so scopes per user. With dedupVal "GLOBAL", or with an
		// empty or null userName, only md5 is matched, and any user's chunk qualifies.
		if (!GLOBAL_DEDUP.equalsIgnoreCase(dedupVal) && StringUtils.isNotEmpty(userName)) {
			if (caseInsensitive) {
				// dedupVal "USER", userName "Ann" and caseInsensitive match records stored as
				// "ann" or "ANN"; quoting makes regex characters in the name literal.
				criteria.and("userName").regex("^" + Pattern.quote(userName) + "$", "i");
			} else {
				criteria.and("userName").is(userName);
			}
		}
		// Ties in chunkCreatedTime have no further sort key, so their order among themselves is
		// not fixed.
		return new Query(criteria).with(
				Sort.by(latestFirst ? Sort.Direction.DESC : Sort.Direction.ASC, "chunkCreatedTime"));
	}

	private static Query byUserNameAndPath(String userName, String fileName, String filePath) {
		return new Query(
				Criteria.where("userName").is(userName).and("fileName").is(fileName).and("filePath").is(filePath));
	}

	private <T> T findById(String id, Class<T> type) {
		// new ObjectId would throw on a malformed string, so such ids return null instead.
		return ObjectId.isValid(id) ? mongoTemplate.findById(new ObjectId(id), type) : null;
	}
}
