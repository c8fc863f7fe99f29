/*
 * Declares OneDrive and SharePoint operations through the Microsoft Graph SDK: uploads, deletes,
 * folder checks, file counts and token refresh. Several methods take a Graph client and an OkHttp
 * client from the caller instead of building their own.
 */
package com.pg.service;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;

public interface GraphUploadService {

	/**
	 * Takes an existing FileStatusElement and also returns one, so the caller gets the status from
	 * the return value.
	 */
	FileStatusElement uploadFileToODB(PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
			String cloudStoragePath, String deviceUUID, String gateWayName, String uploadingFileName,
			FileStatusElement fileStatusElement, String driveId, GraphServiceClient<okhttp3.Request> graphClient,
			OkHttpClient okHttpClient, boolean isSync);

	PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);

	long getThreadSize(String cloudName);

	int getCountOfFilesInFolder(PciAuthorizationTokenElement ppciTokenElement, String cloudStoragePath,
			String deviceUUID, boolean isSync);

	FileStatusElement deleteFileFromODB(String fileName, String cloudStoragePath, String deviceUUID, String driveId,
			String orgFileId);

	/**
	 * foldersMap and response are mutable arguments that the method can fill in addition to the
	 * String it returns.
	 */
	String checkOdbFolders(PciAuthorizationTokenElement authorizationTokenElement, String folderUrl,
			Map<String, Long> foldersMap, StringBuilder response);

	/**
	 * The trailing encodeFileName, isSIEMClient and c2cRestore flags are positional booleans, so
	 * swapping two of them still compiles.
	 */
	FileStatusElement uploadToOneDriveUsingGraph(PciAuthorizationTokenElement pciTokenElement, File file,
			String uploadingFileName, String accountId, String userName, String cloudStoragePath, String driveId,
			boolean encodeFileName, boolean isSIEMClient, boolean c2cRestore);

	FileStatusElement uploadToSPUsingGraph(PciAuthorizationTokenElement pciTokenElement, File file,
			String uploadingFileName, String accountId, String userName, String cloudStoragePath, String siteId,
			String listId);

	boolean deleteUserFolderInsidePBData(ChunkDetail chunkDetail);

	/**
	 * Unlike uploadFileToODB, takes no token element or sync flag; the target is given by driveId
	 * and storagePooldestination.
	 */
	FileStatusElement uploadFileToSP(String driveId, File encryptedFile, String userStoragepath, String deviceUUID,
			String gateWayName, String uploadingFileName, FileStatusElement fileStatusElement,
			GraphServiceClient<okhttp3.Request> graphClient, OkHttpClient okHttpClient, String storagePooldestination,
			String userName);
}
