/*
 * Drives DownloadServiceImpl with a mocked UtilService and chunk files written into a temporary
 * mount point, then reads the output back as a client would. backedUp writes a file as stored
 * chunks and stubs the two lookups that find it; folder and children stub a folder tree. restore
 * wraps the service's multipart output in the header and closing delimiter that the caller adds,
 * and parts splits that stream into header maps and decoded bodies. Each test compares the bytes
 * that come out with the bytes that went in.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.MultipartStream;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

import com.pg.domain.FileInfo;
import com.pg.element.RestoreElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;

/** Reading back what the upload side stored: the restore stream of a chunked gzip file, a nested folder ZIP, a missing id. */
class DownloadServiceImplTest {

	/**
	 * JUnit makes a fresh folder for each test, and setUp installs it as the static mount point.
	 */
	@TempDir
	Path mount;

	final UtilService util = mock(UtilService.class);
	final DownloadServiceImpl service = new DownloadServiceImpl();
	final Cloud cloud = new Cloud();
	final Device device = new Device();

	@BeforeEach
	void setUp() {
		PCHelperConstant.setPropertyFileValueParacloudMountPoint(mount + "/");
		// The mock is put straight into the service's utilService field by reflection.
		ReflectionTestUtils.setField(service, "utilService", util);
		cloud.setCloudId(1);
		cloud.setCloudName("c");
		device.setDeviceUUID("dev-1");
		device.setUserName("alice");
		device.setOsType(Device.TYPE.BACKUP.name());
		// Every cloud id maps to the one cloud named c, matching the c folder that backedUp writes
		// into.
		when(util.getCloud(anyInt())).thenReturn(cloud);
		when(util.getDeviceForUUID(1, "dev-1")).thenReturn(device);
	}

	/** A backed-up file as UploadController leaves it: chunks moved under uuid/batch/chunk in the cloud's upload path, a FileInfo. */
	BackUpImage backedUp(String path, String name, byte[] content, int chunks, boolean gzip) throws Exception {
		BackUpImage image = new BackUpImage();
		image.setId(new ObjectId());
		image.setDeviceUUID("dev-1");
		image.setDevicePath(path);
		image.setFileName(name);
		image.setSizeInBytes(content.length);
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(image.getId().toString());
		fileInfo.setDeviceUUID("dev-1");
		fileInfo.setBatchId("batch-1");
		fileInfo.setCompressed(gzip);
		// Chunks are written to the cloud name, then upload, device, batch and chunk folders.
		Path folder = Files.createDirectories(mount.resolve("c/upload/dev-1/batch-1/chunk"));
		// Ceiling division, so every byte lands in a chunk: 200000 bytes in 3 chunks gives 66667
		// per chunk, and the last chunk holds 66666.
		int size = (content.length + chunks - 1) / chunks;
		for (int i = 0; i < chunks; i++) {
			// Math.min keeps the last slice inside the array.
			byte[] part = Arrays.copyOfRange(content, i * size, Math.min(content.length, (i + 1) * size));
			ByteArrayOutputStream stored = new ByteArrayOutputStream();
			// When compressed, each chunk becomes its own gzip stream; the try block closes it so
			// its trailer is written before the bytes are copied.
			try (OutputStream out = gzip ? new GZIPOutputStream(stored) : stored) {
				out.write(part);
			}
			// On disk the files are named name_index, without the suffix the chunk list may add.
			Files.write(folder.resolve(name + "_" + i), stored.toByteArray());
			// chunked files list their chunks with ".backupId" appended
			fileInfo.getChunkFiles().add(name + "_" + i + (chunks > 1 ? "." + fileInfo.getId() : ""));
		}
		// The stubs match the exact cloud id, backup id and device; any other arguments get
		// Mockito's default null.
		when(util.getBackupImageFile(1, fileInfo.getId(), device)).thenReturn(image);
		when(util.getPgFileFromMongo(1, "c", fileInfo.getId(), true)).thenReturn(fileInfo);
		return image;
	}

	/**
	 * A folder has no chunks and no FileInfo, only the image lookup by its id.
	 */
	BackUpImage folder(String path, String name) {
		BackUpImage image = new BackUpImage();
		image.setId(new ObjectId());
		image.setDeviceUUID("dev-1");
		image.setDevicePath(path);
		image.setFileName(name);
		image.setFolder(true);
		when(util.getBackupImageFile(1, image.getId().toString(), device)).thenReturn(image);
		return image;
	}

	/**
	 * Any listing call for this path returns these images, whatever the other arguments. They are
	 * wrapped in an ArrayList, which can be changed, unlike the fixed-size Arrays.asList view.
	 */
	void children(String path, BackUpImage... images) {
		when(util.getRestBackupFilesForGivenPathfromBackupImage(eq(1), any(), eq(path), any(), any(), anyBoolean(),
				anyBoolean(), any())).thenReturn(new ArrayList<>(Arrays.asList(images)));
	}

