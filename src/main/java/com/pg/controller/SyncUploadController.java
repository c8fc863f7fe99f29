/*
 * Receives sync uploads over HTTP and records them, using injected upload, util and DAO services.
 * Most upload paths run in one order: authenticate with the inherited getAuthToken, refuse on a
 * full disk (507) or a reached user quota (449), decide AV scanning and search indexing from the
 * cloud and the user's SyncPolicy, stream the data to ChunkableUploadService, then create a
 * revision or BackUpImage record and save a FileInfo through UploadService, removing the record if
 * that save fails. Request details travel in BluKryptElement and ChunkFileElement objects rather
 * than in fields. Other endpoints cancel, delete, ping, drop command-line files and register
 * sample files.
 */
package com.pg.controller;

import com.zallavia.helper.clamavhelper.CheckClamAV;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.dao.impl.DeviceDaoImpl;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.pg.dao.SyncFileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.SyncFileElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.ChunkableUploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncUploadService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Helpers called here without a receiver (getAuthToken, generateToken, checkWithin,
 * getBluKryptElementValues, getBluKryptElementValuesStr, getFileInfo, closeInputStreamIfExists)
 * come from BaseController. When getAuthToken returns false, each endpoint returns at once without
 * doing further work.
 */
@Controller
public class SyncUploadController extends BaseController {

	private static Logger logger = LogManager.getLogger(SyncUploadController.class);

	@Autowired
	private UploadService uploadService;

	@Autowired
	private UtilService utilService;

	@Autowired
	private ChunkableUploadService chunkableUploadService;

	@Autowired
	private SyncUploadService syncUploadService;

	/**
	 * Used only to look up the device name for the audit entry that is sent when an assembled
	 * batch upload is found infected.
	 */
	@Autowired
	private DeviceDaoImpl deviceDaoImpl;

	/**
	 * Reads and writes the BackUpImage records for portal sync uploads, including folder records,
	 * version counts and version deletion.
	 */
	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	@Autowired
	private UserDao userDao;

	/**
	 * Persists the per-user storage total. insertEntryForSyncUsingHeaderVals raises it and
	 * handleVersioning lowers it, both in KB.
	 */
	@Autowired
	private UserSyncOverViewDao userSyncOverViewDao;
	
	/**
	 * Saves ChunkDetail reference counts when the chunks of an old version are released.
	 */
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	/**
	 * Supplies the mini-cloud list that isPathInsideMC matches the second segment of a path
	 * against.
	 */
	@Autowired
	private SyncFileDao syncFileDao;
	
	/**
	 * Logged both for the disk-space refusal (507) and for the quota refusal (449).
	 */
	private static final String USER_STORAGE_LIMIT_REACHED = " --- User Storage limit reached --- ";
	private static final String AFTER_INSERT_ENTRY_FOR_SYNC = "  After insertEntryForSync ...";
	private static final String UNABLE_TO_GET_BACKUPID_FROM_EBMS = "Unable to get backupid from EBMS .. ";
	private static final String END_OF_ADD_SEARCH_INDEX = " End of Add search index ..........................";
	/**
	 * Path prefix placed after the configured remote URL and before the cloud name, for the quota
	 * check, audit and mail calls.
	 */
	private static final String PARACLOUD_CLOUD_URL = "/paracloud/cloud/";
	private static final String ERROR_WHILE_WRITE_CHUNK_FILES = "@@@@ Error while trying to write chunk files  ";
	private static final String END_OF_SAVE_TO_ONE_DRIVE = "End of save to one drive  ";
	private static final String PORTAL = "Portal";
	private static final String CMDLINE = "command line";
	private static final String AV_SCAN_ENABLED = "AV Scan Enabled";
	/**
	 * Compared against sizes from getSizeinMb, so the AV scan applies to files up to 4000 MB.
	 */
	private static final int FILE_SIZE_4GB = 4000;
	/**
	 * Group name set as the owning group of each newly created command-line upload folder.
	 */
	private static final String ZALLAVIA_GROUP = "zallavia"; 
	
	/**
	 * Replaces the autowired SyncFileDao; isPathInsideMC reads whichever instance was set last.
	 */
	public void setSyncFileDao(SyncFileDao syncFileDao) {
		this.syncFileDao = syncFileDao;
	}

