/*
 * Describes a batch in the CPBackupBatch collection by product type, a manual flag, a status
 * string, a start time, and totals for file count and size. Its totalNoOfFiles is a long, while
 * BackupBatch has a field of the same name typed String. Code that handles both must treat that
 * field differently for each.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "CPBackupBatch")
public class CPBackupBatch {

	@Id
	private ObjectId id;
	private String productType;
	private boolean manual;
	private String status;
	/**
	 * The start time and both totals default to 0. A value of 0 therefore cannot tell an empty
	 * batch apart from one that was never filled in.
	 */
	private long batchStartTimestamp;
	private long totalNoOfFiles;
	private long totalSize;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public long getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(long totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
}
