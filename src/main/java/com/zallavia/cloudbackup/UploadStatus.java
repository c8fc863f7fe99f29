/*
 * Immutable result of one item backup from notifyService: the item id, whether it was stored, the
 * status code chosen there, and the byte size, 0 when nothing was downloaded.
 */
package com.zallavia.cloudbackup;

public class UploadStatus {

	private final String itemId;
	private final boolean uploaded;
	private final int status;
	private final long fileSize;

	public UploadStatus(String itemId, boolean uploaded, int status, long fileSize) {
		this.itemId = itemId;
		this.uploaded = uploaded;
		this.status = status;
		this.fileSize = fileSize;
	}

	public String getItemId() {
		return itemId;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public int getStatus() {
		return status;
	}

	public long getFileSize() {
		return fileSize;
	}
}
