/*
 * Every read goes through storedChunks, which prefers the chunk files still on this gateway and
 * falls back to the cloud copy. It returns StoredChunk openers that open, download and gunzip only
 * when called. Callers either stream the chunks directly (agent restore by chunks, ZIP entries) or
 * join them with materialize into a temporary file that the caller must delete. The agent restore
 * gathers items for all elements, pages them by RESTORE_PAGE_SIZE, writes each as a Base64 part
 * with writePart, and records sent paths in sentFiles so a repeated call skips them. PST exports
 * write each mail as an .eml file under a work folder, which createPstLatest then packs and
 * removes.
 */
package com.pg.service.impl;

import com.pg.controller.Graph;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.encryption.service.impl.FileEncryptionServiceImpl;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.pst.PstWriter;
import com.pg.service.DownloadService;
import com.pg.service.GoogleDriveService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncUploadService;
import com.zallavia.helper.clamavhelper.CheckClamAV;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.microsoft.graph.requests.GraphServiceClient;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads back what the upload side stored: the chunk files of a FileInfo queued on this gateway
 * (uuid/batch/chunk/name under the cloud's upload path, {@code PCHelperConstant.getPropertyFileValueDefaultUploadPath},
 * or under the cloud's sync upload path, {@code getPropertyFileValueDefaultSyncUploadPath}, for sync)
 * or the chunks of the cloud copy, and writes the file, folder (ZIP), restore stream or PST from them.
 */
@Service
public class DownloadServiceImpl implements DownloadService {

	private static final Logger logger = LogManager.getLogger(DownloadServiceImpl.class);

	/** Delimiter line opening each part of the agent restore stream (boundary "--PARABLUEOF"). */
	static final String PART_DELIMITER = "\r\n----PARABLUEOF\r\n";
	/**
	 * Root of the per-user download folders. downloadsFile appends the lower-cased user name and
	 * refuses names that resolve outside this root.
	 */
	static final String DOWNLOADS_FOLDER = "/zallavia/Downloads/";
	/**
	 * Items per restore page: page n covers items n*100 to n*100+99 of the gathered list.
	 */
	static final int RESTORE_PAGE_SIZE = 100;
	/**
	 * Compared ignoring case to mark deleted images in restore headers and to leave them out of
	 * PST exports.
	 */
	static final String DELETED = "DELETED";
	/**
	 * Base of the item-content URL used when a chunk has a Graph file id but no encoded name.
	 */
	private static final String GRAPH = "https://graph.microsoft.com/v1.0";
	/** The unique key SyncCloudUploadServiceImpl encrypts sync chunks with. */
	private static final String SYNC_UNIQUE_KEY = "SYNC_UNIQUE_KEY_PLACEHOLDER";

	@Autowired
	private UtilService utilService;
	@Autowired
	private GoogleDriveService googleDriveService;
	@Autowired
	private SyncUploadService syncUploadService;
	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	/** One stored chunk of a file, opened already decoded (gunzipped when stored compressed). */
	public record StoredChunk(String name, IOSupplier<InputStream> opener) {
	}

	/** One image of the restore stream; version marks one of all versions of a file. */
	record RestoreItem(BackUpImage image, Device device, boolean version) {
	}

	/** What one agent restore call asks for beyond the elements. */
	static final class RestoreOptions {
		boolean encode;
		boolean includeDeleted;
		/**
		 * Restricts the walk under a folder or path to its direct children.
		 */
		boolean immediateOnly;
		/**
		 * Sends each stored chunk as its own part instead of one joined file; it is ignored when
		 * scan is set.
		 */
		boolean byChunks;
		/**
		 * Joins the content into a temporary file and checks it for infection before sending.
		 */
		boolean scan;
		/**
		 * Reads sync records, which storedChunks gets as backup = false.
		 */
		boolean sync;
		/**
		 * Empty means no point-in-time limit.
		 */
		String restoreTill = "";
		/**
		 * When set, it is put in front of each image's device path in the file-path header.
		 */
		String destinationPath = "";
	}

	// ---------------------------------------------------------------- agent restore stream

	@Override
	public long restoreFilesFromCloud(Cloud cloud, List<RestoreElement> restoreElementList, String userName,
			HttpServletResponse response, int skipValue, long count, long downloadedCount,
			Map<String, Long> sentFiles, boolean encode, String pointInTime) {
		RestoreOptions options = new RestoreOptions();
		// This variant sets only encoding and the point in time, so deleted images are left out
		// and folders are walked to full depth.
		options.encode = encode;
		options.restoreTill = StringUtils.defaultString(pointInTime);
		return restore(cloud, restoreElementList, response, skipValue, downloadedCount, sentFiles, options);
	}

	@Override
	public long restoreFilesFromCloudNew(Cloud cloud, List<RestoreElement> restoreElementList, String userName,
			HttpServletResponse response, int skipValue, long count, long downloadedCount, Map<String, Long> sentFiles,
			String pointInTime, boolean encode, String destinationPath, boolean isRestoreDeleted,
			boolean skipFolderCheckForParentRestore, String requestId) {
		RestoreOptions options = new RestoreOptions();
		options.encode = encode;
		options.restoreTill = StringUtils.defaultString(pointInTime);
		options.destinationPath = StringUtils.defaultString(destinationPath);
		options.includeDeleted = isRestoreDeleted;
		logger.debug(requestId + " restore to " + destinationPath);
		return restore(cloud, restoreElementList, response, skipValue, downloadedCount, sentFiles, options);
	}

	@Override
	public long restoreFilesFromCloudNew1(Cloud cloud, List<RestoreElement> restoreElementList, String userName,
			HttpServletResponse response, int skipValue, long count, long downloadedCount, Map<String, Long> sentFiles,
			String immediateFolderLevel, boolean encode, String pointInTime, boolean restoreDeleted, boolean isSync,
			boolean scanRestoreFiles, String requestId) {
		RestoreOptions options = new RestoreOptions();
		options.encode = encode;
		// This variant always streams by chunks and reads immediateFolderLevel as the text "true",
		// in any case, to walk only one level.
		options.byChunks = true;
		options.immediateOnly = Boolean.parseBoolean(immediateFolderLevel);
		options.restoreTill = StringUtils.defaultString(pointInTime);
		options.includeDeleted = restoreDeleted;
		options.sync = isSync;
		options.scan = scanRestoreFiles;
		return restore(cloud, restoreElementList, response, skipValue, downloadedCount, sentFiles, options);
	}

	/**
	 * Writes one page of parts after the header line the controller wrote. Returns -1 when nothing is
	 * left after this page (a backupId restore is always one pass), else the number of items sent so far.
	 */
	private long restore(Cloud cloud, List<RestoreElement> elements, HttpServletResponse response, int skipValue,
			long downloadedCount, Map<String, Long> sentFiles, RestoreOptions options) {
		// Items from all elements are gathered before paging, so page bounds run across elements.
		List<RestoreItem> items = new ArrayList<>();
		boolean onePass = false;
		for (RestoreElement element : elements) {
			Device device = utilService.getDeviceForUUID(cloud.getCloudId(), element.getDeviceUUID());
			// Elements whose device is unknown are skipped without error.
			if (device == null) {
				logger.error("restore: no device " + element.getDeviceUUID());
				continue;
			}
			// In backupId mode the ids are comma-separated, and everything found is written in
			// this one call whatever skipValue is.
			if (StringUtils.isNotEmpty(element.getBackupId())) {
				onePass = true;
				for (String id : element.getBackupId().split(",")) {
					BackUpImage image = utilService.getBackupImageFile(cloud.getCloudId(), id.trim(), device);
					if (image == null) {
						logger.error("restore: no backup " + id + " on device " + element.getDeviceUUID());
						continue;
					}
					// A folder is sent first, then what collect returns under it, parents before
					// children; the whole sub-tree is included unless immediateOnly is set.
					if (image.isFolder()) {
						items.add(new RestoreItem(image, device, false));
						for (BackUpImage child : collect(cloud, device, fullPath(image), options.restoreTill,
								options.includeDeleted, !options.immediateOnly)) {
							items.add(new RestoreItem(child, device, false));
						}
					} else if (element.isDownloadAllVersions()) {
						// Each version becomes a version item; the selected image itself is sent
						// only as one of them.
						for (BackUpImage version : utilService.getAllVersionsFromBackupImage(cloud.getCloudId(),
								image.getDevicePath(), image.getFileName(), device)) {
							items.add(new RestoreItem(version, device, true));
						}
					} else {
						items.add(new RestoreItem(image, device, false));
					}
				}
				// An element with backup ids is not also walked by path.
				continue;
			}
			String path = StringUtils.defaultString(element.getDevicePath());
			// Path mode walks devicePath, or devicePath/fileName when a file name is given, with
			// the point-in-time and deleted filters applied.
			List<BackUpImage> under = collect(cloud, device, StringUtils.isEmpty(element.getFileName()) ? path
					: join(path, element.getFileName()), options.restoreTill, options.includeDeleted,
					!options.immediateOnly);
			// When that walk finds nothing and a file name was given, the file's latest version up
			// to restoreTill is sent. Example: versions at 100, 200 and 300 with restoreTill "250"
			// send the one at 200.
			if (under.isEmpty() && StringUtils.isNotEmpty(element.getFileName())) {
				BackUpImage latest = latestVersion(cloud, device, path, element.getFileName(), options.restoreTill);
				if (latest != null) {
					under.add(latest);
				}
			}
			// Sorting by full path keeps each element's items in the same order on every call, so
			// a page number keeps selecting the same items while the data is unchanged.
			under.sort(Comparator.comparing(DownloadServiceImpl::fullPath));
			for (BackUpImage image : under) {
				items.add(new RestoreItem(image, device, false));
			}
		}
		// Example: 250 items with skipValue 2 give 200..250, and skipValue 3 gives an empty page.
		// In one-pass mode all items are written.
		int from = onePass ? 0 : Math.min(items.size(), skipValue * RESTORE_PAGE_SIZE);
		int to = onePass ? items.size() : Math.min(items.size(), from + RESTORE_PAGE_SIZE);
		long sent = 0;
		for (RestoreItem item : items.subList(from, to)) {
			BackUpImage image = item.image();
			// Version items add "@id", so versions of one path are not taken for each other.
			String key = fullPath(image) + (item.version() ? "@" + image.getId() : "");
			// Items already in sentFiles are skipped and not counted.
			if (sentFiles != null && sentFiles.containsKey(key)) {
				continue;
			}
			// Only items actually written are counted and recorded in sentFiles.
			if (writeRestoreItem(cloud, item.device(), image, item.version(), response, options)) {
				sent++;
				if (sentFiles != null) {
					sentFiles.put(key, image.getLastServerModifiedTime());
				}
			}
		}
		logger.debug("restore page " + skipValue + ": " + sent + " of " + items.size() + " items sent");
		// Example: 250 items, page 1 with all 100 written and downloadedCount 100 return 200; page
		// 2 reaches the end and returns -1.
		return onePass || to >= items.size() ? -1 : downloadedCount + sent;
	}

	private boolean writeRestoreItem(Cloud cloud, Device device, BackUpImage image, boolean version,
			HttpServletResponse response, RestoreOptions options) {
		// Insertion order is the order the header lines are written in.
		Map<String, String> headers = new LinkedHashMap<>();
		String filePath = StringUtils.isEmpty(options.destinationPath) ? StringUtils.defaultString(image.getDevicePath())
				: join(options.destinationPath, image.getDevicePath());
		// With encode set, the name and path are Base64 of their UTF-8 bytes, and a
		// header-encoding line tells the client so.
		headers.put("file-name", options.encode ? encode(image.getFileName()) : image.getFileName());
		headers.put("file-path", options.encode ? encode(filePath) : filePath);
		if (options.encode) {
			headers.put("header-encoding", "base64");
		}
		headers.put("backupId", String.valueOf(image.getId()));
		headers.put("deviceUUID", image.getDeviceUUID());
		headers.put("modified", String.valueOf(image.getLastServerModifiedTime()));
		headers.put("is-folder", String.valueOf(image.isFolder()));
		headers.put("isDeleted", String.valueOf(DELETED.equalsIgnoreCase(image.getStatus())));
		// Version items repeat their modified time as the version header.
		if (version) {
			headers.put("version", String.valueOf(image.getLastServerModifiedTime()));
		}
		try {
			OutputStream out = response.getOutputStream();
			// A folder part has headers only and no body.
			if (image.isFolder()) {
				writePart(out, headers, null);
				return true;
			}
			// The device is non-null here because restore skips unknown devices; the sync option
			// switches storedChunks to sync records.
			List<StoredChunk> chunks = storedChunks(cloud, image.getId().toString(), device, device.getUserName(),
					!options.sync, null);
			if (chunks == null) {
				logger.error("restore: no stored content for " + image.getId());
				return false;
			}
			// The content is sent decompressed, because the StoredChunk openers gunzip it.
			headers.put("isCompressed", "false");
			// In chunk mode every part repeats all headers and adds the 1-based chunk number and
			// total. With chunks a, b, c there are three parts numbered 1 to 3, each with
			// total-chunks 3 and fileChunkNames "a,b,c". Size and MD5 come from the image record.
			if (options.byChunks && !options.scan) {
				List<String> names = chunks.stream().map(StoredChunk::name).collect(Collectors.toList());
				headers.put("isAChunkFile", "true");
				headers.put("fileChunkNames", String.join(",", names));
				headers.put("file-size", String.valueOf(image.getSizeInBytes()));
				headers.put("fileMD5", image.getMd5Checksum());
				for (int i = 0; i < chunks.size(); i++) {
					StoredChunk chunk = chunks.get(i);
					headers.put("chunkFileName", chunk.name());
					headers.put("chunk-number", String.valueOf(i + 1));
					headers.put("total-chunks", String.valueOf(chunks.size()));
					// A chunk is opened, and a cloud chunk downloaded, only when its part is
					// written.
					writePart(out, headers, body -> {
						try (InputStream in = chunk.opener().get()) {
							IOUtils.copyLarge(in, body);
						}
					});
				}
				return true;
			}
			// Otherwise the whole content is joined into a temporary file, which is deleted in the
			// finally block on every path.
			File temp = materialize(cloud, chunks);
			try {
				// An infected file gets response status 451 and counts as not sent.
				if (options.scan && CheckClamAV.isFileInfected(temp)) {
					logger.error("restore: " + image.getFileName() + " is infected, not sent");
					response.setStatus(451);
					return false;
				}
				// The size comes from the joined content. The MD5 is the stored checksum, computed
				// from the content only when none is stored.
				headers.put("file-size", String.valueOf(temp.length()));
				headers.put("fileMD5", StringUtils.isEmpty(image.getMd5Checksum()) ? MD5Generator.generateMD5OfFile(temp)
						: image.getMd5Checksum());
				writePart(out, headers, body -> FileUtils.copyFile(temp, body));
			} finally {
				FileUtils.deleteQuietly(temp);
			}
			return true;
		} catch (ParacloudBackupException e) {
			// Content that cannot be read skips only this item.
			logger.error("restore: " + image.getId() + " could not be read: " + e.getMessage());
			return false;
		} catch (IOException e) {
			// An IOException, whether writing the response or reading a chunk in chunk mode, ends
			// the whole restore.
			throw new BlukryptClientAbortException("restore stream broken: " + e.getMessage());
		}
	}

	public interface PartBody {
		void writeTo(OutputStream out) throws IOException;
	}

	/** A part: delimiter line, "key: value" lines, an empty line, then the Base64 body. */
	public static void writePart(OutputStream out, Map<String, String> headers, PartBody body) throws IOException {
		StringBuilder head = new StringBuilder(PART_DELIMITER);
		// Null values become empty, and CR or LF become spaces so a value cannot add header lines:
		// "a\r\nb" is written as "a  b".
		headers.forEach((key, value) -> head.append(key).append(": ")
				.append(StringUtils.defaultString(value).replaceAll("[\r\n]", " ")).append("\r\n"));
		// The empty line ends the headers.
		head.append("\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		if (body != null) {
			// A line length of 0 gives Base64 without line breaks. The close shield lets the
			// encoder be closed without closing the response stream.
			Base64OutputStream base64 = new Base64OutputStream(CloseShieldOutputStream.wrap(out), true, 0, null);
			body.writeTo(base64);
			// Closing writes the last partial group and its padding; without it the body would be
			// cut short.
			base64.close();
		}
		out.flush();
	}

	@Override
	public long countOfFilesToDownload(int count, RestoreElement restoreElement, String cloudName) {
		// Always uses cloud 1, whatever cloudName says.
		Cloud cloud = utilService.getCloud(1);
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), restoreElement.getDeviceUUID());
		String path = StringUtils.isEmpty(restoreElement.getFileName()) ? restoreElement.getDevicePath()
				: join(restoreElement.getDevicePath(), restoreElement.getFileName());
		// Counts the files, not folders, of the whole sub-tree, without deleted images or a time
		// limit, and adds them to the running count.
		long files = collect(cloud, device, StringUtils.defaultString(path), "", false, true).stream()
				.filter(image -> !image.isFolder()).count();
		return count + files;
	}

	// ---------------------------------------------------------------- portal downloads

	@Override
	public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFile, Cloud cloud, String cloudName,
			HttpServletResponse response, String browserType, boolean isView) {
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), downloadFile.getDeviceUUID());
		// An empty backup id is treated as not found.
		BackUpImage image = StringUtils.isEmpty(downloadFile.getBackupID()) ? null
				: utilService.getBackupImageFile(cloud.getCloudId(), downloadFile.getBackupID(), device);
		if (image == null || image.isFolder()) {
			throw new ParacloudBackupException("no backed-up file " + downloadFile.getBackupID(), 449);
		}
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setFileName(image.getFileName());
		downloadTO.setFilePath(image.getDevicePath());
		downloadTO.setMd5(image.getMd5Checksum());
		// For sync files the answer says whether the path lies in a mini cloud and gives that mini
		// cloud's name.
		if (downloadFile.isSync()) {
			downloadTO.setPathInsideMC(pathInsideMiniCloud(cloud.getCloudId(), image.getDevicePath()));
			downloadTO.setMcName(downloadTO.isPathInsideMC() ? miniCloudName(image.getDevicePath()) : null);
		}
		// A quarantined file returns its metadata with status 451 and no content.
		if (image.isFileInfected()) {
			logger.error(image.getFileName() + " is quarantined, not downloaded");
			if (response != null) {
				response.setStatus(451);
			}
			return downloadTO;
		}
		// Reads as the device's user, or as the requested user when the device is unknown.
		String owner = device != null ? device.getUserName() : downloadFile.getUserName();
		List<StoredChunk> chunks = storedChunks(cloud, image.getId().toString(), device, owner,
				!downloadFile.isSync(), null);
		if (chunks == null) {
			throw new ParacloudBackupException("no stored content for " + image.getId(), 449);
		}
		File temp = materialize(cloud, chunks);
		try {
			String name = image.getFileName();
			// With an attachment name, the file is parsed as a MIME message; only the named part
			// is kept, and the download takes the part's name.
			if (StringUtils.isNotEmpty(downloadFile.getAttachName())) {
				byte[] attachment = mimeAttachment(FileUtils.readFileToByteArray(temp), downloadFile.getAttachName());
				if (attachment == null) {
					throw new ParacloudBackupException("no attachment " + downloadFile.getAttachName(), 449);
				}
				FileUtils.writeByteArrayToFile(temp, attachment);
				name = downloadFile.getAttachName();
				downloadTO.setFileName(name);
			}
			downloadTO.setSize(temp.length());
			downloadTO.setMimeType(mimeType(name));
			// Without a response, or when asked, the file is moved into the Downloads folder of
			// actionBy (else the owner), and its path is returned instead of the bytes.
			if (response == null || downloadFile.isMoveToDownloads()) {
				File target = downloadsFile(StringUtils.defaultIfEmpty(downloadFile.getActionBy(), owner), name);
				Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				downloadTO.setPath(target.getAbsolutePath());
				return downloadTO;
			}
			response.setContentType(downloadTO.getMimeType());
			// The name is percent-encoded in the browser-specific form from contentDisposition.
			response.setHeader("Content-Disposition", contentDisposition(browserType, name, isView));
			response.setHeader("Content-Length", String.valueOf(temp.length()));
			response.setHeader("file-size", String.valueOf(temp.length()));
			response.setHeader("fileMD5", image.getMd5Checksum());
			FileUtils.copyFile(temp, response.getOutputStream());
			response.getOutputStream().flush();
			return downloadTO;
		} catch (IOException e) {
			throw new BlukryptClientAbortException("download of " + image.getId() + " broken: " + e.getMessage());
		} finally {
			// Runs after a stream, a move or a failure; after a move there is nothing left to
			// delete.
			FileUtils.deleteQuietly(temp);
		}
	}

	@Override
	public DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud,
			HttpServletResponse response, String browserType, boolean includeDeleted, boolean folderSearch) {
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), downloadFile.getDeviceUUID());
		List<BackUpImage> roots = new ArrayList<>();
		// Comma-separated ids; blank and unknown ids are skipped.
		for (String id : StringUtils.defaultString(downloadFile.getBackupID()).split(",")) {
			BackUpImage image = StringUtils.isBlank(id) ? null
					: utilService.getBackupImageFile(cloud.getCloudId(), id.trim(), device);
			if (image != null) {
				roots.add(image);
			}
		}
		if (roots.isEmpty()) {
			throw new ParacloudBackupException("nothing to download for " + downloadFile.getBackupID(), 449);
		}
		List<BackUpImage> entries = new ArrayList<>();
		// Each root is followed by its whole sub-tree, while a file root stands alone.
		for (BackUpImage root : roots) {
			entries.add(root);
			if (root.isFolder()) {
				entries.addAll(collect(cloud, device, fullPath(root), "", includeDeleted, true));
			}
		}
		// The requested name, else the first root's name, plus ".zip".
		String zipName = StringUtils.defaultIfEmpty(downloadFile.getFileName(), roots.get(0).getFileName()) + ".zip";
		String owner = device != null ? device.getUserName() : downloadFile.getUserName();
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setFileName(zipName);
		downloadTO.setFilePath(downloadFile.getFilePath());
		downloadTO.setMimeType("application/zip");
		try {
			boolean toDownloads = response == null || downloadFile.isMoveToDownloads();
			File target = toDownloads ? downloadsFile(StringUtils.defaultIfEmpty(downloadFile.getActionBy(), owner),
					zipName) : null;
			// Headers are set only when no Content-Disposition has been set yet.
			if (!toDownloads && response.getHeader("Content-Disposition") == null) {
				response.setContentType("application/octet-stream");
				response.setHeader("Content-Disposition", contentDisposition(browserType, zipName, false));
			}
			// The close shield keeps the response open when the ZIP stream closes. Closing the ZIP
			// stream writes its central directory, so it must finish before the path is reported.
			try (OutputStream out = toDownloads ? new FileOutputStream(target)
					: CloseShieldOutputStream.wrap(response.getOutputStream());
					ZipOutputStream zip = new ZipOutputStream(out)) {
				// Entry names are relative to the first root's device path unless folderSearch
				// keeps full paths. With base "/docs", "/docs/a/x.txt" becomes "a/x.txt".
				downloadTO.setSize(zipImages(cloud, device, owner, entries,
						StringUtils.defaultString(roots.get(0).getDevicePath()), folderSearch, zip));
			}
			if (target != null) {
				downloadTO.setPath(target.getAbsolutePath());
			}
			return downloadTO;
		} catch (IOException e) {
			throw new BlukryptClientAbortException("zip download broken: " + e.getMessage());
		}
	}

	@Override
	public DownloadTO restoreFolderForPortal(Cloud cloud, String cloudName, String deviceId, String folderPath,
			String restoreToPath, String restorePassword, String isDeleted, String isFolderExist, String userId,
			boolean isUpdate, HttpServletResponse response, String userName) {
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceId);
		// isDeleted is read as the text "true", in any case, to include deleted images.
		List<BackUpImage> entries = collect(cloud, device, folderPath, "", Boolean.parseBoolean(isDeleted), true);
		// The last path segment names the ZIP: "/home/u/docs" gives "docs.zip", and "/" gives
		// "download.zip".
		String zipName = StringUtils.defaultIfEmpty(FilenameUtils.getName(folderPath), "download") + ".zip";
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", contentDisposition("", zipName, false));
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setFileName(zipName);
		downloadTO.setFilePath(folderPath);
		try (ZipOutputStream zip = new ZipOutputStream(CloseShieldOutputStream.wrap(response.getOutputStream()))) {
			downloadTO.setSize(zipImages(cloud, device, userName, entries, folderPath, false, zip));
		} catch (IOException e) {
			throw new BlukryptClientAbortException("zip download broken: " + e.getMessage());
		}
		return downloadTO;
	}

	/** Adds the images (folders as directory entries) named relative to basePath; returns the content bytes. */
	public long zipImages(Cloud cloud, Device device, String owner, List<BackUpImage> images, String basePath,
			boolean fullPaths, ZipOutputStream zip) throws IOException {
		long total = 0;
		for (BackUpImage image : images) {
			// Paths outside basePath keep their full path, minus a leading slash.
			String name = fullPaths ? fullPath(image) : relative(fullPath(image), basePath);
			if (image.isFolder()) {
				// A folder is a directory entry ending in "/", with no content.
				zip.putNextEntry(new ZipEntry(name + "/"));
				zip.closeEntry();
				continue;
			}
			// Each image's own sync flag decides between sync and backup records.
			List<StoredChunk> chunks = storedChunks(cloud, image.getId().toString(), device, owner,
					!image.isSync(), null);
			// Files with no content or a quarantine mark are left out and the archive goes on.
			if (chunks == null || image.isFileInfected()) {
				logger.error("zip: " + fullPath(image) + " left out (no content or quarantined)");
				continue;
			}
			ZipEntry entry = new ZipEntry(name);
			// The entry time is set only from a positive modified time.
			if (image.getLastServerModifiedTime() > 0) {
				entry.setTime(image.getLastServerModifiedTime());
			}
			zip.putNextEntry(entry);
			for (StoredChunk chunk : chunks) {
				try (InputStream in = chunk.opener().get()) {
					// The total counts uncompressed content bytes, not the ZIP's size.
					total += IOUtils.copyLarge(in, zip);
				}
			}
			zip.closeEntry();
		}
		return total;
	}

	@Override
	public byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFile, Cloud cloud, String cloudName,
			String userName) {
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), downloadFile.getDeviceUUID());
		BackUpImage image = utilService.getBackupImageFile(cloud.getCloudId(), downloadFile.getBackupID(), device);
		if (image == null) {
			throw new ParacloudBackupException("no backed-up contact " + downloadFile.getBackupID(), 449);
		}
		String owner = device != null ? device.getUserName() : downloadFile.getUserName();
		List<StoredChunk> chunks = storedChunks(cloud, image.getId().toString(), device, owner, true, null);
		if (chunks == null) {
			throw new ParacloudBackupException("no stored content for " + image.getId(), 449);
		}
		byte[] content = readAll(chunks);
		// Tries the vCard PHOTO first, then the mailbox through Graph, then a MIME part named by
		// attachmentId.
		byte[] photo = contactPhoto(content, image, graphClient());
		if (photo == null && StringUtils.isNotEmpty(downloadFile.getAttachmentId())) {
			photo = mimeAttachment(content, downloadFile.getAttachmentId());
		}
		// Never null: no photo gives an empty array.
		return photo == null ? new byte[0] : photo;
	}

	/** The photo in the backed-up contact (vCard PHOTO), else the contact's photo in the mailbox; null if none. */
	public byte[] contactPhoto(byte[] content, BackUpImage image, GraphServiceClient<Request> graphClient) {
		byte[] photo = vCardPhoto(content);
		// The mailbox is asked only when there is no inline photo, a client exists and the image
		// has an item id.
		if (photo != null || graphClient == null || StringUtils.isEmpty(image.getOdItemId())) {
			return photo;
		}
		try (InputStream in = graphClient.users(image.getUserName()).contacts(image.getOdItemId()).photo().content()
				.buildRequest().get()) {
			return in == null ? null : IOUtils.toByteArray(in);
		} catch (Exception e) {
			logger.debug("no mailbox photo for contact " + image.getId() + ": " + e.getMessage());
			return null;
		}
	}

	private static GraphServiceClient<Request> graphClient() {
		try {
			return Graph.getInstance().getGraphClient();
		} catch (RuntimeException e) {
			logger.error("no Graph client: " + e.getMessage());
			return null;
		}
	}

	@Override
	public File getDecryptedFileForPortal(String encryptFileServer, String fileServerUserName, String restoreId,
			String filePath, BufferedInputStream bufferedInputStream, String fileServerPath, String cloudName,
			ChunkFile chunkFile, int chunkNo, ChunkDetail chunkDetail) {
		// Output goes to filePath/restoreId/decrypted/chunkNo_name; any directory parts of the
		// chunk name are dropped.
		File folder = new File(filePath, restoreId + "/decrypted");
		File target = new File(folder, chunkNo + "_" + FilenameUtils.getName(chunkFile.getFileName()));
		try {
			FileUtils.forceMkdir(folder);
			// A supplied stream is used as it is. Otherwise the chunk is read from the cloud of
			// cloud 1 with its service-account token, and sync chunks are decrypted there.
			InputStream source = bufferedInputStream;
			if (source == null) {
				BackupFile owner = new BackupFile();
				owner.setUserName(fileServerUserName);
				owner.setDeviceUUID(chunkDetail != null ? chunkDetail.getDeviceUUID() : null);
				Cloud cloud = utilService.getCloud(1);
				source = openCloudChunk(cloud, owner, chunkFile, chunkDetail != null ? chunkDetail.getDriveId() : null,
						"SYNC".equalsIgnoreCase(chunkFile.getProductType()),
						utilService.getPciAuthorizationTokensForServiceAccount(cloud.getCloudId(), cloud.getCloudName()));
			}
			// Gunzipped only when the content starts with the gzip magic.
			try (InputStream in = decoded(source, true)) {
				FileUtils.copyInputStreamToFile(in, target);
			}
			return target;
		} catch (IOException e) {
			throw new ParacloudBackupException("chunk " + chunkFile.getFileName() + " not readable: " + e.getMessage(),
					500);
		}
	}

	@Override
	public void updateModifiedTimeForFileAndParentFolder(DownloadFileTO downloadFile, Cloud cloud, long timeStamp,
			String mcName, boolean pathInsideMC) {
		// backup images keep their backup times (they drive point-in-time restores); sync images carry the last access
		if (!downloadFile.isSync()) {
			return;
		}
		int cloudId = cloud.getCloudId();
		// Inside a mini cloud, images are found through the mini cloud, with no user or owner;
		// otherwise through the user.
		User user = pathInsideMC ? null : utilService.getUserInfoByName(cloudId, downloadFile.getUserName());
		MiniCloud miniCloud = pathInsideMC ? syncUploadService.getMiniCloudByName(cloudId, mcName) : null;
		String owner = pathInsideMC ? null : downloadFile.getUserName();
		String path = join(downloadFile.getFilePath(), downloadFile.getFileName());
		boolean first = true;
		// Walks upward, stamping the file and then each parent folder. "/a/b/f.txt" stamps f.txt,
		// b and a, then stops once the path no longer contains "/".
		while (StringUtils.isNotEmpty(path) && path.contains("/")) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			String parent = path.substring(0, path.lastIndexOf('/'));
			BackUpImage image = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, owner,
					cloud.getCloudName(), parent, name, user, miniCloud);
			// The first record may be a file, but later ones must be folders. The walk stops at
			// the first record that is missing, not present, or not a folder.
			if (image == null || !image.isPresent() || (!first && !image.isFolder())) {
				break;
			}
			image.setLastServerModifiedTime(timeStamp);
			syncBackUpImageDAO.saveToBackUpImageDB(cloudId, image, user, miniCloud);
			first = false;
			path = parent;
		}
	}

	// ---------------------------------------------------------------- look-ups

	@Override
	public BackupFile getBackupFileForId(int cloudId, String userName, String backupLocationId) {
		return utilService.getBackupFileForId(cloudId, userName, backupLocationId);
	}

	@Override
	public BackUpImage getBackupImageForId(int cloudId, Device device, String backupLocationId) {
		return utilService.getBackupImageFile(cloudId, backupLocationId, device);
	}

	@Override
	public FileInfo getFileFromPG(int cloudId, String userName, String backupId) {
		Cloud cloud = utilService.getCloud(cloudId);
		// The gateway's backup queue record is tried first, then the file info record.
		FileInfo fileInfo = utilService.getPgFileFromMongo(cloudId, cloud.getCloudName(), backupId, true);
		return fileInfo != null ? fileInfo : utilService.getFileInfoFromMongo(cloudId, cloud.getCloudName(), backupId);
	}

	@Override
	public BackUpImage getPresentBackupImageForFilePathNameMd5(int cloudId, Device device, BackUpImage backUpImage) {
		for (BackUpImage version : utilService.getAllVersionsFromBackupImage(cloudId, backUpImage.getDevicePath(),
				backUpImage.getFileName(), device)) {
			// The first present version, in list order, whose md5 matches exactly, including case.
			if (version.isPresent() && StringUtils.equals(version.getMd5Checksum(), backUpImage.getMd5Checksum())) {
				return version;
			}
		}
		return null;
	}

	@Override
	public void getAllFolderChildrenByDevicePath(String cloudName, String userName, String folderPath, Device device,
			int cloudId, List<BackUpImage> finalBackupImages, boolean includeDeleted) {
		// Appends the whole sub-tree, with deleted images when asked and without a time limit.
		finalBackupImages.addAll(collect(utilService.getCloud(cloudId), device, folderPath, "", includeDeleted, true));
	}

	@Override
	public void getAllFolderChildrenByDevicePathLatest(String cloudName, String userName, String folderPath,
			Device device, int cloudId, List<RestoreBackUpImage> finalBackupImages, boolean includeDeleted) {
		for (BackUpImage image : collect(utilService.getCloud(cloudId), device, folderPath, "", includeDeleted, true)) {
			finalBackupImages.add(toRestoreImage(image));
		}
	}

	@Override
	public List<BackUpImage> getBaseFoldersForDevice(int cloudId, Device device) {
		// Base folders are the folder children of the empty path.
		return children(utilService.getCloud(cloudId), device, "", "", false).stream().filter(BackUpImage::isFolder)
				.collect(Collectors.toList());
	}

	@Override
	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int cloudId, Device device) {
		return getBaseFoldersForDevice(cloudId, device).stream().map(DownloadServiceImpl::toRestoreImage)
				.collect(Collectors.toList());
	}

	@Override
	public List<BackUpImage> getBackupFilesForBasePath(int cloudId, String deviceUUID, String basePath, Device device,
			String userName) {
		return children(utilService.getCloud(cloudId), device, basePath, "", false);
	}

	@Override
	public List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int cloudId, String userName, String deviceUUID,
			Device device, String basePath) {
		return children(utilService.getCloud(cloudId), device, basePath, "", false).stream()
				.map(DownloadServiceImpl::toRestoreImage).collect(Collectors.toList());
	}

	@Override
	public void getLatestFolderListRecursive(int cloudId, String deviceId, Device device, String backupFolderId,
			long restoreTimeStamp, List<BackUpImage> backupImages) {
		BackUpImage folder = utilService.getBackupImageFile(cloudId, backupFolderId, device);
		// Nothing is added unless the id names a folder.
		if (folder == null || !folder.isFolder()) {
			return;
		}
		// A time of 0 or less means no limit.
		String till = restoreTimeStamp > 0 ? String.valueOf(restoreTimeStamp) : "";
		// Appends only the sub-tree's folders, not the folder itself.
		collect(utilService.getCloud(cloudId), device, fullPath(folder), till, false, true).stream()
				.filter(BackUpImage::isFolder).forEach(backupImages::add);
	}

	@Override
	public void deleteRestoredFiles(int cloudId, String deviceId, String restoreID, String path) {
		File base = new File(path);
		File restoreDir = new File(base, deviceId + "/" + restoreID);
		// Deletes only when the canonical path stays under base: a restoreID of "../../etc"
		// resolves outside base and nothing is deleted.
		if (inside(base, restoreDir)) {
			FileUtils.deleteQuietly(restoreDir);
		}
	}

	// ---------------------------------------------------------------- external storage

	@Override
	public DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement tokenElement, String fileName,
			String folderPath, String saltKey, String deviceUUID, String backupId, String gatewayName,
			boolean overwrite) {
		// Always reads from cloud 1.
		Cloud cloud = utilService.getCloud(1);
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
		BackUpImage image = utilService.getBackupImageFile(cloud.getCloudId(), backupId, device);
		if (image == null || image.isFolder()) {
			throw new ParacloudBackupException("no backed-up file " + backupId, 449);
		}
		String owner = device != null ? device.getUserName() : tokenElement != null ? tokenElement.getUserName() : null;
		// Backup records are read with the supplied token, falling back to the service account.
		List<StoredChunk> chunks = storedChunks(cloud, backupId, device, owner, true, tokenElement);
		if (chunks == null) {
			throw new ParacloudBackupException("no stored content for " + backupId, 449);
		}
		File folder = new File(PCHelperConstant.getZallaviaFolderBasePath() + cloud.getCloudName()
				+ "/external-restore/" + FilenameUtils.getName(deviceUUID));
		// A given fileName replaces the image's name, and directory parts are dropped.
		String name = FilenameUtils.getName(StringUtils.defaultIfEmpty(fileName, image.getFileName()));
		File target = new File(folder, name);
		// Without overwrite, an existing name gets a counter: "report.pdf" becomes
		// "report(1).pdf", then "report(2).pdf", and "notes" becomes "notes(1)".
		if (!overwrite && target.exists()) {
			target = new File(uniquePath(new File(folder, FilenameUtils.getBaseName(name)).getPath(),
					StringUtils.isEmpty(FilenameUtils.getExtension(name)) ? "" : "." + FilenameUtils.getExtension(name)));
		}
		File temp = materialize(cloud, chunks);
		try {
			FileUtils.forceMkdir(folder);
			// Replaces an existing file of the same name when overwrite is set.
			Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			DownloadTO downloadTO = new DownloadTO();
			downloadTO.setPath(target.getAbsolutePath());
			downloadTO.setFileName(target.getName());
			downloadTO.setFilePath(folderPath);
			downloadTO.setSize(target.length());
			// The MD5 is computed from the restored file, not taken from the record.
			downloadTO.setMd5(MD5Generator.generateMD5OfFile(target));
			downloadTO.setMimeType(mimeType(name));
			logger.debug(gatewayName + " restored " + backupId + " to " + target);
			return downloadTO;
		} catch (IOException e) {
			throw new ParacloudBackupException("restore of " + backupId + " failed: " + e.getMessage(), 500);
		} finally {
			FileUtils.deleteQuietly(temp);
		}
	}

	// ---------------------------------------------------------------- PST

	@Override
	public long restoreMailForBackupFolder(Cloud cloud, DownloadFileTO downloadFile, String deviceUUID, String basePath,
			File downloadDir, List<BackUpImage> backUpImages, long folderSize, String restorePath,
			String restoreBatchId, boolean includeDeleted, Device device, BackupBatch backupBatch) {
		long size = folderSize;
		for (BackUpImage image : backUpImages) {
			// Folders, and deleted mails unless includeDeleted, are skipped and add no size.
			if (image.isFolder() || (!includeDeleted && DELETED.equalsIgnoreCase(image.getStatus()))) {
				continue;
			}
			// A given device serves for every image; otherwise each image's own device is looked
			// up.
			Device owner = device != null ? device : utilService.getDeviceForUUID(cloud.getCloudId(), image.getDeviceUUID());
			BackupFile backupFile = owner == null ? null
					: utilService.getBackupFileForId(cloud.getCloudId(), owner.getUserName(), owner, image.getId().toString());
			// Without a stored record, a BackupFile is built from the image.
			if (backupFile == null) {
				backupFile = new BackupFile();
				backupFile.setId(image.getId().toString());
				backupFile.setBackupId(image.getId());
				backupFile.setFileName(image.getFileName());
				backupFile.setUserName(image.getUserName());
				backupFile.setSize(image.getSize());
				backupFile.setSizeInBytes(image.getSizeInBytes());
			}
			backupFile.setFilePath(image.getDevicePath());
			backupFile.setDeviceUUID(image.getDeviceUUID());
			if (StringUtils.isEmpty(backupFile.getEwsId())) {
				backupFile.setEwsId(image.getId().toString());
			}
			// Queued under the batch id that restoreMailsForPst reads back with
			// getFilesForMailBatchId.
			utilService.saveFileForPstDownload(backupFile, restoreBatchId);
			// Adds bytes, starting from folderSize.
			size += image.getSizeInBytes();
		}
		return size;
	}

	@Override
	public void restoreMailsForPst(Cloud cloud, HttpServletResponse response, DownloadFileTO downloadFile,
			String deviceUUID, String devicePath, File downloadDir, String restoreBatchId, String restorePath,
			BackupBatch backupBatch, AtomicInteger restoredFiles, AtomicInteger restoredSize, String pstBatchId,
			RestoreEvents restoreEvent) {
		int cloudId = cloud.getCloudId();
		File mailRoot = new File(restorePath);
		// Progress is keyed by the PST batch id, else by the device UUID.
		String progressId = StringUtils.isNotEmpty(pstBatchId) ? pstBatchId : deviceUUID;
		for (BackupFile mail : utilService.getFilesForMailBatchId(cloudId, restoreBatchId)) {
			// The batch is read again for every mail, so a stop recorded during the export is seen
			// before the next mail.
			BackupBatch batch = backupBatch == null || backupBatch.getId() == null ? null
					: utilService.getBackupBatchById(cloudId, backupBatch.getId().toString());
			// Error code "1207" ends the export, and the remaining mails stay in the batch.
			if (batch != null && "1207".equals(batch.getErrorCode())) {
				logger.debug("pst export " + restoreBatchId + " stopped");
				return;
			}
			Device device = utilService.getDeviceForUUID(cloudId, mail.getDeviceUUID());
			long written = writeMail(cloud, device, mail.getUserName(), mail.getId(), mail.getFilePath(), mailRoot);
			if (written >= 0) {
				restoredFiles.incrementAndGet();
				// Each mail's byte count is capped at Integer.MAX_VALUE before it is added.
				restoredSize.addAndGet((int) Math.min(Integer.MAX_VALUE, written));
				utilService.updateRestoreProgress(cloudId, restoredFiles.get(), restoredSize.get(), restoredFiles.get(),
						mail.getFilePath(), progressId, mail.getFileName(),
						restoreEvent != null ? restoreEvent.getActionBy() : downloadFile.getActionBy());
			}
			// Removed from the batch whether written or not, so a failed mail is not tried again
			// by this batch.
			utilService.removeBackupFileFromBatch(cloudId, mail.getId(), restoreBatchId);
		}
	}

	@Override
	public String createPstLatest(String restorePath, String targetPath, String extension, String userName) {
		File root = new File(restorePath);
		// A counter keeps an existing PST from being overwritten.
		String pstPath = uniquePath(targetPath, extension);
		try (PstWriter writer = new PstWriter(new File(pstPath))) {
			// A missing root still yields a PST, with no messages.
			if (root.isDirectory()) {
				List<Path> mails;
				try (Stream<Path> walk = Files.walk(root.toPath())) {
					// Every .eml file under root, sorted by path so messages are added in a fixed
					// order. Each goes into the folder of its parent path relative to root, with
					// "/" separators; files directly in root use "".
					mails = walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".eml")).sorted()
							.collect(Collectors.toList());
				}
				for (Path mail : mails) {
					Path folder = root.toPath().relativize(mail.getParent());
					writer.addMessage(FilenameUtils.separatorsToUnix(folder.toString()), Files.readAllBytes(mail));
				}
			}
			logger.debug(userName + " pst " + pstPath + " holds " + writer.getMessageCount() + " mails");
		} catch (IOException e) {
			throw new ParacloudBackupException("pst " + pstPath + " not written: " + e.getMessage(), 500);
		}
		// The mail folder is removed after a successful write; on failure the exception is thrown
		// first and the folder stays.
		FileUtils.deleteQuietly(root);
		return pstPath;
	}

	@Override
	public DownloadTO downloadPstBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud,
			HttpServletResponse response, String isFolder, String pstBatchId, boolean includeDeleted) {
		int cloudId = cloud.getCloudId();
		String base = PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloud.getCloudName()
				+ "/sync-download/";
		// A fresh random work folder, which createPstLatest removes.
		File work = new File(base + UUID.randomUUID());
		List<RestoreItem> mails = new ArrayList<>();
		// With a PST batch the images come from its details; otherwise from comma-separated ids.
		if (StringUtils.isNotEmpty(pstBatchId)) {
			for (PstBatchDetail detail : utilService.getPstBatchDetails(pstBatchId)) {
				Device device = utilService.getDeviceForUUID(cloudId, detail.getDeviceUUID());
				BackUpImage image = utilService.getBackupImageFile(cloudId, detail.getBackupId(), device);
				if (image != null) {
					mails.add(new RestoreItem(image, device, false));
				}
			}
		} else {
			Device device = utilService.getDeviceForUUID(cloudId, downloadFile.getDeviceUUID());
			for (String id : StringUtils.defaultString(downloadFile.getBackupID()).split(",")) {
				BackUpImage image = StringUtils.isBlank(id) ? null
						: utilService.getBackupImageFile(cloudId, id.trim(), device);
				// Folders named "To Do", "Contacts" or "Calendar", in any case, are skipped
				// together with their contents.
				if (image == null || (image.isFolder() && StringUtils.equalsAnyIgnoreCase(image.getFileName(),
						"To Do", "Contacts", "Calendar"))) {
					continue;
				}
				mails.add(new RestoreItem(image, device, false));
				if (image.isFolder()) {
					for (BackUpImage child : collect(cloud, device, fullPath(image), "", includeDeleted, true)) {
						mails.add(new RestoreItem(child, device, false));
					}
				}
			}
		}
		String userName = downloadFile.getUserName();
		for (RestoreItem item : mails) {
			BackUpImage image = item.image();
			Device device = item.device();
			if (!image.isFolder() && (includeDeleted || !DELETED.equalsIgnoreCase(image.getStatus()))) {
				// Mails that cannot be written are logged by writeMail and are simply absent from
				// the PST.
				writeMail(cloud, device, device != null ? device.getUserName() : userName, image.getId().toString(),
						image.getDevicePath(), work);
			}
		}
		// Named after the requested file name, else the user, with directory parts dropped; ".pst"
		// is appended and a counter added if that name exists.
		String name = FilenameUtils.getName(StringUtils.defaultIfEmpty(downloadFile.getFileName(), userName));
		String pstPath = createPstLatest(work.getPath(), base + name, ".pst", userName);
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setPath(pstPath);
		downloadTO.setFileName(new File(pstPath).getName());
		downloadTO.setSize(new File(pstPath).length());
		downloadTO.setMimeType("application/octet-stream");
		return downloadTO;
	}

	/** Writes the mail's RFC-822 bytes to root/folderPath/id.eml; -1 when it has no readable content. */
	private long writeMail(Cloud cloud, Device device, String userName, String backupId, String folderPath, File root) {
		File folder = new File(root, StringUtils.defaultString(folderPath));
		// Any directory parts of the backup id are dropped.
		File target = new File(folder, FilenameUtils.getName(backupId) + ".eml");
		// A folderPath with ".." that would leave root is refused.
		if (!inside(root, target)) {
			logger.error("mail path outside the export folder: " + folderPath);
			return -1;
		}
		try {
			List<StoredChunk> chunks = storedChunks(cloud, backupId, device, userName, true, null);
			if (chunks == null) {
				logger.error("pst: no stored content for mail " + backupId);
				return -1;
			}
			FileUtils.forceMkdir(folder);
			File temp = materialize(cloud, chunks);
			// The temporary file from materialize becomes the .eml, replacing one of the same
			// name.
			Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return target.length();
		} catch (IOException | ParacloudBackupException e) {
			logger.error("pst: mail " + backupId + " not written: " + e.getMessage());
			return -1;
		}
	}

	// ---------------------------------------------------------------- reading stored content

	/**
	 * The chunks of the backed-up file (or sync file when !backup): from the gateway's queue record and its
	 * chunk files when they are all still here, else from the cloud copy. Null when neither exists.
	 */
	public List<StoredChunk> storedChunks(Cloud cloud, String backupId, Device device, String userName,
			boolean backup, PciAuthorizationTokenElement tokenElement) {
		String cloudName = cloud.getCloudName();
		// For sync, a missing sync record falls back to the backup record lookup.
		FileInfo fileInfo = utilService.getPgFileFromMongo(cloud.getCloudId(), cloudName, backupId, backup);
		if (fileInfo == null && !backup) {
			fileInfo = utilService.getPgFileFromMongo(cloud.getCloudId(), cloudName, backupId, true);
		}
		// Chunks on the gateway are used only when all of them are still there.
		List<StoredChunk> chunks = pgChunks(cloudName, fileInfo);
		if (chunks != null) {
			return chunks;
		}
		// Backup records are looked up by device when one is given; sync files by cloud name and
		// user.
		BackupFile backupFile = backup
				? (device != null ? utilService.getBackupFileForId(cloud.getCloudId(), userName, device, backupId)
						: utilService.getBackupFileForId(cloud.getCloudId(), userName, backupId))
				: utilService.getSyncFile(cloud.getCloudId(), cloudName, userName, backupId);
		// The user name is filled in so that cloudChunks can find the user's drive id.
		if (backupFile != null && StringUtils.isEmpty(backupFile.getUserName())) {
			backupFile.setUserName(userName);
		}
		return cloudChunks(cloud, backupFile, !backup, tokenElement);
	}

	/** The queue record's chunk files on this gateway; null when the record is gone or a chunk is missing. */
	public List<StoredChunk> pgChunks(String cloudName, FileInfo fileInfo) {
		if (fileInfo == null || fileInfo.getChunkFiles() == null || fileInfo.getChunkFiles().isEmpty()) {
			return null;
		}
		List<StoredChunk> chunks = new ArrayList<>();
		for (String chunkName : fileInfo.getChunkFiles()) {
			// One missing chunk discards the whole list, so the caller reads every chunk from the
			// cloud copy.
			File file = locateChunk(cloudName, fileInfo, chunkName);
			if (file == null) {
				logger.debug(fileInfo.getId() + ": chunk " + chunkName + " no longer on the gateway");
				return null;
			}
			boolean compressed = fileInfo.isCompressed();
			// Opened lazily; gunzipped when the record is marked compressed and the data starts
			// with the gzip magic.
			chunks.add(new StoredChunk(file.getName(), () -> decoded(new FileInputStream(file), compressed)));
		}
		return chunks;
	}

	/** The chunks of the cloud copy, read from Google Drive or OneDrive when opened; null without chunks. */
	public List<StoredChunk> cloudChunks(Cloud cloud, BackupFile backupFile, boolean sync,
			PciAuthorizationTokenElement tokenElement) {
		if (backupFile == null || backupFile.getChunkFiles() == null || backupFile.getChunkFiles().isEmpty()) {
			return null;
		}
		// The supplied token, else the cloud's service account.
		PciAuthorizationTokenElement token = tokenElement != null ? tokenElement
				: utilService.getPciAuthorizationTokensForServiceAccount(cloud.getCloudId(), cloud.getCloudName());
		User user = utilService.getUserInfoByName(cloud.getCloudId(), backupFile.getUserName());
		// A null drive id makes openCloudChunk refuse OneDrive reads.
		String driveId = user != null ? user.getOdbDriveid() : null;
		List<StoredChunk> chunks = new ArrayList<>();
		for (ChunkFile chunk : backupFile.getChunkFiles()) {
			// Nothing is downloaded until an opener is called.
			chunks.add(new StoredChunk(chunk.getFileName(), () -> decoded(
					openCloudChunk(cloud, backupFile, chunk, driveId, sync, token), backupFile.isCompressed())));
		}
		return chunks;
	}

	/** The chunk file as moved by the upload side; names listed with ".backupId" appended are stored without it. */
	static File locateChunk(String cloudName, FileInfo fileInfo, String chunkName) {
		// Example: for id "abc", the listed name "part1.abc" is stored as "part1", while "part1"
		// stays as it is.
		String suffix = "." + fileInfo.getId();
		String stored = StringUtils.isNotEmpty(fileInfo.getId()) && chunkName.endsWith(suffix)
				? chunkName.substring(0, chunkName.length() - suffix.length())
				: chunkName;
		// getName drops directory parts, so the uuid and batch cannot leave the chunk folders.
		String uuid = FilenameUtils.getName(fileInfo.getDeviceUUID());
		String batch = FilenameUtils.getName(StringUtils.defaultString(fileInfo.getBatchId()));
		// Search order is the backup queue then the other queue, the batch folder then no batch,
		// the stored name then the listed name; the first regular file wins. With batch "b7" there
		// are 8 candidates.
		for (boolean backupQueue : new boolean[] { true, false }) {
			for (String batchId : batch.isEmpty() ? new String[] { "" } : new String[] { batch, "" }) {
				String folder = UploadServiceImpl.chunkFolder(cloudName, uuid, batchId, backupQueue);
				for (String name : new String[] { stored, chunkName }) {
					File file = new File(folder, FilenameUtils.getName(name));
					if (file.isFile()) {
						return file;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Opens the cloud copy of a chunk: Google Drive when the storage account is one, else OneDrive through
	 * Graph. Sync chunks were encrypted on the way up when encryption is enabled and are decrypted here.
	 */
	private InputStream openCloudChunk(Cloud cloud, BackupFile file, ChunkFile chunk, String driveId, boolean sync,
			PciAuthorizationTokenElement token) throws IOException {
		InputStream in;
		// Google Drive when the token's storage type contains "google"; a null stream becomes a
		// 449 exception.
		if (token != null && StringUtils.containsIgnoreCase(token.getCloudStorageType(), "google")) {
			in = googleDriveService.downloadFileFromGD(token, chunk.getFileId(), token.isServiceAcct());
			if (in == null) {
				throw new ParacloudBackupException("Google Drive copy of " + chunk.getFileName() + " not found", 449);
			}
		} else {
			String url;
			// With an encoded name, the URL is a path under the user folder (derived from the user
			// name for sync, the device UUID for backup) and the chunk's storage path, else the
			// file's. With only a file id, it is the item content URL. Anything else throws.
			if (StringUtils.isNotEmpty(driveId) && StringUtils.isNotEmpty(chunk.getEncodedName())) {
				String userFolder = uniqueUserFolder(sync ? file.getUserName() : file.getDeviceUUID());
				url = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userFolder,
						StringUtils.defaultIfEmpty(chunk.getCloudStoragePath(), file.getCloudStoragePath()),
						chunk.getEncodedName()) + ":/content";
			} else if (StringUtils.isNotEmpty(driveId) && StringUtils.isNotEmpty(chunk.getFileId())) {
				url = GRAPH + "/drives/" + driveId + "/items/" + chunk.getFileId() + "/content";
			} else {
				throw new ParacloudBackupException("no drive for the cloud copy of " + chunk.getFileName(), 449);
			}
			// Uses the shared OkHttp client. A failed answer is closed here, while a successful
			// body stream is left for the caller to close.
			Response response = Graph.getInstance().getOkHttpClient()
					.newCall(new Request.Builder().url(url).get().build()).execute();
			if (!response.isSuccessful() || response.body() == null) {
				int code = response.code();
				response.close();
				throw new ParacloudBackupException("cloud copy of " + chunk.getFileName() + " answered " + code, 449);
			}
			logger.debug("reading " + chunk.getFileName() + " of " + cloud.getCloudName() + " from the cloud");
			in = response.body().byteStream();
		}
		// Decryption happens only for sync chunks and only when the property is exactly "true".
		if (sync && "true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())) {
			return FileEncryptionServiceImpl.decrypting(in, utilService.getEncryptionKey(1, "sync"), SYNC_UNIQUE_KEY);
		}
		return in;
	}

	/** The per-device (or per-user for sync) folder name the upload side writes cloud copies under. */
	static String uniqueUserFolder(String uniqueId) {
		// An empty id gives the empty folder name.
		if (StringUtils.isEmpty(uniqueId)) {
			return "";
		}
		String md5 = MD5Generator.generateMD5OfString(uniqueId);
		// The first 8 characters of the hex md5 are read as a big-endian long and written in base
		// 36. Hex characters are ASCII below 0x80, so the number is never negative.
		return Long.toString(ByteBuffer.wrap(md5.getBytes()).getLong(), 36);
	}

	/** Gunzips a stream stored compressed when it carries the gzip magic. */
	static InputStream decoded(InputStream in, boolean compressed) throws IOException {
		BufferedInputStream buffered = new BufferedInputStream(in);
		if (!compressed) {
			return buffered;
		}
		// mark(2) lets the two peeked bytes be reset and read again by the caller.
		buffered.mark(2);
		int first = buffered.read();
		int second = buffered.read();
		buffered.reset();
		// Compressed data without the magic, including an empty stream (-1, -1), is returned as it
		// is.
		return first == 0x1f && second == 0x8b ? new GZIPInputStream(buffered) : buffered;
	}

	/** The whole content in a temporary file under the cloud's download-temp folder. */
	public File materialize(Cloud cloud, List<StoredChunk> chunks) {
		// Under base/cloudName/download-temp with a random name; the caller owns the file and must
		// delete it.
		File folder = new File(PCHelperConstant.getZallaviaFolderBasePath() + cloud.getCloudName() + "/download-temp");
		File temp = new File(folder, UUID.randomUUID().toString());
		try {
			FileUtils.forceMkdir(folder);
			try (OutputStream out = new FileOutputStream(temp)) {
				for (StoredChunk chunk : chunks) {
					try (InputStream in = chunk.opener().get()) {
						IOUtils.copyLarge(in, out);
					}
				}
			}
			return temp;
		} catch (IOException e) {
			// A failed copy removes the partial file before throwing.
			FileUtils.deleteQuietly(temp);
			throw new ParacloudBackupException("stored content not readable: " + e.getMessage(), 449);
		}
	}

	public static byte[] readAll(List<StoredChunk> chunks) {
		// Holds the whole content in memory.
		try (java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
			for (StoredChunk chunk : chunks) {
				try (InputStream in = chunk.opener().get()) {
					IOUtils.copyLarge(in, out);
				}
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new ParacloudBackupException("stored content not readable: " + e.getMessage(), 449);
		}
	}

	// ---------------------------------------------------------------- folder walks

	/** The images under folderPath (recursive: the whole sub-tree), parents before children. */
	private List<BackUpImage> collect(Cloud cloud, Device device, String folderPath, String restoreTill,
			boolean includeDeleted, boolean recursive) {
		List<BackUpImage> result = new ArrayList<>();
		for (BackUpImage child : children(cloud, device, folderPath, restoreTill, includeDeleted)) {
			result.add(child);
			// Depth-first, so each folder comes just before its contents. The path check stops a
			// folder that lists itself from recursing forever.
			if (recursive && child.isFolder() && !fullPath(child).equals(folderPath)) {
				result.addAll(collect(cloud, device, fullPath(child), restoreTill, includeDeleted, true));
			}
		}
		return result;
	}

	private List<BackUpImage> children(Cloud cloud, Device device, String folderPath, String restoreTill,
			boolean includeDeleted) {
		// Outlook devices are listed in pages, others with one call.
		boolean exchange = device != null && Device.TYPE.OUTLOOK.name().equalsIgnoreCase(device.getOsType());
		if (!exchange) {
			List<BackUpImage> images = utilService.getRestBackupFilesForGivenPathfromBackupImage(cloud.getCloudId(),
					cloud.getCloudName(), folderPath, device, restoreTill, includeDeleted, false, new AtomicInteger());
			// A fresh list, since restore adds to and sorts what collect returns.
			return images == null ? new ArrayList<>() : new ArrayList<>(images);
		}
		List<BackUpImage> all = new ArrayList<>();
		AtomicInteger skip = new AtomicInteger();
		// The listing call advances skip. The loop ends on an empty page or when skip did not
		// move.
		while (true) {
			int before = skip.get();
			List<BackUpImage> page = utilService.getRestBackupFilesForGivenPathfromBackupImage(cloud.getCloudId(),
					cloud.getCloudName(), folderPath, device, restoreTill, includeDeleted, true, skip);
			if (page == null || page.isEmpty()) {
				break;
			}
			all.addAll(page);
			if (skip.get() == before) {
				break;
			}
		}
		return all;
	}

	private BackUpImage latestVersion(Cloud cloud, Device device, String devicePath, String fileName,
			String restoreTill) {
		// An empty or non-numeric restoreTill means no limit; on equal times the earlier version
		// in the list is kept.
		long till = StringUtils.isNumeric(restoreTill) ? Long.parseLong(restoreTill) : 0;
		BackUpImage latest = null;
		for (BackUpImage version : utilService.getAllVersionsFromBackupImage(cloud.getCloudId(), devicePath, fileName,
				device)) {
			if ((till <= 0 || version.getLastServerModifiedTime() <= till) && (latest == null
					|| version.getLastServerModifiedTime() > latest.getLastServerModifiedTime())) {
				latest = version;
			}
		}
		return latest;
	}

	static RestoreBackUpImage toRestoreImage(BackUpImage image) {
		// Only these seven fields are set; status, checksum and folder flag are not.
		RestoreBackUpImage restoreImage = new RestoreBackUpImage();
		restoreImage.setId(image.getId());
		restoreImage.setFileName(image.getFileName());
		restoreImage.setDevicePath(image.getDevicePath());
		restoreImage.setDeviceUUID(image.getDeviceUUID());
		restoreImage.setOdItemId(image.getOdItemId());
		restoreImage.setSize(image.getSize());
		restoreImage.setLastServerModifiedTime(image.getLastServerModifiedTime());
		return restoreImage;
	}

	// ---------------------------------------------------------------- mini clouds

	/** Whether the path's first folder names a mini cloud, as the sync upload side decides it. */
	public boolean pathInsideMiniCloud(int cloudId, String path) {
		// True when the first folder names a known mini cloud.
		String name = miniCloudName(path);
		return StringUtils.isNotEmpty(name) && syncUploadService.getMiniCloudByName(cloudId, name) != null;
	}

	public static String miniCloudName(String path) {
		if (StringUtils.isEmpty(path)) {
			return "";
		}
		String[] parts = path.split("/");
		// Example: "/Team/docs/f" splits into "", "Team", ... and gives "Team"; a path without a
		// leading slash, such as "Team/docs", gives "docs".
		return parts.length <= 1 ? "" : parts[1];
	}

	// ---------------------------------------------------------------- small helpers

	public static String fullPath(BackUpImage image) {
		// Example: folder "/a/" and name "/b" give "/a/b"; an empty folder gives just the name,
		// and an empty name gives the folder.
		return join(image.getDevicePath(), image.getFileName());
	}

	public static String join(String folder, String name) {
		if (StringUtils.isEmpty(folder)) {
			return StringUtils.defaultString(name);
		}
		if (StringUtils.isEmpty(name)) {
			return folder;
		}
		return StringUtils.removeEnd(folder, "/") + "/" + StringUtils.removeStart(name, "/");
	}

	private static String relative(String path, String basePath) {
		String base = StringUtils.removeEnd(StringUtils.defaultString(basePath), "/");
		// Example: "/docs/a/x" against "/docs/" gives "a/x"; an empty base only drops the leading
		// slash.
		String relative = base.isEmpty() ? path : StringUtils.removeStart(path, base + "/");
		return StringUtils.removeStart(relative, "/");
	}

	private static String encode(String value) {
		// Base64 of the UTF-8 bytes; null gives "".
		return Base64.encodeBase64String(StringUtils.defaultString(value).getBytes(StandardCharsets.UTF_8));
	}

	public static String mimeType(String name) {
		// Guessed from the name's extension; unknown types become application/octet-stream.
		return StringUtils.defaultIfEmpty(URLConnection.guessContentTypeFromName(name), "application/octet-stream");
	}

	public static String contentDisposition(String browserType, String name, boolean inline) {
		String type = inline ? "inline" : "attachment";
		// Percent-encoded with spaces as %20: "my file.pdf" becomes "my%20file.pdf". Firefox is
		// tested first and gets the RFC 5987 filename* form, Chrome gets a bare filename, and
		// others get it quoted.
		String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
		String browser = StringUtils.defaultString(browserType);
		if (browser.contains("Firefox")) {
			return type + "; filename*=UTF-8''" + encoded;
		}
		if (browser.contains("Chrome")) {
			return type + "; filename=" + encoded;
		}
		return type + "; filename=\"" + encoded + "\"";
	}

	/** The file in the user's Downloads folder, where the portal fetches finished large downloads. */
	static File downloadsFile(String userName, String name) throws IOException {
		// Folder names are lower-cased in the root locale.
		File folder = new File(DOWNLOADS_FOLDER + StringUtils.defaultString(userName).toLowerCase(Locale.ROOT));
		File target = new File(folder, FilenameUtils.getName(name));
		// A user name such as "../x" resolving outside the root raises an IOException.
		if (!inside(new File(DOWNLOADS_FOLDER), target)) {
			throw new IOException("download name outside the Downloads folder: " + name);
		}
		FileUtils.forceMkdir(folder);
		return target;
	}

	private static boolean inside(File base, File candidate) {
		try {
			// Compares canonical paths, so ".." and links are resolved first; a failure counts as
			// outside.
			return candidate.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}

	static String uniquePath(String path, String extension) {
		String candidate = path + extension;
		// Example: "/p/mail" with ".pst" gives "/p/mail.pst", else "/p/mail(1).pst", then "(2)"
		// and so on.
		for (int i = 1; new File(candidate).exists(); i++) {
			candidate = path + "(" + i + ")" + extension;
		}
		return candidate;
	}

	/** The PHOTO of a vCard (inline Base64 or a data: URI), null when there is none. */
	static byte[] vCardPhoto(byte[] content) {
		// Folded lines (a line break followed by a space or tab) are joined first.
		String text = new String(content, StandardCharsets.UTF_8).replaceAll("\r?\n[ \t]", "");
		// Matches a PHOTO line with any parameters and an optional data: prefix whose value is
		// only Base64 characters to the end of the line; a PHOTO given as a URL does not match.
		Matcher matcher = Pattern.compile("(?im)^PHOTO[^:\r\n]*:(?:data:[^,]*,)?([A-Za-z0-9+/=]+)\\s*$").matcher(text);
		return matcher.find() ? Base64.decodeBase64(matcher.group(1)) : null;
	}

	/** The decoded body of the MIME part named name (filename= or name=), searching nested multiparts. */
	public static byte[] mimeAttachment(byte[] message, String name) {
		// ISO-8859-1 maps each byte to one character, so the bytes survive the round trip.
		String text = new String(message, StandardCharsets.ISO_8859_1);
		int split = text.indexOf("\r\n\r\n");
		int gap = 4;
		// Headers end at the first blank line, whether CRLF or LF comes first.
		if (split < 0 || (text.indexOf("\n\n") >= 0 && text.indexOf("\n\n") < split)) {
			split = text.indexOf("\n\n");
			gap = 2;
		}
		if (split < 0) {
			return null;
		}
		// Folded header lines are joined into one line.
		String head = text.substring(0, split).replaceAll("\r?\n[ \t]+", " ");
		String body = text.substring(split + gap);
		Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";\r\n]+)\"?").matcher(head);
		if (Pattern.compile("(?im)^content-type:\\s*multipart/").matcher(head).find() && boundary.find()) {
			// Parts are split on "--boundary", a leading newline is removed, and the closing "--"
			// part is skipped. Each part is searched recursively, and the first match wins.
			for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
				String trimmed = part.startsWith("\r\n") ? part.substring(2) : StringUtils.removeStart(part, "\n");
				if (trimmed.startsWith("--")) {
					continue;
				}
				byte[] found = mimeAttachment(trimmed.getBytes(StandardCharsets.ISO_8859_1), name);
				if (found != null) {
					return found;
				}
			}
			return null;
		}
		// The first name= or filename= in the part's headers must equal the requested name,
		// ignoring case.
		Matcher named = Pattern.compile("(?i)(?:file)?name\\*?=\"?([^\";\r\n]+)\"?").matcher(head);
		if (!named.find() || !name.equalsIgnoreCase(named.group(1).trim())) {
			return null;
		}
		Matcher encoding = Pattern.compile("(?im)^content-transfer-encoding:\\s*(\\S+)").matcher(head);
		// Base64 and quoted-printable bodies are decoded; any other transfer encoding returns the
		// raw bytes.
		String transfer = encoding.find() ? encoding.group(1).toLowerCase(Locale.ROOT) : "";
		byte[] raw = body.getBytes(StandardCharsets.ISO_8859_1);
		try {
			if (transfer.equals("base64")) {
				return Base64.decodeBase64(raw);
			}
			if (transfer.equals("quoted-printable")) {
				return QuotedPrintableCodec.decodeQuotedPrintable(raw);
			}
		} catch (org.apache.commons.codec.DecoderException e) {
			logger.error("attachment " + name + " not decodable: " + e.getMessage());
			return null;
		}
		return raw;
	}
}
