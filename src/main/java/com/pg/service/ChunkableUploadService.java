/*
 * Declares chunked uploads from an InputStream, into backup or into sync, and cancelling a sync
 * upload; every call receives the chunk details in a ChunkFileElement.
 */
package com.pg.service;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;

import java.io.InputStream;
import java.util.Map;

public interface ChunkableUploadService {

	/**
	 * Returns nothing, and takes a second InputStream for search content alongside the data
	 * stream.
	 */
	void uploadChunkableFileToBackUp(String cloudName, InputStream inputStream, InputStream searchInputStream,
			ChunkFileElement chunkFileElement, String osType, boolean isPortalUpload, String indexPath, String batchId,
			boolean isCompressed);

	String uploadChunkableFileForSync(BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement chunkFileElement, String indexPath, String batchId);

	/**
	 * Returns its outcome as a String-to-String map rather than a single value.
	 */
	Map<String, String> uploadChunkableFileForSyncPortal(String cloudName, BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement chunkFileElement, boolean isPortalUpload, String indexPath,
			String fileTmpPath);

	boolean cancelSyncFileUpload(String cloudName, BluKryptElement bluKryptElement, ChunkFileElement chunkFileElement,
			String indexPath);
}
