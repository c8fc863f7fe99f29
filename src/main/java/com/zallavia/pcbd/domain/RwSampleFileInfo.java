/*
 * Maps one document of the RwSampleFileInfo collection, storing a file name with a checksum string
 * and a timestamp; nothing here computes or compares the checksum.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "RwSampleFileInfo")
public class RwSampleFileInfo {

	@Id
	private ObjectId id;
	private String fileName;
	private String md5Checksum;
	/**
	 * Raw long with no unit fixed here; it reads as 0 when unset, which cannot be told apart from
	 * a real zero.
	 */
	private long timestamp;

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

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
