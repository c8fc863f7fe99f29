/*
 * Holds the outcome of one file operation: an upload flag and a numeric code, the stored file's
 * id, encoded name, login id and storage path, and flags for an existing chunk and for a delete
 * result.
 */
package com.pg.element;

public class FileStatusElement {

	/**
	 * uploadStatus and uploadStatuscode are set separately, so nothing here keeps the flag and the
	 * code consistent. The code defaults to 0.
	 */
	private boolean uploadStatus;
	private int uploadStatuscode;
	private String fileId;
	private String encodedFileName;
	private String odbLoginId;
	private String cloudStoragePath;
	/**
	 * Both flags default to false, so an unset result reads the same as a negative one.
	 */
	private boolean chunkAlreadyExist;
	private boolean deleteStatus;

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public int getUploadStatuscode() {
		return uploadStatuscode;
	}

	public void setUploadStatuscode(int uploadStatuscode) {
		this.uploadStatuscode = uploadStatuscode;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getEncodedFileName() {
		return encodedFileName;
	}

	public void setEncodedFileName(String encodedFileName) {
		this.encodedFileName = encodedFileName;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public boolean isChunkAlreadyExist() {
		return chunkAlreadyExist;
	}

	public void setChunkAlreadyExist(boolean chunkAlreadyExist) {
		this.chunkAlreadyExist = chunkAlreadyExist;
	}

	public boolean isDeleteStatus() {
		return deleteStatus;
	}

	public void setDeleteStatus(boolean deleteStatus) {
		this.deleteStatus = deleteStatus;
	}
}
