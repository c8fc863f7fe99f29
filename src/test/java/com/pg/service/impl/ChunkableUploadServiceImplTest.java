package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkableUploadServiceImplTest {

	@TempDir
	Path mount;

	private final ChunkableUploadServiceImpl service = new ChunkableUploadServiceImpl();
	private final byte[] data = "chunk data".getBytes(StandardCharsets.UTF_8);

	@BeforeEach
	void setUp() {
		PCHelperConstant.setPropertyFileValueParacloudMountPoint(mount.toString() + "/");
	}

	private static ChunkFileElement chunk(String name, String md5, String... chunks) {
		ChunkFileElement element = new ChunkFileElement();
		element.setDeviceUUID("dev1");
		element.setFileName(name);
		element.setMd5checksum(md5);
		element.setFileChunks(Arrays.asList(chunks));
		return element;
	}

	@Test
	void backupChunkIsWrittenUnderTempChunkPathOfDeviceAndBatch() throws Exception {
		String md5 = DigestUtils.md5Hex(data);
		service.uploadChunkableFileToBackUp("c1", new ByteArrayInputStream(data), null, chunk(md5, md5), "Windows",
				false, null, "batch1", false);
		File stored = mount.resolve("tempchunk/dev1/batch1/" + md5).toFile();
		assertArrayEquals(data, Files.readAllBytes(stored.toPath()));
	}

	@Test
	void gzipChunkIsCheckedAgainstTheMd5OfItsContent() throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
			out.write(data);
		}
		String md5 = DigestUtils.md5Hex(data);
		service.uploadChunkableFileToBackUp("c1", new ByteArrayInputStream(zipped.toByteArray()), null,
				chunk("part1", md5), "Windows", false, null, "batch1", false);
		assertTrue(mount.resolve("tempchunk/dev1/batch1/part1").toFile().exists());
	}

	@Test
	void chunkWithWrongMd5IsRejectedAndDeleted() {
		assertThrows(ParacloudBackupException.class, () -> service.uploadChunkableFileToBackUp("c1",
				new ByteArrayInputStream(data), null, chunk("part1", DigestUtils.md5Hex("other")), "Windows", false,
				null, "batch1", false));
		assertFalse(mount.resolve("tempchunk/dev1/batch1/part1").toFile().exists());
	}

	@Test
	void syncChunksGoToSyncUploadPathAndNameTheNextMissingChunk() {
		BluKryptElement element = new BluKryptElement();
		element.setCloudName("c1");
		String first = service.uploadChunkableFileForSync(element, new ByteArrayInputStream(data),
				chunk("a", DigestUtils.md5Hex(data), "a", "b"), null, null);
		assertEquals("b", first);
		assertTrue(mount.resolve("c1/sync-upload/dev1/chunk/a").toFile().exists());
		String last = service.uploadChunkableFileForSync(element, new ByteArrayInputStream(data),
				chunk("b", DigestUtils.md5Hex(data), "a", "b"), null, null);
		assertEquals(ChunkableUploadServiceImpl.LAST_CHUNK, last);
	}
}
