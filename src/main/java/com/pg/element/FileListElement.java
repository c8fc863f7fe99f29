/*
 * Wraps a list of FileElement entries. The list has no initializer, so it is null until it is set.
 */
package com.pg.element;

import java.util.List;

public class FileListElement {

	private List<FileElement> fileElementList;

	public List<FileElement> getFileElementList() {
		return fileElementList;
	}

	public void setFileElementList(List<FileElement> fileElementList) {
		this.fileElementList = fileElementList;
	}
}
