/*
 * Maps documents of the DailySyncOverView collection. Each holds a long overViewDate and four long
 * totals: counts of files shared and downloaded, and sizes uploaded and downloaded.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "DailySyncOverView")
public class DailySyncOverView {

	@Id
	private ObjectId id;
	/**
	 * The date is kept as a bare long. The shown code sets no unit or epoch for it, so the code
	 * that writes it and the code that reads it must agree on one.
	 */
	private long overViewDate;
	/**
	 * All four totals are primitive longs, so a document missing one reads back as 0 rather than
	 * null.
	 */
	private long totalFilesShared;
	private long totalFilesDownloaded;
	private long totalSizeUploaded;
	private long totalSizeDownloaded;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public long getOverViewDate() {
		return overViewDate;
	}

	public void setOverViewDate(long overViewDate) {
		this.overViewDate = overViewDate;
	}

	public long getTotalFilesShared() {
		return totalFilesShared;
	}

	public void setTotalFilesShared(long totalFilesShared) {
		this.totalFilesShared = totalFilesShared;
	}

	public long getTotalFilesDownloaded() {
		return totalFilesDownloaded;
	}

	public void setTotalFilesDownloaded(long totalFilesDownloaded) {
		this.totalFilesDownloaded = totalFilesDownloaded;
	}

	public long getTotalSizeUploaded() {
		return totalSizeUploaded;
	}

	public void setTotalSizeUploaded(long totalSizeUploaded) {
		this.totalSizeUploaded = totalSizeUploaded;
	}

	public long getTotalSizeDownloaded() {
		return totalSizeDownloaded;
	}

	public void setTotalSizeDownloaded(long totalSizeDownloaded) {
		this.totalSizeDownloaded = totalSizeDownloaded;
	}
}
