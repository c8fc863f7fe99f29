/*
 * Declares the lookups and writes used when a sync file is taken in: a user's sync policy, a mini
 * cloud by name, creating the FileRevision entry for a file with its compression and infection
 * flags, and counting and saving RW sample file records.
 */
package com.pg.sync.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.pg.element.SyncFileElement;

public interface SyncUploadService {

	SyncPolicy getSyncPolicyForUser(int cloudId, String userName);

	FileRevision insertSyncEntryForFile(int cloudId, String cloudName, Cloud cloud, SyncFileElement syncFileElement,
			int miniCloudId, String deviceUUID, boolean isCompressed, boolean isFileInfected);

	MiniCloud getMiniCloudByName(int cloudId, String miniCloudName);

	long getRWSampleFilesCount(int cloudId);

	void saveRWSampleFile(int cloudId, RwSampleFileInfo rwSampleFileInfo);
}
