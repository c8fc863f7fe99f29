/*
 * Unit-tests SyncDownloadServiceImpl without a Spring context. UtilService and SyncFileDao are
 * mocked, and real DownloadServiceImpl and SyncUploadServiceImpl instances are joined to the
 * service by reflection. setUp points the global mount point at a JUnit temp directory, so
 * restoreFile reads chunks from that tree and writes the joined file into it. The second test
 * checks mini-cloud path detection against the names the mocked DAO returns.
 */
package com.pg.sync.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import com.pg.dao.SyncFileDao;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.UtilService;
import com.pg.service.impl.DownloadServiceImpl;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MiniCloud;

/** Sync downloads read the portal's chunks back; mini-cloud paths are told from the mini-cloud records. */
class SyncDownloadServiceImplTest {

	@TempDir
	Path mount;

	final UtilService util = mock(UtilService.class);
	final SyncFileDao syncFileDao = mock(SyncFileDao.class);
	final DownloadServiceImpl downloads = new DownloadServiceImpl();
	final SyncDownloadServiceImpl service = new SyncDownloadServiceImpl();
	final Cloud cloud = new Cloud();

	@BeforeEach
	void setUp() {
		// The mount point is a static setting; each test points it at its own temp directory.
		PCHelperConstant.setPropertyFileValueParacloudMountPoint(mount + "/");
		cloud.setCloudId(1);
		cloud.setCloudName("c");
		// Any cloud id answers the same cloud, named c, whose folder sits under the mount.
		when(util.getCloud(anyInt())).thenReturn(cloud);
		ReflectionTestUtils.setField(downloads, "utilService", util);
		SyncUploadServiceImpl syncUploads = new SyncUploadServiceImpl();
		ReflectionTestUtils.setField(syncUploads, "syncFileDao", syncFileDao);
		// The SyncUploadServiceImpl handed to DownloadServiceImpl uses the mocked SyncFileDao,
		// which the mini-cloud test stubs.
		ReflectionTestUtils.setField(downloads, "syncUploadService", syncUploads);
		ReflectionTestUtils.setField(service, "utilService", util);
		ReflectionTestUtils.setField(service, "downloadService", downloads);
	}

	@Test
	void syncFileIsWrittenForTheClientWithItsMd5() throws Exception {
		// as the portal upload leaves it: chunks under Portal/chunk in the cloud's upload path, listed with ".syncId" appended
		String syncId = new ObjectId().toString();
		Path chunks = Files.createDirectories(mount.resolve("c/upload/Portal/chunk"));
		Files.writeString(chunks.resolve("part1"), "hello ");
		Files.writeString(chunks.resolve("part2"), "sync");
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(syncId);
		fileInfo.setDeviceUUID("Portal");
		fileInfo.setSync(true);
		// The listed chunk names carry the .syncId suffix while the files on disk do not, so the
		// read must drop the suffix to find part1 and part2.
		fileInfo.setChunkFiles(List.of("part1." + syncId, "part2." + syncId));
		when(util.getPgFileFromMongo(1, "c", syncId, false)).thenReturn(fileInfo);

		DownloadTO to = service.restoreFile(cloud, "c", "alice", "a.txt", "/Portal/docs", "salt", "dev-9", syncId,
				"gw", false, true);

		// part1 then part2, in list order, give hello sync: 6 + 4 = 10 bytes, the size asserted
		// below.
		assertEquals("hello sync", Files.readString(Path.of(to.getPath()), StandardCharsets.UTF_8));
		// The joined file lands under the cloud's sync-upload folder for the requesting device, in
		// its decrypted subfolder.
		assertTrue(to.getPath().startsWith(mount.resolve("c/sync-upload/dev-9/decrypted").toString()));
		assertEquals(DigestUtils.md5Hex("hello sync"), to.getMd5());
		assertEquals(10, to.getSize());
	}

	@Test
	void miniCloudPathsAreToldFromTheMiniCloudRecords() {
		MiniCloud team = new MiniCloud();
		team.setMiniCloudName("_mc_team");
		when(syncFileDao.getAllMiniClouds(1)).thenReturn(List.of(team));

		assertTrue(service.isPathInsideMC(1, "/_mc_team/plans/a.txt"));
		assertEquals("_mc_team", service.getMCName("/_mc_team/plans/a.txt"));
		// A leading segment that no stored mini-cloud has is not inside one, and neither is the
		// root path.
		assertFalse(service.isPathInsideMC(1, "/_mc_other/a.txt"));
		assertFalse(service.isPathInsideMC(1, "/"));
	}
}
