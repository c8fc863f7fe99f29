/*
 * uploadToCloud first resolves a user name and a storage account token, then tries the targets in
 * fixed order: local storage, Google Drive, GraphUploadService, Office365UploadService. deleteFile
 * walks a backup file's chunks and removes each from the matching store. Tokens come from the
 * user's own record, else from the cloud's service account. Before a OneDrive upload, a numbered
 * storage folder moves on to the next number once it holds the configured number of files. Each
 * upload's answer is copied into a fresh FileStatusElement.
 */
package com.pg.service.impl;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.Office365Dao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.CloudSupportService;
import com.pg.service.GoogleDriveService;
import com.pg.service.GraphUploadService;
import com.pg.service.LocalFileSystemService;
import com.pg.service.Office365UploadService;
import com.pg.service.UtilService;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends a file to the cloud's storage and deletes it there: a local file server when the cloud has
 * local storage credentials, Google Drive for Google Drive accounts, OneDrive through Graph when the
 * caller hands a Graph client, OneDrive through SharePoint REST otherwise.
 */
@Service
public class CloudSupportServiceImpl implements CloudSupportService {

	private static final Logger logger = LogManager.getLogger(CloudSupportServiceImpl.class);

	static final String LOCAL_STORAGE = "localStorage";
	/**
	 * Folder used when the caller gives no storage path; it is numeric, so nextFreeFolder can move
	 * it on.
	 */
	private static final String FIRST_FOLDER = "1";
	/**
	 * Files per storage folder when the configured count is zero or negative.
	 */
	private static final int DEFAULT_FILES_PER_FOLDER = 4500;

	@Autowired
	private UtilService utilService;
	@Autowired
	private Office365Dao office365Dao;
	@Autowired
	private GraphUploadService graphUploadService;
	@Autowired
	private Office365UploadService office365UploadService;
	@Autowired
	private GoogleDriveService googleDriveService;
	@Autowired
	private LocalFileSystemService localFileSystemService;

	@Override
	public FileStatusElement uploadToCloud(Cloud cloud, PciAuthorizationTokenElement pciTokenElement, File file,
			User user, boolean isSync, String lastStoragePath, String uploadingFileName, BackupFile backupFile,
			String gatewayName, boolean isChunkDeleteProcessStarted, GraphServiceClient<Request> graphClient,
			OkHttpClient okHttpClient) {
		// A non-empty uploadingFileName replaces the file's own name.
		String fileName = StringUtils.defaultIfEmpty(uploadingFileName, file.getName());
		// Takes the first user name found on the user, the token and the backup file, in that
		// order. When all are null, getTokenElement goes straight to the service account.
		String userName = user != null ? user.getUserName()
				: pciTokenElement != null ? pciTokenElement.getUserName()
				: backupFile != null ? backupFile.getUserName() : null;
		String deviceUUID = backupFile != null ? backupFile.getDeviceUUID() : null;
		FileStatusElement status = new FileStatusElement();
		// Local storage needs no token. The status code is 200 or 500 from the write result, the
		// file id is the local file name, and the storage path is the user name.
		if (isLocalStorage(cloud)) {
			boolean written = localFileSystemService.writeFilesToLocalFS(cloud.getCloudName(), file, userName);
			status.setUploadStatus(written);
			status.setUploadStatuscode(written ? 200 : 500);
			status.setFileId(file.getName());
			status.setCloudStoragePath(userName);
			return status;
		}
		// A token handed in by the caller takes precedence over the lookup.
		PciAuthorizationTokenElement token = pciTokenElement != null ? pciTokenElement
				: getTokenElement(cloud, userName);
		// Without a usable token, the fresh status is returned with none of its fields set here.
		if (token == null) {
			logger.error("No storage account for " + userName + ", " + fileName + " not uploaded");
			return status;
		}
		// Google Drive receives the path as given; only the OneDrive branches pass it through
		// nextFreeFolder.
		String storagePath = StringUtils.defaultIfEmpty(lastStoragePath, FIRST_FOLDER);
		if (isGoogleDrive(token)) {
			String fileId = googleDriveService.uploadFileToGD(token.getAccessToken(), token, file, storagePath,
					fileName, deviceUUID, null, isSync);
			// A non-empty file id is the only success signal for Google Drive.
			status.setUploadStatus(StringUtils.isNotEmpty(fileId));
			status.setFileId(fileId);
			status.setCloudStoragePath(storagePath);
			return status;
		}
		// Graph is chosen only by whether a client was handed in. deleteFile decides by the
		// cloud's getGraphApiEnabled flag instead.
		boolean useGraph = graphClient != null;
		storagePath = nextFreeFolder(token, storagePath, deviceUUID, isSync, useGraph);
		FileStatusElement result;
		if (useGraph) {
			String driveId = user != null ? user.getOdbDriveid() : null;
			result = graphUploadService.uploadFileToODB(token, file, storagePath, deviceUUID, gatewayName, fileName,
					new FileStatusElement(), driveId, graphClient, okHttpClient, isSync);
		} else {
			result = office365UploadService.uploadFileToODB(token.getAccessToken(), token, file, storagePath,
					deviceUUID, gatewayName, fileName, new FileStatusElement(), isChunkDeleteProcessStarted, isSync);
		}
		int code = result.getUploadStatuscode();
		status.setUploadStatuscode(code);
		// Success when the service set its flag or answered 200 or 201. A result with the flag
		// unset and code 201 still counts as uploaded.
		status.setUploadStatus(result.isUploadStatus() || code == 200 || code == 201);
		status.setEncodedFileName(result.getEncodedFileName());
		// An empty file id falls back to the encoded name, and an empty login id falls back to the
		// token's account id.
		status.setFileId(StringUtils.defaultIfEmpty(result.getFileId(), result.getEncodedFileName()));
		status.setOdbLoginId(StringUtils.defaultIfEmpty(result.getOdbLoginId(), token.getAccountId()));
		// Reports the folder actually used, which can be one past lastStoragePath.
		status.setCloudStoragePath(storagePath);
		status.setChunkAlreadyExist(result.isChunkAlreadyExist());
		return status;
	}

