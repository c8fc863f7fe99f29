/*
 * Records backed-up files as new versions, lists a device folder's backed-up items for the agent,
 * and judges from a text file of averaged byte statistics whether a file's bytes look encrypted.
 * Version lookup, saving and folder listing all go through the injected UtilService. The entropy
 * check reads only the file it is given. Nothing else is shared between calls.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.pg.element.BackupElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.BackupService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackupServiceImpl implements BackupService {

	private static final Logger logger = LogManager.getLogger(BackupServiceImpl.class);

	/**
	 * Returned as the bkpId in place of a new image id when an unchanged file is not stored again.
	 */
	static final String ALREADY_EXISTS = "ALREADY_EXISTS";

	// averages of ent's terse columns: 0 index, 1 bytes, 2 entropy, 3 chi-square, 4 mean, 5 pi, 6 serial corr.
	private static final double MIN_ENTROPY = 7.9;
	/**
	 * The limits below work together with MIN_ENTROPY: a file counts as encrypted only when its
	 * entropy reaches MIN_ENTROPY and every one of these limits also holds.
	 */
	private static final double MAX_CHI_SQUARE = 350;
	/**
	 * The mean byte value may differ from 127.5 by at most this much. 127.5 is the midpoint of the
	 * range 0..255, which evenly spread bytes average to.
	 */
	private static final double MAX_MEAN_DEVIATION = 2.0;
	/**
	 * Compared against the absolute serial correlation, so values from -0.02 to 0.02 pass.
	 */
	private static final double MAX_SERIAL_CORRELATION = 0.02;

	@Autowired
	private UtilService utilService;

	/**
	 * Records one backed-up file as a new version of its path on the device. An unchanged file (same
	 * md5 as the latest present version) outside a full backup is not stored again: ALREADY_EXISTS.
	 */
	@Override
	public FileUploadDetailsElement uploadExternalFileToBackUp(int cloudId, String cloudName,
			BackupElement backupElement, Device device, String userUnderLegalHold, boolean isFullBackup,
			boolean isEncrypted) {
		FileUploadDetailsElement details = new FileUploadDetailsElement();
		String devicePath = backupElement.getFileCompletePath();
		List<BackUpImage> versions = utilService.getAllVersionsFromBackupImage(cloudId, devicePath,
				backupElement.getFileName(), device);
		// A null version list counts as no versions. Versions not marked present are ignored, and
		// the present version with the greatest server-modified time is the one compared.
		Optional<BackUpImage> latest = versions == null ? Optional.empty()
				: versions.stream().filter(BackUpImage::isPresent)
						.max(Comparator.comparingLong(BackUpImage::getLastServerModifiedTime));
		// Folders and full backups are always stored again. The md5 comparison ignores case, so
		// "ABC1" and "abc1" count as unchanged.
		if (!isFullBackup && latest.isPresent() && !backupElement.isFolder()
				&& StringUtils.equalsIgnoreCase(latest.get().getMd5Checksum(), backupElement.getMd5Checksum())) {
			details.setBkpId(ALREADY_EXISTS);
			return details;
		}
		// Rounds up to whole KB: 0 bytes gives 0, 1 byte gives 1, 1024 bytes give 1, and 1025
		// bytes give 2.
		long sizeInKb = (long) Math.ceil(backupElement.getSize() / 1024.0);
		BackUpImage image = new BackUpImage();
		image.setId(new ObjectId());
		image.setUserName(backupElement.getFileUserOwner());
		image.setDeviceUUID(device.getDeviceUUID());
		image.setFileName(backupElement.getFileName());
		image.setDevicePath(devicePath);
		image.setFolder(backupElement.isFolder());
		image.setPresent(backupElement.isPresent());
		image.setMd5Checksum(backupElement.getMd5Checksum());
		image.setSize(sizeInKb);
		image.setSizeInBytes(backupElement.getSize());
		image.setGatewayName(backupElement.getGatewayName());
		image.setSync(backupElement.getIsSync());
		// The caller's isEncrypted result is kept in the image's infected flag.
		image.setFileInfected(isEncrypted);
		image.setCrawlStartTimestamp(backupElement.getCrawlTimestamp());
		// Server time at save, which is the ordering key the latest-version pick above relies on.
		image.setLastServerModifiedTime(System.currentTimeMillis());
		// MODIFIED when a present earlier version exists, else ADDED. This includes a path whose
		// earlier versions are all not present.
		image.setStatus(latest.isPresent() ? PCHelperConstant.REVISION_STATUS.MODIFIED.toString()
				: PCHelperConstant.REVISION_STATUS.ADDED.toString());
		utilService.saveImageToBackUp(cloudId, image, device);
		details.setBkpId(image.getId().toString());
		details.setFileSize(sizeInKb);
		// The KB change against the previous latest version, or the full size when there is none.
		// A file going from 10 KB to 7 KB yields -3.
		details.setLatestVersionSize(sizeInKb - latest.map(BackUpImage::getSize).orElse(0L));
		logger.debug("backup image " + image.getId() + " for " + devicePath + " legal hold " + userUnderLegalHold);
		return details;
	}

	/**
	 * The backed-up items directly under the device path, as of the given time when one is given.
	 */
	@Override
	public List<BackUpImage> getChildrenForAgent(int cloudId, String cloudName, String devicePath, Device device,
			boolean firstLevelOnly, String pointInTimeRestoreTimeStamp, boolean restoreDeletedFile) {
		List<BackUpImage> images = utilService.getRestBackupFilesForGivenPathfromBackupImage(cloudId, cloudName,
				devicePath, device, pointInTimeRestoreTimeStamp, restoreDeletedFile, false, new AtomicInteger(0));
		// A null listing is passed through unchanged, and without firstLevelOnly the whole listing
		// is returned.
		if (images == null || !firstLevelOnly) {
			return images;
		}
		// Keeps the images whose own devicePath equals the requested path, ignoring a trailing
		// slash on either side: "/a/b/" matches "/a/b". Items deeper down have a longer devicePath
		// and are dropped.
		return images.stream().filter(image -> StringUtils.equals(StringUtils.removeEnd(image.getDevicePath(), "/"),
				StringUtils.removeEnd(devicePath, "/"))).collect(Collectors.toList());
	}

	/**
	 * Reads the averaged entropy figures ("fileName::v0, v1, ... v6") and reports a file whose bytes
	 * look like ciphertext: near 8 bits of entropy per byte with an even byte distribution.
	 */
	@Override
	public boolean runRwDetectionScript(File inputFile) {
		try {
			String content = new String(Files.readAllBytes(inputFile.toPath()), StandardCharsets.UTF_8).trim();
			// The values follow the last "::", or make up the whole text when there is none.
			// Example: "x.bin::0, 1024, 7.95, 240.1, 127.3, 3.14, 0.001".
			String values = content.contains("::") ? content.substring(content.lastIndexOf("::") + 2) : content;
			// Commas with any surrounding whitespace separate the columns.
			String[] columns = values.split("\\s*,\\s*");
			// A line with fewer than seven columns is reported as not encrypted.
			if (columns.length < 7) {
				return false;
			}
			double entropy = Double.parseDouble(columns[2].trim());
			double chiSquare = Double.parseDouble(columns[3].trim());
			double mean = Double.parseDouble(columns[4].trim());
			double serialCorrelation = Double.parseDouble(columns[6].trim());
			// Uses columns 2, 3, 4 and 6. For the example line: 7.95 >= 7.9, 240.1 <= 350, |127.3
			// - 127.5| = 0.2 <= 2, and |0.001| <= 0.02, so the result is true. An entropy of 4.5
			// fails the first test.
			boolean encrypted = entropy >= MIN_ENTROPY && chiSquare <= MAX_CHI_SQUARE
					&& Math.abs(mean - 127.5) <= MAX_MEAN_DEVIATION
					&& Math.abs(serialCorrelation) <= MAX_SERIAL_CORRELATION;
			logger.debug(content + " encrypted: " + encrypted);
			return encrypted;
		} catch (IOException | RuntimeException e) {
			logger.error("Unable to evaluate entropy file " + inputFile + ": " + e.getMessage());
			return false;
		}
	}
}
