/*
 * Describes one chunk of a file: its name, md5, size, storage path, encoded name, product type,
 * file id, login id and upload time. BackupFile keeps a list of these inside its own document. The
 * @Document mapping to the ChunkFile collection applies only when a chunk is saved on its own.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "ChunkFile")
public class ChunkFile {

	@Id
	private ObjectId id;
	private String fileName;
	private String md5;
	private long size;
	private String cloudStoragePath;
	private String encodedName;
	private String productType;
	private String fileId;
	private String odbLoginId;
	/**
	 * Spelled uploadedTimeStamp with a capital S, unlike uploadedTimestamp in BackupFile, so the
	 * stored keys differ too. It is a primitive and reads 0 when unset.
	 */
	private long uploadedTimeStamp;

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

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public long getUploadedTimeStamp() {
		return uploadedTimeStamp;
	}

	public void setUploadedTimeStamp(long uploadedTimeStamp) {
		this.uploadedTimeStamp = uploadedTimeStamp;
	}
}
