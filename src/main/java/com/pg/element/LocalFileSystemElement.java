/*
 * Mutable holder for three strings named for a file server's user name, password and path. Each
 * accessor reads or writes its field directly, with no checks and no defaults.
 */
package com.pg.element;

public class LocalFileSystemElement {

	/**
	 * All three fields stay null until set. The setters accept null or empty strings as they are.
	 */
	private String fileServerUserName;
	private String fileServerPassword;
	private String fileServerPath;

	public String getFileServerUserName() {
		return fileServerUserName;
	}

	public void setFileServerUserName(String fileServerUserName) {
		this.fileServerUserName = fileServerUserName;
	}

	public String getFileServerPassword() {
		return fileServerPassword;
	}

	public void setFileServerPassword(String fileServerPassword) {
		this.fileServerPassword = fileServerPassword;
	}

	public String getFileServerPath() {
		return fileServerPath;
	}

	public void setFileServerPath(String fileServerPath) {
		this.fileServerPath = fileServerPath;
	}
}
