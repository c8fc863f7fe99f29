/*
 * Describes one entry of a file listing by its backup id, name, full path and revision id, with
 * flags for whether it is a folder or a device.
 */
package com.pg.element;

public class FileElement {

	private String backupId;
	private String fileName;
	private String fileCompletePath;
	private String fileRevisionId;
	/**
	 * Both flags default to false, and nothing stops both from being true, so the code that reads
	 * them decides which one wins.
	 */
	private boolean folder;
	private boolean device;

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getFileRevisionId() {
		return fileRevisionId;
	}

	public void setFileRevisionId(String fileRevisionId) {
		this.fileRevisionId = fileRevisionId;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isDevice() {
		return device;
	}

	public void setDevice(boolean device) {
		this.device = device;
	}
}
