/*
 * Maps a document of the ContentChunkFile MongoDB collection that records a range of a named file,
 * given by offset and size, for a user. Two flags say whether its chunk was found and whether
 * content is present.
 */
package com.pg.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "ContentChunkFile")
public class ContentChunkFile {

	@Id
	private ObjectId id;
	private String fileName;
	private String md5;
	private String userName;
	/**
	 * Primitive, as is size, so a document without either key loads as 0 instead of null.
	 */
	private long offset;
	private long size;
	/**
	 * Both flags default to false on new objects and on documents missing the keys, so a false
	 * value alone doesn't show that the flag was ever set.
	 */
	private boolean chunkFound;
	private boolean contentPresent;
	private String fSPath;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isChunkFound() {
		return chunkFound;
	}

	public void setChunkFound(boolean chunkFound) {
		this.chunkFound = chunkFound;
	}

	public boolean isContentPresent() {
		return contentPresent;
	}

	public void setContentPresent(boolean contentPresent) {
		this.contentPresent = contentPresent;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

}