	/**
	 * Stores the multipart "file" part from a command-line client under <mount
	 * point><cloudName>/sync-upload/Portal/<Base64 userName><separator>, named by the base name of
	 * the client's file name. It answers a JSON view with status true and 202, or with status
	 * false and 400 on any exception. Nothing is recorded in the database here; the file only
	 * lands in the folder. The cloud name comes from a header, while the cloud id is always that
	 * of cloud 1.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/sync/cmd/new/upload/file/", method = RequestMethod.POST)
	public ModelAndView uploadFileCommandLine(HttpServletRequest request, HttpServletResponse httpResponse) {

		logger.debug("@@@Inside sync file upload from cmd line....  ");
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		try {

			String userName = request.getHeader("userName");
			String cloudName = request.getHeader("cloudName");
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			// Authentication runs before the user name is encoded, so getAuthToken sees the raw
			// header value. A false result ends the request with a null view.
			if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
				return null;
			}
			// The user name is Base64-encoded from its platform-default-charset bytes before it
			// becomes a folder name, so the folder never carries the raw name.
			userName=encodeBase64UTFString(userName);
			logger.debug("encoded userName={}",userName);
			// The cast throws ClassCastException for a non-multipart request, and a missing "file"
			// part leaves file null. Both cases reach the catch and answer 400.
			MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;

			MultipartFile file = multipartHttpServletRequest.getFile("file");
			logger.debug("file name to be uploaded in server={}",file.getOriginalFilename());
			String pathName = PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName + "/sync-upload" + "/" + PORTAL+"/"+userName + GeneralHelperConstant.CLOUD_PATH_SEPARATOR; 
			
			logger.debug("pathName where file is being saved={}",pathName);
			File directory = new File(pathName);
			// Group and mode are applied only when this call creates the leaf folder. An existing
			// folder keeps whatever it has, and parent folders created by mkdirs get default
			// ownership and mode.
			if (!directory.exists()) {
				directory.mkdirs();
				Path path = Paths.get(pathName);
				Files.setPosixFilePermissions(path, Files.getPosixFilePermissions(path));
				Files.setOwner(path, Files.getOwner(path));
				Files.getFileAttributeView(path, PosixFileAttributeView.class).setGroup(FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByGroupName(ZALLAVIA_GROUP));
				// The set below is rwxrwxr-x (775): owner and group may write, while others may
				// only list and enter.
				Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
				permissions.add(PosixFilePermission.OWNER_READ);
				permissions.add(PosixFilePermission.OWNER_WRITE);
				permissions.add(PosixFilePermission.OWNER_EXECUTE);
				permissions.add(PosixFilePermission.GROUP_READ);
				permissions.add(PosixFilePermission.GROUP_WRITE);
				permissions.add(PosixFilePermission.GROUP_EXECUTE);
				permissions.add(PosixFilePermission.OTHERS_READ);
				permissions.add(PosixFilePermission.OTHERS_EXECUTE);
				Files.setPosixFilePermissions(path, permissions);
			}

			byte[] data;
			// The whole upload is buffered in memory before it is written, so memory use grows
			// with file size. The target file is created, or truncated and overwritten.
			try (InputStream inputStream = file.getInputStream()) {
				data = IOUtils.toByteArray(inputStream);
			}
			
			// only the base name of the client-supplied file name is used
			try (FileOutputStream outputStream = new FileOutputStream(pathName + "/" + FilenameUtils.getName(file.getOriginalFilename()))) {
				outputStream.write(data);
				outputStream.flush();
			}
			// 202 with status true is the only success answer; the JSON view renders the model's
			// status flag.
			httpResponse.setStatus(HttpServletResponse.SC_ACCEPTED);
			modelAndView.addObject("status", true);
			return modelAndView;
		} catch (Exception e) {
			
			logger.error("error while uploading a file to server from command line={}",e);
			httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			modelAndView.addObject("status", false);
			return modelAndView;
		}
	}

	/**
	 * Legacy single-request upload. The multipart "file" part is stored as one chunk named by its
	 * fileMD5 parameter, a sync revision is created from the request parameters, and its FileInfo
	 * is saved. It answers 507 on a full disk, 500 if the revision or the FileInfo save fails, and
	 * 200 otherwise. Search indexing happens only when the cloud has content search on and the
	 * user's policy both enables indexing and allows the file's extension.
	 */
	@Deprecated
	@RequestMapping(value = "/sync/upload/file/", method = RequestMethod.POST)
	public void uploadFileLatest(HttpServletRequest request, HttpServletResponse httpResponse) {

		logger.debug("@@@Inside sync file upload ....  ");

		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			String userName = request.getHeader("userName");
			if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
				return;
			}
			BluKryptElement bluKryptElement = getBluKryptElementValues(request);
			logger.debug("@@@before calling check machine storage......");
			String fileSizeInString = request.getParameter("file-size");
			// The size comes from the "file-size" parameter. A missing value counts as 0, so only
			// an already full disk causes a refusal.
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return;
			}

			boolean isSearchEnabled = false;
			// The policy lookup is skipped entirely when the cloud has content search off.
			if(cloud.getContentSearchEnabled() == 1) {
				SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());

				boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),
						syncPolicy.getSearchInclusionFilter(), syncPolicy.getSearchFilterType());
				if (syncPolicy.isContentIndexEnabled() && isFileAllowed) {
					isSearchEnabled = true;
				}
			} 
			MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;

			MultipartFile file = multipartHttpServletRequest.getFile("file");

			InputStream inputStream = file.getInputStream();

			String checkSum = request.getParameter("fileMD5");

			// The whole file is sent as a single chunk whose name, checksum and only list entry
			// are the client's fileMD5.
			ChunkFileElement chunkFileElement = new ChunkFileElement();
			List<String> list = new ArrayList<>();
			list.add(checkSum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
			chunkFileElement.setFileName(checkSum);
			chunkFileElement.setMd5checksum(checkSum);
			chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());

			// fsPath is computed once and shared by the upload's index path and the SearchIndex
			// record, so both point at the same location.
			String fsPath = getFsPath(checkSum);
			String indexPath = null;
			if (isSearchEnabled) {
				indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia"
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			}

			// The data is stored first; the revision is created only after this call returns.
			uploadFile(bluKryptElement, inputStream, chunkFileElement, indexPath, null);

			httpResponse.setStatus(200);

			if (CollectionUtils.isEmpty(list)) {
				list.add(checkSum);
			}

			logger.debug("  Before insertEntryForSync ..." + bluKryptElement.getFilePath());
			boolean isfileInfected = false;
			// isfileInfected is passed as false because this path runs no AV scan. If the insert
			// fails and returns a null revision, getId throws and the catch answers 500.
			FileRevision revision = insertEntryForSync(cloudId, request, bluKryptElement,
					isfileInfected);
			String syncRevisionId = revision.getId().toString();
			ConsolidatedImage consolidatedImage = revision.getConsolidatedImage();
			String consolidatedImageId = consolidatedImage.getId().toString();
			logger.debug(consolidatedImageId + AFTER_INSERT_ENTRY_FOR_SYNC + syncRevisionId);
			if (syncRevisionId != null) {
				FileInfo fileInfo = getFileInfo(bluKryptElement, syncRevisionId, list);
				fileInfo.setSize(bluKryptElement.getFileSize());
				fileInfo.setMd5(checkSum);
				// If saving the FileInfo fails, both the revision and its consolidated image are
				// removed by id and the answer becomes 500.
				boolean uploadSuccess = uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),
						bluKryptElement.getGatewayName(), fileInfo);
				if (!uploadSuccess) {
					uploadService.removeSyncFile(cloudId, syncRevisionId,consolidatedImageId);
					logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
					httpResponse.setStatus(500);
				} else {
					httpResponse.setStatus(200);
				}
			} else {
				logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
				httpResponse.setStatus(500);
			}

			// The index entry is written after the status is decided, so an indexing failure lands
			// in the catch and turns the answer into 500.
			if (isSearchEnabled) {
				SearchIndex index = formSearchIndex(1, bluKryptElement, consolidatedImage.getId(),
						consolidatedImage.isMiniCloud(), fsPath);
				utilService.addFileToTable(index, bluKryptElement.getCloudName());
				logger.debug(END_OF_ADD_SEARCH_INDEX);
			}

			closeInputStreamIfExists(request);
		} catch (Exception e) {
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
			logger.trace("" + e);
		}
		logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
	}

	/**
	 * Decides whether fileName may be content-indexed. An empty or null filter list allows
	 * everything. Otherwise the configured default exclusion list is checked first and always
	 * wins. Next, an "all" entry in the inclusion set allows the file. Then, with filterType
	 * "exclusion", any extension outside the exclusion set is allowed. Failing that, an extension
	 * in the inclusion set is allowed, and anything else is refused. Extensions are compared
	 * lowercased and without the dot, as FilenameUtils.getExtension returns them.
	 */
	private static boolean checkForExtensions(String fileName, List<InclusionFilter> inclusionFilters,
			String filterType) {
		logger.debug("..... check for ext&^&^&...." + fileName);
		boolean allow = false;
		if (CollectionUtils.isEmpty(inclusionFilters)) {
			return true;
		}

		HashSet<String> filterExclusionExtensions = new HashSet<>();
		HashSet<String> filterInclusionExtensions = new HashSet<>();

		HashSet<String> defaultFilterExclusionExtensions = new HashSet<>();
		// Entries are lowercased but not trimmed, so the configured list must have no spaces
		// around its commas to match.
		if (!StringUtils.isEmpty(PCHelperConstant.getSearchExclusionExtName())) {
			String[] arr = PCHelperConstant.getSearchExclusionExtName().split(",");
			for (String ext : arr) {
				ext = ext.toLowerCase();
				logger.debug("....default exclusion ..." + ext);
				defaultFilterExclusionExtensions.add(ext);
			}
		}
		for (InclusionFilter inclusionFilter : inclusionFilters) {
			// Null entries in the policy's filter list are skipped. Every other entry's
			// comma-separated names go into one set, chosen by filterType.
			if (inclusionFilter == null) {
				continue;
			}
			// Any filterType other than "exclusion" (compared case-insensitively) fills the
			// inclusion set.
			if (filterType.equalsIgnoreCase("exclusion")) {
				String[] arr = inclusionFilter.getExtensionName().split(",");
				for (String ext : arr) {
					ext = ext.toLowerCase();
					logger.debug("....filterExclusionExtensions  ..." + ext);
					filterExclusionExtensions.add(ext);
				}
			} else {
				String[] arr = inclusionFilter.getExtensionName().split(",");
				for (String ext : arr) {
					ext = ext.toLowerCase();
					logger.debug("....filterInclusionExtensions  ..." + ext);
					filterInclusionExtensions.add(ext);
				}
			}
		}

		if (defaultFilterExclusionExtensions.size() > 0
				&& defaultFilterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
			logger.error("... ext added in default exclusion list...");
			return false;
		}

		boolean allowAllextensions = filterInclusionExtensions.contains("all");
		if (allowAllextensions) {
			logger.debug("... allowAllextensions...");
			return true;
		}

		// Example with filterType "exclusion" and names "exe,dll": "Report.PDF" gives "pdf", which
		// is outside the set, so it is allowed. "setup.exe" is in the set, so it falls to the
		// inclusion check, finds that set empty and is refused. A file with no extension gives ""
		// and is allowed under any non-empty exclusion set.
		if (filterExclusionExtensions.size() > 0
				&& !filterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
			allow = true;
			logger.debug("... filterExclusionExtensions true...");
		} else {

			if (filterInclusionExtensions.size() > 0
					&& filterInclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
				logger.debug("... filterInclusionExtensions true...");
				allow = true;
			}
		}

		return allow;
	}

	/**
	 * Uploads through the sync path without the portal flag; the next-chunk name the service
	 * returns is discarded here.
	 */
	private void uploadFile(BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement chunkFileElement, String indexPath, String batchId) {
		chunkableUploadService.uploadChunkableFileForSync(bluKryptElement, inputStream, chunkFileElement, indexPath,
				batchId);
	}
	/**
	 * Portal variant: passes the cloud name, a fixed true flag and the staged temp path to the
	 * service. The caller uses the keys of the returned map as the names of the stored chunks.
	 */
	private Map<String, String> uploadFileUsingPortal(String cloudName, BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement chunkFileElement, String indexPath,String fileTmpPath) throws InterruptedException {
		return chunkableUploadService.uploadChunkableFileForSyncPortal(cloudName, bluKryptElement, inputStream,
				chunkFileElement, true, indexPath,fileTmpPath);
	}

	/**
	 * Uploads the chunk only when no backupId was sent, and returns the service's next-chunk name.
	 * With a backupId the upload is skipped and the caller's value ("-1" from uploadFileChunks)
	 * comes back unchanged. The method does no throttling of its own.
	 */
	private String checkNWThrottleAndUploadFileForChunks(BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement chunkFileElement, String backupId, String nextChunkFileName) throws InterruptedException {
		String nextChunkFileNameTemp = nextChunkFileName;
		
		if (StringUtils.isEmpty(backupId)) {
			nextChunkFileNameTemp = chunkableUploadService.uploadChunkableFileForSync(bluKryptElement, inputStream,
					chunkFileElement, null, null);
		}
		return nextChunkFileNameTemp;
	}

	/**
	 * Legacy chunked upload: each request carries one chunk, and the service's answer names the
	 * next chunk it wants, sent back in the "nextChunk" header. When that name is "-1" the file is
	 * complete, and uploadFileExternalStorage creates its sync revision and FileInfo within the
	 * same request.
	 */
	@Deprecated
	@RequestMapping(value = "/sync/upload/file/chunks/", method = RequestMethod.POST)
	public void uploadFileChunks(HttpServletRequest request, HttpServletResponse httpResponse) {
		try {
			logger.debug("Entering uploadFileChunks ......  ");
			BluKryptElement bluKryptElement = getBluKryptElementValues(request);
			MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;

			MultipartFile file;
			InputStream inputStream = null;
			// Authentication sits inside this try, but only IOException is caught here. A false
			// auth result returns before any chunk is stored. On IOException, inputStream stays
			// null and processing continues with it.
			try {
				Cloud cloud = utilService.getCloud(1);
				int cloudId = cloud.getCloudId();
				String cloudName = cloud.getCloudName();
				String token = request.getHeader("token");
				String userName = request.getHeader("userName");
				String azrToken = request.getHeader("azuretToken");
				if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
					return;
				}
				file = multipartHttpServletRequest.getFile("file");
				inputStream = file.getInputStream();
			} catch (IOException e) {
				logger.error("Error trying to get inpustream " + e.getMessage());
				logger.trace("" + e);
			}

			// Chunk metadata comes from the request headers through the inherited helper, while
			// the original file name parameter replaces the element's name below.
			ChunkFileElement chunkFileElement = getChunkFileElementFromRequestHeader(request);

			String backupId = request.getParameter("backupId");

			String originalFileName = request.getParameter("originalFileName");

			bluKryptElement.setFileName(originalFileName);
			// Seeded with "-1" so that a request carrying a backupId goes straight to
			// finalization.
			String nextChunkFileName = "-1";
			String fileSizeInString = request.getParameter("file-size");
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return;
			} 
			nextChunkFileName = checkNWThrottleAndUploadFileForChunks(bluKryptElement,inputStream, chunkFileElement, backupId, nextChunkFileName);
			
			logger.debug(" NEXT CHUNK file name  ...." + nextChunkFileName);
			boolean isfileInfected = false;
			httpResponse.setStatus(200);
			// Finalization sets its own status (200, 449, 500 or 507); the "nextChunk" header is
			// still added afterwards.
			if ("-1".equals(nextChunkFileName)) {
				uploadFileExternalStorage(request, httpResponse,isfileInfected);
			}

			httpResponse.setHeader("nextChunk", nextChunkFileName);
			closeInputStreamIfExists(request);
		} catch (Exception e) {
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace("" + e);
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e);
		}
		logger.debug("@@@@ End of Uploading all chunks file drive  ");
	}

	/**
	 * Finalizes a chunked upload. It rechecks disk space (507), asks the remote service whether
	 * the user's quota is reached (449), inserts a sync revision on cloud 1 from the request
	 * parameters, and saves a FileInfo listing the chunk names from the comma-separated
	 * "fileChunkNames" parameter. A missing "fileChunkNames" throws and answers 500.
	 */
	public void uploadFileExternalStorage(HttpServletRequest request, HttpServletResponse httpResponse,boolean isfileInfected) {
		logger.debug("Entering uploadFileChunks ......  ");
		try {
			BluKryptElement bluKryptElement = getBluKryptElementValues(request);

			String fileChunkNames = request.getParameter("fileChunkNames");

			// Example: "c1,c2,c3" gives three chunk names in that order. The list is a mutable
			// copy, not the fixed-size view that Arrays.asList returns.
			List<String> list = new ArrayList<>(Arrays.asList(fileChunkNames.split(",")));

			logger.debug("check machine storage info..........................");
			String fileSizeInString = request.getParameter("file-size");
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return;
			}
			// The quota check goes over HTTP. If the call fails or the header is absent, it
			// reports false and the upload proceeds.
			boolean isUserStorageLimitReached = checkIfUserStorageLimitReached(request, bluKryptElement.getCloudName(),
					bluKryptElement.getUserName());

			if (isUserStorageLimitReached) {
				httpResponse.setStatus(449);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return;
			}

			int cloudId = 1;
			
			FileRevision revision = insertEntryForSync(cloudId, request, bluKryptElement,
					isfileInfected);
			
			String newSyncId = revision.getId().toString();
			if (newSyncId != null) {
				FileInfo fileInfo = getFileInfo(bluKryptElement, newSyncId, list);
				// The fileMD5 and file-size parameters override the FileInfo's checksum and size
				// only when they are present. A non-numeric size throws and answers 500.
				String md5 = request.getParameter("fileMD5");
				if (!StringUtils.isEmpty(md5)) {
					fileInfo.setMd5(md5);
				}
				String sizeString = request.getParameter("file-size");
				if (!StringUtils.isEmpty(sizeString)) {
					long fileSize = Long.parseLong(sizeString);
					fileInfo.setSize(fileSize);
				}
				boolean uploadSuccess = uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),
						bluKryptElement.getGatewayName(), fileInfo);
				// On a failed save, both the revision and its consolidated image are removed and
				// the answer is 500.
				if (!uploadSuccess) {
					uploadService.removeSyncFile(cloudId, newSyncId,revision.getConsolidatedImage().getId().toString());
					logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
					httpResponse.setStatus(500);
				} else {
					httpResponse.setStatus(200);
				}
			} else {
				httpResponse.setStatus(500);
			}
			logger.debug("@@@@ End of upload files to one drive  ");
		} catch (Exception e) {
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace("" + e);
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
		}
	}

	/**
	 * Reports true when the free space on the mount point, minus the incoming size, is zero or
	 * less. Example: 10,000 bytes free and a "file-size" of 12,000 gives -2,000, so the result is
	 * true. Free space, not usable space, is read. A non-numeric size throws NumberFormatException
	 * to the caller.
	 */
	private boolean checkMachineStorage(String fileSizeInString) {
		File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		long incomingFileSize = 0l;
		if (!StringUtils.isEmpty(fileSizeInString)) {
			incomingFileSize = Long.valueOf(fileSizeInString).longValue();
		}
		long availableSpaceInServer = file.getFreeSpace();
		logger.debug("Total space for this machine.." + file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace()
				+ "incoming File Size:" + incomingFileSize);
		if ((availableSpaceInServer - incomingFileSize) <= 0) {
			logger.debug("Space in server is exceeded........");
			return true;
		}
		return false;
	}

	/**
	 * Same rule as checkMachineStorage, but the size is the element's numeric file size, so there
	 * is no parse step.
	 */
	private boolean checkMachineStorageForPortalSync(BluKryptElement bluKryptElement) {
		File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		long incomingFileSize = bluKryptElement.getFileSize();
		long availableSpaceInServer = file.getFreeSpace();
		logger.debug("Total space for this machine --- " + file.getTotalSpace() + " --- FREE_SIZE --- "
				+ file.getFreeSpace() + " --- Incoming File Size : " + incomingFileSize);
		if ((availableSpaceInServer - incomingFileSize) <= 0) {
			logger.debug("--- Space in server has exceeded ---");
			return true;
		}
		return false;
	}

	/**
	 * Liveness probe: always answers 200, with no body and no authentication.
	 */
	@Deprecated
	@RequestMapping(value = "/sync/ping/", method = RequestMethod.GET)
	public void pingCloud(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Entering Privacy Gateway ping  ");
		response.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * Deletes one backup file by backupId for the cloud, user and gateway given as query
	 * parameters. A missing backupId or an unknown file gives 400, success gives 200, and any
	 * exception gives 500. The lookup runs first, so a delete is attempted only on a file that was
	 * found.
	 */
	@Deprecated
	@RequestMapping(value = "/sync/delete/file", method = RequestMethod.GET)
	public void deleteFile(HttpServletRequest request, HttpServletResponse response) {

		logger.debug("Entering /sync/delete/file   ");

		try {
			String cloudName = request.getParameter("cloudName");
			String userName = request.getParameter("userName");
			String gatewayName = request.getParameter("gatewayName");
			String backupId = request.getParameter("backupId");
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}
			if (StringUtils.isEmpty(backupId)) {

				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			BackupFile backupFile = uploadService.getBackupFile(userName, cloudName, backupId, gatewayName);
			if (backupFile == null) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			uploadService.deleteBackupFile(userName, cloudName, backupId, gatewayName);

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("@@@@ Error while trying to delete files  " + e);
		}
	}

	/**
	 * Asks ChunkableUploadService to cancel a portal sync upload identified by the fileMD5 header.
	 * It answers 200 on success, 507 when the service reports failure, 406 for a file name with
	 * forbidden characters, and 500 on exceptions. The device is forced to "Portal" on Windows,
	 * and the user name for authentication comes from a parameter, not a header.
	 */
	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/sync/portal/upload/cancel/", method = RequestMethod.POST)
	public void cancelFileLatest(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse httpResponse) {
		logger.debug("Inside portal/sync cancel file upload ....  " + request.getHeader("is-folder"));
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		try {
			BluKryptElement bluKryptElement = getBluKryptElementValues(request);
			bluKryptElement.setDeviceUUID("Portal");
			bluKryptElement.setOsType("Windows");

			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();

			String token = request.getHeader("token");
			String userName = request.getParameter("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
				return;
			}
			logger.debug("before canceling upload......");

			boolean isSpecialCharsInFileName = false;

			// Rejects any of / * " : < > in the file name. A null file name throws and answers
			// 500.
			for (char c : "/*\":<>".toCharArray()) {
				if (bluKryptElement.getFileName().contains(String.valueOf(c))) {
					isSpecialCharsInFileName = true;
					break;
				}
			}

			if (isSpecialCharsInFileName) {
				logger.debug(" File name contains special characters .... ");
				httpResponse.setStatus(406);
				return;
			}

			String checkSum = request.getHeader("fileMD5");
			ChunkFileElement chunkFileElement = new ChunkFileElement();
			List<String> list = new ArrayList<>();
			list.add(checkSum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
			chunkFileElement.setFileName(checkSum);
			chunkFileElement.setMd5checksum(checkSum);
			chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
			String fsPath = getFsPath(checkSum);
			bluKryptElement.setCloudName(cloudName);
			// Unlike in the upload endpoints, the index path here is built whether or not search
			// is enabled.
			String indexPath = getPropertyFileValueZallaviaFolderBasePath(cloudName) + "ZallaVia"
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			boolean success = chunkableUploadService.cancelSyncFileUpload(cloudName, bluKryptElement,
					chunkFileElement, indexPath);

			if (success) {
				httpResponse.setStatus(200);
			} else {
				httpResponse.setStatus(507);
			}
		} catch (Exception e) {
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace("" + e);
			logger.error("@@@@ Error canceling file upload  " + e.getMessage());
		}
		logger.debug("End of canceling file upload ");
	}

	/**
	 * Builds a SyncFileElement from the header map and asks SyncUploadService to create the
	 * revision with mini-cloud id 0. "isCompressed" defaults to false when absent, and "is-exists"
	 * and "is-folder" are true only for the text "true", compared case-insensitively. The
	 * "modified" value must be a number: a missing or non-numeric one throws NumberFormatException
	 * to the caller before the service is reached. A service exception is logged and null is
	 * returned.
	 */
	private FileRevision insertEntryForSync(int cloudId, Map<String, String> headerMap,
			BluKryptElement bluKryptElement, Cloud cloud, boolean isfileInfected) {

		SyncFileElement syncFileElement = new SyncFileElement();
		syncFileElement.setFileName(headerMap.get("file-name"));
		syncFileElement.setMetaData(headerMap.get("meta-data"));
		syncFileElement.setFileCompletePath(headerMap.get("file-path"));
		String compressionStatus = headerMap.get("isCompressed");
		boolean isCompressed = false;
		if (!StringUtils.isEmpty(compressionStatus)) {
			isCompressed = Boolean.parseBoolean(compressionStatus);
		}
		syncFileElement.setExists(Boolean.valueOf(headerMap.get("is-exists")));
		syncFileElement.setFolder(Boolean.valueOf(headerMap.get("is-folder")));
		syncFileElement.setMd5checksum(headerMap.get("fileMD5"));
		syncFileElement.setSize(headerMap.get("file-size"));
		String fileModifiedTimestamp = headerMap.get("modified");
		syncFileElement.setLastModifiedTimestamp(Long.valueOf(fileModifiedTimestamp));
		syncFileElement.setUserName(bluKryptElement.getUserName());
		syncFileElement.setGatewayName(bluKryptElement.getGatewayName());
		int miniCloudId = 0;
		String deviceUUID = headerMap.get("deviceUUID");

		FileRevision revision = null;

		try {
			revision = syncUploadService.insertSyncEntryForFile(cloudId, bluKryptElement.getCloudName(),
					cloud, syncFileElement, miniCloudId, deviceUUID,isCompressed,isfileInfected);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Inserting Entry For Sync :" + e.getMessage());

		}
		return revision;
	}

	/**
	 * Request-parameter twin of the header-map overload. Compression is always false, no gateway
	 * name is set, and the Cloud is fetched by cloudId.
	 */
	private FileRevision insertEntryForSync(int cloudId, HttpServletRequest request,
			BluKryptElement bluKryptElement, boolean isFileInfected) {

		SyncFileElement syncFileElement = new SyncFileElement();
		syncFileElement.setFileName(request.getParameter("file-name"));
		syncFileElement.setMetaData(request.getParameter("meta-data"));
		syncFileElement.setFileCompletePath(request.getParameter("file-path"));
		syncFileElement.setExists(Boolean.valueOf(request.getParameter("is-exists")));
		syncFileElement.setFolder(Boolean.valueOf(request.getParameter("is-folder")));
		syncFileElement.setMd5checksum(request.getParameter("fileMD5"));
		syncFileElement.setSize(request.getParameter("file-size"));
		String fileModifiedTimestamp = request.getParameter("modified");
		syncFileElement.setLastModifiedTimestamp(Long.valueOf(fileModifiedTimestamp));
		syncFileElement.setUserName(bluKryptElement.getUserName());
		int miniCloudId = 0;
		String deviceUUID = request.getParameter("deviceUUID");
		Cloud cloud = utilService.getCloud(cloudId);
		FileRevision revision = null;
		boolean isCompressed = false;
		try {
			revision = syncUploadService.insertSyncEntryForFile(cloudId, bluKryptElement.getCloudName(),
					cloud, syncFileElement, miniCloudId, deviceUUID,isCompressed,isFileInfected);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Inserting Entry For Sync ::" + e.getMessage());
		}
		return revision;

	}

	/**
	 * Creates the BackUpImage for a portal upload and returns "<id>-<insideMiniCloud>". It returns
	 * "DEDUPED_FILE-<insideMiniCloud>" instead when a present record at the same path already has
	 * the same checksum. Neither part contains '-', so the caller's split gives exactly two
	 * values. Along the way it restores deleted ancestor folders of a replaced file, prunes old
	 * versions, adds the size to the user's storage total, creates missing folder records and
	 * refreshes ancestor timestamps.
	 */
	private String insertEntryForSyncUsingHeaderVals(HttpServletRequest request, Cloud cloud, String md5, BluKryptElement bluKryptElement, String encodedFileName, String encodedFilePath, boolean isFileInfected, User user, MiniCloud miniCloud) {
		BackUpImage backUpImageNew = new BackUpImage();
		long currentTime = System.currentTimeMillis();
		String syncRevisionId = null;
		String status = PCHelperConstant.REVISION_STATUS.ADDED.toString();

		// Paths under a mini-cloud are looked up and versioned with an empty user name instead of
		// the uploader's.
		boolean isPathInsideMC = isPathInsideMC(cloud.getCloudId(),bluKryptElement.getFileCompletePath());
		String userNameVal = bluKryptElement.getUserName();
		if(isPathInsideMC) {
			userNameVal = "";
		}

		// The request's deviceUUID is only logged; the record always gets the PORTAL constant as
		// its device.
		String deviceUUID = request.getParameter("deviceUUID");
		if(PORTAL.equals(deviceUUID)){
			deviceUUID = "0000000000";
		}
		//to remove trailing slash
		String parentFilePathTemp = bluKryptElement.getFileCompletePath();

		// Drops one trailing slash, e.g. "/docs/" becomes "/docs". The trimmed path is written
		// back into the element and used by every later lookup.
		String devicePath = parentFilePathTemp;
		if(parentFilePathTemp.endsWith("/")) {
			int lastIndex = parentFilePathTemp.lastIndexOf('/');
			devicePath = parentFilePathTemp.substring(0, lastIndex);
		}
		bluKryptElement.setFileCompletePath(devicePath);

		logger.debug(isPathInsideMC+"--- Complete path and filename --- "+bluKryptElement.getFileCompletePath()+" --- "+bluKryptElement.getFileName());

		backUpImageNew.setFileName(bluKryptElement.getFileName());
		backUpImageNew.setDevicePath(devicePath);
		backUpImageNew.setPresent(true);
		backUpImageNew.setSizeInBytes(bluKryptElement.getFileSize());
		backUpImageNew.setSize(getSizeInKb(bluKryptElement.getFileSize()));
		backUpImageNew.setCrawlStartTimestamp(currentTime);
		backUpImageNew.setLastServerModifiedTime(currentTime);
		backUpImageNew.setMd5Checksum(md5);
		backUpImageNew.setFolder(Boolean.parseBoolean(request.getParameter("is-folder")));
		logger.debug("--- Backup Image New Device UUID --- " + deviceUUID);
		backUpImageNew.setDeviceUUID(PORTAL);

		backUpImageNew.setFileInfected(isFileInfected);
		backUpImageNew.setGatewayName(bluKryptElement.getGatewayName());
		backUpImageNew.setSync(true);

		// Looks up the existing record for this folder and file name, scoped by user or by
		// mini-cloud.
		BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloud.getCloudId(), userNameVal, cloud.getCloudName(), bluKryptElement.getFileCompletePath(), bluKryptElement.getFileName(), user, miniCloud);
		double storageUtilized = 0d;

		if(backUpImage != null) {
			if(backUpImage.isPresent()) {
				// The dedupe return happens before anything is saved or counted, so an identical
				// re-upload changes no record and no storage total.
				if(backUpImage.getMd5Checksum().equalsIgnoreCase(backUpImageNew.getMd5Checksum())){
					return "DEDUPED_FILE-"+isPathInsideMC;
				}
				status = PCHelperConstant.REVISION_STATUS.MODIFIED.toString();
				logger.debug("--- BackUpFile already exists and is present, setting status to MODIFIED ---");
			}
			// Re-marks deleted ancestor folders. For "a/b/c", the first segment seeds
			// originalPath, then the folder records (a, b) and (a/b, c) are checked, and any that
			// is found but not present is updated. A leading empty segment leaves originalPath
			// empty, so with "/a/b/c" the seed is "a" and the built paths carry no leading slash.
			// Failures are logged and the upload continues.
			try {
				File fileObj = new File(bluKryptElement.getFileCompletePath());
				BackUpImage folderImage = null;

				String[] path = bluKryptElement.getFileCompletePath().split((File.separator.equals("\\") ? "\\\\" : "/"));

				String originalPath = "";

				for (String folder : path) {

					if(StringUtils.isEmpty(originalPath)) {
						originalPath = folder;
					} else {
						folderImage = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolderLatest(cloud.getCloudId(), userNameVal, cloud.getCloudName(), originalPath, folder, user, miniCloud);

						if(folderImage != null && !folderImage.isPresent()) {
							logger.debug("--- Folder exists but is deleted --- " + folderImage.isPresent());
							syncBackUpImageDAO.updateDeletedFolder(cloud.getCloudId(), folderImage.getId(), user, miniCloud);
						}
						originalPath = originalPath + "/" + folder;
					}
					logger.debug("--- Current path --- " + originalPath);
				}
			}catch(Exception e) {
				logger.error("--- Exception while trying to restore deleted folders --- " + e.getMessage());
			}
			backUpImageNew.setStatus(status);
			// Versioning runs only when a record, present or not, already existed at this path, so
			// a first upload never prunes.
			handleVersioning(cloud, backUpImageNew, bluKryptElement.getUserName(), userNameVal, user, miniCloud);
		} else {
			backUpImageNew.setStatus(status);
		}
		// Updating the data
		logger.debug("--- Updating storage for sync user --- " + user);

		// KB is rounded up, so 1,500 bytes adds 2 to the total. With no overview yet, a new one
		// starts at this file's size. Mini-cloud uploads, which have a null user, skip the update.
		long fileSizeInKB = (long) Math.ceil(bluKryptElement.getFileSize() / 1024.0);
		if(user!=null) {
			UserSyncOverView userSyncOverView = user.getUserSyncOverView();
			logger.debug("--- Updating storage for sync user --- " + userSyncOverView);
			if (userSyncOverView != null) {
				storageUtilized = userSyncOverView.getStorageUtilized();
				storageUtilized = storageUtilized + fileSizeInKB;
			} else {
				userSyncOverView = new UserSyncOverView();
				storageUtilized = fileSizeInKB;
			}
			userSyncOverView.setStorageUtilized(storageUtilized);
			userSyncOverViewDao.saveUserSyncOverViewToDB(cloud.getCloudId(),userSyncOverView);
		}

		backUpImageNew.setUserName(bluKryptElement.getUserName());

		// Checks the immediate parent folder record first; the whole chain is walked only when
		// that record is absent.
		File fileObj = new File(bluKryptElement.getFileCompletePath());
		BackUpImage folderPath = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolder(cloud.getCloudId(), userNameVal, cloud.getCloudName(), fileObj.getParent(), fileObj.getName(), user, miniCloud);

		logger.debug("--- Parent and file name --- " + fileObj.getParent() + " --- " + fileObj.getName());

		if(folderPath==null) {

			String[] path = bluKryptElement.getFileCompletePath().split((File.separator.equals("\\") ? "\\\\" : "/"));

			String originalPath = "";

			for (String folder : path) {

				if(StringUtils.isEmpty(originalPath)) {
					originalPath = folder;
				} else {
					folderPath = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolder(cloud.getCloudId(), userNameVal, cloud.getCloudName(), originalPath, folder, user, miniCloud);

					if(folderPath == null) {
						BackUpImage folderImage = new BackUpImage();
						// New folder records copy every matching property of the file record
						// (user, gateway, checksum, sizes, timestamps) before the folder fields
						// are overridden.
						BeanUtils.copyProperties(backUpImageNew, folderImage);
						folderImage.setFolder(true);
						folderImage.setDevicePath(originalPath);
						folderImage.setFileName(folder);
						folderImage.setStatus(PCHelperConstant.REVISION_STATUS.ADDED.toString());
						syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), folderImage, user, miniCloud);
					}

					originalPath = originalPath + "/" + folder;
				}

				logger.debug("--- Current path --- " + originalPath);
			}
		}
		// Folder records are saved before the file record, and ancestor timestamps are refreshed
		// after it.
		syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), backUpImageNew, user, miniCloud);
		updateModifiedTimeStamp(cloud.getCloudId(), bluKryptElement.getUserName(), cloud.getCloudName(), bluKryptElement.getFileCompletePath(), currentTime, user, miniCloud, isPathInsideMC);

		// The id is read after the save above.
		return backUpImageNew.getId().toString()+"-"+isPathInsideMC;
	}

	/**
	 * Prunes versions once a file has at least the number of versions its user's policy allows
	 * (maxVersions). It returns early when cloud versioning is off, when the user or policy is
	 * missing, or when maxVersions is 0 or -1. Versions are walked oldest first by server modified
	 * time. Busy versions are skipped. Live versions are deleted and lower both the count and the
	 * user's KB total. DELETED or RESTORED versions are deleted without changing the count. Once
	 * the count falls below the limit, only leading DELETED or RESTORED versions are still
	 * removed, and the first live one ends the walk.
	 */
	private void handleVersioning(Cloud cloud, BackUpImage backUpImage, String userName, String userNameVal, User user, MiniCloud miniCloud) {
		logger.debug("--- Inside handle versioning for sync backup image ---");
		// if Cloud versioning is disabled return
		if (cloud.getVersioningEnabled() == 0)
			return;
		int maxVersionsAllowed = 0;
		
		User userByName = userDao.getUserByName(cloud.getCloudId(), userName);
		if(userByName != null && !StringUtils.isEmpty(userByName.getSyncPolicyName())) {
			SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloud.getCloudId(), userByName.getSyncPolicyName());
			if(syncPolicy != null) {
				maxVersionsAllowed = syncPolicy.getMaxVersions();
			}
		}
		
		// With a limit of 3 and 3 stored versions, pruning starts; with 2 stored versions, the
		// method returns here.
		if (maxVersionsAllowed == 0 || maxVersionsAllowed == -1)
			return;
		long versionCount = syncBackUpImageDAO.getCountOfVersionsForFile(cloud.getCloudId(), backUpImage, user, miniCloud);
		if (versionCount < maxVersionsAllowed)
			return;
		List<BackUpImage> backUpImagesList = syncBackUpImageDAO.getVersions(cloud.getCloudId(), cloud.getCloudName(),
				userNameVal, backUpImage.getFileName(), backUpImage.getDevicePath(), user, miniCloud);
		// Example with limit 3 and versions v1 (live, oldest), v2 (DELETED) and v3 (live): v1 is
		// deleted and the count drops to 2. At v2 the limit now exceeds the count, and v2 is
		// DELETED, so it is removed. At v3 the walk returns.
		List<BackUpImage> backUpImagesSorted = backUpImagesList.stream()
				.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime)).collect(Collectors.toList());
		for (BackUpImage sortedBackUpImage : backUpImagesSorted) {
			logger.debug("BackUpImage : " + sortedBackUpImage.getId() + " status : " 
					+ sortedBackUpImage.getStatus() + " current number of versions : " + versionCount);
			if (maxVersionsAllowed > versionCount && maxVersionsAllowed != 0){
				if (!sortedBackUpImage.getStatus().equalsIgnoreCase("DELETED") && !sortedBackUpImage.getStatus().equalsIgnoreCase("RESTORED"))
					return;
				else {
					removeSyncBackUpImage(sortedBackUpImage, cloud.getCloudId(), cloud.getCloudName(), user, miniCloud);
					continue;
				}
			}
			
			// Busy versions are neither deleted nor counted down, so the walk may end with the
			// count still at or above the limit.
			if (sortedBackUpImage.isBusy()) {
				logger.debug("BackUpImage is busy, will not delete : " + sortedBackUpImage.getId());
				continue;
			}
			
			if (!sortedBackUpImage.getStatus().equalsIgnoreCase("DELETED") 
					&& !sortedBackUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
				removeSyncBackUpImage(sortedBackUpImage, cloud.getCloudId(), cloud.getCloudName(), user, miniCloud);
				// reducing version count since one file is deleted
				versionCount--;

				if(user!=null) {
					// Updating the data
					UserSyncOverView userSyncOverView = user.getUserSyncOverView();
					if (userSyncOverView != null) {
						double storageUtilized = userSyncOverView.getStorageUtilized();
						// For records created here, getSize holds KB (set through getSizeInKb),
						// the same unit that insertEntryForSyncUsingHeaderVals adds.
						storageUtilized = storageUtilized - sortedBackUpImage.getSize();
						userSyncOverView.setStorageUtilized(storageUtilized);
						userSyncOverViewDao.saveUserSyncOverViewToDB(cloud.getCloudId(),userSyncOverView);
					}
				}
			} else {
				removeSyncBackUpImage(sortedBackUpImage, cloud.getCloudId(), cloud.getCloudName(), user, miniCloud);
			}
		}
	}

	/**
	 * Deletes a version record and, for a live version, lowers the ChunkDetail reference count of
	 * each of its chunks by one. Each detail is found by user, dedup setting, chunk md5 and the
	 * version's server time: first with the user name's exact case, then case-insensitively. A
	 * chunk with no detail is skipped. DELETED and RESTORED versions release no chunks.
	 */
	private void removeSyncBackUpImage(BackUpImage backUpImage, int cloudId, String cloudName, User user, MiniCloud miniCloud) {
		syncBackUpImageDAO.deleteBackUpImageRevision(cloudId, backUpImage, user, miniCloud);
		if (!backUpImage.getStatus().equalsIgnoreCase("DELETED") 
				&& !backUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
			List<ChunkFile> chunkFiles = backUpImage.getChunkFiles();
			for (ChunkFile chunkFile : chunkFiles) {
				// A user with no record gives a null dedup value to the lookup.
				String dedupVal = getDedupValue(backUpImage.getUserName());
				
				ChunkDetail chunkDetail = null;
				chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(backUpImage.getUserName(), dedupVal,
						chunkFile.getMd5(), backUpImage.getLastServerModifiedTime(), chunkDetail,false);
		
				if (chunkDetail == null) {
					logger.debug("................chunk detail is empty for userName " + backUpImage.getUserName()
							+ " so search with userName case insesitive...........");
					chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(backUpImage.getUserName(),
							dedupVal, chunkFile.getMd5(), backUpImage.getLastServerModifiedTime(), chunkDetail,true);
				}

				if(chunkDetail != null) {
					try {
						chunkDetail.setRefCount(chunkDetail.getRefCount()-1);
						externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetail);
						logger.debug("--- Chunk details updated successfully ---");
					} catch(OptimisticLockingFailureException e) {
						int count = 0, maxRetries = PCHelperConstant.getMaxRetryForChunkUpdate();
						while(true) {
							try {
								logger.debug("--- Retry chunk detail update --- " + chunkFile.getMd5() + " --- Retry count ---" + count);
								ChunkDetail chunkDetailRetry = externalStorageBackupFileDao.getChunkDetailForMd5AndUserName(cloudId, chunkDetail.getMd5(), chunkDetail.getUserName());
								chunkDetailRetry.setRefCount(chunkDetailRetry.getRefCount()-1);
								externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetailRetry);
							} catch(Exception ex) {
								logger.error("--- Exception during retry chunk details update --- " + ex.getMessage());
								logger.trace("--- Exception stack trace --- ", ex);
								count++;
								if(count != maxRetries) {
									continue;
								}
							}
							logger.error("--- Exception while handling version for Image --- " + e.getMessage());
							logger.trace("--- Exception stack trace --- ", e);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the dedup setting from the user's SyncPolicy on cloud 1, or null when the user is
	 * unknown.
	 */
	private String getDedupValue(String userName) {
		String dedupVal = null;
		User user = utilService.getUserInfoByName(1, userName);
		if (user != null) {
			SyncPolicy syncPolicy = utilService.getSyncPolicy(1, user.getSyncPolicyName());
			dedupVal = syncPolicy.getDedup();
		}

		logger.debug(" dedup value .... " + dedupVal);
		return dedupVal;
	}

	/**
	 * Walks up from filePath, setting the server modified time of each ancestor folder record to
	 * time. For "/a/b/c" it updates (/a/b, c), then (/a, b), then ("", a). It stops when the path
	 * becomes empty or splits into at most one segment. It also stops early at the first record
	 * that is missing, not a folder or not present. The first step looks up filePath itself, which
	 * is the folder the upload sits in.
	 */
	private void updateModifiedTimeStamp(int cloudId, String userName, String cloudName, String filePath, long time, User user, MiniCloud miniCloud, boolean isPathInsideMC) {
		// Mini-cloud paths are looked up and saved with no user name and no user, matching how
		// their records are scoped.
		if(isPathInsideMC) {
			userName = null;
			user = null;
		}
		String path = filePath;
		while(!path.isEmpty() && path != "") {
			String[] params = path.split("/");
			if(params.length <= 1)
				break;
			String fName = params[params.length - 1];
			// Cuts off the last segment and its slash: "/a/b/c" with fName "c" gives "/a/b".
			String fPath = path.substring(0, path.length() - 1 - fName.length());
			BackUpImage iFile;
			if(isPathInsideMC) {
				iFile = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, null, 
						cloudName, fPath, fName, null, miniCloud);
			} else {
				iFile = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, userName, 
						cloudName, fPath, fName, user, miniCloud);
			}
			
			if (iFile == null || !iFile.isFolder() || !iFile.isPresent()) {
				break;
			} else {
				iFile.setLastServerModifiedTime(time);
				syncBackUpImageDAO.saveToBackUpImageDB(cloudId, iFile, user, miniCloud);
			}
			
			path = fPath;
		}
	}

	/**
	 * Asks the remote cloud service whether userName's quota is reached. It posts the request's
	 * "token" and "file-size" parameters as a multipart form, adding a generated token header when
	 * one exists. The result is the boolean in the "isUserStorageLimitReached" response header. An
	 * absent header, any value other than "true", or any exception all give false.
	 */
	private boolean checkIfUserStorageLimitReached(HttpServletRequest request, String cloudName, String userName) {
		logger.debug("checkIfUserStorageLimitReached for backup ..... ");
		CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
		PoolingHttpClientConnectionManager connManager = null;
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_URL + cloudName
				+ "/userStorage/limitReached/" + userName + "/";
		HttpPost httpPost = new HttpPost(url);

		int cloudId = 1;
		String token = generateToken(cloudId, cloudName);
		if (token != null && !token.isBlank()) {
			httpPost.setHeader("token", token);
		}

		boolean isUserStorageLimitReached = false;
		try {

			MultipartEntityBuilder entity = MultipartEntityBuilder.create();
			String fileSize = request.getParameter("file-size");
			entity.addTextBody("token", request.getParameter("token"));
			entity.addTextBody("file-size", fileSize);

			HttpEntity entity1 = entity.build();
			httpPost.setEntity(entity1);

			try (CloseableHttpResponse response = httpclient.execute(httpPost)) {
				Header[] headerarr = response.getHeaders();
				for (Header header : headerarr) {
					if ("isUserStorageLimitReached".equals(header.getName())) {
						logger.debug("Recieved isUserStorageLimitReached for file ..... " + header.getValue());
						isUserStorageLimitReached = Boolean.parseBoolean(header.getValue());
					}
				}
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Checking User Storage Limit :" + e.getMessage());
		}
		return isUserStorageLimitReached;
	}

	/**
	 * Builds an ACTIVE, present, sync, non-folder search entry for the uploaded file. The size is
	 * the byte count as text, and the modified time is the current epoch milliseconds as text, not
	 * the file's own time.
	 */
	protected SearchIndex formSearchIndex(int cloudId, BluKryptElement bluKryptElement, ObjectId consId,
			boolean isFileUnderMC, String fsPath) {
		SearchIndex searchIndex = new SearchIndex();
		searchIndex.setCloudId(cloudId);
		searchIndex.setConsolidatedImageId(consId);
		searchIndex.setPresent(true);
		searchIndex.setSync(true);

		searchIndex.setCloudName(bluKryptElement.getCloudName());
		searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
		searchIndex.setFileName(bluKryptElement.getFileName());
		searchIndex.setFolder(false);
		searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
		searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
		searchIndex.setFsPath(fsPath);
		searchIndex.setMiniCloud(isFileUnderMC);
		searchIndex.setUserName(bluKryptElement.getUserName());

		searchIndex.setStatus("ACTIVE");
		return searchIndex;
	}

	/**
	 * Builds a storage path from today's date as dd-MM-yyyy, the separator constant and the
	 * current epoch milliseconds, then appends md5 with no separator before it. Two calls for the
	 * same md5 differ by their time, so the value must be computed once and reused, as the upload
	 * paths do.
	 */
	public static String getFsPath(String md5) {

		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		String baseFolder = sdfDate.format(date) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + date.getTime();
		String fileName = md5;
		String searachIndex = baseFolder + fileName;
		return searachIndex;
	}

	/**
	 * Returns <mount point><cloudName>/f/. Callers append a fixed folder name, the separator and
	 * an fsPath to form the index path.
	 */
	public static String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {
		return PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName + "/f/";
	}

	/**
	 * Copies inputStream into intermediateFile in 4,096-byte blocks, also feeding each block to an
	 * MD5 digest. The file is created if absent. The caller's stream is left open, and any failure
	 * is logged rather than thrown.
	 */
	protected void tranferFileFromStream(InputStream inputStream, File intermediateFile) {
		final byte buffer[] = new byte[4096];

		MessageDigest md;
		FileOutputStream outstream = null;

		try {
			md = MessageDigest.getInstance("MD5");
			intermediateFile.createNewFile();

			logger.debug(intermediateFile.length() + "  tranferFileFromStream  ................ "
					+ intermediateFile.getPath());

			outstream = new FileOutputStream(intermediateFile);

			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outstream.write(buffer, 0, bytesRead);
				md.update(buffer, 0, bytesRead);
			}

			outstream.close();

			logger.debug(intermediateFile.length() + " after  tranferFileFromStream  ................ ");

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Transfering File From Stream :" + e.getMessage());
		}
	}

	/**
	 * True when the second '/' segment of the path names a mini-cloud of cloudId, compared
	 * case-insensitively. A path with no such segment is never inside one.
	 */
	private boolean isPathInsideMC(int cloudId, String path) {

		String mcNameFromPath = getMCName(path);

		if(StringUtils.isEmpty(mcNameFromPath)) {
			return false;
		}
		List<MiniCloud> cloudElementList = syncFileDao.getAllMiniClouds(cloudId);

		boolean isPathInsideMC = false;

		for (MiniCloud miniCloudElement : cloudElementList) {

			if (mcNameFromPath.equalsIgnoreCase(miniCloudElement.getMiniCloudName())) {
				isPathInsideMC = true;
				break;
			}
		}
		return isPathInsideMC;
	}

	/**
	 * Returns the second '/'-separated segment: "/_mc_team/docs" gives "_mc_team", "/x" gives "x",
	 * and a path with no '/' gives "". "/" splits to an empty array, so the index throws and "" is
	 * returned; a null path also returns "" through the catch.
	 */
	private static String getMCName(String path) {
		String mcName="";
		try {
			String[] list = path.split("/");
			if(list!=null && list.length==1) {
				return "";
			}
			mcName = list[1];
		}catch(Exception e) {
		}
		return mcName;
	}

	/**
	 * Retired bulk endpoint: always answers 410 Gone without reading the request.
	 */
	@Deprecated
	@RequestMapping(value = "/sync/upload/files/all", method = RequestMethod.POST)
	public void uploadMultiPartFiles(HttpServletRequest request, HttpServletResponse httpResponse) {
		httpResponse.setStatus(HttpServletResponse.SC_GONE);
	}

	/**
	 * Handles one part of a batch upload, storing it under <sync upload
	 * path><deviceUUID>/<backupBatchId>/. A part flagged isAChunkFile ends after storing. Any
	 * other part, either a normal file or the Base64 comma-separated chunk-name list, starts
	 * assembly. Each file in the batch folder is decoded, and gunzipped when the batch is not a
	 * normal file, into temp/<fileName> for the AV scan. Then each stored file is uploaded oldest
	 * first, and the revision and FileInfo are saved. ChunkFileElementList collects the chunk
	 * element of each part across calls that pass the same list.
	 */
	private void upload(Map<String, String> headerMap, MultipartStream multipartStream,
			HttpServletResponse httpResponse, int uploadCount, Cloud cloud,
			boolean skipInfectedFile, boolean addAudit,List<ChunkFileElement> ChunkFileElementList) {
		String syncRevisionId ="";
		String consolidatedImageId ="";
		
		int cloudId = 1;
		try {
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
			String fileSizeInString = headerMap.get("file-size");

			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			String batchId = headerMap.get("backupBatchId");
			// The flags default to a plain normal file when the headers are absent; only the text
			// "true" counts as true.
			String isChunkOfAFile = "false";
			String checkSum =  headerMap.get("fileMD5");
			String isNormalFile = "true";

			if (headerMap.get("isAChunkFile") != null) {
				isChunkOfAFile = headerMap.get("isAChunkFile");
			}
			if (headerMap.get("isNormalFile") != null) {
				isNormalFile = headerMap.get("isNormalFile");
			}

			List<String> list = new ArrayList<>();

			logger.debug("@@@before calling check machine storage......" + checkSum); 
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);

			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(bluKryptElement.getUserName() + " --- User Storage limit reached --- ");
				return;
			}

			String cloudName = bluKryptElement.getCloudName();
			String fileName = bluKryptElement.getFileName();

			logger.debug("$$$$$$before checking user storage$$$$$"+fileName);
			
			// A missing or non-numeric "file-size" throws here and answers 500.
			double fileSizeInMb = getSizeinMb(Long.parseLong(headerMap.get("file-size")));
			logger.debug("$$$$$$ fileSizeInMb $$$$$$" + fileSizeInMb);
			boolean isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(1, fileSizeInMb, bluKryptElement.getUserName(),cloudName);

			if (isUserStorageLimitReached) {
				httpResponse.setStatus(449);
				// A quota refusal also mails the admins with the user's sync limit.
				// sendWarningMail catches only IOException, so other errors reach the catch below
				// and answer 500.
				sendWarningMail(headerMap,utilService.userSyncStorageLimit(cloudId, bluKryptElement.getUserName()));
				logger.error(bluKryptElement.getUserName() + " --- User Storage limit reached --- ");
				return;
			}

			// Normal files are stored under their file name and chunks under their chunk name. An
			// existing file with that name is truncated and overwritten.
			File tempFilePath;
			if(Boolean.parseBoolean(isNormalFile))
				 tempFilePath = createFileInSyncPath(headerMap,cloudName,fileName);
			else
				 tempFilePath = createFileInSyncPath(headerMap,cloudName,chunkFileName);
			
			
			try (OutputStream partBody = new FileOutputStream(tempFilePath)) {
				multipartStream.readBodyData(partBody);
				partBody.flush();
			}

			ChunkFileElement chunkFileElement = new ChunkFileElement();			
			
			list.add(checkSum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
			chunkFileElement.setFileName(checkSum);
			chunkFileElement.setMd5checksum(checkSum);
			chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
			
			boolean isSearchEnabled = false;
			// Unlike the portal path, this path enables indexing on the policy flag alone, without
			// the extension filter.
			if (cloud.getContentSearchEnabled() == 1) {
				SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
				if (syncPolicy.isContentIndexEnabled()) {
					isSearchEnabled = true;
				}

			}

			String fsPath = getFsPath(checkSum);
			String indexPath = null;
			if (isSearchEnabled) {
				indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia"
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
				logger.debug("index path" + indexPath);
			}
			boolean isfileInfected = false;
			// The element built above is replaced by the one from createChunkFileElement, which
			// uses the chunk name and chunk md5 when chunkFileMD5 is present. It is collected
			// before the chunk-only return so that later parts can match it.
			chunkFileElement  = createChunkFileElement(bluKryptElement, chunkFilechecksum, chunkFileName, checkSum,  list);
			ChunkFileElementList.add(chunkFileElement);
			if (CollectionUtils.isEmpty(list)) {
				list.add(checkSum);
			}
			
			String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + headerMap.get("deviceUUID")+"/"+batchId;
			
			File uploadSyncPath = new File(deviceTempPath);
			
			// A chunk part ends here with no status set and no record created; its data waits in
			// the batch folder.
			if (Boolean.parseBoolean(isChunkOfAFile)) {
				logger.debug("$$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
				
				return;
			}
			
	
			
			// The chunk-list part is decoded from Base64 and split on commas into the chunk names
			// saved in the FileInfo. The list file is deleted only when it is named "chunkvalues".
			if (!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isNormalFile)) {
				list.clear();
				logger.debug("");
				StringWriter writer = new StringWriter();
				IOUtils.copy(new Base64InputStream(new FileInputStream(tempFilePath),false), writer);
				String chunkList = writer.toString();
				logger.debug("inside else ...."+chunkList);
				list = new ArrayList<>(Arrays.asList(chunkList.split(",")));
				logger.debug("inside else ...."+list);
				if(tempFilePath.getName().equals("chunkvalues"))
				{
				tempFilePath.delete();
				}
			}
			
			if (CollectionUtils.isEmpty(list)) {
				list.add(checkSum);
			}
			
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			// The batch folder is listed before createTempFile makes the temp folder, so the
			// assembled file is not among the inputs. An existing temp folder is a directory and
			// is skipped.
			File[] filesList =uploadSyncPath.listFiles();
			
			File tempFolder = new File(uploadSyncPath.getAbsoluteFile() +"/temp");
			File tempFile = new File(tempFolder.getAbsolutePath()+"/"+fileName);
			createTempFile(md, filesList,tempFolder,tempFile,Boolean.parseBoolean(isNormalFile) );
			InputStream inputStream1 = new Base64InputStream(new FileInputStream(tempFile),false);
				
			byte[] temporary = IOUtils.toByteArray(inputStream1);

			SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
			
			// Scanning needs all three conditions: a size of at most 4000 MB, a user policy that
			// enables AV scanning, and a cloud that carries the AV custom detail.
			if (fileSizeInMb <= FILE_SIZE_4GB && syncPolicy.isEnableAVScan() && isClamAVScanEnabled(cloud)) {
				isfileInfected =  CheckClamAV.isFileInfected(tempFile);
			}
			// An infected upload is audited remotely with the device's name. The assembled file
			// and every regular file in the batch folder are deleted, and the answer is 200 with
			// no record created.
			if(isfileInfected)
			{
				logger.error("......******fileInfected***********........."+fileName);
				
				Device device = deviceDaoImpl.getDeviceInfoByUUID(cloudId, cloudName, bluKryptElement.getDeviceUUID());
				addAuditHitsory(cloudName, bluKryptElement,device.getDeviceName());
				try {
					if(tempFile.exists())
					{
						tempFile.delete();
					}
					for (File file : filesList) {
						if(file.isFile())
						{
							if(file.exists())
							{
								file.delete();
							}
						}
					}
					httpResponse.setStatus(200);
					 return;
				}catch (Exception e) {
					logger.error("......*****************.........");
					e.printStackTrace();
					return;
				}
				
			}
			// The assembled file is deleted before the stored parts are uploaded one by one.
			try {
				if(tempFile.exists())
				{
					tempFile.delete();
				}
			}catch (Exception e) {
				logger.error("......*****************.........");
				e.printStackTrace();
			}
			
			

			// Files are listed again and uploaded oldest first by last-modified time. The temp
			// folder is a directory and is skipped.
			File[] files5 =uploadSyncPath.listFiles();
			files5 = sortBasedOnTime(files5);
			logger.debug("........filesList......."+files5.length);
			for (File  file:files5 ) {
				logger.debug("..inside filesList....."+file.getAbsolutePath() );
				if(file.isFile())
				{
					InputStream inputStream = new Base64InputStream(new FileInputStream(file),false);
					ChunkFileElement chunkFileElement1 = null;
					logger.debug("..inside ChunkFileElementList....."+ ChunkFileElementList.size() );
					for (ChunkFileElement ChunkFileElement1 : ChunkFileElementList) {
						logger.debug("..inside ChunkFileElementList....."+ ChunkFileElement1.getFileName() +"...."+file.getName() );
						// Because && binds tighter than ||, every element matches for a normal
						// file, so the last element in the list is used. For chunks, the element
						// whose file name equals the stored file's name is used. With no match,
						// the upload receives null.
						if(ChunkFileElement1.getFileName().equals(file.getName()) && !Boolean.parseBoolean(isNormalFile) || Boolean.parseBoolean(isNormalFile))
						{
							logger.debug("inside match ......");
							chunkFileElement1 = ChunkFileElement1;
						}
					}
					// Each stored file is Base64-decoded as it streams to the service, and the
					// files stay in the batch folder afterwards.
					uploadFile(bluKryptElement, inputStream, chunkFileElement1, indexPath, batchId);
					try {
						if(file.exists())
						{
							logger.debug("delete file.............."+file.getAbsolutePath());
						}
					}catch (Exception e) {
						logger.error("......*****************.........");
						e.printStackTrace();
					}
					
					httpResponse.setStatus(200);

					
					
					logger.debug("inside else ...."+list);
					logger.debug("  Before insertEntryForSync ..." + bluKryptElement.getFilePath());
				}
			}
			
			
			
			// The revision is created from the header map only after every stored file has been
			// uploaded. isfileInfected is false here because infected uploads returned earlier.
			FileRevision revision = insertEntryForSync(cloudId, headerMap, bluKryptElement, cloud,
					isfileInfected);
			syncRevisionId = revision.getId().toString();
			ConsolidatedImage consolidatedImage = revision.getConsolidatedImage();
			consolidatedImageId = consolidatedImage.getId().toString();

			logger.debug(consolidatedImage.isFileInfected()+" isfileInfected..............."+isfileInfected);
			logger.debug(consolidatedImageId + AFTER_INSERT_ENTRY_FOR_SYNC + syncRevisionId);
			if (syncRevisionId != null) {
				if (CollectionUtils.isEmpty(list)) {
					list.add(checkSum);
				}
				FileInfo fileInfo = getFileInfo(bluKryptElement, syncRevisionId, list);
				fileInfo.setSize(bluKryptElement.getFileSize());
				fileInfo.setMd5(checkSum);
				// Besides size and md5, the FileInfo carries the batch id and the revision's
				// compression flag.
				fileInfo.setBatchId(batchId);
				fileInfo.setCompressed(revision.isCompressed());
				boolean uploadSuccess = uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),
						bluKryptElement.getGatewayName(), fileInfo);
				if (!uploadSuccess) {
					uploadService.removeSyncFile(cloudId, syncRevisionId,consolidatedImageId);
					logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
					httpResponse.setStatus(500);
				} else {
					httpResponse.setStatus(200);
				}
			} else {
				logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
				httpResponse.setStatus(500);
			}
			
			if (isSearchEnabled) {
				SearchIndex index = formSearchIndex(1, bluKryptElement, consolidatedImage.getId(),
						consolidatedImage.isMiniCloud(), fsPath);
				utilService.addFileToTable(index, bluKryptElement.getCloudName());
				logger.debug(END_OF_ADD_SEARCH_INDEX);
			}

		}catch (UncategorizedJmsException jmsException) {
			logger.error(" JMSException connection refused exception upload ....... " + syncRevisionId);
			logger.trace("" + jmsException);
			// A JMS failure removes whatever revision and image ids were captured so far; before
			// the revision exists, they are still empty strings.
			utilService.deleteRevision(cloudId, syncRevisionId,consolidatedImageId);
			httpResponse.setStatus(500);
		} 
		catch (Exception e) {		
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace("" + e);
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
			e.printStackTrace();
		}
		logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
	}
	
	/**
	 * Sorts the array in place by last-modified time, oldest first, and returns the same array.
	 * Files with equal times keep the listing's order, which File.listFiles does not define.
	 */
	private File[] sortBasedOnTime(File[] filesList1) {
		Arrays.sort(filesList1, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return Long.compare(f1.lastModified(), f2.lastModified());
			}
		});
		return filesList1;
	}
	/**
	 * Older single-part handler. It stores the part under its file name in the batch folder, then
	 * either reads it as a Base64 chunk-name list (when both flags are false) or uploads it
	 * directly as a chunk or a whole file. The stored part is deleted after use. Chunk parts end
	 * with 200 and no record; other parts create the revision and FileInfo as the batch overload
	 * does.
	 */
	private void upload(Map<String, String> headerMap, MultipartStream multipartStream,
			HttpServletResponse httpResponse, int uploadCount, Cloud cloud) {
		String syncRevisionId ="";
		String consolidatedImageId ="";
		
		int cloudId = 1;
		try {
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
			String fileSizeInString = headerMap.get("file-size");

			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			String batchId = headerMap.get("backupBatchId");
			String isChunkOfAFile = "false";
			String checkSum =  headerMap.get("fileMD5");
			String isNormalFile = "true";

			if (headerMap.get("isAChunkFile") != null) {
				isChunkOfAFile = headerMap.get("isAChunkFile");
			}
			if (headerMap.get("isNormalFile") != null) {
				isNormalFile = headerMap.get("isNormalFile");
			}

			List<String> list = new ArrayList<>();

			logger.debug("@@@before calling check machine storage......"); 
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);

			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(bluKryptElement.getUserName() + " --- User Storage limit reached --- ");
				return;
			}

			String cloudName = bluKryptElement.getCloudName();
			String fileName = bluKryptElement.getFileName();
		

			logger.debug("$$$$$$before checking user storage$$$$$");
			
			double fileSizeInMb = getSizeinMb(Long.parseLong(headerMap.get("file-size")));
			logger.debug("$$$$$$ fileSizeInMb $$$$$$" + fileSizeInMb);
			boolean isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(1, fileSizeInMb, bluKryptElement.getUserName(),cloudName);

			if (isUserStorageLimitReached) {
				httpResponse.setStatus(449);
				sendWarningMail(headerMap,utilService.userSyncStorageLimit(cloudId, bluKryptElement.getUserName()));
				logger.error(bluKryptElement.getUserName() + " --- User Storage limit reached --- ");
				return;
			}

			File tempFilePath = createFileInSyncPath(headerMap,cloudName,fileName);
			try (OutputStream partBody = new FileOutputStream(tempFilePath)) {
				multipartStream.readBodyData(partBody);
				partBody.flush();
			}
			
			// The stream decodes Base64 while reading, and is either consumed as text or handed to
			// the upload, never both.
			InputStream inputStream = new Base64InputStream(new FileInputStream(tempFilePath),false);

			ChunkFileElement chunkFileElement = new ChunkFileElement();			
			
			list.add(checkSum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
			chunkFileElement.setFileName(checkSum);
			chunkFileElement.setMd5checksum(checkSum);
			chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
		

			boolean isSearchEnabled = false;
			if (cloud.getContentSearchEnabled() == 1) {
				SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
				if (syncPolicy.isContentIndexEnabled()) {
					isSearchEnabled = true;
				}

			}

			String fsPath = getFsPath(checkSum);
			String indexPath = null;
			if (isSearchEnabled) {
				indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia"
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
				logger.debug("index path" + indexPath);
			}	
			
			// Both flags false marks the chunk-name list part: its decoded text replaces the list,
			// and nothing is uploaded from it.
			if (!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isNormalFile)) {			
				
				list.clear();
				
				StringWriter writer = new StringWriter();
				IOUtils.copy((inputStream), writer);
				String chunkList = writer.toString();
				list = new ArrayList<>(Arrays.asList(chunkList.split(",")));
				
			}
			else
			{
				chunkFileElement  = createChunkFileElement(bluKryptElement, chunkFilechecksum, chunkFileName, checkSum,  list);
				uploadFile(bluKryptElement, inputStream, chunkFileElement, indexPath, batchId);
			}
			

			if (inputStream!=null) {
				inputStream.close();							
				
				if(tempFilePath.exists())
				{
					tempFilePath.delete();
				}

			}

			httpResponse.setStatus(200);

			if (CollectionUtils.isEmpty(list)) {
				list.add(checkSum);
			}

			logger.debug("  Before insertEntryForSync ..." + bluKryptElement.getFilePath());
			// Chunk parts return here with status 200 already set and no revision created.
			if (Boolean.parseBoolean(isChunkOfAFile)) {
				logger.debug("$$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
				
				return;
			}
			boolean isfileInfected = false;
			FileRevision revision = insertEntryForSync(cloudId, headerMap, bluKryptElement, cloud,
					isfileInfected);
			syncRevisionId = revision.getId().toString();
			ConsolidatedImage consolidatedImage = revision.getConsolidatedImage();
			consolidatedImageId = consolidatedImage.getId().toString();

			logger.debug(consolidatedImage.isFileInfected()+" isfileInfected..............."+isfileInfected);
			logger.debug(consolidatedImageId + AFTER_INSERT_ENTRY_FOR_SYNC + syncRevisionId);
			if (syncRevisionId != null) {
				FileInfo fileInfo = getFileInfo(bluKryptElement, syncRevisionId, list);
				fileInfo.setSize(bluKryptElement.getFileSize());
				fileInfo.setMd5(checkSum);
				fileInfo.setBatchId(batchId);
				fileInfo.setCompressed(revision.isCompressed());
				boolean uploadSuccess = uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),
						bluKryptElement.getGatewayName(), fileInfo);
				if (!uploadSuccess) {
					uploadService.removeSyncFile(cloudId, syncRevisionId,consolidatedImageId);
					logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
					httpResponse.setStatus(500);
				} else {
					httpResponse.setStatus(200);
				}
			} else {
				logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
				httpResponse.setStatus(500);
			}

			if (isSearchEnabled) {
				SearchIndex index = formSearchIndex(1, bluKryptElement, consolidatedImage.getId(),
						consolidatedImage.isMiniCloud(), fsPath);
				utilService.addFileToTable(index, bluKryptElement.getCloudName());
				logger.debug(END_OF_ADD_SEARCH_INDEX);
			}

		}catch (UncategorizedJmsException jmsException) {
			logger.error(" JMSException connection refused exception upload ....... " + syncRevisionId);
			logger.trace("" + jmsException);
			utilService.deleteRevision(cloudId, syncRevisionId,consolidatedImageId);
			httpResponse.setStatus(500);
		} 
		catch (Exception e) {		
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace("" + e);
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
			e.printStackTrace();
		}
		logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
	}

	/**
	 * Recreates tempFile as an empty file, then appends each regular file of filesList in array
	 * order. Each file is Base64-decoded and, when isNormalFile is false, gunzipped on its own.
	 * Every byte written also updates md. On an I/O error, the temp file is deleted and the loop
	 * moves on to the next file.
	 */
	private void createTempFile(MessageDigest md, File[] filesList,File tempFolder,File tempFile,Boolean isNormalFile)
			throws IOException, FileNotFoundException {
		tempFolder.mkdirs(); 
		if(tempFile.exists())
		{
			tempFile.delete();
		}
		tempFile.createNewFile();
		  
		
		for(File file:filesList) {
			
			if(file.isFile()) {
				
				logger.debug("..before write ....."+file.getAbsolutePath() );
				InputStream gZIPInputStream = new Base64InputStream(new FileInputStream(file),false);
				FileOutputStream fileOutputStream = null;
				try {
					 // Opened in append mode so that each input file adds to what the earlier ones
					 // wrote.
					 fileOutputStream = new FileOutputStream(tempFile, true);
					if(!isNormalFile)
					{
						gZIPInputStream = new GZIPInputStream(gZIPInputStream);
					}
					final byte buffer[] = new byte[4096];					
					int bytesRead = -1;

					while ((bytesRead = gZIPInputStream.read(buffer)) != -1) {
						fileOutputStream.write(buffer, 0, bytesRead);
						md.update(buffer, 0, bytesRead);
					}
					logger.debug("..after write ....."+file.getAbsolutePath() );
				} 
				
				catch (FileNotFoundException e) {
					e.printStackTrace();
					logger.debug("Exception", e);
					 tempFile.delete();
				}catch (IOException e) {
					e.printStackTrace();
					logger.debug("Exception", e);
					tempFile.delete();
				}
				catch (Exception e) {
				e.printStackTrace();
				logger.trace(""+e);
				logger.error("Exception While Transfering File From Stream :"+e.getMessage());
				}
				finally {
					IOUtils.closeQuietly(gZIPInputStream);
					fileOutputStream.close();
				}
			
			}
			
		}		
	
		
		
	}
	
	/**
	 * Scans an in-memory byte array with CheckClamAV and logs the outcome.
	 */
	private static boolean  scanFilecontent(byte[] temporary) {
		boolean scanFoundInfection = CheckClamAV.isFileInfected(temporary);
		if(scanFoundInfection)
		logger.debug("File is infected...");
		else
		logger.debug("File is  not infectedinfected...");
		return scanFoundInfection;
	}

	/**
	 * Converts bytes to MB through KB rounded up, then rounds to two decimals. Example: 5,000,000
	 * bytes gives 4,883 KB, which is about 4.7686 MB and becomes 4.77. Locale.ROOT fixes '.' as
	 * the decimal mark, so Double.parseDouble can read the formatted text whatever the default
	 * locale.
	 */
	private  double getSizeinMb(long size) {

		long filesizeInKB = ((long) Math.ceil(size / 1024.0));
		double m = filesizeInKB/1024.0;
		logger.debug("$$$$$$Size----$$$$$"+m);
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		 return Double.parseDouble(dec.format(m));		

	}

	/**
	 * Rounds up to whole KB: 0 bytes gives 0, 1 byte gives 1, and 2,048 bytes gives 2.
	 */
	private  long getSizeInKb(long size) {
		return ((long) Math.ceil(size / 1024.0));

	}

	/**
	 * Returns <sync upload path for cloudName><deviceUUID>/<backupBatchId>/<fileName>, creating
	 * the folders and an empty file when they are absent. An existing file is returned as is for
	 * the caller to overwrite. A missing backupBatchId header puts the file under a folder named
	 * "null".
	 */
	private File createFileInSyncPath(Map<String, String> headerMap, String cloudName, String fileName) throws IOException {
		
		String batchId = headerMap.get("backupBatchId");
		
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + headerMap.get("deviceUUID")+"/"+batchId;
		
		File uploadSyncPath = new File(deviceTempPath);
		
		uploadSyncPath.mkdirs();
		
		String filePath = uploadSyncPath+ "/"+fileName;
			logger.debug(" *******************"+filePath);
		File tempFilePath = new File(filePath);
		
		
		if(!tempFilePath.exists()) {
			
			tempFilePath.createNewFile();
		}		
	
		
		return tempFilePath;
	}
	
	//not used
	private void cleanBackupBatchFolder(Map<String, String> headerMap,String cloudName) {
		try {

			String batchId = headerMap.get("backupBatchId");
			String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
					+ headerMap.get("deviceUUID") + "/" + batchId;

			File uploadSyncPath = new File(deviceTempPath);

			if (uploadSyncPath.exists()) {
				File[] filesList = uploadSyncPath.listFiles();

				// Deletes each entry of the batch folder. File.delete does not remove a non-empty
				// subfolder such as temp, and its result is ignored.
				for (File file : filesList) {
					file.delete();
				}
			}
		} catch (Exception e) {
			logger.error("error to delete old files ....", e);
			e.printStackTrace();
		}
	}

	/**
	 * Builds a chunk element for the whole file, with md5 as its name. When chunkFilechecksum is
	 * set, it switches the element to the chunk: the chunk md5 becomes the checksum, and the chunk
	 * name becomes both name and path. An empty list gets checkSum added, which also changes the
	 * caller's list, since it is the same object.
	 */
	private ChunkFileElement createChunkFileElement(BluKryptElement bluKryptElement,
			String chunkFilechecksum,String chunkFileName,String checkSum, List<String> list) {
		
		ChunkFileElement chunkFileElement = new ChunkFileElement();
		
		if (CollectionUtils.isEmpty(list)) {
			logger.debug("List is empty sooo adding md5checksum" + checkSum);
			list.add(checkSum);
		}
		chunkFileElement.setFileChunks(list);
		chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
		chunkFileElement.setFileName(checkSum);
		chunkFileElement.setMd5checksum(checkSum);
		chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());

		if (!StringUtils.isEmpty(chunkFilechecksum)) {
			chunkFileElement.setMd5checksum(chunkFilechecksum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(chunkFileName);
			chunkFileElement.setFileName(chunkFileName);
			chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
		}
		return chunkFileElement;
	}
	
	/**
	 * A non-empty request parameter wins; otherwise the header of the same name is returned, which
	 * may be null.
	 */
	private static String getValue(HttpServletRequest request, String paramValue) {

		if (!StringUtils.isEmpty(request.getParameter(paramValue))) {
			return request.getParameter(paramValue);
		}
		return request.getHeader(paramValue);
	}

	/**
	 * Decodes Base64 into UTF-8 text; on UnsupportedEncodingException the input comes back
	 * unchanged.
	 */
	@Override
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

	/**
	 * Main portal upload: the JSON body describes a file already staged at fileTmpPath under the
	 * cloud's sync upload path. The file is checked for disk space (507), user quota (449),
	 * mini-cloud upload permission (405), forbidden name characters (406) and, when enabled, an AV
	 * scan (451, with the staged file deleted). It is then stored through uploadFileUsingPortal
	 * and recorded as a BackUpImage (448 for an identical re-upload), and its FileInfo is saved; a
	 * failed save removes the image and answers 500. On success, the overview, search index and
	 * audit are updated.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/sync/portal/new/upload/file/", method = RequestMethod.POST)
	public ModelAndView uploadPortalFileLatest(@PathVariable("cloudName") String cloudName, @RequestBody BluKryptElement bluKryptElement,
			HttpServletRequest request, HttpServletResponse httpResponse) {

		logger.debug("Inside new portal/sync file upload --- Is folder? ---  " + request.getHeader("is-folder"));
		String syncBackUpImageId = "";
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		int cloudId = 0;
		InputStream inputStream = null;
		Boolean isCmdLineExecution = false;
		User user = null;
		MiniCloud miniCloud = null;
		String encodedFileName = null;
		String encodedFilePath = null;
		String remoteAddre = null;
		try {

			Cloud cloud = utilService.getCloud(1);
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
				return null;
			}
			logger.debug("--- BluKrypt Element --- " + bluKryptElement.toString());
			String fileTmpPath = bluKryptElement.getFileTmpPath();
			logger.debug("Portal upload get modified time --- " + bluKryptElement.getModified()+" --- Inside portal/sync file upload path --- " + fileTmpPath);
			logger.debug("isCmdLineExecution={}",isCmdLineExecution);
			remoteAddre = request.getRemoteAddr();
			logger.debug("ip address={}",remoteAddre);
			// Command-line origin changes the device label and the audit's "using" text to the
			// command-line label followed by the caller's IP.
			isCmdLineExecution  = Boolean.parseBoolean(request.getHeader("isCmdLineExecution"));
			File uploadedFile = new File(fileTmpPath);
			// The staged path must pass checkWithin against the cloud's sync upload root before it
			// is opened. Anything that check throws reaches the catch and answers 500.
			checkWithin(new File(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)), uploadedFile);
			inputStream = new FileInputStream(fileTmpPath);
			logger.debug("Inside portal/sync after reading stream");
			if (cloud != null) {
				// The cloud's versioning flag is copied into the element's versions-to-keep value
				// as text.
				bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
				cloudId = cloud.getCloudId();
			}

			encodedFileName = bluKryptElement.getFileName();
			encodedFilePath = bluKryptElement.getFileCompletePath();
			// The file name and complete path arrive Base64-encoded and are decoded in place. The
			// encoded forms are kept and passed on to the record insert.
			if (StringUtils.isNotEmpty(encodedFileName)) {
				logger.debug("Encoded file name --- " + encodedFileName);
				bluKryptElement.setFileName(decodeBase64UTFString(encodedFileName));
				logger.debug("Decoded file name --- " + bluKryptElement.getFileName());
			}

			if (StringUtils.isNotEmpty(encodedFilePath)) {
				logger.debug("Encoded complete file path --- " + encodedFilePath);
				bluKryptElement.setFileCompletePath(decodeBase64UTFString(encodedFilePath));
				logger.debug("Decoded complete file path --- " + bluKryptElement.getFileCompletePath());
			}
			bluKryptElement.setFilePath(bluKryptElement.getFileCompletePath());
			logger.debug("BluKrypt Element file path before conditional check --- " + bluKryptElement.getFilePath());
			// filePath is the decoded complete path with one trailing slash removed, e.g. "/docs/"
			// becomes "/docs". It feeds the audit text and the logs.
			if (!StringUtils.isEmpty(bluKryptElement.getFilePath()) && bluKryptElement.getFilePath().endsWith("/")) {
				bluKryptElement.setFilePath(
						bluKryptElement.getFilePath().substring(0, bluKryptElement.getFilePath().length() - 1));
			}
			logger.debug("BluKrypt Element file path after modification --- " + bluKryptElement.getFilePath());
			String deviceUUID = getValue(request, "deviceUUID");
			String osType = getValue(request, "osType");
			logger.debug("--- Device UUID from header --- " + deviceUUID);
			// Without both deviceUUID and osType (as a parameter or a header), the upload is
			// attributed to the command line or the portal, on Windows.
			if (deviceUUID == null || osType == null) {	
				if(isCmdLineExecution) {
					bluKryptElement.setDeviceUUID(CMDLINE);
				}else {
					bluKryptElement.setDeviceUUID(PORTAL);
				}
				bluKryptElement.setOsType("Windows");
			} else {
				bluKryptElement.setDeviceUUID(deviceUUID);
				bluKryptElement.setOsType(osType);
			}
			logger.debug("--- Device UUID new --- " + bluKryptElement.getDeviceUUID());
			
			logger.debug("--- Before check for machine storage --- Gateway name --- " + bluKryptElement.getGatewayName());
			boolean isMachineStorageReached = checkMachineStorageForPortalSync(bluKryptElement);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error("--- UserName --- " + bluKryptElement.getUserName() + " --- User Storage limit reached --- ");
				return null;
			}

			double fileSizeInMb = getSizeinMb(bluKryptElement.getFileSize());
			logger.debug("--- File Size in MB --- " + fileSizeInMb);
			boolean isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(1, fileSizeInMb, bluKryptElement.getUserName(), cloudName);
			if (isUserStorageLimitReached) {
				httpResponse.setStatus(449);
				logger.error("--- UserName --- " + bluKryptElement.getUserName() + " --- User Storage limit reached --- ");
				return null;
			}
			
			boolean fileUnderMC = false;
			logger.debug(request.getHeader("mcName")+"...fileUnderMC...."+request.getHeader("fileUnderMC"));
			// An upload flagged fileUnderMC whose known mini-cloud disallows uploads gets 405 and
			// an audit entry. Such uploads never load a User, so user stays null and per-user
			// storage is not updated.
			if (request.getHeader("fileUnderMC") != null)
				fileUnderMC = Boolean.parseBoolean(request.getHeader("fileUnderMC"));

			if(fileUnderMC) {	
				if(request.getHeader("mcName") != null) {
					miniCloud = syncUploadService.getMiniCloudByName(cloudId, request.getHeader("mcName"));
					if(miniCloud!=null && !miniCloud.isAllowUpload()) {
						httpResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
						logger.error(bluKryptElement.getUserName() + "..minicloud upload limit reached...");
						saveAuditHistory(bluKryptElement.getFileName(),bluKryptElement.getFileCompletePath(),bluKryptElement.getUserName(),cloud, isCmdLineExecution, remoteAddre);
						return null;
					}	
				}
				
			} else {
				user = userDao.getUserByName(cloudId, bluKryptElement.getUserName());
			}
			
			boolean isSpecialCharsInFileName = false;

			for (char c : "/*\":<>".toCharArray()) {
				if (bluKryptElement.getFileName().contains(String.valueOf(c))) {
					isSpecialCharsInFileName = true;
					break;
				}
			}

			if (isSpecialCharsInFileName) {
				logger.debug("--- File name contains special characters ---");
				httpResponse.setStatus(406);
				return null;
			}

			// The checksum starts as a random UUID, which names the chunk element and fsPath. It
			// is replaced below by a value derived from the stored chunk names when the service
			// returns any.
			String checkSum = UUID.randomUUID().toString();
			ChunkFileElement chunkFileElement = new ChunkFileElement();
			List<String> list = new ArrayList<>();
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
			chunkFileElement.setFileName(checkSum);
			chunkFileElement.setMd5checksum(checkSum);
			chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
			String fsPath = getFsPath(checkSum);
			bluKryptElement.setCloudName(cloudName);

			boolean isSearchEnabled = false;
			// The policy is loaded even with search off, because the AV decision below also reads
			// it.
			SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
			if(cloud != null && cloud.getContentSearchEnabled() == 1) {
				boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),syncPolicy.getSearchInclusionFilter(), syncPolicy.getSearchFilterType());
				if (syncPolicy.isContentIndexEnabled() && isFileAllowed) {
					isSearchEnabled = true;
				}
			}
			String indexPath = null;
			if (isSearchEnabled) {
				indexPath = getPropertyFileValueZallaviaFolderBasePath(cloudName) + "ZallaVia"
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			}
			boolean isFileInfected = false;
			boolean scanFoundInfection = false;
			
            // When scanning applies and CheckClamAV reports the scanner unavailable, the upload is
            // refused with 500 rather than stored unscanned.
            if (fileSizeInMb <= FILE_SIZE_4GB && syncPolicy.isEnableAVScan() && isClamAVScanEnabled(cloud)) {
            	if(!CheckClamAV.isclamAVAvaiable()) {
                	logger.debug("CheckClamAV s not running...");
                	httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                	return null;
            	}
    			scanFoundInfection =  CheckClamAV.isFileInfected(uploadedFile);				
			}
			
			// An infected file gets 451, the staged file is removed, and an audit is sent naming
			// either the command line with the IP or the portal. Nothing is stored.
			if(scanFoundInfection) {
				httpResponse.setStatus(451);
				Path path = Paths.get(fileTmpPath);
			    try {
					Files.deleteIfExists(path);
				} catch (IOException e) {
					e.printStackTrace();
				}
			    if(isCmdLineExecution) {
			    	addAuditHitsory(cloudName, bluKryptElement,CMDLINE+"("+remoteAddre+")");
			    }else {
			    	addAuditHitsory(cloudName, bluKryptElement,"PORTAL");
			    }

				return null;
			}
			// The service receives the open stream of the staged file plus its path. The stream is
			// closed later, either after the record is saved or in finally.
			Map<String, String> chunkNameAndChecksum = uploadFileUsingPortal(cloudName, bluKryptElement, inputStream,chunkFileElement, indexPath,fileTmpPath);

			// Example: chunk keys k1 and k2 give a checkSum equal to the MD5 of "k1,k2,", joined
			// in keySet order with a trailing comma. A single key k1 becomes the checksum itself.
			// An empty or null map keeps the UUID.
			if(chunkNameAndChecksum != null && !chunkNameAndChecksum.isEmpty()) {
				List<String> chunkList = new ArrayList<String>(chunkNameAndChecksum.keySet());
				if(chunkList.size() > 1) {
					String chunks = StringUtils.join(chunkList, ',')+",";
					checkSum = MD5Generator.generateMD5OfString(chunks);
				} else if(!chunkList.isEmpty()) {
					checkSum = chunkList.get(0);
				}
 			}
			logger.debug("..............isFileInfected.............." + isFileInfected);
			httpResponse.setStatus(200);
			logger.debug(checkSum+"  Before insertEntryForSync portal ..." + bluKryptElement.getFilePath());
			// The result is "<id>-<insideMiniCloud>". Splitting on '-' gives the id (or
			// DEDUPED_FILE) and the mini-cloud flag used for indexing.
			String insertResult = insertEntryForSyncUsingHeaderVals(request, cloud, checkSum, bluKryptElement, encodedFileName, encodedFilePath, isFileInfected, user, miniCloud);
			String[] vals = insertResult.split("-");
			syncBackUpImageId = vals[0];
			boolean isFileUnderMC = Boolean.parseBoolean(vals[1]);
			
			// With several chunks, each list entry is "<chunk name>.<record id>"; a single chunk
			// is listed by its bare name. The list becomes the FileInfo's chunk list.
			if(chunkNameAndChecksum.size()>1) {
				for (Map.Entry<String,String> entry : chunkNameAndChecksum.entrySet())  {
					logger.debug(entry.getKey() + " .........after chunk............ "+entry.getValue());
					list.add(entry.getKey()+"."+syncBackUpImageId);
				}
			}else {
				for (Map.Entry<String,String> entry : chunkNameAndChecksum.entrySet())  {
					logger.debug(entry.getKey() + " .........after chunk............ "+entry.getValue());
					list.add(entry.getKey());
				}
			}
			
			if (syncBackUpImageId != null) {
				logger.debug("--- Sync BackUpImage Id --- " + syncBackUpImageId);
				// A dedupe answers 448 with the element and saves no FileInfo, overview, index or
				// audit.
				if ("DEDUPED_FILE".equalsIgnoreCase(syncBackUpImageId)) {
					modelAndView.addObject(bluKryptElement);
					httpResponse.setStatus(448);
				} else {
					logger.debug("--- Before save sync BackUpImage Id --- " + syncBackUpImageId);
					FileInfo fileInfo = getFileInfo(bluKryptElement, syncBackUpImageId, list);
					fileInfo.setMd5(checkSum);
					fileInfo.setCompressed(false);
					fileInfo.setSync(true);
					logger.debug("--- File Info Id --- " + fileInfo.getId());
					boolean uploadSuccess = uploadService.saveFileInfoForSync(cloudName, bluKryptElement.getGatewayName(), fileInfo);
					if (!uploadSuccess) {
						logger.debug("--- Upload was not successful ---");
						// The rollback removes the BackUpImage by id, and the answer becomes 500.
						uploadService.removeSyncBackUpImage(cloudId, syncBackUpImageId);
						logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
						httpResponse.setStatus(500);
					} else {
						logger.debug("--- Inside else ---");
						// The cloud-wide overview gains the file's KB, rounded up, only after the
						// FileInfo save succeeds.
						long fileSizeInKB = (long) Math.ceil(bluKryptElement.getFileSize() / 1024.0);
						utilService.saveSyncOverview(1, fileSizeInKB, 0L, 0L, 0L);
						modelAndView.addObject(bluKryptElement);
						httpResponse.setStatus(200);
						if (isSearchEnabled) {
							SearchIndex index = formSearchIndex(1, bluKryptElement, new ObjectId(syncBackUpImageId), isFileUnderMC, fsPath);
							utilService.addFileToTable(index, bluKryptElement.getCloudName());
							logger.debug(END_OF_ADD_SEARCH_INDEX);
						}
						saveAuditHistoryFileUpload(cloud, bluKryptElement, miniCloud, isCmdLineExecution, remoteAddre);
					}
				}
				// The id header is set both for dedupes and for stored uploads.
				httpResponse.setHeader("syncRevisionId", syncBackUpImageId);
				inputStream.close();
			}
			else {
				logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
				httpResponse.setStatus(500);
			}
		
			closeInputStreamIfExists(request);
			logger.debug(" End of close stream ..........................");
		} catch (Exception e) {
			logger.debug("--- Exception Stack Trace : ", e);
			e.printStackTrace();
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace("" + e);
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
		} finally {
			// The staged stream is also closed in finally, which covers every early return after
			// it was opened.
			if(inputStream!=null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.trace(" exception .. " + e);
					logger.error(".. error trying to close stream ..." + e.getMessage());
				}
			}
		}
		logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
		return modelAndView;
	}

	/**
	 * Audits an upload refused by a mini-cloud's limit, with action type 107, and only when a
	 * login user name is present. When the path from its ninth character on starts with "_mc_",
	 * the entry is marked as a mini-cloud entry, and the name drops the first four characters of
	 * the path's second segment, e.g. "_mc_team" gives "team".
	 */
	private void saveAuditHistory(String fileName, String filePath, String loginUserName, Cloud cloud, boolean isCmdLineExecution,
			String remoteAddre) {

		if (!StringUtils.isEmpty(loginUserName)) {
			AuditHistory auditHistory = new AuditHistory();
			StringBuilder action = new StringBuilder("uploaded a file but failed due to minicloud size limit reached");
			auditHistory.setAction(action.toString());
			auditHistory.setActionByUserName(loginUserName);
			auditHistory.setActionOnObject(" (" + filePath + fileName + ") ");
			auditHistory.setTimestamp(System.currentTimeMillis());
			if(isCmdLineExecution){
				auditHistory.setActionUsingObject(CMDLINE+"(" + remoteAddre + ")");
			}else{
				auditHistory.setActionUsingObject(PORTAL);	
			}
			
			auditHistory.setActionType(107);
			logger.debug("Action type" + auditHistory.getActionType());

			if (StringUtils.substring(filePath, 8).startsWith("_mc_")) {
				auditHistory.setMiniCloud(true);
				auditHistory.setMcName(getMCName(filePath).substring(4));
				auditHistory.setActionOnObject(filePath + "/" + fileName + " inside minicloud " + getMCName(filePath).substring(4));
			}

			utilService.saveAudit(cloud.getCloudId(), auditHistory);
		}
	}

	/**
	 * Audits a successful portal upload with action type 3 and the action "uploaded" on
	 * <filePath>/<fileName>. For a mini-cloud upload, the name loses one leading "_mc_" (e.g.
	 * "_mc_team" gives "team") and is added to the text.
	 */
	private void saveAuditHistoryFileUpload(Cloud cloud, BluKryptElement bluKryptElement, MiniCloud miniCloud,Boolean isCmdLineExecution,String remoteAddre) {
		AuditHistory auditHistory = new AuditHistory();
		String actionOnUser = bluKryptElement.getFilePath() + "/" + bluKryptElement.getFileName();
		if (miniCloud != null && !StringUtils.isEmpty(miniCloud.getMiniCloudName())) {
			String mcName = miniCloud.getMiniCloudName();
			if (mcName.startsWith("_mc_"))
				mcName = mcName.replaceFirst("_mc_", "");
			actionOnUser = actionOnUser + " inside minicloud " + mcName;
			auditHistory.setMiniCloud(true);
			auditHistory.setMcName(mcName);
		}
		auditHistory.setAction("uploaded");
		auditHistory.setActionByUserName(bluKryptElement.getUserName());
		auditHistory.setActionOnObject(actionOnUser);
		auditHistory.setTimestamp(System.currentTimeMillis());
		if(isCmdLineExecution){
			auditHistory.setActionUsingObject(CMDLINE+"(" + remoteAddre + ")");
		}else{
			auditHistory.setActionUsingObject(PORTAL);	
		}
		auditHistory.setFileCompletePath(bluKryptElement.getFileCompletePath());
		auditHistory.setActionType(3);
		utilService.saveAudit(cloud.getCloudId(), auditHistory);
	}

	/**
	 * Sends an infected-upload audit to the remote cloud service as a multipart form holding a
	 * fixed action value, the user, the file name, the path and the device name. Errors are thrown
	 * to the caller, and the response is closed without being read.
	 */
	private void addAuditHitsory(String cloudName,BluKryptElement bluKryptElement,String deviceName) throws UnsupportedEncodingException, IOException, ClientProtocolException 
	{	
		CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_URL + cloudName + "/sync/portal/upload/audit";
		logger.debug("INSIDEinsert for sync ..... " + url);
		HttpPost httpPost = new HttpPost(url);
		int cloudId = 1;
		String token = generateToken(cloudId, cloudName);
		if(token!=null && !token.isBlank()) {
			httpPost.setHeader("token", token);
		}
	
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		entity.addTextBody("action", "ABCD");
		entity.addTextBody("userName", bluKryptElement.getUserName());
		entity.addTextBody("fileName",bluKryptElement.getFileName());
		entity.addTextBody("filePath", bluKryptElement.getFilePath());
		entity.addTextBody("deviceName",deviceName);
		HttpEntity entity1 =entity.build();
		httpPost.setEntity(entity1);
		logger.debug(bluKryptElement.getFileName()+ "INSIDEinsert for sync ..... " + url + "  ...encodedFileName.."+ bluKryptElement.getFileCompletePath());
		logger.debug(bluKryptElement.getUserName() + "INSIDEinsert for sync ..... " +  "  ...encodedFileName..");
		CloseableHttpResponse response = httpclient.execute(httpPost);
		response.close();
	}
	/**
	 * Posts a JSON mail request to the remote cloud service, asking that admins be told the user
	 * has reached the sync limit, with the quota as the message text. The URL uses the element's
	 * cloud name, while the token is generated for cloud 1's name. Only IOException is caught, and
	 * the response status is not checked.
	 */
	private void sendWarningMail(Map<String, String> headerMap, double userStorageQuata) {
		try {
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);			

			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_URL + bluKryptElement.getCloudName() + "/mail";

			CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type","application/json");
			httpPost.setHeader("isInternalCall", "true");

			JSONObject emailDetails = new JSONObject();
			
			int cloudId = 1;
			Cloud cloud = utilService.getCloud(cloudId);
			String cloudName = cloud.getCloudName();
			String token = utilService.generateToken(cloudId, cloudName);

			if(token!=null && !token.isBlank()) {
				httpPost.setHeader("token", token);
			}

			emailDetails.put("actionBy", bluKryptElement.getUserName());
			emailDetails.put("action", "sync-limit-reached");
			emailDetails.put("actionOn", bluKryptElement.getUserName());
			emailDetails.put("customMailMessage", String.valueOf(userStorageQuata));
			emailDetails.put("toAdmins",true);

			StringEntity params = new StringEntity(emailDetails.toString());
			httpPost.setEntity(params);
			CloseableHttpResponse response = httpclient.execute(httpPost);
			logger.debug("Send mail result status code :",response);
			response.close();
		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}
	}
	/**
	 * Encodes the string's platform-default-charset bytes as one Base64 string. A null input is
	 * logged and returned as null.
	 */
	protected String encodeBase64UTFString(String string) {
		String encodedString = string;
		try {
			encodedString = Base64.encodeBase64String(string.getBytes());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return encodedString;
	}
	
	/**
	 * True when the cloud has a customisable detail named "AV Scan Enabled", compared
	 * case-insensitively. Null entries are removed from the returned list before the search.
	 */
	private boolean isClamAVScanEnabled(Cloud cl) {
		boolean isClamAVScanEnabled = false;

		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null) {

					if (!StringUtils.isEmpty(cloudPluginDetails.getName()) && AV_SCAN_ENABLED.equalsIgnoreCase(cloudPluginDetails.getName())) {
						isClamAVScanEnabled = true;
						break;
					}
				}
			}
		}
		logger.debug("is ClamAV Scan Enabled...." + isClamAVScanEnabled);
		return isClamAVScanEnabled;
	}
	
	/**
	 * Registers a read-write sample file. The Base64 "file-path" header is decoded, checked with
	 * checkWithin against the mount point, hashed with MD5, and saved as a RwSampleFileInfo with
	 * its name and the current time. It answers 507 when the path is missing, 417 once 50 samples
	 * exist, 500 on errors and 200 on success. The file itself is deleted afterwards whenever it
	 * was resolved.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/rwsample/upload/file/", method = RequestMethod.POST)
	public void uploadRWSampleFiles(@PathVariable("versionNumber") String versionNumber, @PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse httpResponse) {
		logger.debug("Inside /rwsample/upload/file/ ------  ");	
		File file = null;
		try {	
			String filePath = request.getHeader("file-path");
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if(!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
				return;
			}

			long count = syncUploadService.getRWSampleFilesCount(1);

			if(StringUtils.isEmpty(filePath)){
				httpResponse.setStatus(507);
				return;
			}
			// The path check runs before the count check, so an empty path gives 507 even when the
			// limit is reached.
			if(count >= 50){
				httpResponse.setStatus(417);
				return;
			}

			filePath = decodeBase64UTFString(filePath);
			checkWithin(new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint()), new File(filePath));

			file = new File(filePath);

			logger.debug("file  " + file.getAbsolutePath());
							
			String md5Checksum = MD5Generator.generateMD5OfFile(file);
		
			RwSampleFileInfo rwSampleFileInfo = new RwSampleFileInfo();
			
			rwSampleFileInfo.setFileName(file.getName());
			rwSampleFileInfo.setMd5Checksum(md5Checksum);
			rwSampleFileInfo.setTimestamp(System.currentTimeMillis());

			syncUploadService.saveRWSampleFile(1, rwSampleFileInfo);

			httpResponse.setStatus(200);
			
		} catch (Exception e) {
			logger.debug("--- Exception Stack Trace : ", e);
			e.printStackTrace();
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace("" + e);
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
		} finally {
			if(file != null && file.exists()) {
				file.delete();
			}
		}
	}
}
