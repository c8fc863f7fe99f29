/*
 * Takes upload streams for backup chunks, sync chunks and portal files and passes the writing to
 * the inherited uploadFile, uploadSyncFile, uploadSyncFileForPortal and cancelUploadSyncFile
 * helpers. It then checks each written chunk's md5 against the value the client sent. IOException
 * and NoSuchAlgorithmException from those helpers become ParacloudBackupException with code 500 in
 * the upload methods, while a failed cancel is reported as false. For sync uploads the caller
 * learns which listed chunk is still missing from the chunk folder, or LAST_CHUNK once none is
 * missing.
 */
package com.pg.service.impl;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.ChunkableUploadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Writes uploaded chunks where the rest of the gateway reads them: backup chunks under the temp chunk
 * path (the controller moves them to the upload path), sync chunks under the sync upload path, portal
 * files split into chunks under the upload path.
 */
@Service
public class ChunkableUploadServiceImpl extends BaseUploadService implements ChunkableUploadService {

	private static final Logger logger = LogManager.getLogger(ChunkableUploadServiceImpl.class);

	/**
	 * Returned by uploadChunkableFileForSync when every listed chunk is already in the chunk
	 * folder.
	 */
	static final String LAST_CHUNK = "-1";
	/**
	 * Passed as the only element of the size array given to uploadSyncFileForPortal.
	 */
	static final int PORTAL_CHUNK_SIZE = 4000000;

	@Override
	public void uploadChunkableFileToBackUp(String cloudName, InputStream inputStream, InputStream searchInputStream,
			ChunkFileElement chunkFileElement, String osType, boolean isPortalUpload, String indexPath, String batchId,
			boolean isCompressed) {
		try {
			uploadFile(cloudName, inputStream, searchInputStream, chunkFileElement, isPortalUpload, indexPath, batchId,
					isCompressed);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new ParacloudBackupException("Chunk upload failed: " + e.getMessage(), 500);
		}
		// The chunk is verified at tempChunkPath + deviceUUID + separator + batchId + separator +
		// fileName.
		File chunk = new File(PCHelperConstant.getMntTempChunkPath() + chunkFileElement.getDeviceUUID()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ chunkFileElement.getFileName());
		// Portal uploads are not md5-checked here.
		if (!isPortalUpload) {
			verifyMd5(chunk, chunkFileElement.getMd5checksum());
		}
	}

	@Override
	public String uploadChunkableFileForSync(BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement chunkFileElement, String indexPath, String batchId) {
		// An empty cloud name falls back to the name of cloud 1.
		String cloudName = getCloudName(bluKryptElement.getCloudName());
		try {
			uploadSyncFile(cloudName, inputStream, chunkFileElement, false, indexPath, batchId);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new ParacloudBackupException("Sync chunk upload failed: " + e.getMessage(), 500);
		}
		// Built with the last chunkFolder argument false, the same call
		// DownloadServiceImpl.locateChunk makes in its second, non-backup pass.
		String chunkFolder = UploadServiceImpl.chunkFolder(cloudName, chunkFileElement.getDeviceUUID(), batchId, false)
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		// A mismatch deletes the chunk and throws, so no next-chunk answer is given.
		verifyMd5(new File(chunkFolder + chunkFileElement.getFileName()), chunkFileElement.getMd5checksum());
		if (chunkFileElement.getFileChunks() != null) {
			// Answers with the first listed name, in list order, whose file is not there yet;
			// empty names are skipped. Example: list [c1, c2, c3] with c1 and c3 present gives
			// "c2".
			for (String chunkName : chunkFileElement.getFileChunks()) {
				if (StringUtils.isNotEmpty(chunkName) && !new File(chunkFolder + chunkName).exists()) {
					return chunkName;
				}
			}
		}
		return LAST_CHUNK;
	}

	@Override
	public Map<String, String> uploadChunkableFileForSyncPortal(String cloudName, BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement chunkFileElement, boolean isPortalUpload, String indexPath,
			String fileTmpPath) {
		try {
			return uploadSyncFileForPortal(new int[] { PORTAL_CHUNK_SIZE }, cloudName, inputStream, chunkFileElement,
					indexPath, bluKryptElement.getUserName(), fileTmpPath);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new ParacloudBackupException("Portal upload failed: " + e.getMessage(), 500);
		}
	}

	@Override
	public boolean cancelSyncFileUpload(String cloudName, BluKryptElement bluKryptElement,
			ChunkFileElement chunkFileElement, String indexPath) {
		try {
			boolean cancelled = cancelUploadSyncFile(cloudName, chunkFileElement, indexPath);
			// The index file is removed only after a successful cancel and only when a path was
			// given; the delete result is ignored.
			if (cancelled && StringUtils.isNotEmpty(indexPath)) {
				new File(indexPath).delete();
			}
			return cancelled;
		} catch (IOException | NoSuchAlgorithmException e) {
			// Unlike the upload methods, a failed cancel is reported as false rather than thrown.
			logger.error("Cancel of sync upload failed: " + e.getMessage());
			return false;
		}
	}

	private String getCloudName(String cloudName) {
		return StringUtils.isNotEmpty(cloudName) ? cloudName : utilService.getCloud(1).getCloudName();
	}

	/**
	 * The stored chunk must have the md5 the client sent, either of the bytes as received or, for a
	 * gzip chunk, of its content. A mismatching chunk is deleted.
	 */
	static void verifyMd5(File chunk, String expectedMd5) {
		// A missing expected checksum skips the check and keeps the chunk.
		if (StringUtils.isEmpty(expectedMd5)) {
			return;
		}
		try {
			// The md5 of the raw bytes is compared first. Only when that differs and the file
			// starts with the gzip magic is the md5 of the decompressed content compared. Both
			// comparisons ignore case.
			if (expectedMd5.equalsIgnoreCase(MD5Generator.generateMD5OfFile(chunk))
					|| (isGzip(chunk) && expectedMd5.equalsIgnoreCase(md5OfGunzipped(chunk)))) {
				return;
			}
		} catch (IOException | UncheckedIOException e) {
			logger.error("Unable to read chunk " + chunk + ": " + e.getMessage());
		}
		chunk.delete();
		logger.error(chunk.getName() + " MD5CHECKSUMERROR ...... " + expectedMd5);
		throw new ParacloudBackupException("File Upload Not Successful,due to MD5 mismatch", 500);
	}

	private static String md5OfGunzipped(File file) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			// The digest reads the decompressed stream to its end; corrupt gzip data raises an
			// IOException, which verifyMd5 treats as a failed check.
			return DigestUtils.md5Hex(new GZIPInputStream(in));
		}
	}

	private static boolean isGzip(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			// Compares the first two bytes with the gzip magic 0x1f 0x8b. The second read happens
			// only when the first byte matches, and an empty file returns -1 and so false.
			return in.read() == 0x1f && in.read() == 0x8b;
		}
	}
}
