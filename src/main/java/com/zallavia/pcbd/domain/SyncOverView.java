/*
 * Maps the SyncOverView collection, which holds four long totals: files shared, files downloaded,
 * size uploaded and size downloaded. The class only stores the values; it does no summing. A new
 * object starts every total at 0.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "SyncOverView")
public class SyncOverView {

	@Id
	private ObjectId id;
	/**
	 * These are primitive longs, so a total absent from a stored document reads back as 0, not
	 * null. The class does not record the units of the size totals.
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
