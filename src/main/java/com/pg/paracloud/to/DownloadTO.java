/*
 * Describes a download result: where the file lies, its name, size, MD5 and MIME type, or an error
 * code in their place.
 */
package com.pg.paracloud.to;

public class DownloadTO {

	private String path;
	private String fileName;
	private String filePath;
	/**
	 * size is a primitive long, so 0 means both "not set" and "empty file".
	 */
	private long size;
	private String md5;
	private String mimeType;
	private String errorCode;
	private String mcName;
	private boolean pathInsideMC;

	/**
	 * Starts with every String field null, size 0 and pathInsideMC false.
	 */
	public DownloadTO() {
	}

	/**
	 * Sets only errorCode and leaves path, names, size and MD5 at their defaults.
	 */
	public DownloadTO(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMcName() {
		return mcName;
	}

	public void setMcName(String mcName) {
		this.mcName = mcName;
	}

	/**
	 * The is-prefix getter gives the bean property the name pathInsideMC.
	 */
	public boolean isPathInsideMC() {
		return pathInsideMC;
	}

	public void setPathInsideMC(boolean pathInsideMC) {
		this.pathInsideMC = pathInsideMC;
	}
}
