/*
 * Declares Google Drive operations for a token element: upload, counting the files in a folder,
 * download and delete.
 */
package com.pg.service;

import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;
import java.io.File;

public interface GoogleDriveService {

	String uploadFileToGD(String accessToken, PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
			String cloudStoragePath, String cloudChunkName, String deviceUUID, String gdParentFolderId, boolean isSync);

	int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath,
			String deviceUUID, String userName, String gdParentFolderId, boolean isSync);

	/**
	 * Download returns an open BufferedInputStream, which the caller must close.
	 */
	BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciTokenElement, String fileNameToDownload,
			boolean isGDServiceAcctEnabled);

	/**
	 * Delete reports its outcome as a boolean and, like download, takes the isGDServiceAcctEnabled
	 * flag.
	 */
	boolean deleteFromGD(PciAuthorizationTokenElement pciTokenElement, String fileId,
			boolean isGDServiceAcctEnabled);
}