	@Override
	public void deleteFile(Cloud cloud, BackupFile backupFile) {
		// Nothing is deleted for a missing file, a file without chunks, or a cloud with local
		// storage credentials.
		if (backupFile == null || backupFile.getChunkFiles() == null || isLocalStorage(cloud)) {
			return;
		}
		PciAuthorizationTokenElement token = getTokenElement(cloud, backupFile.getUserName());
		if (token == null) {
			logger.error("No storage account for " + backupFile.getUserName() + ", chunks not deleted");
			return;
		}
		User user = utilService.getUserInfoByName(cloud.getCloudId(), backupFile.getUserName());
		// Only the value 1 selects Graph deletion.
		boolean useGraph = cloud.getGraphApiEnabled() == 1;
		for (ChunkFile chunk : backupFile.getChunkFiles()) {
			// The encoded name is preferred, with the plain name used when it is empty.
			String name = StringUtils.defaultIfEmpty(chunk.getEncodedName(), chunk.getFileName());
			// Google Drive deletes by the chunk's file id alone; the OneDrive calls use the name,
			// storage path and device.
			if (isGoogleDrive(token)) {
				googleDriveService.deleteFromGD(token, chunk.getFileId(), false);
			} else if (useGraph) {
				graphUploadService.deleteFileFromODB(name, chunk.getCloudStoragePath(), backupFile.getDeviceUUID(),
						user != null ? user.getOdbDriveid() : null, chunk.getFileId());
			} else {
				// A product type of "SYNC", in any case, marks the chunk as a sync chunk.
				office365UploadService.deleteFileFromODB(token, name, chunk.getCloudStoragePath(),
						backupFile.getDeviceUUID(), "SYNC".equalsIgnoreCase(chunk.getProductType()));
			}
		}
	}

	private PciAuthorizationTokenElement getTokenElement(Cloud cloud, String userName) {
		// With an empty user name the per-user lookup is skipped. A per-user token without an
		// access token counts as missing, and the service account is tried instead.
		PciAuthorizationTokenElement token = StringUtils.isEmpty(userName) ? null
				: office365Dao.getMSGTokenElement(cloud.getCloudId(), userName);
		if (token == null || StringUtils.isEmpty(token.getAccessToken())) {
			token = utilService.getPciAuthorizationTokensForServiceAccount(cloud.getCloudId(), cloud.getCloudName());
		}
		// Null unless the token finally chosen carries a non-empty access token.
		return token == null || StringUtils.isEmpty(token.getAccessToken()) ? null : token;
	}

	/**
	 * Storage folders are numbered; a full folder moves the upload to the next number.
	 */
	private String nextFreeFolder(PciAuthorizationTokenElement token, String storagePath, String deviceUUID,
			boolean isSync, boolean useGraph) {
		// Named, non-numeric folders are used as they are.
		if (!StringUtils.isNumeric(storagePath)) {
			return storagePath;
		}
		int limit = PCHelperConstant.getCountOfODBFiles() > 0 ? PCHelperConstant.getCountOfODBFiles()
				: DEFAULT_FILES_PER_FOLDER;
		int count = useGraph ? graphUploadService.getCountOfFilesInFolder(token, storagePath, deviceUUID, isSync)
				: office365UploadService.getCountOfFilesInFolder(token, storagePath, deviceUUID, isSync);
		// Moves on by at most one folder per call. With a limit of 4500, folder "3" holding 4500
		// files gives "4", and holding 4499 keeps "3". The count of folder "4" is not checked.
		return count >= limit ? String.valueOf(Integer.parseInt(storagePath) + 1) : storagePath;
	}

	private static boolean isGoogleDrive(PciAuthorizationTokenElement token) {
		// True when the storage type contains "google" in any case; a null type gives false.
		return StringUtils.containsIgnoreCase(token.getCloudStorageType(), "google");
	}

	static boolean isLocalStorage(Cloud cloud) {
		// Local when any credentials entry has the cloud name "localStorage" in any case. A null
		// list or null entries count as not local.
		if (cloud.getCloudCredentials() != null) {
			for (CloudCredentials credentials : cloud.getCloudCredentials()) {
				if (credentials != null && LOCAL_STORAGE.equalsIgnoreCase(credentials.getCloudName())) {
					return true;
				}
			}
		}
		return false;
	}
}
