/*
 * Serves the gateway's upload work: it finds and removes backup and sync file records, deletes a
 * queued file's chunks from disk or an uploaded file's chunks from cloud storage, tracks client
 * content chunks for deduplication in temporary collections per table hash, reports overfull
 * OneDrive folders, uploads zipped log files, and manages Microsoft 365 Backup Storage over Graph.
 * Most lookups go to UtilService and the DAOs, while events, re-backup requests and the chunk
 * collections use Mongo directly. Content chunks are saved, read back in pages and checked against
 * stored chunks, and moveChunkDetailFromTempColl then applies the noted references. All Graph
 * requests go through graphCall.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlobFuse;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MSStoargeInfo;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.pg.controller.Graph;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.dao.SyncFileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestorePoint;
import com.pg.exception.BaseException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.CloudSupportService;
import com.pg.service.GraphUploadService;
import com.pg.service.Office365UploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class UploadServiceImpl implements UploadService {

	private static final Logger logger = LogManager.getLogger(UploadServiceImpl.class);

	/**
	 * Base of the Graph backup storage API; the policy, protection unit, restore point and enable
	 * paths are appended to it.
	 */
	static final String BACKUP_RESTORE = "https://graph.microsoft.com/v1.0/solutions/backupRestore";
	static final String GRAPH_USERS = "https://graph.microsoft.com/v1.0/users/";
	static final String CONTENT_CHUNK = "contentChunk";
	static final String CONTENT_CHUNK_DETAIL = "contentChunkDetail";
	/**
	 * Compared case-insensitively in getFilesForContentChnkStatus.
	 */
	static final String NO_DEDUP_NO_CONTENT = "NoDedupNoContent";
	/**
	 * Page size for getFilesForContentChnkStatus; reading every entry takes skip values 0, 500,
	 * 1000 and so on, until a page has fewer than 500 entries.
	 */
	static final int CONTENT_CHUNK_PAGE = 500;
	/**
	 * Content type of every request body that graphCall builds.
	 */
	private static final MediaType JSON = MediaType.get("application/json");

	@Autowired
	private UtilService utilService;
	@Autowired
	private FileDao fileDao;
	@Autowired
	private SyncFileDao syncFileDao;
	@Autowired
	private FileRevisionDao fileRevisionDao;
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	@Autowired
	private Office365Dao office365Dao;
	@Autowired
	private CloudSupportService cloudSupportService;
	@Autowired
	private GraphUploadService graphUploadService;
	@Autowired
	private Office365UploadService office365UploadService;
	@Autowired
	private MongoOperations mongoOperations;

	/**
	 * Probes the blobfuse mount again; backups stop while it is unmounted or never recorded.
	 */
	@Override
	public boolean isStopBackupBasedOnBlobFuse(int cloudId, Cloud cloud) {
		// The update must run before the read, or the answer would rest on the last stored mount
		// state instead of a fresh probe.
		utilService.updateblobFuseDeatils(cloudId, cloud);
		BlobFuse blobFuse = utilService.getBlobFuseDeatils(cloudId, PCHelperConstant.getComponentName());
		return blobFuse == null || !blobFuse.isMounted();
	}

	@Override
	public BackupPolicy getBackupPolicyForUser(int cloudId, String userName) {
		User user = utilService.getUserInfoByName(cloudId, userName);
		// A user without a policy name gets null rather than a default policy.
		if (user == null || StringUtils.isEmpty(user.getPolicyName())) {
			return null;
		}
		return utilService.getBackupPolicy(cloudId, user.getPolicyName());
	}

	@Override
	public MiniCloud getMiniCloudById(int cloudId, String miniCloudId) {
		// Scans every mini cloud and compares the string form of its id. Entries with a null id
		// are skipped, and no match returns null.
		for (MiniCloud miniCloud : syncFileDao.getAllMiniClouds(cloudId)) {
			if (miniCloud.getId() != null && miniCloud.getId().toString().equals(miniCloudId)) {
				return miniCloud;
			}
		}
		return null;
	}

	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		// Returns every EventHub whose actionToDeviceUUID equals the given UUID, or an empty list
		// when none does.
		return mongoOperations.find(Query.query(Criteria.where("actionToDeviceUUID").is(deviceUUID)), EventHub.class);
	}

	@Override
	public boolean saveFileInfo(String cloudName, String userName, FileInfo fileInfo) {
		// The caller's user name is used only when the record has none, so a name already on the
		// record is kept.
		if (StringUtils.isEmpty(fileInfo.getUserName())) {
			fileInfo.setUserName(userName);
		}
		// The true flag here is the only value that differs from the false passed by
		// saveFileInfoForSync.
		return utilService.saveFileInfo(fileInfo, true, cloudName);
	}

	@Override
	public boolean saveFileInfoForSync(String cloudName, String gatewayName, FileInfo fileInfo) {
		// The sync mark is always set, but the gateway name only fills an empty field.
		fileInfo.setSync(true);
		if (StringUtils.isEmpty(fileInfo.getGatewayName())) {
			fileInfo.setGatewayName(gatewayName);
		}
		return utilService.saveFileInfo(fileInfo, false, cloudName);
	}

	@Override
	public void removeBackupFile(int cloudId, String backupId, String destCollection) {
		// The backup record is deleted without a device. The copy in destCollection is removed
		// only when a collection is named and the id is a valid ObjectId, so an id such as "abc"
		// leaves that collection untouched.
		utilService.deleteBackupFile(cloudId, backupId, null);
		if (StringUtils.isNotEmpty(destCollection) && ObjectId.isValid(backupId)) {
			mongoOperations.remove(Query.query(Criteria.where("_id").is(new ObjectId(backupId))), destCollection);
		}
	}

	/**
	 * Undoes a sync entry: the revision, and its consolidated image once no revision refers to it.
	 */
	@Override
	public void removeSyncFile(int cloudId, String syncRevisionId, String consolidatedImageId) {
		utilService.deleteRevision(cloudId, syncRevisionId, consolidatedImageId);
		// An invalid image id skips this check, and the image is kept.
		if (ObjectId.isValid(consolidatedImageId)
				&& fileRevisionDao.getLatestRevision(cloudId, "", new ObjectId(consolidatedImageId)) == null) {
			mongoOperations.remove(Query.query(Criteria.where("_id").is(new ObjectId(consolidatedImageId))),
					ConsolidatedImage.class);
		}
	}

	@Override
	public void removeSyncBackUpImage(int cloudId, String syncBackUpImageId) {
		// A missing image is ignored, so removing the same id twice does nothing more the second
		// time.
		BackUpImage image = utilService.getSyncBackUpImageFile(cloudId, syncBackUpImageId, null, null);
		if (image != null) {
			utilService.deleteSyncBackUpImage(cloudId, image, null, null);
		}
	}

	@Override
	public BackUpImage getBkpFileByIdAndDevice(int cloudId, ObjectId backupId, Device device) {
		// backupId must not be null; it is passed on as its hex string.
		return utilService.getBackupImageFile(cloudId, backupId.toString(), device);
	}

	@Override
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String filePath,
			Device device) {
		List<BackUpImage> versions = utilService.getAllVersionsFromBackupImage(cloudId, filePath, fileName, device);
		// An absent result becomes an empty list, so callers can iterate without a null check.
		return versions == null ? new ArrayList<>() : versions;
	}

	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {
		utilService.saveImageToBackUp(cloudId, backUpImage, device);
	}

	/**
	 * The file was sent again, so its re-backup request is done.
	 */
	@Override
	public void deleteFileInfoFromReBackup(String cloudName, ObjectId backupId) {
		// Removes by id from the ReBackUpImage collection; an id with no request removes nothing.
		mongoOperations.remove(Query.query(Criteria.where("_id").is(backupId)), ReBackUpImage.class);
	}

	/**
	 * Looks in this gateway's upload queues, then in the backup file records, then asks the
	 * management server; null when none knows the id.
	 */
	@Override
	public BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		// A queued entry is converted by toBackupFile, whose chunk list holds only the chunk
		// names.
		FileInfo queued = getQueuedFileInfo(cloudName, backupId);
		if (queued != null) {
			return toBackupFile(queued);
		}
		// A stored record is copied field by field, except for id and chunk files: its id moves to
		// backupId, and each chunk is copied into this service's ChunkFile type.
		com.zallavia.pcbd.domain.BackupFile stored = externalStorageBackupFileDao.getBackupFile(1, cloudName, userName,
				backupId);
		if (stored != null) {
			BackupFile backupFile = new BackupFile();
			BeanUtils.copyProperties(stored, backupFile, "id", "chunkFiles");
			backupFile.setBackupId(stored.getId());
			for (com.zallavia.pcbd.domain.ChunkFile storedChunk : stored.getChunkFiles()) {
				ChunkFile chunk = new ChunkFile();
				BeanUtils.copyProperties(storedChunk, chunk);
				backupFile.getChunkFiles().add(chunk);
			}
			return backupFile;
		}
		BackupFile remote = utilService.getBackupFile(userName, cloudName, backupId, gatewayName);
		// A remote answer without a backupId counts as not found.
		return remote == null || remote.getBackupId() == null ? null : remote;
	}

	/**
	 * Deletes the file's chunks (still queued here: from disk; already uploaded: from the cloud
	 * storage), its queue entry or file record, and its backup image.
	 */
	@Override
	public void deleteBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		BackupFile backupFile = getBackupFile(userName, cloudName, backupId, gatewayName);
		if (backupFile == null) {
			return;
		}
		Cloud cloud = utilService.getCloud(1);
		// Chooses the queue folder that holds the chunks: the backup upload path when the non-sync
		// lookup finds the id, otherwise the sync upload path.
		boolean inBackupQueue = ObjectId.isValid(backupId) && fileDao.getFileFromPG("", cloudName, backupId, false) != null;
		FileInfo queued = getQueuedFileInfo(cloudName, backupId);
		if (queued != null) {
			File chunkFolder = new File(chunkFolder(cloudName, queued.getDeviceUUID(), queued.getBatchId(), inBackupQueue));
			for (String chunkName : queued.getChunkFiles()) {
				new File(chunkFolder, chunkName).delete();
				// Each chunk is deleted under its stored name and also with "." + backupId removed
				// from the end, so for backupId X the chunk "c1.X" removes both "c1.X" and "c1".
				new File(chunkFolder, StringUtils.removeEnd(chunkName, "." + backupId)).delete();
			}
			// Only a queued file reaches this point, and getQueuedFileInfo returns a queued file
			// only for a valid ObjectId, so this conversion cannot fail.
			fileDao.removeBackupFromTempDb(1, cloudName, new ObjectId(backupId), inBackupQueue);
		} else {
			// A file that is not queued has its chunks in cloud storage, so they are deleted there
			// and its file record is removed by backupId.
			cloudSupportService.deleteFile(cloud, backupFile);
			externalStorageBackupFileDao.deleteSyncFiles(1, backupFile.getBackupId(), cloudName);
		}
		// The device is looked up only when the file names one; otherwise the image is deleted
		// with a null device.
		Device device = StringUtils.isEmpty(backupFile.getDeviceUUID()) ? null
				: utilService.getDeviceForUUID(1, backupFile.getDeviceUUID());
		utilService.deleteBackupFile(1, backupId, device);
	}

	@Override
	public FileInfo getBackupFileInfo(String cloudName, String userName, String sourceName, String backupId) {
		return utilService.getBackupFileInfo(cloudName, userName, sourceName, backupId);
	}

	@Override
	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync) {
		return fileDao.getFileFromPG(userName, cloudName, id, sync);
	}

	private FileInfo getQueuedFileInfo(String cloudName, String id) {
		if (!ObjectId.isValid(id)) {
			return null;
		}
		FileInfo fileInfo = fileDao.getFileFromPG("", cloudName, id, false);
		// Tries the backup queue (sync false) first and falls back to the sync queue. An invalid
		// id returns null without any query.
		return fileInfo != null ? fileInfo : fileDao.getFileFromPG("", cloudName, id, true);
	}

	/** Where the chunks of a device's upload (batch) wait on this gateway: the backup or the sync upload path. */
	public static String chunkFolder(String cloudName, String deviceUUID, String batchId, boolean backupQueue) {
		// With base path B, device d1 and batch b7 the result is B + "d1" + sep + "b7" + sep +
		// "chunk". An empty batch drops the "b7" + sep part.
		String base = backupQueue ? PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
				: PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName);
		String folder = base + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		if (StringUtils.isNotEmpty(batchId)) {
			folder = folder + batchId + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		}
		return folder + "chunk";
	}

	/**
	 * The queue entry's id must be a valid ObjectId hex string, or the ObjectId constructor
	 * throws. Size fills both size fields, and each chunk name serves as both the file name and
	 * the file id of its chunk.
	 */
	private static BackupFile toBackupFile(FileInfo fileInfo) {
		BackupFile backupFile = new BackupFile();
		backupFile.setId(fileInfo.getId());
		backupFile.setBackupId(new ObjectId(fileInfo.getId()));
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFilePath());
		backupFile.setMd5(fileInfo.getMd5());
		backupFile.setDeviceUUID(fileInfo.getDeviceUUID());
		backupFile.setUserName(fileInfo.getUserName());
		backupFile.setSize(fileInfo.getSize());
		backupFile.setSizeInBytes(fileInfo.getSize());
		backupFile.setCompressed(fileInfo.isCompressed());
		for (String chunkName : fileInfo.getChunkFiles()) {
			ChunkFile chunk = new ChunkFile();
			chunk.setFileName(chunkName);
			chunk.setFileId(chunkName);
			backupFile.getChunkFiles().add(chunk);
		}
		return backupFile;
	}

	// content chunks: one temporary collection of ContentChunkFile per client table (tableNameHash)

	static String contentChunkCollection(String tableNameHash) {
		// For hash h1 this gives contentChunk_h1, and chunkDetailCollection gives
		// contentChunkDetail_h1.
		return CONTENT_CHUNK + "_" + tableNameHash;
	}

	static String chunkDetailCollection(String tableNameHash) {
		return CONTENT_CHUNK_DETAIL + "_" + tableNameHash;
	}

	@Override
	public ContentChunkFile getContentChunkFileInfo(String tableNameHash, String chunkFileName, String cloudName) {
		return mongoOperations.findOne(Query.query(Criteria.where("fileName").is(chunkFileName)),
				ContentChunkFile.class, contentChunkCollection(tableNameHash));
	}

	@Override
	public void saveContentChunkFileInfo(String cloudName, String tableNameHash, ContentChunkFile contentChunkFile,
			boolean isUpdate) {
		// When updating without an id, the id of the existing entry with the same file name is
		// reused, so save replaces that document instead of adding a second one. With no existing
		// entry, a new document is stored.
		if (isUpdate && contentChunkFile.getId() == null) {
			ContentChunkFile existing = getContentChunkFileInfo(tableNameHash, contentChunkFile.getFileName(),
					cloudName);
			if (existing != null) {
				contentChunkFile.setId(existing.getId());
			}
		}
		mongoOperations.save(contentChunkFile, contentChunkCollection(tableNameHash));
	}

	@Override
	public void removeContentChunkFileByName(String chunkFileName, String tableNameHash, String cloudName) {
		mongoOperations.remove(Query.query(Criteria.where("fileName").is(chunkFileName)),
				contentChunkCollection(tableNameHash));
	}

	@Override
	public void removeContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tableNameHash,
			String cloudName) {
		// Deletes by id when it is known, otherwise every entry with that file name.
		Criteria criteria = contentChunkFile.getId() != null ? Criteria.where("_id").is(contentChunkFile.getId())
				: Criteria.where("fileName").is(contentChunkFile.getFileName());
		mongoOperations.remove(Query.query(criteria), contentChunkCollection(tableNameHash));
	}

	@Override
	public void deleteTablenChunkEntriesIfExistsWithSameHash(String tableNameHash) {
		// Drops both collections of the hash, so a table that reuses the hash starts with no
		// entries and no noted references.
		mongoOperations.dropCollection(contentChunkCollection(tableNameHash));
		mongoOperations.dropCollection(chunkDetailCollection(tableNameHash));
	}

	/**
	 * Entries in arrival order; NoDedupNoContent selects the chunks whose data the client did not
	 * send (and the end-of-file marker).
	 */
	@Override
	public List<ContentChunkFile> getFilesForContentChnkStatus(String tableNameHash, String status, int skip) {
		Query query = new Query();
		if (NO_DEDUP_NO_CONTENT.equalsIgnoreCase(status)) {
			// Any other status reads all entries of the table.
			query.addCriteria(Criteria.where("contentPresent").is(false));
		}
		// Sorting by _id gives a fixed order, which skip-based paging needs; without it, pages
		// could overlap or miss entries.
		query.with(Sort.by(Sort.Direction.ASC, "_id")).skip(skip).limit(CONTENT_CHUNK_PAGE);
		return mongoOperations.find(query, ContentChunkFile.class, contentChunkCollection(tableNameHash));
	}

	/**
	 * A chunk the client did not send is found when the user already has it stored; the reference
	 * is noted and added once the backup ends. Otherwise the chunk is listed for the client to send.
	 */
	@Override
	public void updateStatusOfContentChnkFile(String userName, ContentChunkFile contentChunkFile,
			String tableNameHash, List<ContentChunkFile> noContentChunkFileList, String batchId) {
		// The user's dedup setting narrows the search for a stored chunk; a user without a policy
		// searches with a null dedup.
		BackupPolicy policy = getBackupPolicyForUser(1, userName);
		String dedup = policy != null ? policy.getDedup() : null;
		if (findStoredChunk(contentChunkFile.getMd5(), dedup, userName) != null) {
			contentChunkFile.setChunkFound(true);
			mongoOperations.save(contentChunkFile, contentChunkCollection(tableNameHash));
			// The note keeps user, dedup and batch beside the md5, so moveChunkDetailFromTempColl
			// can find the same chunk again.
			mongoOperations.insert(new Document("md5", contentChunkFile.getMd5()).append("userName", userName)
					.append("dedup", dedup).append("batchId", batchId), chunkDetailCollection(tableNameHash));
		} else if (noContentChunkFileList.stream()
				.noneMatch(listed -> StringUtils.equals(listed.getFileName(), contentChunkFile.getFileName()))) {
			noContentChunkFileList.add(contentChunkFile);
		}
	}

	@Override
	public void removeContentChunkTableFromMongo(String tableNameHash, String tableType) {
		// Drops tableType + "_" + hash, so "contentChunk" or "contentChunkDetail" selects one of
		// the two collections named above.
		mongoOperations.dropCollection(tableType + "_" + tableNameHash);
	}

	@Override
	public void moveChunkDetailFromTempColl(String tableNameHash) {
		// Each note raises the clientDedupRefCount of its chunk by one, so two notes for the same
		// chunk add two. A note whose chunk no longer has any reference is skipped.
		for (Document reference : mongoOperations.findAll(Document.class, chunkDetailCollection(tableNameHash))) {
			ChunkDetail chunkDetail = findStoredChunk(reference.getString("md5"), reference.getString("dedup"),
					reference.getString("userName"));
			if (chunkDetail != null) {
				chunkDetail.setClientDedupRefCount(chunkDetail.getClientDedupRefCount() + 1);
				externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
			}
		}
		// Dropping the collection after every note is applied keeps a second call from counting
		// the same notes again.
		mongoOperations.dropCollection(chunkDetailCollection(tableNameHash));
	}

	private ChunkDetail findStoredChunk(String md5, String dedup, String userName) {
		// Returns the first matching chunk that still has a server or client reference; chunks
		// with both counts at zero count as not stored.
		List<ChunkDetail> details = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, md5, dedup, userName,
				true, false);
		if (details != null) {
			for (ChunkDetail detail : details) {
				if (detail.getRefCount() > 0 || detail.getClientDedupRefCount() > 0) {
					return detail;
				}
			}
		}
		return null;
	}

	/**
	 * Reports every OneDrive folder of the cloud's storage accounts that holds more files than the
	 * per-folder limit.
	 */
	@Override
	public StringBuilder checkOdbFolders(Cloud cloud, StringBuilder response) {
		// "PB" is used when the cloud has no stored folder name.
		String pbFolderName = StringUtils.defaultIfEmpty(office365Dao.getOdbFolderName(cloud.getCloudId()), "PB");
		for (PciAuthorizationTokenElement token : utilService.getAllPCITokenElements(cloud.getCloudId())) {
			// Tokens that lack a SharePoint URL or an account id are skipped.
			if (StringUtils.isAnyEmpty(token.getSharePointUrl(), token.getAccountId())) {
				continue;
			}
			PciAuthorizationTokenElement refreshed = office365Dao.getAccessToken(token);
			// The stored token is used when no refreshed one comes back.
			PciAuthorizationTokenElement current = refreshed != null ? refreshed : token;
			String folderUrl = PCHelperConstant.getZallaviaLibraryUrl(token.getSharePointUrl(), token.getAccountId(),
					"", "", pbFolderName) + "?$select=StorageMetrics&$expand=Folders";
			// Graph-enabled clouds go through the Graph upload service and the others through the
			// Office 365 service. Both append to the same response.
			if (cloud.getGraphApiEnabled() == 1) {
				graphUploadService.checkOdbFolders(current, folderUrl, new HashMap<>(), response);
			} else {
				office365UploadService.checkOdbFolders(current, folderUrl, new HashMap<>(), response);
			}
		}
		return response;
	}

	/**
	 * Zips this gateway's log files and uploads them to the storage account of the given token id.
	 */
	@Override
	public void uploadServerLogsToCloud(Cloud cloud, String id) {
		List<File> logFiles = getLogFiles();
		// Only file and rolling-file appenders whose file exists count; with none of them, nothing
		// is uploaded.
		if (logFiles.isEmpty()) {
			logger.info("no log files configured, nothing to upload");
			return;
		}
		// An invalid id gives a null token, which is still passed on to the upload.
		PciAuthorizationTokenElement token = ObjectId.isValid(id)
				? utilService.getPCITokenElement(cloud.getCloudId(), new ObjectId(id))
				: null;
		String componentName = StringUtils.defaultIfEmpty(PCHelperConstant.getComponentName(), "gateway");
		// The millisecond timestamp keeps successive zips of the same component apart.
		File zip = new File(PCHelperConstant.getMntTempChunkPath() + "serverLogs" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ componentName + "_" + System.currentTimeMillis() + ".zip");
		try {
			// Creates the serverLogs folder under the temp chunk path when it is missing.
			zip.getParentFile().mkdirs();
			// The stream is closed before the upload, so the zip is complete on disk when it is
			// sent.
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				for (File logFile : logFiles) {
					out.putNextEntry(new ZipEntry(logFile.getName()));
					Files.copy(logFile.toPath(), out);
					out.closeEntry();
				}
			}
			BackupFile backupFile = new BackupFile();
			backupFile.setDeviceUUID(componentName);
			backupFile.setUserName(token != null ? token.getUserName() : null);
			FileStatusElement status = cloudSupportService.uploadToCloud(cloud, token, zip, null, false, "ServerLogs",
					zip.getName(), backupFile, componentName, false, null, null);
			// A failed upload status becomes a 500 BaseException, and the finally block removes
			// the zip in every case.
			if (!status.isUploadStatus()) {
				throw new BaseException("server logs not uploaded, status " + status.getUploadStatuscode(), 500);
			}
		} catch (IOException e) {
			throw new BaseException("server logs not packed: " + e.getMessage(), 500);
		} finally {
			zip.delete();
		}
	}

	private static List<File> getLogFiles() {
		List<File> files = new ArrayList<>();
		// The cast to the core LoggerContext holds only when Log4j's core implementation is in
		// use.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		for (Appender appender : context.getConfiguration().getAppenders().values()) {
			// Checks FileAppender, then RollingFileAppender; any other appender gives no file.
			String fileName = appender instanceof FileAppender ? ((FileAppender) appender).getFileName()
					: appender instanceof RollingFileAppender ? ((RollingFileAppender) appender).getFileName() : null;
			if (fileName != null && new File(fileName).isFile()) {
				files.add(new File(fileName));
			}
		}
		return files;
	}

	// Microsoft 365 Backup Storage, through Graph

	/**
	 * Restore points of the device's protection unit (mailbox, OneDrive or site) between the two
	 * ISO times.
	 */
	@Override
	public List<RestorePoint> getRestorePoints(Device device, String startDateTime, String endDateTime) {
		List<RestorePoint> restorePoints = new ArrayList<>();
		try {
			JSONArray unitIds = new JSONArray();
			// A device with no matching units, or of an unsupported type, returns an empty list
			// without a search request.
			for (JSONObject unit : protectionUnitsOf(device)) {
				unitIds.put(unit.getString("id"));
			}
			if (unitIds.isEmpty()) {
				return restorePoints;
			}
			// The body looks like {protectionUnitIds: [u1, u2], protectionTimePeriod:
			// {startDateTime, endDateTime}}.
			JSONObject search = new JSONObject().put("protectionUnitIds", unitIds).put("protectionTimePeriod",
					new JSONObject().put("startDateTime", startDateTime).put("endDateTime", endDateTime));
			JSONObject result = graphCall("POST", BACKUP_RESTORE + "/restorePoints/search", search);
			JSONArray searchResult = result.optJSONArray("searchResults");
			// A response without searchResults gives an empty list.
			for (int i = 0; searchResult != null && i < searchResult.length(); i++) {
				// each search result holds one restore point, under "restorePoint"
				JSONObject point = searchResult.getJSONObject(i).optJSONObject("restorePoint");
				if (point != null) {
					RestorePoint restorePoint = new RestorePoint();
					restorePoint.setId(point.getString("id"));
					restorePoints.add(restorePoint);
				}
			}
			return restorePoints;
		} catch (IOException e) {
			throw new BaseException("restore points not read: " + e.getMessage(), 500);
		}
	}

	private List<JSONObject> protectionUnitsOf(Device device) throws IOException {
		// The device type is used first, and the OS type only when the device type is empty.
		String type = StringUtils.defaultIfEmpty(device.getDeviceType(), device.getOsType());
		List<JSONObject> units = new ArrayList<>();
		if (Device.TYPE.SHAREPOINT.name().equalsIgnoreCase(type)) {
			User site = utilService.getUserInfoByName(1, device.getUserName());
			String siteId = site != null ? site.getSiteId() : null;
			for (JSONObject unit : graphList(BACKUP_RESTORE + "/siteProtectionUnits")) {
				// A site unit matches when the user's stored site id contains the unit's siteId,
				// or when the device's user name equals the unit's siteName, ignoring case.
				if (StringUtils.isNotEmpty(siteId) && StringUtils.contains(siteId, unit.optString("siteId", null))
						|| StringUtils.equalsIgnoreCase(device.getUserName(), unit.optString("siteName"))) {
					units.add(unit);
				}
			}
			return units;
		}
		// OneDrive devices map to drive units and Outlook devices to mailbox units; any other type
		// has no units.
		String unitsPath = Device.TYPE.ONEDRIVE.name().equalsIgnoreCase(type) ? "/driveProtectionUnits"
				: Device.TYPE.OUTLOOK.name().equalsIgnoreCase(type) ? "/mailboxProtectionUnits" : null;
		if (unitsPath == null) {
			return units;
		}
		// Mailbox and drive units are matched on the user's Graph object id, which is read by user
		// name.
		String directoryObjectId = directoryObjectId(device.getUserName());
		for (JSONObject unit : graphList(BACKUP_RESTORE + unitsPath)) {
			if (directoryObjectId.equals(unit.optString("directoryObjectId"))) {
				units.add(unit);
			}
		}
		return units;
	}

	/**
	 * Adds the user's mailbox and OneDrive to the tenant's Exchange and OneDrive protection policies
	 * (creating a policy when there is none) and activates them. Failures are logged, not raised.
	 */
	@Override
	public void triggerBackupSafely(int cloudId, User user) {
		try {
			// The object id is read once and used for both policies; a failure in the Exchange
			// step means the OneDrive step never runs.
			String directoryObjectId = directoryObjectId(user.getUserName());
			protect("/exchangeProtectionPolicies", "mailboxProtectionUnits", directoryObjectId, "Exchange");
			protect("/oneDriveForBusinessProtectionPolicies", "driveProtectionUnits", directoryObjectId, "OneDrive");
		} catch (IOException | RuntimeException e) {
			logger.error("MS storage backup not started for " + user.getUserName() + ": " + e.getMessage());
		}
	}

	private void protect(String policiesPath, String unitsProperty, String directoryObjectId, String label)
			throws IOException {
		// The one-element array [{directoryObjectId}] serves both as the units of a new policy and
		// as the delta added to an existing one.
		JSONArray unit = new JSONArray().put(new JSONObject().put("directoryObjectId", directoryObjectId));
		List<JSONObject> policies = graphList(BACKUP_RESTORE + policiesPath);
		// When no policy of this kind exists, one is created, named after the component plus the
		// label and holding the unit, then activated at once.
		if (policies.isEmpty()) {
			JSONObject policy = new JSONObject()
					.put("displayName", StringUtils.defaultString(PCHelperConstant.getComponentName()) + " " + label)
					.put(unitsProperty, unit);
			String policyId = graphCall("POST", BACKUP_RESTORE + policiesPath, policy).getString("id");
			graphCall("POST", BACKUP_RESTORE + "/protectionPolicies/" + policyId + "/activate", null);
			return;
		}
		// Only the first listed policy is used.
		JSONObject policy = policies.get(0);
		String policyId = policy.getString("id");
		// The policy's current units are listed first, so the user is not added twice.
		boolean protectedAlready = graphList(BACKUP_RESTORE + policiesPath + "/" + policyId + "/" + unitsProperty)
				.stream().anyMatch(existing -> directoryObjectId.equals(existing.optString("directoryObjectId")));
		if (!protectedAlready) {
			// The @delta property adds the unit and keeps the policy's existing units.
			graphCall("PATCH", BACKUP_RESTORE + policiesPath + "/" + policyId,
					new JSONObject().put(unitsProperty + "@delta", unit));
		}
		// Activation is requested only when the status is not "active", ignoring case.
		if (!"active".equalsIgnoreCase(policy.optString("status"))) {
			graphCall("POST", BACKUP_RESTORE + "/protectionPolicies/" + policyId + "/activate", null);
		}
	}

	@Override
	public MSStoargeInfo getMSStorageInfo(int cloudId) {
		try {
			MSStoargeInfo info = new MSStoargeInfo();
			// A missing serviceStatus object or status leaves the status null.
			JSONObject serviceStatus = graphCall("GET", BACKUP_RESTORE, null).optJSONObject("serviceStatus");
			info.setServiceStatus(serviceStatus != null ? serviceStatus.optString("status", null) : null);
			// Each count lists every page of that unit type, so it costs one request per page.
			info.setExchangeProtectionUnits(graphList(BACKUP_RESTORE + "/mailboxProtectionUnits").size());
			info.setOneDriveProtectionUnits(graphList(BACKUP_RESTORE + "/driveProtectionUnits").size());
			info.setSharePointProtectionUnits(graphList(BACKUP_RESTORE + "/siteProtectionUnits").size());
			return info;
		} catch (IOException e) {
			throw new BaseException("MS storage info not read: " + e.getMessage(), 500);
		}
	}

	/**
	 * Enables Microsoft 365 Backup Storage billed to the given tenant (the app owner tenant).
	 */
	@Override
	public void addMSBillingTenant(String billingTenantId) {
		try {
			graphCall("POST", BACKUP_RESTORE + "/enable", new JSONObject().put("appOwnerTenantId", billingTenantId));
		} catch (IOException e) {
			throw new BaseException("billing tenant not added: " + e.getMessage(), 500);
		}
	}

	private String directoryObjectId(String userName) throws IOException {
		// A user that Graph cannot find gives a non-success answer, so graphCall throws
		// IOException.
		return graphCall("GET", GRAPH_USERS + userName + "?$select=id", null).getString("id");
	}

	private List<JSONObject> graphList(String url) throws IOException {
		List<JSONObject> items = new ArrayList<>();
		// Follows @odata.nextLink until a page has none and collects the value arrays of all
		// pages; a page without value adds nothing.
		String next = url;
		while (StringUtils.isNotEmpty(next)) {
			JSONObject page = graphCall("GET", next, null);
			JSONArray values = page.optJSONArray("value");
			for (int i = 0; values != null && i < values.length(); i++) {
				items.add(values.getJSONObject(i));
			}
			next = page.optString("@odata.nextLink", null);
		}
		return items;
	}

	public static JSONObject graphCall(String method, String url, JSONObject body) throws IOException {
		// A null client from the Graph singleton means the app settings are missing and becomes an
		// IOException.
		OkHttpClient client = Graph.getInstance().getOkHttpClient();
		if (client == null) {
			throw new IOException("Graph app settings are missing");
		}
		// GET sends no body; other methods send the JSON, or an empty JSON body when none is
		// given, as the activate calls do.
		RequestBody requestBody = "GET".equals(method) ? null
				: RequestBody.create(body == null ? "" : body.toString(), JSON);
		Request request = new Request.Builder().url(url).method(method, requestBody).build();
		// The response is closed by try-with-resources. Its body is read before the status check,
		// so error text can go into the exception message.
		try (Response response = client.newCall(request).execute()) {
			String text = response.body() != null ? response.body().string() : "";
			if (!response.isSuccessful()) {
				throw new IOException(method + " " + url + " answered " + response.code() + " " + text);
			}
			// A blank body becomes an empty JSONObject, on which getString("id") throws
			// JSONException.
			return StringUtils.isBlank(text) ? new JSONObject() : new JSONObject(text);
		}
	}
}