	MockHttpServletResponse restore(String backupId) throws Exception {
		RestoreElement element = new RestoreElement();
		element.setDeviceUUID("dev-1");
		element.setBackupId(backupId);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// what DownloadController writes around the service's parts
		response.getOutputStream().println("Content-Type: multipart/form-data;boundary=--PARABLUEOF");
		long done = service.restoreFilesFromCloud(cloud, List.of(element), "alice", response, 0, 0, 0,
				new HashMap<>(), false, "");
		// Every restore in this class expects -1 from the service, including the missing-id case.
		assertEquals(-1, done);
		response.getOutputStream().println();
		// The println above supplies the CRLF that must come before a delimiter. The closing
		// delimiter is two dashes, the boundary --PARABLUEOF, then two more dashes.
		response.getOutputStream().write("----PARABLUEOF--\r\n".getBytes());
		return response;
	}

	/** Parses the stream as the agent does (MultipartStream, "key: value" headers, Base64 bodies). */
	static List<Map<String, String>> parts(byte[] stream, List<byte[]> bodies) throws Exception {
		// MultipartStream puts its own two dashes in front of the boundary, so parts are split at
		// ----PARABLUEOF; 4096 is its buffer size.
		MultipartStream multipart = new MultipartStream(new ByteArrayInputStream(stream), "--PARABLUEOF".getBytes(),
				4096, null);
		List<Map<String, String>> parts = new ArrayList<>();
		// skipPreamble drops the Content-Type line and reports whether a part follows;
		// readBoundary returns false at the closing delimiter.
		for (boolean next = multipart.skipPreamble(); next; next = multipart.readBoundary()) {
			Map<String, String> headers = new HashMap<>();
			for (String line : multipart.readHeaders().split("\r\n")) {
				// Splits at the first colon only, so a value that contains a colon, such as
				// C:/docs, stays whole.
				String[] keyValue = line.split(":", 2);
				if (keyValue.length == 2) {
					headers.put(keyValue[0].trim(), keyValue[1].trim());
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			multipart.readBodyData(body);
			// Bodies are Base64 text; decoding them here lets tests compare raw bytes.
			bodies.add(Base64.decodeBase64(body.toByteArray()));
			parts.add(headers);
		}
		return parts;
	}

	@Test
	void restoreStreamCarriesTheBackedUpFileByteForByte() throws Exception {
		// 200000 random bytes from a fixed seed are stored as three gzipped chunks. They must come
		// back identical in a single part, with the name, path and size headers taken from the
		// image.
		byte[] content = new byte[200_000];
		new Random(7).nextBytes(content);
		BackUpImage image = backedUp("C:/docs", "big.bin", content, 3, true);

		List<byte[]> bodies = new ArrayList<>();
		List<Map<String, String>> parts = parts(restore(image.getId().toString()).getContentAsByteArray(), bodies);

		assertEquals(1, parts.size());
		assertEquals("big.bin", parts.get(0).get("file-name"));
		assertEquals("C:/docs", parts.get(0).get("file-path"));
		assertEquals(String.valueOf(content.length), parts.get(0).get("file-size"));
		assertArrayEquals(content, bodies.get(0));
	}

	@Test
	void folderDownloadHoldsItsChildren() throws Exception {
		// The tree: docs holds a.txt and sub, and sub holds b.txt; b.txt is stored compressed and
		// a.txt is not.
		BackUpImage docs = folder("C:", "docs");
		BackUpImage sub = folder("C:/docs", "sub");
		BackUpImage a = backedUp("C:/docs", "a.txt", "aaa".getBytes(StandardCharsets.UTF_8), 1, false);
		BackUpImage b = backedUp("C:/docs/sub", "b.txt", "bbb".getBytes(StandardCharsets.UTF_8), 1, true);
		children("C:/docs", a, sub);
		children("C:/docs/sub", b);
		DownloadFileTO request = new DownloadFileTO();
		request.setDeviceUUID("dev-1");
		request.setBackupID(docs.getId().toString());
		MockHttpServletResponse response = new MockHttpServletResponse();

		service.downloadBackupFolderForPortal(request, cloud, response, "Chrome", false, false);

		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
			// Entries are gathered in a TreeMap keyed by name, so the check does not depend on the
			// order in which the ZIP was written.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// Folders appear as entries ending in a slash with empty content, and all paths start from
		// the downloaded folder's own name.
		assertEquals(Map.of("docs/", "", "docs/a.txt", "aaa", "docs/sub/", "", "docs/sub/b.txt", "bbb"), entries);
		assertEquals("attachment; filename=docs.zip", response.getHeader("Content-Disposition"));
	}

	/** No part for an id that is not backed up, and the pass is over (the controller closes the stream). */
	@Test
	void missingBackupIdEndsTheAgentRestorePass() throws Exception {
		// No stub knows this id, so the image lookup returns null and the stream holds no part at
		// all.
		assertEquals(0, parts(restore(new ObjectId().toString()).getContentAsByteArray(), new ArrayList<>()).size());
	}
}
