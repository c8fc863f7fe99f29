package com.zallavia.cloudbackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.pg.BackgroundJobs;
import com.pg.GatewayTestBase;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.UtilService;

/**
 * The start joins the two enum services to the beans and raises "isTomcatRunning" while the program
 * runs; shutdown lowers it, which the loops and uploads read as "take no more work".
 */
class BackgroundJobsTest extends GatewayTestBase {

	@Autowired
	private BackgroundJobs backgroundJobs;

	@Autowired
	private CloudBackupStorageBridge bridge;

	@Autowired
	private UtilService utilService;

	@Test
	void theStartHandsTheEnumServicesTheirCollaborators() {
		assertSame(bridge, StorageService.GETINST.uploadService);
		assertSame(utilService, StorageService.GETINST.utilServiceObj);
		assertSame(utilService, StorageService.GETINST.utilService);
		assertNotNull(StorageService.GETINST.componentSettingServiceObj);
		assertNotNull(StorageService.GETINST.jobConfigServiceObj);

		assertSame(bridge, OfficeRestoreService.GETINST.uploadService);
		assertSame(utilService, OfficeRestoreService.GETINST.utilServiceObj);
		assertSame(utilService, OfficeRestoreService.GETINST.utilService);
		assertNotNull(OfficeRestoreService.GETINST.syncDownloadService);
		assertNotNull(OfficeRestoreService.GETINST.downloadService);
		assertNotNull(OfficeRestoreService.GETINST.backupFileDao);
		assertNotNull(OfficeRestoreService.GETINST.externalStorageBackupFileDao);
	}

	@Test
	void isTomcatRunningIsRaisedWhileRunningAndLoweredAtShutdown() {
		assertEquals(Boolean.TRUE, MemoryStore.get("isTomcatRunning"));
		backgroundJobs.stop();
		try {
			assertEquals(Boolean.FALSE, MemoryStore.get("isTomcatRunning"));
		} finally {
			backgroundJobs.start();
		}
		assertEquals(Boolean.TRUE, MemoryStore.get("isTomcatRunning"));
	}
}
