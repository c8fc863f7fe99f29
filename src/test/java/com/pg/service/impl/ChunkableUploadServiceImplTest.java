/*
 * Sends a chunk whose declared md5 belongs to different text and expects a
 * ParacloudBackupException. The test also expects no temporary chunk file to remain under the
 * mount point.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;

class ChunkableUploadServiceImplTest {

	/** A chunk whose bytes (or gzip content) do not have the md5 the agent sent is refused and deleted. */
	@Test
	void chunkWithWrongMd5IsRejectedAndDeleted(@TempDir Path mount) {
		// The mount point is a static setting, so the test points it at its own temporary folder.
		PCHelperConstant.setPropertyFileValueParacloudMountPoint(mount.toString() + "/");
		ChunkFileElement chunk = new ChunkFileElement();
		chunk.setDeviceUUID("dev1");
		chunk.setFileName("part1");
		chunk.setMd5checksum(DigestUtils.md5Hex("other"));
		chunk.setFileChunks(List.of());
		assertThrows(ParacloudBackupException.class, () -> new ChunkableUploadServiceImpl().uploadChunkableFileToBackUp(
				"c1", new ByteArrayInputStream("chunk data".getBytes(StandardCharsets.UTF_8)), null, chunk, "Windows",
				false, null, "batch1", false));
		// The temporary chunk would sit under tempchunk/device/batch/name; that it does not exist
		// shows the rejected data was removed.
		assertFalse(mount.resolve("tempchunk/dev1/batch1/part1").toFile().exists());
	}
}
