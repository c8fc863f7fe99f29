/*
 * Declares OneDrive for Business operations driven by an access token: upload, delete, token
 * refresh, file counts and folder checks. It parallels GraphUploadService but takes a token string
 * or token element instead of Graph and OkHttp clients.
 */
package com.pg.service;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.util.Map;

public interface Office365UploadService {

	FileStatusElement uploadFileToODB(String accessToken, PciAuthorizationTokenElement pciTokenElement,
			File encryptedFile, String cloudStoragePath, String deviceUUID, String gateWayName,
			String uploadingFileName, FileStatusElement fileStatusElement, boolean isChunkDeleteProcessStarted,
			boolean isSync);

	PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);

	long getThreadSize(String cloudName);

	int getCountOfFilesInFolder(PciAuthorizationTokenElement ppciTokenElement, String cloudStoragePath,
			String deviceUUID, boolean isSync);

	/**
	 * Deletion here takes the token element and a sync flag, unlike the driveId form in
	 * GraphUploadService.
	 */
	FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement pciTokenElement, String fileName,
			String cloudStoragePath, String deviceUUID, boolean isSync);

	String checkOdbFolders(PciAuthorizationTokenElement authorizationTokenElement, String folderUrl,
			Map<String, Long> foldersMap, StringBuilder response);
}
