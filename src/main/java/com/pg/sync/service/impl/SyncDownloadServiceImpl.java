/*
 * Turns a backup or sync id into the list of stored chunks through DownloadServiceImpl
 * (storedChunks, pgChunks or cloudChunks) and then uses that list in one of three ways. It streams
 * the chunks to an HTTP response, zips a sync folder tree into the response, or pushes them back
 * into a Microsoft 365 mailbox, drive or site library. Chunks are either materialized into a
 * temporary file, which restoreFile, restoreFilesFromCloud, writeToResponse and uploadBack delete
 * in a finally block, or read fully into memory for mail and JSON items. Mail goes through EWS
 * with one token refresh on 401; drive items go as one PUT or as an upload session. Drive restores
 * can be handed to a caller's CompletionService instead of running inline.
 */
package com.pg.sync.service.impl;

import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.controller.C2CGraphClient;
import com.pg.controller.Graph;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.RestoreElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.odb.util.OneDriveUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.UtilService;
import com.pg.service.impl.DownloadServiceImpl;
import com.pg.service.impl.DownloadServiceImpl.StoredChunk;
import com.pg.sync.service.SyncDownloadService;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sync-file downloads and the Office 365 restores: mails go back into the mailbox through EWS (MIME content
 * into the folder found or created by the caller); contacts, events and To Do tasks, which the backup stores
 * as the Graph JSON it read, go back through the same Graph collections; OneDrive and SharePoint items are
 * uploaded back into the drive or the site library through Graph.
 */
@Service
public class SyncDownloadServiceImpl implements SyncDownloadService {

	private static final Logger logger = LogManager.getLogger(SyncDownloadServiceImpl.class);

	private static final String GRAPH = "https://graph.microsoft.com/v1.0";
	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	/**
	 * Files of at most this many bytes are sent in one PUT to the item's /content; larger ones go
	 * through uploadInSlices.
	 */
	private static final long SIMPLE_UPLOAD_LIMIT = 4000000;
	/**
	 * Bytes per PUT in an upload session: 3,276,800 = 10 × 327,680 (320 KiB); only the last slice
	 * may be shorter.
	 */
	private static final int UPLOAD_SLICE = 3276800;
	/**
	 * Content type of the create and upload-session bodies posted to Graph.
	 */
	private static final MediaType JSON = MediaType.get("application/json");
	/** PR_MESSAGE_FLAGS: 1 = read; set so a restored mail is not shown as a draft. */
	private static final int PR_MESSAGE_FLAGS = 0x0E07;
	/** Graph properties that a create request must not carry. */
	private static final List<String> READ_ONLY = Arrays.asList("id", "changeKey", "createdDateTime",
			"lastModifiedDateTime", "parentFolderId", "iCalUId", "webLink", "isOrganizer", "responseStatus",
			"seriesMasterId", "onlineMeeting", "onlineMeetingUrl", "occurrenceId", "type");

	@Autowired
	private UtilService utilService;
	/**
	 * Shared helper for chunk lookup, materializing, zipping, MIME types and header building; most
	 * methods here delegate their storage work to it.
	 */
	@Autowired
	private DownloadServiceImpl downloadService;
	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	// ---------------------------------------------------------------- sync downloads

