/*
 * Declares uploading a file to a cloud for a user and deleting a backed-up file from it.
 */
package com.pg.service;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface CloudSupportService {

	/**
	 * Callers supply the Graph and OkHttp clients, so one client pair can serve many uploads; the
	 * result comes back as a FileStatusElement.
	 */
	FileStatusElement uploadToCloud(Cloud cloud, PciAuthorizationTokenElement pciTokenElement, File file, User user,
			boolean isSync, String lastStoragePath, String uploadingFileName, BackupFile backupFile, String gatewayName,
			boolean isChunkDeleteProcessStarted, GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient);

	void deleteFile(Cloud cloud, BackupFile backupFile);
}