	@Override
	public DownloadTO restoreFile(Cloud cloud, String cloudName, String userName, String fileName, String folderPath,
			String saltKey, String deviceUUID, String syncRevisionId, String gatewayName, boolean isDeleted,
			boolean isFolderExist) {
		// Name and path are set before any lookup, so the caller gets them back even when nothing
		// is stored.
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setFileName(fileName);
		downloadTO.setFilePath(folderPath);
		// A non-empty syncRevisionId is used as given; otherwise the user's newest file record at
		// the path is used, or null when there is none.
		String syncId = syncId(cloud, userName, folderPath, fileName, syncRevisionId);
		// FilenameUtils.getName keeps only the last name part of each value, so a deviceUUID such
		// as x/y puts the file under y/decrypted.
		File folder = new File(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloud.getCloudName())
				+ FilenameUtils.getName(deviceUUID) + "/decrypted");
		// The target is named syncId_fileName, e.g. abc_report.pdf; a null syncId becomes the
		// empty string, giving _report.pdf.
		File target = new File(folder,
				FilenameUtils.getName(StringUtils.defaultString(syncId)) + "_" + FilenameUtils.getName(fileName));
		// the controller reads the file at the path; with nothing stored no file is there and it answers 204
		downloadTO.setPath(target.getAbsolutePath());
		// storedChunks answers null when nothing is stored; a null syncId skips the lookup and
		// takes the same early return.
		List<StoredChunk> chunks = syncId == null ? null
				: downloadService.storedChunks(cloud, syncId, null, userName, false, null);
		if (chunks == null) {
			logger.error("sync file " + folderPath + "/" + fileName + " (" + syncRevisionId + ") has no stored content");
			return downloadTO;
		}
		// Moving with REPLACE_EXISTING overwrites an earlier prepared copy of the same revision
		// and name.
		File temp = downloadService.materialize(cloud, chunks);
		try {
			// The per-device folder may not exist yet, so it is created before the move.
			FileUtils.forceMkdir(folder);
			Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Size and MD5 are taken from the moved target, which is the file the controller will
			// read.
			downloadTO.setSize(target.length());
			downloadTO.setMd5(MD5Generator.generateMD5OfFile(target));
			downloadTO.setMimeType(DownloadServiceImpl.mimeType(fileName));
			logger.debug(gatewayName + " prepared sync file " + syncId + " for " + userName);
			return downloadTO;
		} catch (IOException e) {
			// Folder creation or move failures surface as a 500 error.
			throw new ParacloudBackupException("sync file " + syncId + " not written: " + e.getMessage(), 500);
		} finally {
			// After a successful move the temporary path no longer exists, so this only removes it
			// when mkdir or the move failed.
			FileUtils.deleteQuietly(temp);
		}
	}

	@Override
	public DownloadTO restoreFileForPortal(Cloud cloud, String cloudName, String userName, String fileName,
			String filePath, String saltKey, String deviceUUID, String syncRevisionId, String gatewayName,
			boolean isResume, HttpServletResponse response, String browserType, String fileUser, boolean isView,
			String token) {
		// A non-empty fileUser names the owner whose file is read; otherwise the requester is the
		// owner.
		String owner = StringUtils.defaultIfEmpty(fileUser, userName);
		String syncId = syncId(cloud, owner, filePath, fileName, syncRevisionId);
		// 449 is thrown when there is neither a revision id nor a non-folder record for the file
		// at that path.
		if (syncId == null) {
			throw new ParacloudBackupException("no sync file " + filePath + "/" + fileName, 449);
		}
		DownloadFileTO downloadFile = new DownloadFileTO();
		// The resolved id is handed on as backupID with the sync flag set, and the shared portal
		// download writes the response itself.
		downloadFile.setSync(true);
		downloadFile.setBackupID(syncId);
		downloadFile.setUserName(owner);
		downloadFile.setFileName(fileName);
		downloadFile.setFilePath(filePath);
		downloadFile.setCloudName(cloudName);
		downloadFile.setGatewayName(gatewayName);
		return downloadService.downloadBackupFileForPortal(downloadFile, cloud, cloudName, response, browserType, isView);
	}

	@Override
	public DownloadTO restoreFolderForPortal(Cloud cloud, String cloudName, String userName, String fileName,
			String filePath, String saltKey, String deviceUUID, String syncRevisionId, String gatewayName,
			boolean isUpdate, HttpServletResponse response, String browserType, String fileUser) {
		// The same owner rule as for single files applies; deleted entries are left out of the
		// zip.
		String owner = StringUtils.defaultIfEmpty(fileUser, userName);
		return zipSyncFolder(cloud, owner, filePath, fileName, response, browserType, false);
	}

	@Override
	public DownloadTO downloadZipSyncFileForPortal(DownloadFileTO downloadFile, Cloud cloud,
			HttpServletResponse response, String isFolder, boolean restoreDeleted, String syncRevisionId) {
		// restoreDeleted decides whether entries that are absent or have the DELETED status still
		// go into the zip.
		return zipSyncFolder(cloud, downloadFile.getUserName(), downloadFile.getFilePath(), downloadFile.getFileName(),
				response, null, restoreDeleted);
	}

	@Override
	public void downloadFolderFromCloudForPortal(Cloud cloud, String cloudName, String deviceId,
			HttpServletResponse response, boolean isResume, DownloadFileTO downloadFile, DownloadTO downloadTO) {
		// Only the name, path and size of the zip are copied into the caller's DownloadTO.
		DownloadTO zipped = zipSyncFolder(cloud, downloadFile.getUserName(), downloadFile.getFilePath(),
				downloadFile.getFileName(), response, null, false);
		downloadTO.setFileName(zipped.getFileName());
		downloadTO.setFilePath(zipped.getFilePath());
		downloadTO.setSize(zipped.getSize());
	}

	/** ZIP of the user's sync folder (path + name) written to the response; 449 when there is no such folder. */
	private DownloadTO zipSyncFolder(Cloud cloud, String owner, String parentPath, String folderName,
			HttpServletResponse response, String browserType, boolean includeDeleted) {
		String folderPath = DownloadServiceImpl.join(parentPath, folderName);
		// Inside a mini cloud the record lookups are made with no user name; outside, they are
		// limited to the owner.
		boolean insideMC = downloadService.pathInsideMiniCloud(cloud.getCloudId(), folderPath);
		String user = insideMC ? null : owner;
		// The folder record itself must exist; its contents are gathered separately by syncTree.
		BackUpImage folder = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolderLatest(
				cloud.getCloudId(), user, cloud.getCloudName(), parentPath, folderName, null, null);
		if (folder == null) {
			throw new ParacloudBackupException("no sync folder " + folderPath, 449);
		}
		List<BackUpImage> entries = syncTree(cloud, user, folderPath, includeDeleted);
		// A folder named Docs gives Docs.zip; an empty or null name gives download.zip.
		String zipName = StringUtils.defaultIfEmpty(folderName, "download") + ".zip";
		// Headers are set only when no Content-Disposition has been set on the response yet.
		if (response.getHeader("Content-Disposition") == null) {
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", DownloadServiceImpl.contentDisposition(browserType, zipName, false));
		}
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setFileName(zipName);
		downloadTO.setFilePath(parentPath);
		downloadTO.setPathInsideMC(insideMC);
		downloadTO.setMcName(insideMC ? DownloadServiceImpl.miniCloudName(folderPath) : null);
		// CloseShieldOutputStream lets closing the ZipOutputStream finish the archive without
		// closing the servlet output stream.
		try (ZipOutputStream zip = new ZipOutputStream(CloseShieldOutputStream.wrap(response.getOutputStream()))) {
			// The reported size is the value zipImages returns; the owner is passed even when the
			// lookups ran with no user.
			downloadTO.setSize(downloadService.zipImages(cloud, null, owner, entries, folderPath, false, zip));
		} catch (IOException e) {
			// A broken stream while zipping is reported as a client abort rather than a server
			// error.
			throw new BlukryptClientAbortException("zip download broken: " + e.getMessage());
		}
		return downloadTO;
	}

	/**
	 * The user's sync images under the folder (whole sub-tree): the names found at each level, each taken
	 * as the user's newest version of it.
	 */
	private List<BackUpImage> syncTree(Cloud cloud, String user, String folderPath, boolean includeDeleted) {
		List<BackUpImage> result = new ArrayList<>();
		// The names directly at folderPath come from the backup-image listing; each is then read
		// again through the sync DAO for the given user.
		List<BackUpImage> names = utilService.getRestBackupFilesForGivenPathfromBackupImage(cloud.getCloudId(),
				cloud.getCloudName(), folderPath, null, "", true, false, new AtomicInteger());
		// A null listing is treated as an empty folder.
		for (BackUpImage named : names == null ? new ArrayList<BackUpImage>() : names) {
			BackUpImage image = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloud.getCloudId(), user,
					cloud.getCloudName(), folderPath, named.getFileName(), null, null);
			// An entry is skipped if it has no record, is not a sync record, or differs in kind
			// (folder versus file). Unless includeDeleted is set, it is also skipped when not
			// present or when its status is DELETED in any letter case.
			if (image == null || !image.isSync() || image.isFolder() != named.isFolder()
					|| (!includeDeleted && (!image.isPresent() || "DELETED".equalsIgnoreCase(image.getStatus())))) {
				continue;
			}
			result.add(image);
			// Child folders are walked depth-first, e.g. /a with folder b continues at /a/b. A
			// record whose full path equals folderPath is not descended into again, which stops
			// endless recursion on itself.
			if (image.isFolder() && !DownloadServiceImpl.fullPath(image).equals(folderPath)) {
				result.addAll(syncTree(cloud, user, DownloadServiceImpl.fullPath(image), includeDeleted));
			}
		}
		return result;
	}

	/** The given sync revision, else the user's newest version of the file at the path. */
	private String syncId(Cloud cloud, String userName, String filePath, String fileName, String syncRevisionId) {
		// A given revision id wins without checking that it exists.
		if (StringUtils.isNotEmpty(syncRevisionId)) {
			return syncRevisionId;
		}
		// With no file name there is nothing to look up.
		if (StringUtils.isEmpty(fileName)) {
			return null;
		}
		boolean insideMC = downloadService.pathInsideMiniCloud(cloud.getCloudId(), filePath);
		// The mini-cloud rule decides whether the lookup is limited to the user.
		BackUpImage image = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloud.getCloudId(),
				insideMC ? null : userName, cloud.getCloudName(), filePath, fileName, null, null);
		// A folder record yields null, so a folder path never resolves to a file id.
		return image == null || image.isFolder() ? null : image.getId().toString();
	}

	@Override
	public void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userName,
			HttpServletResponse response, int skipValue, long count, long downloadedCount, Map<String, Long> sentFiles,
			List<FileElement> fileList, boolean officeProduct) {
		// The device is looked up only for office products; other restores pass a null device.
		Device device = officeProduct ? utilService.getDeviceForUUID(cloud.getCloudId(), restoreElement.getDeviceUUID())
				: null;
		try {
			// All files go into one response stream, one part per element through writePart; the
			// LinkedHashMap keeps the header order as inserted.
			OutputStream out = response.getOutputStream();
			for (FileElement element : fileList) {
				// The revision id is preferred and the backup id is used only when the revision id
				// is empty.
				String id = StringUtils.defaultIfEmpty(element.getFileRevisionId(), element.getBackupId());
				Map<String, String> headers = new LinkedHashMap<>();
				headers.put("file-name", element.getFileName());
				headers.put("file-path", element.getFileCompletePath());
				headers.put("syncRevisionId", id);
				headers.put("is-folder", String.valueOf(element.isFolder()));
				// A folder is sent as a header-only part with no body.
				if (element.isFolder()) {
					DownloadServiceImpl.writePart(out, headers, null);
					continue;
				}
				List<StoredChunk> chunks = StringUtils.isEmpty(id) ? null
						: downloadService.storedChunks(cloud, id, device, userName, officeProduct, null);
				// A file without stored content is only logged and skipped, so the client receives
				// fewer parts than fileList holds.
				if (chunks == null) {
					logger.error("sync restore: no stored content for " + element.getFileName() + " (" + id + ")");
					continue;
				}
				File temp = downloadService.materialize(cloud, chunks);
				try {
					// Size and MD5 of the materialized file go into the headers before the body is
					// copied.
					headers.put("file-size", String.valueOf(temp.length()));
					headers.put("fileMD5", MD5Generator.generateMD5OfFile(temp));
					DownloadServiceImpl.writePart(out, headers, body -> FileUtils.copyFile(temp, body));
					// sentFiles maps each sent id to its byte count, e.g. abc to 1048576.
					if (sentFiles != null) {
						sentFiles.put(id, temp.length());
					}
				} finally {
					FileUtils.deleteQuietly(temp);
				}
			}
		} catch (IOException e) {
			throw new BlukryptClientAbortException("sync restore stream broken: " + e.getMessage());
		}
	}

	@Override
	public void downloadFileFromPGForPortal(Cloud cloud, HttpServletResponse response, FileInfo fileInfo, String reqId,
			String cloudName, String deviceId, BackupFile parentFolderBackupFile, boolean intermittantSyncRestore,
			DownloadFileTO downloadFileTO, boolean isFolder) {
		// The bytes come from the gateway's copy described by fileInfo; without it the request
		// fails with 449.
		List<StoredChunk> chunks = downloadService.pgChunks(cloud.getCloudName(), fileInfo);
		if (chunks == null) {
			throw new ParacloudBackupException("file " + (fileInfo == null ? "" : fileInfo.getId()) + " not on the gateway",
					449);
		}
		// For a folder entry only the bytes are written, with no content type, disposition or
		// length headers.
		writeToResponse(cloud, chunks, fileInfo.getFileName(), response, !isFolder);
	}

	@Override
	public boolean downloadFileFromCloudForPortal(Cloud cloud, String cloudName, String deviceId, BackupFile backupFile,
			List<String> cloudBackupfilelst, String backupLocationId, HttpServletResponse response,
			boolean isEncrypted, boolean isResume, String userName, DownloadFileTO downloadFileTO, boolean isFolder) {
		// A record with no user name gets the caller's name; this changes the passed BackupFile.
		if (backupFile != null && StringUtils.isEmpty(backupFile.getUserName())) {
			backupFile.setUserName(userName);
		}
		// Chunks are read as sync unless a DownloadFileTO is given that is not marked sync.
		List<StoredChunk> chunks = downloadService.cloudChunks(cloud, backupFile,
				downloadFileTO == null || downloadFileTO.isSync(), null);
		if (chunks == null) {
			// Nothing stored means nothing is written and false is returned.
			return false;
		}
		writeToResponse(cloud, chunks, backupFile.getFileName(), response, !isFolder);
		if (cloudBackupfilelst != null) {
			// Each chunk's name is added to the caller's list only after the bytes have been
			// written.
			chunks.forEach(chunk -> cloudBackupfilelst.add(chunk.name()));
		}
		return true;
	}

	@Override
	public boolean downloadMailFromPG(Cloud cloud, String backUpLocationId, String deviceId, BackupFile backupFile,
			HttpServletResponse response, boolean isEncrypted, boolean isResume, String backupPath,
			FileInfo fileSearchResult, boolean isFolder, String requestId) {
		List<StoredChunk> chunks = downloadService.pgChunks(cloud.getCloudName(), fileSearchResult);
		if (chunks == null) {
			return false;
		}
		// The mail is served as name.eml, e.g. Hello becomes Hello.eml.
		writeToResponse(cloud, chunks, backupFile.getFileName() + ".eml", response, !isFolder);
		return true;
	}

	@Override
	public void downloadFileFromCloudForPortalForAttachment(Cloud cloud, String cloudName, String deviceId,
			BackUpImage backUpImage, List<String> cloudBackupfilelst, String backupLocationId,
			HttpServletResponse response, boolean isResume, MailAttachment mailAttachment,
			GraphServiceClient<Request> graphClient) {
		byte[] attachment = null;
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), backUpImage.getDeviceUUID());
		// The stored mail is read as an office product with the device of its record.
		List<StoredChunk> chunks = downloadService.storedChunks(cloud, backUpImage.getId().toString(), device,
				backUpImage.getUserName(), true, null);
		if (chunks != null) {
			// mimeAttachment takes the named part out of the stored message bytes.
			attachment = DownloadServiceImpl.mimeAttachment(DownloadServiceImpl.readAll(chunks), mailAttachment.getName());
		}
		// The live mailbox is asked through Graph only when the stored copy gave nothing and the
		// record has an item id; the mailbox is deviceId or else the record's user name.
		if (attachment == null && graphClient != null && StringUtils.isNotEmpty(backUpImage.getOdItemId())) {
			attachment = mailboxAttachment(graphClient, StringUtils.defaultIfEmpty(deviceId, backUpImage.getUserName()),
					backUpImage.getOdItemId(), mailAttachment.getName());
		}
		if (attachment == null) {
			throw new ParacloudBackupException("no attachment " + mailAttachment.getName(), 449);
		}
		try {
			response.setContentType(DownloadServiceImpl.mimeType(mailAttachment.getName()));
			response.setHeader("Content-Disposition",
					DownloadServiceImpl.contentDisposition("", mailAttachment.getName(), false));
			// Content-Length comes from the byte array, which is held fully in memory.
			response.setHeader("Content-Length", String.valueOf(attachment.length));
			response.getOutputStream().write(attachment);
			response.getOutputStream().flush();
		} catch (IOException e) {
			throw new BlukryptClientAbortException("attachment download broken: " + e.getMessage());
		}
		if (cloudBackupfilelst != null) {
			cloudBackupfilelst.add(mailAttachment.getName());
		}
	}

	private static byte[] mailboxAttachment(GraphServiceClient<Request> graphClient, String mailbox, String messageId,
			String name) {
		try {
			// Only the first page is fetched here; later pages are followed through getNextPage
			// below.
			AttachmentCollectionPage page = graphClient.users(mailbox).messages(messageId).attachments().buildRequest()
					.get();
			while (page != null) {
				for (Attachment attachment : page.getCurrentPage()) {
					// Only file attachments are matched, by name ignoring case, and the first
					// match wins.
					if (attachment instanceof FileAttachment && name.equalsIgnoreCase(attachment.name)) {
						return ((FileAttachment) attachment).contentBytes;
					}
				}
				// Paging stops when there is no next page.
				page = page.getNextPage() == null ? null : page.getNextPage().buildRequest().get();
			}
		} catch (Exception e) {
			logger.error("attachment " + name + " of message " + messageId + " not read: " + e.getMessage());
		}
		return null;
	}

	@Override
	public byte[] downloadFromCloudContactsPhotoForPortal(Cloud cloud, String userName, String deviceId,
			BackUpImage backUpImage, List<String> cloudBackupfilelst, String backupLocationId, boolean isEncrypted,
			MailAttachment mailAttachment, GraphServiceClient<Request> graphClient, String reqId) {
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), backUpImage.getDeviceUUID());
		List<StoredChunk> chunks = downloadService.storedChunks(cloud, backUpImage.getId().toString(), device,
				StringUtils.defaultIfEmpty(backUpImage.getUserName(), userName), true, null);
		// Missing content becomes an empty array, so contactPhoto can still try Graph.
		byte[] content = chunks == null ? new byte[0] : DownloadServiceImpl.readAll(chunks);
		byte[] photo = downloadService.contactPhoto(content, backUpImage, graphClient);
		// The MIME part is used as a fallback only when stored content existed.
		if (photo == null && mailAttachment != null && chunks != null) {
			photo = DownloadServiceImpl.mimeAttachment(content, mailAttachment.getName());
		}
		// The result is never null; no photo gives an empty array.
		return photo == null ? new byte[0] : photo;
	}

	private void writeToResponse(Cloud cloud, List<StoredChunk> chunks, String name, HttpServletResponse response,
			boolean withHeaders) {
		File temp = downloadService.materialize(cloud, chunks);
		try {
			if (withHeaders) {
				response.setContentType(DownloadServiceImpl.mimeType(name));
				response.setHeader("Content-Disposition", DownloadServiceImpl.contentDisposition("", name, false));
				// Content-Length is the size of the materialized file that is copied just below.
				response.setHeader("Content-Length", String.valueOf(temp.length()));
			}
			FileUtils.copyFile(temp, response.getOutputStream());
			response.getOutputStream().flush();
		} catch (IOException e) {
			throw new BlukryptClientAbortException("download of " + name + " broken: " + e.getMessage());
		} finally {
			FileUtils.deleteQuietly(temp);
		}
	}

	// ---------------------------------------------------------------- mini clouds

	@Override
	public boolean isPathInsideMC(int cloudId, String path) {
		return downloadService.pathInsideMiniCloud(cloudId, path);
	}

	@Override
	public String getMCName(String path) {
		return DownloadServiceImpl.miniCloudName(path);
	}

	// ---------------------------------------------------------------- Exchange

	@Override
	public boolean inPlaceRestoreForExchangeFromCloud(Cloud cloud, String userName, String mailbox,
			BackupFile backupFile, String folderId, String destCollection, boolean createMailLinkEnabled,
			String graphUserId, boolean restoreLinks, OfficeBackupPolicy policy, String previousItemId,
			boolean removePrevious, boolean inPlace, String path, RestoreEvents restoreEvent) {
		logger.debug("restoring mail " + backupFile.getId() + " of " + userName + " to " + mailbox + " " + path);
		return restoreMail(cloud, userName, mailbox, backupFile, folderId, destCollection, previousItemId,
				removePrevious);
	}

	@Override
	public boolean inPlaceRestoreAttachmentForExchangeFromCloud(Cloud cloud, String userName, String mailbox,
			BackupFile backupFile, String folderId, String destCollection, boolean isLatest, String graphUserId,
			boolean isAttachment, OfficeBackupPolicy policy, String previousItemId, boolean isPortal, boolean isResume,
			String mailFolderPath, boolean pathChanged) {
		logger.debug("restoring mail " + backupFile.getId() + " with its attachments to " + mailFolderPath);
		// removePrevious is false here, so previousItemId is never deleted on this path.
		return restoreMail(cloud, userName, mailbox, backupFile, folderId, destCollection, previousItemId, false);
	}

	/** Saves the backed-up MIME message into the folder through EWS; refreshes the EWS token once on 401. */
	private boolean restoreMail(Cloud cloud, String userName, String mailbox, BackupFile backupFile, String folderId,
			String destCollection, String previousItemId, boolean removePrevious) {
		// Without stored content no EWS call is made.
		byte[] mime = content(cloud, userName, backupFile);
		if (mime == null) {
			return false;
		}
		int cloudId = cloud.getCloudId();
		// At most two attempts; the second runs only after a 401 has made the token refresh.
		for (int attempt = 0; attempt < 2; attempt++) {
			// The token is read again on each attempt, so the retry uses the refreshed one; the
			// service is closed after each attempt.
			try (ExchangeService service = exchangeService(utilService.getEWSToken(cloudId), mailbox)) {
				EmailMessage message = new EmailMessage(service);
				message.setMimeContent(new MimeContent("UTF-8", mime));
				message.setExtendedProperty(new ExtendedPropertyDefinition(PR_MESSAGE_FLAGS, MapiPropertyType.Integer), 1);
				// An empty folderId saves the mail into the Inbox.
				message.save(StringUtils.isEmpty(folderId) ? new FolderId(WellKnownFolderName.Inbox)
						: new FolderId(folderId));
				// The previous copy is removed only after the new one was saved, and a failure
				// there is logged without failing the restore.
				if (removePrevious && StringUtils.isNotEmpty(previousItemId)) {
					try {
						Item.bind(service, new ItemId(previousItemId)).delete(DeleteMode.HardDelete);
					} catch (Exception e) {
						logger.debug("previous item " + previousItemId + " not removed: " + e.getMessage());
					}
				}
				// The id of the saved message is recorded for the backup item; the same id fills
				// both id arguments.
				String newId = message.getId().getUniqueId();
				utilService.updateEwsId(cloudId, backupFile.getId(), newId, newId, destCollection);
				if (removePrevious) {
					utilService.updateLInkGen(backupFile.getId(), destCollection, false);
				}
				return true;
			} catch (Exception e) {
				// A 401 is recognised from the exception text; String.valueOf turns a null message
				// into "null" rather than failing.
				if (attempt == 0 && String.valueOf(e.getMessage()).contains("401")) {
					logger.debug("EWS token refused, refreshing it");
					utilService.updateEWSToken(cloudId);
					continue;
				}
				logger.error("mail " + backupFile.getId() + " not restored to " + mailbox + ": " + e.getMessage());
				return false;
			}
		}
		return false;
	}

	private static ExchangeService exchangeService(String token, String mailbox) throws Exception {
		// The service sends the token as a bearer header, routes by X-AnchorMailbox and acts as
		// the mailbox through impersonation by principal name.
		ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
		service.getHttpHeaders().put("Authorization", "Bearer " + token);
		service.getHttpHeaders().put("X-AnchorMailbox", mailbox);
		service.setUrl(new URI(EWS_URL));
		service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, mailbox));
		return service;
	}

	@Override
	public boolean inPlaceRestoreForContactFromCloud(Cloud cloud, String userName, String mailbox,
			BackupFile backupFile, String destCollection, String previousItemId) {
		// The mailbox is URL-encoded as one path segment; the same is done for events and task
		// lists.
		return createInMailbox(cloud, userName, backupFile, destCollection,
				GRAPH + "/users/" + segment(mailbox) + "/contacts");
	}

	@Override
	public boolean inPlaceRestoreForCalendarFromCloud(Cloud cloud, String userName, String mailbox,
			BackupFile backupFile, String destCollection, String previousItemId, boolean differentDestination) {
		return createInMailbox(cloud, userName, backupFile, destCollection,
				GRAPH + "/users/" + segment(mailbox) + "/events");
	}

	@Override
	public boolean inPlaceRestoreForTasksFromCloud(Cloud cloud, String userName, String mailbox, BackupFile backupFile,
			String destCollection, String previousItemId, boolean differentDestination,
			List<MailAttachment> taskAttachments, String path) {
		// The default To Do list is used when restoring to a different destination or when the
		// record has no list id; otherwise the task goes back into its own list.
		String listId = differentDestination || StringUtils.isEmpty(backupFile.getTaskListId())
				? defaultTaskList(mailbox)
				: backupFile.getTaskListId();
		if (StringUtils.isEmpty(listId)) {
			logger.error("no To Do list to restore task " + backupFile.getId() + " into for " + mailbox);
			return false;
		}
		return createInMailbox(cloud, userName, backupFile, destCollection,
				GRAPH + "/users/" + segment(mailbox) + "/todo/lists/" + segment(listId) + "/tasks");
	}

	/** POSTs the backed-up Graph JSON (without its read-only properties) to the collection; records the new id. */
	private boolean createInMailbox(Cloud cloud, String userName, BackupFile backupFile, String destCollection,
			String collectionUrl) {
		byte[] content = content(cloud, userName, backupFile);
		if (content == null) {
			return false;
		}
		try {
			// The stored content is parsed as UTF-8 JSON; a parse error is caught below and gives
			// false.
			JSONObject item = new JSONObject(new String(content, StandardCharsets.UTF_8));
			// Keys are copied first because entries are removed while iterating; e.g. @odata.etag
			// and id are dropped while subject is kept.
			for (String key : new ArrayList<>(item.keySet())) {
				if (key.startsWith("@odata") || READ_ONLY.contains(key)) {
					item.remove(key);
				}
			}
			JSONObject created = graphJson(Graph.getInstance().getOkHttpClient(),
					new Request.Builder().url(collectionUrl).post(RequestBody.create(item.toString(), JSON)).build());
			if (created == null) {
				return false;
			}
			// The new Graph id is recorded only when the answer carries one and the record has a
			// backup id.
			if (created.has("id") && backupFile.getBackupId() != null) {
				utilService.updateOdItemId(cloud.getCloudId(), backupFile.getBackupId(), created.getString("id"),
						destCollection);
			}
			return true;
		} catch (Exception e) {
			logger.error(backupFile.getFileName() + " not restored to " + collectionUrl + ": " + e.getMessage());
			return false;
		}
	}

	private static String defaultTaskList(String mailbox) {
		try {
			JSONObject lists = graphJson(Graph.getInstance().getOkHttpClient(),
					new Request.Builder().url(GRAPH + "/users/" + segment(mailbox) + "/todo/lists").get().build());
			// A failed call gives an empty array; a missing value array gives null, which the loop
			// condition covers.
			JSONArray values = lists == null ? new JSONArray() : lists.optJSONArray("value");
			for (int i = 0; values != null && i < values.length(); i++) {
				// The list whose wellknownListName is defaultList, in any letter case, is taken.
				if ("defaultList".equalsIgnoreCase(values.getJSONObject(i).optString("wellknownListName"))) {
					return values.getJSONObject(i).optString("id");
				}
			}
		} catch (IOException e) {
			logger.error("To Do lists of " + mailbox + " not read: " + e.getMessage());
		}
		return null;
	}

	/** The JSON answer of a successful Graph call, null (logged) otherwise. */
	private static JSONObject graphJson(OkHttpClient client, Request request) throws IOException {
		try (Response response = client.newCall(request).execute()) {
			// The body is read before the status check so that a failure can be logged with it.
			String body = response.body() == null ? "" : response.body().string();
			if (!response.isSuccessful()) {
				logger.error(request.method() + " " + request.url() + " answered " + response.code() + " " + body);
				return null;
			}
			// A successful empty body gives an empty object rather than null, so callers treat it
			// as success.
			return body.isEmpty() ? new JSONObject() : new JSONObject(body);
		}
	}

	/** The backed-up bytes of the item (its device looked up from the record), null when nothing is stored. */
	private byte[] content(Cloud cloud, String userName, BackupFile backupFile) {
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), backupFile.getDeviceUUID());
		// The record's own user name is preferred; the caller's name is used only when it is
		// empty.
		List<StoredChunk> chunks = downloadService.storedChunks(cloud, backupFile.getId(), device,
				StringUtils.defaultIfEmpty(backupFile.getUserName(), userName), true, null);
		if (chunks == null) {
			logger.error("no stored content for " + backupFile.getId() + " (" + backupFile.getFileName() + ")");
			return null;
		}
		return DownloadServiceImpl.readAll(chunks);
	}

	// ---------------------------------------------------------------- OneDrive and SharePoint

	@Override
	public boolean inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileInfo,
			String destinationPath, String driveUserName, OfficeBackupPolicy policy, boolean isResume, boolean isFolder,
			String requestId) {
		// This overload has no drive id and no C2C flag, so the user's own OneDrive is found
		// through the MS app.
		String rootUrl = driveRoot(cloud, null, driveUserName, false);
		// uploadBack returns the bytes written, so anything above 0 means the restore worked.
		return rootUrl != null && uploadBack(cloud, backupFile, fileInfo, false, rootUrl, destinationPath) > 0;
	}

	@Override
	public boolean inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileInfo,
			String destinationPath, String driveUserName, String driveId, boolean c2cRestore,
			OfficeBackupPolicy policy, boolean restoreLinks, boolean isEncrypted, boolean inPlace,
			CompletionService<BackupFile> completionService, AtomicInteger submitted, RestoreEvents restoreEvent) {
		// With a pool the answer is true as soon as the work is submitted; the real outcome comes
		// from the pool's result.
		String rootUrl = driveRoot(cloud, driveId, driveUserName, c2cRestore);
		return rootUrl != null && restoreOrSubmit(completionService, submitted, backupFile,
				() -> uploadBack(cloud, backupFile, fileInfo, c2cRestore, rootUrl, destinationPath));
	}

	@Override
	public boolean inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile, String destinationPath,
			String driveUserName, OfficeBackupPolicy policy, boolean isResume, boolean isFolder) {
		String rootUrl = driveRoot(cloud, null, driveUserName, false);
		return rootUrl != null && uploadBack(cloud, backupFile, null, false, rootUrl, destinationPath) > 0;
	}

	@Override
	public boolean inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile, String destinationPath,
			String driveUserName, String driveOrSiteId, boolean c2cRestore, String target,
			CompletionService<BackupFile> completionService, String listId, boolean inPlace, String sourceDriveId,
			boolean singleFileRestore, boolean folderRestore, String restoreFolder, AtomicInteger submitted,
			RestoreEvents restoreEvent) {
		// For target SP, matched ignoring case, driveOrSiteId is taken as the site id and listId
		// picks the library.
		if ("SP".equalsIgnoreCase(target)) {
			// SharePoint items are counted by the caller from the answer, so they are restored right away
			return uploadBack(cloud, backupFile, null, false, siteRoot(driveOrSiteId, listId), destinationPath) > 0;
		}
		String rootUrl = driveRoot(cloud, driveOrSiteId, driveUserName, c2cRestore);
		return rootUrl != null && restoreOrSubmit(completionService, submitted, backupFile,
				() -> uploadBack(cloud, backupFile, null, c2cRestore, rootUrl, destinationPath));
	}

	@Override
	public boolean inPlaceRestoreForSPFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileInfo,
			String destinationPath, String userName, String siteId, String listId, boolean isFolder, boolean isResume,
			boolean isEncrypted, String requestId) {
		return uploadBack(cloud, backupFile, fileInfo, false, siteRoot(siteId, listId), destinationPath) > 0;
	}

	@Override
	public boolean inPlaceRestoreForSPFromCloud(Cloud cloud, BackupFile backupFile, String destinationPath,
			String userName, String siteId, String listId, boolean isFolder, boolean isResume, boolean isEncrypted,
			String requestId) {
		return uploadBack(cloud, backupFile, null, false, siteRoot(siteId, listId), destinationPath) > 0;
	}

	/**
	 * One deferred upload that returns the bytes written, or 0 when it failed.
	 */
	interface Upload {
		long run();
	}

	/**
	 * With a pool: submits the upload (its result names the file and its size when it worked, an empty name
	 * when not) and counts it; else uploads now.
	 */
	private static boolean restoreOrSubmit(CompletionService<BackupFile> pool, AtomicInteger submitted,
			BackupFile backupFile, Upload upload) {
		// Without a pool the upload runs on the calling thread.
		if (pool == null) {
			return upload.run() > 0;
		}
		pool.submit(() -> {
			// A BackupFile is returned even on failure; its name is left unset and its size is not
			// set.
			BackupFile done = new BackupFile();
			long size = upload.run();
			if (size > 0) {
				done.setFileName(backupFile.getFileName());
				done.setSizeInBytes(size);
			}
			return done;
		});
		// The counter tells the caller how many results to take from the pool.
		if (submitted != null) {
			submitted.incrementAndGet();
		}
		return true;
	}

	private static String siteRoot(String siteId, String listId) {
		// E.g. site s1 and list l1 give GRAPH/sites/s1/lists/l1/drive/root.
		return GRAPH + "/sites/" + segment(siteId) + "/lists/" + segment(listId) + "/drive/root";
	}

	/** The root of the given drive, else of the user's OneDrive; null when that cannot be found. */
	private String driveRoot(Cloud cloud, String driveId, String userName, boolean c2c) {
		String drive = StringUtils.isNotEmpty(driveId) ? driveId : driveOf(cloud, userName, c2c);
		// The drive id is encoded as one path segment, e.g. GRAPH/drives/d1/root.
		return drive == null ? null : GRAPH + "/drives/" + segment(drive) + "/root";
	}

	/** The OneDrive of the user (MS app or C2C app), null when it cannot be found. */
	private String driveOf(Cloud cloud, String userName, boolean c2c) {
		User user = utilService.getUserInfoByName(cloud.getCloudId(), userName);
		String email = user == null ? userName
				: StringUtils.firstNonEmpty(user.getDestOdbLoginId(), user.getOdbLoginId(), user.getEmailId(), userName);
		String driveId = c2c ? OneDriveUtil.getDriveForC2CUser(cloud.getCloudId(), email)
				: OneDriveUtil.getDriveForUser(cloud.getCloudId(), email);
		// A value of exactly three digits is rejected just like null.
		if (driveId == null || driveId.matches("\\d{3}")) {
			logger.error("no OneDrive for " + email + " (" + driveId + ")");
			return null;
		}
		return driveId;
	}

	/** Uploads the backed-up file under destinationPath of the drive root; the bytes written, 0 when it failed. */
	private long uploadBack(Cloud cloud, BackupFile backupFile, FileInfo fileInfo, boolean c2c, String rootUrl,
			String destinationPath) {
		// The gateway copy described by fileInfo is tried first, then the stored cloud chunks of
		// the record.
		List<StoredChunk> chunks = downloadService.pgChunks(cloud.getCloudName(), fileInfo);
		if (chunks == null) {
			Device device = utilService.getDeviceForUUID(cloud.getCloudId(), backupFile.getDeviceUUID());
			chunks = downloadService.storedChunks(cloud, backupFile.getId(), device, backupFile.getUserName(), true,
					null);
		}
		if (chunks == null) {
			logger.error("no stored content for " + backupFile.getId() + " (" + backupFile.getFileName() + ")");
			return 0;
		}
		File temp = null;
		try {
			// Materializing inside the try lets the finally block delete the file; if
			// materializing fails, temp stays null and deleteQuietly ignores it.
			temp = downloadService.materialize(cloud, chunks);
			// C2C restores use the C2C app's client; all others use the Graph singleton.
			OkHttpClient client = c2c ? C2CGraphClient.getInstance().getOkHttpClient()
					: Graph.getInstance().getOkHttpClient();
			// %20 is turned back into a space so that encoding below does not give %2520.
			String path = StringUtils.defaultString(destinationPath).replace("%20", " ");
			// The path is split on /, empty parts are dropped and each part is encoded; e.g. a
			// path A B with file x.txt gives A%20B/x.txt.
			String itemPath = Arrays.stream(DownloadServiceImpl.join(path, backupFile.getFileName()).split("/"))
					.filter(StringUtils::isNotEmpty).map(SyncDownloadServiceImpl::segment)
					.collect(Collectors.joining("/"));
			// Graph path addressing: rootUrl:/A%20B/x.txt: names the item relative to the root.
			String itemUrl = rootUrl + ":/" + itemPath + ":";
			// A file of exactly 4,000,000 bytes still goes in one PUT.
			JSONObject item = temp.length() <= SIMPLE_UPLOAD_LIMIT
					? graphJson(client, new Request.Builder().url(itemUrl + "/content")
							.put(RequestBody.create(temp, MediaType.get("application/octet-stream"))).build())
					: uploadInSlices(client, itemUrl, temp);
			if (item == null) {
				return 0;
			}
			logger.debug(backupFile.getFileName() + " restored as " + item.optString("id") + " under " + rootUrl);
			// Math.max makes an empty file count as restored, since callers test for a value above
			// 0.
			return Math.max(temp.length(), 1);
		} catch (IOException | RuntimeException e) {
			logger.error(backupFile.getFileName() + " not restored to " + rootUrl + ": " + e.getMessage());
			return 0;
		} finally {
			FileUtils.deleteQuietly(temp);
		}
	}

	/** Upload session for large files: slices PUT with Content-Range to the session URL (no Graph token). */
	private static JSONObject uploadInSlices(OkHttpClient client, String itemUrl, File file) throws IOException {
		// conflictBehavior replace makes the session overwrite an item that already exists at the
		// path.
		JSONObject session = graphJson(client, new Request.Builder().url(itemUrl + "/createUploadSession")
				.post(RequestBody.create(
						new JSONObject().put("item", new JSONObject().put("@microsoft.graph.conflictBehavior", "replace"))
								.toString(), JSON))
				.build());
		if (session == null || !session.has("uploadUrl")) {
			return null;
		}
		OkHttpClient plain = new OkHttpClient();
		long total = file.length();
		JSONObject last = null;
		byte[] slice = new byte[UPLOAD_SLICE];
		try (InputStream in = new FileInputStream(file)) {
			for (long offset = 0; offset < total;) {
				// IOUtils.read fills the whole buffer unless the file ends first.
				int read = IOUtils.read(in, slice);
				// Content-Range bounds are inclusive; e.g. a total of 7,000,000 gives 0-3276799,
				// 3276800-6553599 and 6553600-6999999 (446,400 bytes).
				last = graphJson(plain, new Request.Builder().url(session.getString("uploadUrl"))
						.header("Content-Range", "bytes " + offset + "-" + (offset + read - 1) + "/" + total)
						.put(RequestBody.create(Arrays.copyOf(slice, read), MediaType.get("application/octet-stream")))
						.build());
				if (last == null) {
					return null;
				}
				offset += read;
			}
		}
		// The answer to the last slice is returned, which describes the finished item.
		return last;
	}

	private static String segment(String value) {
		// URLEncoder writes spaces as +, which are replaced by %20 for URL paths; a literal + was
		// already encoded as %2B, and null becomes empty.
		return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8).replace("+", "%20");
	}
}
