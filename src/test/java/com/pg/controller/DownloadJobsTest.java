/*
 * Drives the gateway's download, restore, export and browse endpoints through MockMvc, writing
 * records directly with mongoTemplate and the inherited helpers and then checking status codes,
 * headers, bodies and the records left behind. Before each test the shared database is emptied and
 * reseeded with cloud "c", user alice and her backup device dev-1. The mount point is set to a
 * fresh temporary folder and token validation is switched off. The first group of tests takes one
 * path through each endpoint group. The later group checks the refusals: 452, 429, 417, 451, 406,
 * 455, 507 and 204. Token validation is a static switch, so tests that turn it on depend on the
 * after-each reset.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

import com.pg.GatewayTestBase;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.pst.PstWriter;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SharedFileImage;

/**
 * The download-side jobs through MockMvc, one short test a group,
 * then the rules they rest on.
 */
class DownloadJobsTest extends GatewayTestBase {

	/**
	 * The cloud name must match the "c" path segment used in every /cloud/c/ and /clouds/c/ URL
	 * below.
	 */
	static final String CLOUD = "c";
	static final String USER = "alice";
	static final String DEVICE = "dev-1";
	/**
	 * This UUID names the Outlook-type device, which is created only by the mail and Microsoft 365
	 * storage tests.
	 */
	static final String OUTLOOK = "dev-mail";

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards, so chunks and exports
	 * written under the mount point do not carry over between tests.
	 */
	@TempDir
	Path mount;

	@BeforeEach
	void seed() {
		// The application context and database are shared by every class that extends
		// GatewayTestBase, so the database is dropped before seeding to give each test the same
		// starting records.
		mongoTemplate.getDb().drop();
		// The trailing slash matters because paths are built from this value. The PST test, for
		// example, expects exports under <mount>/c/sync-download.
		PCHelperConstant.setPropertyFileValueParacloudMountPoint(mount.toString() + "/");
		PCHelperConstant.setValidateAuthToken(false);
		// The cloud has to exist before any backedUp call, which reads the cloud's name.
		cloud(CLOUD);
		user(USER, USER + "@example.com");
		device(DEVICE, USER, Device.TYPE.BACKUP);
	}

	@AfterEach
	void reset() {
		// PCHelperConstant's switch is static and outlives the test. Tests that turn validation on
		// would otherwise leave it on for the tests that follow.
		PCHelperConstant.setValidateAuthToken(false);
	}

	/**
	 * This helper saves only the BackUpImage metadata, with no chunk and no queued FileInfo, so it
	 * suits tests that check lookups and queueing rather than streamed content. The value 5 for
	 * sizeInBytes is echoed in the sizeInBytes header checked in peerMetadataAndRawFetch.
	 */
	BackUpImage image(String uuid, String path, String name) {
		BackUpImage image = new BackUpImage();
		image.setId(new ObjectId());
		image.setUserName(USER);
		image.setDeviceUUID(uuid);
		image.setDevicePath(path);
		image.setFileName(name);
		image.setSize(1);
		image.setSizeInBytes(5);
		image.setLastServerModifiedTime(1234L);
		mongoTemplate.save(image);
		return image;
	}

	/**
	 * This overload binds the base-class helper to alice, so tests give only the device, path,
	 * name and content.
	 */
	BackUpImage backedUp(String uuid, String path, String name, String content) throws Exception {
		return backedUp(uuid, USER, path, name, content);
	}

	// The agent's restore of one backed-up file comes as the multipart stream, and the progress the
	// agent reports is stored.
	@Test
	void restoreToAgentStreamsTheFile() throws Exception {
		BackUpImage image = backedUp(DEVICE, "C:/docs", "a.txt", "hello restore");
		// The two count headers, 3 and 1, are expected back as the stored progress's
		// totalNoOfFilesForRestore and totalNoOfRestoreFilesForFolder, and restoreBatchId rb-1 is
		// expected back as its batchId.
		String body = mockMvc.perform(get("/download/files/").header("deviceUUID", DEVICE).header("cloudName", CLOUD)
				.header("sourceDeviceUUID", DEVICE).header("devicePath", "C:/docs")
				.header("backupId", image.getId().toString()).header("restoreBatchId", "rb-1")
				.header("folders-to-restore-count", "3").header("restored-folders-count", "1"))
				.andExpect(status().isOk()).andExpect(header().string("isDownloadComplete", "true"))
				.andReturn().getResponse().getContentAsString();
		// The body is framed by hand. A Content-Type line names the boundary, each part starts
		// with the boundary after two more dashes followed by its headers, and the stream ends
		// with that boundary plus "--".
		assertTrue(body.startsWith("Content-Type: multipart/form-data;boundary=--PARABLUEOF"), body);
		assertTrue(body.contains("----PARABLUEOF\r\nfile-name: a.txt\r\nfile-path: C:/docs\r\n"), body);
		// The file's bytes travel Base64-encoded inside the part, so the test looks for the
		// encoded content rather than the plain text.
		assertTrue(body.contains(b64("hello restore")), body);
		assertTrue(body.endsWith("----PARABLUEOF--\r\n"), body);
		// An empty Query is enough here because the database was emptied in seed, so this
		// restore's progress is the only record.
		RestoreProgressEvents progress = mongoTemplate.findOne(new Query(), RestoreProgressEvents.class);
		assertEquals(3, progress.getTotalNoOfFilesForRestore());
		assertEquals(1, progress.getTotalNoOfRestoreFilesForFolder());
		assertEquals("rb-1", progress.getBatchId());

		// The same restore with names Base64-encoded
		body = mockMvc.perform(get("/versions/1/cloud/c/download/files").header("deviceUUID", DEVICE)
				.header("cloudName", CLOUD).header("sourceDeviceUUID", DEVICE)
				.header("backupId", image.getId().toString())).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString();
		// On the versioned route the file name itself is Base64 in the part header, and a
		// header-encoding line says so.
		assertTrue(body.contains("file-name: " + b64("a.txt") + "\r\n"), body);
		assertTrue(body.contains("header-encoding: base64"), body);
		assertTrue(body.contains(b64("hello restore")), body);

		// the portal's restore (with the restore-to-OneDrive flag) and a list of elements stream the same way
		body = mockMvc.perform(get("/versions/1/cloud/c/portal/restoretoonedrive").header("deviceUUID", DEVICE)
				.header("devicePath", "C:/docs").header("restore-to-onedrive", "true")
				.header("backupId", image.getId().toString())).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString();
		assertTrue(body.contains(b64("hello restore")), body);
		// The list restore takes a JSON array of device and backup-id pairs. With a single element
		// it produces one part and the closing boundary.
		body = mockMvc.perform(post("/versions/1/cloud/c/download/files/all").header("sourceDeviceUUID", DEVICE)
				.contentType(MediaType.APPLICATION_JSON).content("{\"restoreElements\":[{\"deviceUUID\":\"" + DEVICE
						+ "\",\"backupId\":\"" + image.getId() + "\"}]}"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		assertTrue(body.contains("file-name: " + b64("a.txt") + "\r\n"), body);
		assertTrue(body.endsWith("----PARABLUEOF--\r\n"), body);

		// a restore takes the images of the device it names only: another device, or an unknown one, gets none
		device("dev-2", USER, Device.TYPE.BACKUP);
		// The image belongs to dev-1, so naming dev-2 as source still answers 200 but yields a
		// stream with no part, even though the backup id exists.
		body = mockMvc.perform(get("/download/files/").header("deviceUUID", "dev-2").header("sourceDeviceUUID", "dev-2")
				.header("backupId", image.getId().toString())).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString();
		assertFalse(body.contains("file-name"), body);
		// An unknown device is not an error here either: the status is 200 and no part is sent.
		body = mockMvc.perform(get("/versions/1/cloud/c/portal/restoretoonedrive").header("deviceUUID", "no-such-device")
				.header("devicePath", "C:/docs")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		assertFalse(body.contains("file-name"), body);
	}

	// The portal downloads a backed-up file (bytes, audit), a folder as ZIP, and a missing item is 449.
	@Test
	void portalDownloadsFileAndFolder() throws Exception {
		BackUpImage image = backedUp(DEVICE, "C:/docs", "a.txt", "portal bytes");
		// Every name-like parameter is Base64, while the token, flags, ids and UUID are plain. The
		// token "t" passes only because seed switched validation off.
		mockMvc.perform(get("/cloud/c/portal/download/files/").param("token", "t").param("isSync", "false")
				.param("backupID", image.getId().toString()).param("deviceUUID", DEVICE)
				.param("fileName", b64("a.txt")).param("filePath", b64("C:/docs")).param("userName", b64(USER))
				.param("loginUserName", b64("admin")).header("user-agent", "Chrome"))
				.andExpect(status().isOk()).andExpect(content().string("portal bytes"));
		// The test expects a download to be audited with actionType 4, the action text "Downloaded
		// file " with its trailing space, and the decoded login name as the actor.
		AuditHistory audit = mongoTemplate.findOne(new Query(Criteria.where("actionType").is(4)), AuditHistory.class);
		assertEquals("Downloaded file ", audit.getAction());
		assertEquals("admin", audit.getActionByUserName());
		// The check uses startsWith, so the audited object may carry more after the path and name.
		assertTrue(audit.getActionOnObject().startsWith("C:/docs/a.txt"), audit.getActionOnObject());

		// A backup id that names no image answers 449.
		mockMvc.perform(get("/cloud/c/portal/download/files/").param("token", "t").param("isSync", "false")
				.param("backupID", new ObjectId().toString()).param("deviceUUID", DEVICE)
				.param("loginUserName", b64("admin"))).andExpect(status().is(449));

		// The folder is an image named docs under path C:, and the file was backed up under
		// C:/docs. The zip is expected to hold it as docs/a.txt, that is, relative to the folder's
		// parent.
		BackUpImage folder = image(DEVICE, "C:", "docs");
		folder.setFolder(true);
		mongoTemplate.save(folder);
		// The Content-Disposition header is expected to carry the folder's name with ".zip"
		// appended.
		MockHttpServletResponse response = mockMvc
				.perform(get("/cloud/c/download/folderAsZip/").param("fileName", b64("docs"))
						.param("filePath", b64("C:")).param("syncRevisionId", folder.getId().toString())
						.param("deviceUUID", DEVICE).param("isSync", "false").param("userName", b64(USER))
						.param("loginUserName", b64("admin")).header("user-agent", "Chrome"))
				.andExpect(status().isOk())
				.andExpect(header().string("Content-Disposition", "attachment; filename=docs.zip")).andReturn()
				.getResponse();
		// the zip, written on a thread of its own, is complete when the handler returns
		Map<String, String> entries = new TreeMap<>();
		// The entries are read into a TreeMap so that the map's toString, used as the failure
		// message, lists them in a stable order.
		try (ZipInputStream zip = new ZipInputStream(
				new ByteArrayInputStream(response.getContentAsByteArray()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertEquals("portal bytes", entries.get("docs/a.txt"), entries.toString());
		// A folder download is expected to leave its own audit record with actionType 11.
		assertNotNull(mongoTemplate.findOne(new Query(Criteria.where("actionType").is(11)), AuditHistory.class));

		// A backed-up contact's photo comes as the model's byte list
		BackUpImage contact = backedUp(DEVICE, "Contacts", "bob", "BEGIN:VCARD\r\nFN:Bob\r\nPHOTO;ENCODING=b;TYPE=JPEG:"
				+ b64("jpeg!") + "\r\nEND:VCARD\r\n");
		// The contact is stored as vCard text with a Base64 PHOTO line. The photo endpoint is
		// expected to return JSON whose byteList value is the Base64 of those photo bytes.
		mockMvc.perform(get("/cloud/c/portal/download/files/photo/").param("isSync", "false")
				.param("loginUserName", b64("admin")).param("deviceUUID", DEVICE)
				.param("backupID", contact.getId().toString())).andExpect(status().isOk())
				.andExpect(jsonPath("$.byteList").value(b64("jpeg!")));
	}

	// A sync file (chunk under Portal/chunk/md5 in the cloud's sync upload path, FileInfo in the sync queue) is downloaded
	// whole by the client with its size and md5, and by the portal.
	@Test
	void syncFileIsDownloaded() throws Exception {
		String content = "sync content";
		String md5 = DigestUtils.md5Hex(content);
		// A sync chunk is placed at <sync upload path of the cloud>/Portal/chunk/<md5>, a
		// different tree from the backup chunks that backedUp writes.
		Path chunk = Path.of(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(CLOUD), "Portal", "chunk", md5);
		Files.createDirectories(chunk.getParent());
		Files.write(chunk, content.getBytes(StandardCharsets.UTF_8));
		BackUpImage image = image("Portal", "/Portal/docs", "s.txt");
		// The image must be marked as sync, present and carrying the chunk's md5, so that the sync
		// routes accept it.
		image.setSync(true);
		image.setPresent(true);
		image.setMd5Checksum(md5);
		mongoTemplate.save(image);
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(image.getId().toString());
		fileInfo.setFileName("s.txt");
		fileInfo.setFilePath("/Portal/docs");
		fileInfo.setDeviceUUID("Portal");
		fileInfo.setUserName(USER);
		fileInfo.getChunkFiles().add(md5);
		// The FileInfo goes to the sync queue rather than the backup queue. The backup-side
		// /get/fileInfo/ lookups would not see it.
		uploadService.saveFileInfoForSync(CLOUD, "gw", fileInfo);

		// The file-size header counts the content: "sync content" is 12 characters, hence "12".
		// fileMD5 repeats the digest computed above.
		mockMvc.perform(get("/cloud/c/sync/download/file/").header("file-name", "s.txt")
				.header("file-path", "/Portal/docs").header("deviceUUID", DEVICE).header("userName", USER)
				.header("syncRevisionId", image.getId().toString())).andExpect(status().isOk())
				.andExpect(content().string(content)).andExpect(header().string("file-size", "12"))
				.andExpect(header().string("fileMD5", md5));

		mockMvc.perform(get("/cloud/c/sync/portal/download/file/").param("fileName", b64("s.txt"))
				.param("filePath", b64("/Portal/docs")).param("userName", b64(USER))
				.param("syncRevisionId", image.getId().toString()).param("loginUserName", b64("admin"))
				.header("user-agent", "Chrome")).andExpect(status().isOk()).andExpect(content().string(content));
		AuditHistory audit = mongoTemplate.findOne(new Query(Criteria.where("actionType").is(4)), AuditHistory.class);
		assertEquals("/Portal/docs/s.txt", audit.getActionOnObject());
		// a path shorter than "/Portal/" (the user's root folder) is audited as well
		mongoTemplate.remove(audit);
		mockMvc.perform(get("/cloud/c/sync/portal/download/file/").param("fileName", b64("s.txt"))
				.param("filePath", b64("/Portal")).param("userName", b64(USER))
				.param("syncRevisionId", image.getId().toString()).param("loginUserName", b64("admin"))
				.header("user-agent", "Chrome")).andExpect(status().isOk());
		// With filePath "/Portal", the audited object is the path joined with the name,
		// "/Portal/s.txt".
		assertEquals("/Portal/s.txt", mongoTemplate.findOne(new Query(Criteria.where("actionType").is(4)),
				AuditHistory.class).getActionOnObject());

		// The portal's inline view
		mockMvc.perform(get("/cloud/c/sync/portal/view/file/").header("file-name", "s.txt")
				.header("file-path", "/Portal/docs").header("userName", USER)
				.header("syncRevisionId", image.getId().toString()).header("user-agent", "Chrome"))
				.andExpect(status().isOk()).andExpect(content().string(content));
		// The sync file's chunk metadata
		mockMvc.perform(get("/get/fileInfo/sync/").header("cloudName", CLOUD).header("syncId", image.getId().toString()))
				.andExpect(status().isOk()).andExpect(jsonPath("$.chunkFiles[0]").value(md5));
		// An unknown syncId answers 404 here, while the backup-side /get/fileInfo/ answers 204 for
		// an unknown id.
		mockMvc.perform(get("/get/fileInfo/sync/").header("cloudName", CLOUD).header("syncId",
				new ObjectId().toString())).andExpect(status().isNotFound());
		// The device's sync restore as a part stream; its temporary folders are removed afterwards
		Path batchDir = Files.createDirectories(
				Path.of(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(CLOUD), DEVICE, "rb-2"));
		// The sync restore is a POST naming each file by name, path and revision id, and it is
		// answered with the same hand-framed multipart stream.
		String body = mockMvc.perform(post("/cloud/c/sync/restore/").header("deviceUUID", DEVICE).header("batchId", "rb-2")
				.contentType(MediaType.APPLICATION_JSON).content("{\"fileElementList\":[{\"fileName\":\"s.txt\","
						+ "\"fileCompletePath\":\"/Portal/docs\",\"fileRevisionId\":\"" + image.getId() + "\"}]}"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		assertTrue(body.startsWith("Content-Type: multipart/form-data;boundary=--PARABLUEOF"), body);
		assertTrue(body.contains("file-name: s.txt\r\n"), body);
		assertTrue(body.contains(b64(content)), body);
		assertTrue(body.endsWith("----PARABLUEOF--\r\n"), body);
		assertFalse(Files.exists(batchDir));
	}

	// The legacy mail restore queues a MailBackupBatch and its EventHub entry; a second one
	// for the mailbox waits (455). A mail that is not backed up answers 507.
	@Test
	void mailRestoreIsQueued() throws Exception {
		device(OUTLOOK, USER, Device.TYPE.OUTLOOK);
		// The mail has metadata only, which is enough to queue an in-place restore.
		BackUpImage mail = image(OUTLOOK, "Inbox", "subject.eml");
		// Here userName is plain while loginUserName is Base64. The decoded login name, admin, is
		// expected to become the batch's restoreByUserName.
		mockMvc.perform(get("/cloud/c/inPlaceRestore/mail/").param("loginUserName", b64("admin"))
				.param("deviceUUID", OUTLOOK).param("userName", USER).param("backupID", mail.getId().toString()))
				.andExpect(status().isOk());
		// An empty Query finds the only batch, which must be STARTED on the Outlook device and
		// carry the mail's backup id.
		MailBackupBatch batch = mongoTemplate.findOne(new Query(),
				MailBackupBatch.class);
		assertEquals("STARTED", batch.getStatus());
		assertEquals(OUTLOOK, batch.getDeviceUUID());
		assertEquals(mail.getId().toString(), batch.getBackupId());
		assertEquals("admin", batch.getRestoreByUserName());
		EventHub event = mongoTemplate.findOne(new Query(),
				EventHub.class);
		assertEquals("RESTORE_CREATED", event.getAction());
		assertEquals("RESTORE_STARTED", event.getOdStatus());
		assertEquals(OUTLOOK, event.getActionToDeviceUUID());
		// A second restore for the same mailbox, while the first batch is still STARTED, is
		// expected to be refused with 455.
		mockMvc.perform(get("/cloud/c/inPlaceRestore/mail/").param("loginUserName", b64("admin"))
				.param("deviceUUID", OUTLOOK).param("userName", USER).param("backupID", mail.getId().toString()))
				.andExpect(status().is(455));

		// An attachment restore for a backup id that names no image is expected to answer 507.
		mockMvc.perform(get("/cloud/c/restore/mail/attach/").param("isSync", "false").param("userName", b64(USER))
				.param("backupID", new ObjectId().toString()).param("deviceUUID", OUTLOOK)
				.param("mailFoldPath", b64("Inbox/Restored"))).andExpect(status().is(507));
	}

	// Restoring an item that is not backed up answers 507 before any call to Graph.
	@Test
	void missingItemIsNotRestored() throws Exception {
		device("dev-od", USER, Device.TYPE.ONEDRIVE);
		// The device exists but the backup id does not, so the test expects 507, and no outside
		// call can have taken place.
		mockMvc.perform(get("/cloud/c/restore/od/").param("isSync", "false").param("userName", b64(USER))
				.param("backupID", new ObjectId().toString()).param("deviceUUID", "dev-od"))
				.andExpect(status().is(507));
	}

	// A mail is exported as PST (file-download-path names the built file, holding the mail), which
	// is then streamed once and deleted.
	@Test
	void mailIsExportedAsPst() throws Exception {
		device(OUTLOOK, USER, Device.TYPE.OUTLOOK);
		// The content is a minimal mail with a header, a blank line and a body, and the test
		// searches the built PST for that exact text.
		BackUpImage mail = backedUp(OUTLOOK, "Inbox", "m1", "Subject: hi\r\n\r\nbody\r\n");
		String path = mockMvc.perform(get("/cloud/c/download/folderAsPst/").param("userName", b64(USER))
				.param("deviceUUID", OUTLOOK).param("syncRevisionId", mail.getId().toString())
				.header("user-agent", "Chrome")).andExpect(status().isOk())
				.andExpect(header().string("Content-Disposition", "attachment; filename=m1.pst")).andReturn()
				.getResponse().getHeader("file-download-path");
		assertNotNull(path);
		// The built file is expected under <mount>/<cloud>/sync-download. This is also the folder
		// the stream endpoint below serves from.
		assertTrue(path.startsWith(mount.resolve(CLOUD).resolve("sync-download").toString()), path);
		byte[] pst = Files.readAllBytes(Path.of(path));
		assertTrue(pst.length > 0);
		// The file's first 8 bytes, read as ASCII, must equal PstWriter.MAGIC.
		assertEquals(PstWriter.MAGIC, new String(pst, 0, 8, StandardCharsets.US_ASCII));
		// The whole file is decoded as UTF-8 and searched, so the mail text must be stored without
		// compression.
		assertTrue(new String(pst, StandardCharsets.UTF_8).contains("Subject: hi\r\n\r\nbody\r\n"));
		// The path goes back Base64-encoded. The response must carry the file's bytes exactly,
		// with its own file name in Content-Disposition.
		mockMvc.perform(get("/cloud/c/get/fileAsStream/").param("file-download-path", b64(path))
				.param("browser-type", "Chrome")).andExpect(status().isOk())
				.andExpect(header().string("Content-Disposition", "attachment; filename=" + Path.of(path).getFileName()))
				.andExpect(content().bytes(pst));
		// After one stream the file is gone, so a second request for the same path cannot be
		// served.
		assertFalse(Files.exists(Path.of(path)));
		// a file outside the download folder is neither sent nor deleted
		Path other = Files.write(mount.resolve("other.bin"), new byte[] { 1 });
		// A path outside the download folder is expected to answer 500 with an empty body, and the
		// next assertion confirms the file was left in place.
		mockMvc.perform(get("/cloud/c/get/fileAsStream/").param("file-download-path", b64(other.toString())))
				.andExpect(status().isInternalServerError()).andExpect(content().bytes(new byte[0]));
		assertTrue(Files.exists(other));
	}

	// A restore is queued (RestoreEvents in status QUEUE, audited), a second one for the same
	// destination is refused with the queued event, and the progress follows the batch.
	@Test
	void restoreIsQueuedAndItsProgressRead() throws Exception {
		BackUpImage image = image(DEVICE, "C:/docs", "a.txt");
		// The body names one device as both source and destination, with inPlaceRestore set.
		// fileElement carries the backup id, full path and name.
		String body = "{\"actionBy\":\"admin\",\"actionOnDeviceUUID\":\"" + DEVICE + "\",\"destinationDeviceUUID\":\""
				+ DEVICE + "\",\"inPlaceRestore\":true,\"fileElement\":{\"backupId\":\"" + image.getId()
				+ "\",\"fileCompletePath\":\"C:/docs/a.txt\",\"fileName\":\"a.txt\"}}";
		// The currentUser header is Base64; the test does not check what becomes of it.
		mockMvc.perform(post("/versions/1/clouds/c/restoreEvents/").header("currentUser", b64("admin"))
				.contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isOk());

		List<RestoreEvents> events = mongoTemplate.findAll(RestoreEvents.class);
		assertEquals(1, events.size());
		assertEquals("QUEUE", events.get(0).getStatus());
		// The queued event must carry the image's id in its FileInfo and alice as user, taken from
		// the image because the request names no user.
		assertEquals(image.getId().toString(), events.get(0).getFileInfo().getId());
		assertEquals(USER, events.get(0).getUserName());
		// The queued restore is expected to be audited with actionType 92 and the text "initiated
		// restore for".
		AuditHistory audit = mongoTemplate.findOne(new Query(Criteria.where("actionType").is(92)), AuditHistory.class);
		assertEquals("initiated restore for", audit.getAction());

		// The same destination while an event is still queued is refused with 417. The response
		// must carry the queued event, and the count below shows nothing new was stored.
		mockMvc.perform(post("/versions/1/clouds/c/restoreEvents/").contentType(MediaType.APPLICATION_JSON)
				.content(body)).andExpect(status().is(417))
				.andExpect(jsonPath("$.restoreEventsElement.destinationDeviceUUID").value(DEVICE));
		assertEquals(1, mongoTemplate.findAll(RestoreEvents.class).size());

		// The restore batch and its progress are written directly, standing for a restore that has
		// started running.
		BackupBatch batch = new BackupBatch();
		batch.setId(new ObjectId());
		batch.setDeviceUUID(DEVICE);
		batch.setJobType("RESTORE");
		batch.setStatus("STARTED");
		mongoTemplate.save(batch);
		// One file restored out of 4 gives the expected totalRestorePct of 1 / 4 = 25.
		RestoreProgressEvents progress = new RestoreProgressEvents();
		progress.setDeviceUUID(DEVICE);
		progress.setBatchId(batch.getId().toString());
		progress.setTotalNoOfFilesForRestore(4);
		progress.setRestoredFiles(1);
		mongoTemplate.save(progress);
		mockMvc.perform(get("/versions/1/clouds/c/restoreEventsProgress/" + DEVICE).header("batchId",
				batch.getId().toString())).andExpect(status().isOk())
				.andExpect(jsonPath("$.restoreProgressEventsElement.totalRestorePct").value(25))
				.andExpect(jsonPath("$.restoreProgressEventsElement.batchId").value(batch.getId().toString()));

		// once the loop has finished the restore its progress is gone and the batch answers 202
		mongoTemplate.remove(progress);
		mockMvc.perform(get("/versions/1/clouds/c/restoreEventsProgress/" + DEVICE).header("batchId",
				batch.getId().toString())).andExpect(status().is(202));
	}

	// Raw fetch of a local file, the chunk metadata of a backed-up file, the item a rapid-restore
	// link points at.
	@Test
	void peerMetadataAndRawFetch() throws Exception {
		// A file under the mount point is sent raw; a missing one under the mount is answered 204.
		Path raw = Files.write(mount.resolve("raw.bin"), new byte[] { 1, 2, 3 });
		mockMvc.perform(get("/download/frompg/").header("filePath", raw.toString())).andExpect(status().isOk())
				.andExpect(content().bytes(new byte[] { 1, 2, 3 }));
		mockMvc.perform(get("/download/frompg/").header("filePath", mount.resolve("none").toString()))
				.andExpect(status().isNoContent());
		// This temporary file lies outside the mount point. The exception thrown for it propagates
		// out of perform, instead of becoming a status code.
		Path outside = Files.createTempFile("outside", ".bin");
		assertThrows(Exception.class, () -> mockMvc.perform(get("/download/frompg/").header("filePath", outside.toString())));

		// The FileInfo has a single chunk name and no chunk file; only its metadata is read back
		// below.
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(new ObjectId().toString());
		fileInfo.setFileName("a.txt");
		fileInfo.setDeviceUUID(DEVICE);
		fileInfo.getChunkFiles().add("md5-1");
		uploadService.saveFileInfo(CLOUD, USER, fileInfo);
		mockMvc.perform(get("/get/fileInfo/").header("cloudName", CLOUD).header("backupId", fileInfo.getId()))
				.andExpect(status().isOk()).andExpect(jsonPath("$.chunkFiles[0]").value("md5-1"))
				.andExpect(jsonPath("$.fileName").value("a.txt"));
		// An unknown backup id answers 204 on the backup-side lookup.
		mockMvc.perform(get("/get/fileInfo/").header("cloudName", CLOUD).header("backupId",
				new ObjectId().toString())).andExpect(status().isNoContent());
		// The user-scoped lookup answers 204 for the same id, so a FileInfo queued by saveFileInfo
		// is not found on this route.
		mockMvc.perform(get("/get/user/fileInfo/").header("cloudName", CLOUD).header("backupId", fileInfo.getId()))
				.andExpect(status().isNoContent());

		BackUpImage image = image(DEVICE, "C:/docs", "a.txt");
		// All five request headers are Base64. In the response, fileName and filePath come back
		// Base64, while backupID and sizeInBytes come back plain; the 5 is set by image().
		mockMvc.perform(get("/fileInfo/details").header("deviceUUID", b64(DEVICE)).header("userName", b64(USER))
				.header("odItemId", b64(image.getId().toString())).header("attachName", b64("EMPTY"))
				.header("mailFoldPath", b64("noDevicePath"))).andExpect(status().isOk())
				.andExpect(header().string("backupID", image.getId().toString()))
				.andExpect(header().string("fileName", b64("a.txt")))
				.andExpect(header().string("filePath", b64("C:/docs")))
				.andExpect(header().string("sizeInBytes", "5"));
	}

	// The prepared zip is only looked for.
	@Test
	void preparedZipIsLookedFor() throws Exception {
		// The delete endpoint is expected to answer 200 for an existing zip and leave the file in
		// place, and to answer 507 for a missing one.
		Path zip = Files.write(mount.resolve("f.zip"), new byte[] { 1 });
		mockMvc.perform(delete("/cloud/c/delete/zipFile/").header("filePath", zip.toString()))
				.andExpect(status().isOk());
		assertTrue(Files.exists(zip));
		mockMvc.perform(delete("/cloud/c/delete/zipFile/").header("filePath", mount.resolve("x.zip").toString()))
				.andExpect(status().is(507));
	}

	// A restore from Microsoft 365 Backup Storage is queued for the user's mailbox, and its
	// batch reports the activation.
	@Test
	void restoreAllQueuesMsRestores() throws Exception {
		device(OUTLOOK, USER, Device.TYPE.OUTLOOK);
		// productType Exchange makes the gateway pick the user's Outlook device. That device
		// becomes both the source and the destination of the queued Microsoft 365 restore.
		mockMvc.perform(post("/cloud/c/msstorage/restore/all").header("productType", "Exchange")
				.param("loginUserName", b64("admin")).contentType(MediaType.APPLICATION_JSON)
				.content("{\"usernamesToRestore\":[\"" + USER + "\"]}")).andExpect(status().isOk());
		RestoreEvents event = mongoTemplate.findOne(new Query(), RestoreEvents.class);
		assertNotNull(event);
		assertTrue(event.isMsRestore());
		assertEquals(USER, event.getUserName());
		assertEquals("admin", event.getActionBy());
		assertEquals(OUTLOOK, event.getActionOnDeviceUUID());
		assertEquals(OUTLOOK, event.getDestinationDeviceUUID());
		assertEquals("QUEUE", event.getStatus());

		// The batch reuses the event's id and is flagged as a Microsoft 365 batch, so the progress
		// request finds it by that id.
		BackupBatch batch = new BackupBatch();
		batch.setId(event.getId());
		batch.setDeviceUUID(OUTLOOK);
		batch.setMsBatch(true);
		batch.setStatus("STARTED");
		mongoTemplate.save(batch);
		// While STARTED with no session, the progress reports msRestore true and
		// rapidRestoreStatus "activating".
		mockMvc.perform(get("/versions/1/clouds/c/restoreEventsProgress/" + OUTLOOK).header("batchId",
				batch.getId().toString())).andExpect(status().isOk())
				.andExpect(jsonPath("$.restoreProgressEventsElement.msRestore").value(true))
				.andExpect(jsonPath("$.restoreProgressEventsElement.rapidRestoreStatus").value("activating"));
		// Once COMPLETED, the answer changes to 202, and msRestoreStatus is passed through as
		// rapidRestoreStatus.
		batch.setRestoreSessionId("session-1");
		batch.setMsRestoreStatus("completedSuccessfully");
		batch.setStatus("COMPLETED");
		mongoTemplate.save(batch);
		mockMvc.perform(get("/versions/1/clouds/c/restoreEventsProgress/" + OUTLOOK).header("batchId",
				batch.getId().toString())).andExpect(status().is(202))
				.andExpect(jsonPath("$.restoreProgressEventsElement.rapidRestoreStatus").value("completedSuccessfully"));

		// A backup cannot be started for a device whose user the gateway does not know
		device("dev-ghost", "ghost", Device.TYPE.OUTLOOK);
		// The device's user "ghost" has no User record, so starting a backup is expected to fail
		// with 500 and an empty body.
		mockMvc.perform(post("/cloud/c/msstorage/bkp/start/").param("deviceUUID", "dev-ghost"))
				.andExpect(status().isInternalServerError()).andExpect(content().string(""));
	}

	// The restore events name the user who asked for them, and a user without a device of the
	// product type makes the request fail.
	@Test
	void restoreAllNamesTheLoginUserAndReportsAFailure() throws Exception {
		device(OUTLOOK, USER, Device.TYPE.OUTLOOK);
		mockMvc.perform(post("/cloud/c/msstorage/restore/all").header("productType", "Exchange")
				.param("loginUserName", b64("bob")).contentType(MediaType.APPLICATION_JSON)
				.content("{\"usernamesToRestore\":[\"" + USER + "\"]}")).andExpect(status().isOk());
		// The actor of the event is the decoded loginUserName, here bob, not a fixed name.
		assertEquals("bob", mongoTemplate.findOne(new Query(), RestoreEvents.class).getActionBy());

		// Alice has no OneDrive device, so a restore for productType Odb is expected to fail with
		// 500.
		mockMvc.perform(post("/cloud/c/msstorage/restore/all").header("productType", "Odb")
				.contentType(MediaType.APPLICATION_JSON).content("{\"usernamesToRestore\":[\"" + USER + "\"]}"))
				.andExpect(status().isInternalServerError());
	}

	// Browsing a device the gateway does not know is refused before any call to Graph.
	@Test
	void browsingAnUnknownDeviceIsRefused() throws Exception {
		// The test expects each of the three browse kinds to refuse the unknown device "nope" with
		// 406.
		for (String kind : new String[] { "mail", "onedrive", "site" }) {
			mockMvc.perform(get("/versions/1/clouds/c/" + kind + "/folders/nope")).andExpect(status().is(406));
		}
	}

	// With token validation on, a request without a valid token is refused and nothing runs.
	@Test
	void requestsWithoutAValidTokenAreRefused() throws Exception {
		// Validation is turned on for this test only; reset switches it off again after the test.
		PCHelperConstant.setValidateAuthToken(true);
		Path raw = Files.write(mount.resolve("raw.bin"), new byte[] { 1 });
		// A bad token is refused with 401 and an empty body, even though the file exists under the
		// mount.
		mockMvc.perform(get("/download/frompg/").header("filePath", raw.toString()).header("token", "bad"))
				.andExpect(status().isUnauthorized()).andExpect(content().bytes(new byte[0]));
		mockMvc.perform(post("/versions/1/clouds/c/restoreEvents/").header("token", "bad")
				.contentType(MediaType.APPLICATION_JSON).content("{\"actionBy\":\"a\",\"fileElement\":{}}"))
				.andExpect(status().isUnauthorized());
		// The refused POST must leave no RestoreEvents record, which shows the check runs before
		// any work.
		assertEquals(0, mongoTemplate.findAll(RestoreEvents.class).size());
		mockMvc.perform(get("/cloud/c/portal/download/files/").param("token", "bad").param("isSync", "false"))
				.andExpect(status().isUnauthorized());
	}

	// ---------------------------------------------------------------- rules the jobs rest on

	// The agent restore is refused for a quarantined device (452), stops at once when the device's last
	// restore batch was stopped (429, no part sent), and a list restore waits while a large download of
	// the same device is queued (417).
	@Test
	void agentRestoreRefusals() throws Exception {
		BackUpImage image = backedUp(DEVICE, "C:/docs", "a.txt", "x");
		// The device is quarantined after the helper saves it, so it is saved a second time with
		// the flag set.
		Device quarantined = device("dev-q", USER, Device.TYPE.BACKUP);
		quarantined.setQuarantineDevice(true);
		mongoTemplate.save(quarantined);
		// A quarantined source device is refused with 452 before any part is sent.
		mockMvc.perform(get("/download/files/").header("deviceUUID", DEVICE).header("sourceDeviceUUID", "dev-q")
				.header("backupId", image.getId().toString())).andExpect(status().is(452))
				.andExpect(content().string(""));

		// The batch has no status, only the error code this test uses for a stopped restore and a
		// start time of now. It is dev-1's only RESTORE batch, so it is its last.
		BackupBatch stopped = new BackupBatch();
		stopped.setDeviceUUID(DEVICE);
		stopped.setJobType("RESTORE");
		stopped.setErrorCode("1207");
		stopped.setBatchStartTimestamp(System.currentTimeMillis());
		mongoTemplate.save(stopped);
		String body = mockMvc.perform(get("/download/files/").header("deviceUUID", DEVICE)
				.header("sourceDeviceUUID", DEVICE).header("backupId", image.getId().toString()))
				.andExpect(status().is(429)).andReturn().getResponse().getContentAsString();
		// Even when refused with 429, the stream is closed with the final boundary, so a client
		// reading parts sees an empty but well-formed body.
		assertFalse(body.contains("file-name"), body);
		assertTrue(body.endsWith("----PARABLUEOF--\r\n"), body);

		// A queued LARGE_FILE_DOWNLOAD event on the same device is expected to make the list
		// restore answer 417 with an empty body.
		RestoreEvents large = new RestoreEvents();
		large.setActionOnDeviceUUID(DEVICE);
		large.setEventType("LARGE_FILE_DOWNLOAD");
		mongoTemplate.save(large);
		mockMvc.perform(post("/versions/1/cloud/c/download/files/all").header("sourceDeviceUUID", DEVICE)
				.header("restoreBatchId", stopped.getId().toString()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"restoreElements\":[{\"deviceUUID\":\"" + DEVICE + "\",\"backupId\":\"" + image.getId()
						+ "\"}]}"))
				.andExpect(status().is(417)).andExpect(content().string(""));
	}

	// A shared link passes without a token but needs all four keys and the link's password hash; an
	// access key must be the user's current OTP; a quarantined file is not sent (451, audited).
	@Test
	void portalDownloadAccessRules() throws Exception {
		BackUpImage image = backedUp(DEVICE, "C:/docs", "a.txt", "shared bytes");
		// The link is inserted as a raw BSON Document under the mapped collection name, without
		// going through the SharedFileImage class. The keys key12, key14, key18 and key20 carry g,
		// k, f and d, the link's group, key, fileName and dedupId.
		Document link = new Document("group", "g").append("key", "k").append("fileName", "f")
				.append("dedupId", "d").append("passwordHash", "h1");
		mongoTemplate.getCollection(mongoTemplate.getCollectionName(SharedFileImage.class))
				.insertOne(link);
		PCHelperConstant.setValidateAuthToken(true);
		String url = "/cloud/c/portal/download/files/";
		// With validation on, three of the four keys give 404, all four without a hash give 404,
		// and a wrong hash gives 404. Only the matching hash h1 lets the download through with
		// token "none".
		mockMvc.perform(get(url).param("token", "none").param("isShare", "true").param("key12", "g")
				.param("key14", "k").param("key18", "f")).andExpect(status().isNotFound());
		mockMvc.perform(get(url).param("token", "none").param("isShare", "true").param("key12", "g")
				.param("key14", "k").param("key18", "f").param("key20", "d")).andExpect(status().isNotFound());
		mockMvc.perform(get(url).param("token", "none").param("isShare", "true").param("key12", "g")
				.param("key14", "k").param("key18", "f").param("key20", "d").param("passwordHash", "h2"))
				.andExpect(status().isNotFound());
		mockMvc.perform(get(url).param("token", "none").param("isShare", "true").param("key12", "g")
				.param("key14", "k").param("key18", "f").param("key20", "d").param("passwordHash", "h1")
				.param("isSync", "false").param("backupID", image.getId().toString()).param("deviceUUID", DEVICE))
				.andExpect(status().isOk()).andExpect(content().string("shared bytes"));
		// Validation is switched off again so that the access-key requests below are judged on the
		// OTP alone.
		PCHelperConstant.setValidateAuthToken(false);

		OTPValidation otp = new OTPValidation();
		// The OTP record is keyed by the user's mail address, which the userId parameter must lead
		// to.
		otp.setUniqueId(USER + "@example.com");
		otp.setToken("123456");
		otp.setModifiedTime(System.currentTimeMillis());
		mongoTemplate.save(otp);
		// The correct code without userId is refused with 451, and so is a wrong code with userId.
		// Only the pair of alice and 123456 is accepted.
		mockMvc.perform(get(url).param("token", "t").param("accessKey", "123456").param("isSync", "false")
				.param("backupID", image.getId().toString()).param("deviceUUID", DEVICE))
				.andExpect(status().is(451));
		mockMvc.perform(get(url).param("token", "t").param("accessKey", "654321").param("userId", USER)
				.param("isSync", "false").param("backupID", image.getId().toString()).param("deviceUUID", DEVICE))
				.andExpect(status().is(451));
		mockMvc.perform(get(url).param("token", "t").param("accessKey", "123456").param("userId", USER)
				.param("isSync", "false").param("backupID", image.getId().toString()).param("deviceUUID", DEVICE))
				.andExpect(status().isOk()).andExpect(content().string("shared bytes"));
		// Moving the OTP's time back 300001 ms, one millisecond past five minutes, is expected to
		// make the same code answer 451.
		otp.setModifiedTime(System.currentTimeMillis() - 300001);
		mongoTemplate.save(otp);
		mockMvc.perform(get(url).param("token", "t").param("accessKey", "123456").param("userId", USER)
				.param("isSync", "false").param("backupID", image.getId().toString()).param("deviceUUID", DEVICE))
				.andExpect(status().is(451));

		// Once the image is marked infected, a plain portal download is refused with 451 and an
		// empty body. It is audited with actionType 4 and a failure text.
		image.setFileInfected(true);
		mongoTemplate.save(image);
		mockMvc.perform(get(url).param("token", "t").param("isSync", "false").param("loginUserName", b64("admin"))
				.param("backupID", image.getId().toString()).param("deviceUUID", DEVICE))
				.andExpect(status().is(451)).andExpect(content().string(""));
		AuditHistory audit = mongoTemplate.findOne(new Query(Criteria.where("actionType").is(4)), AuditHistory.class);
		assertEquals("Download failed.File has been quarantined", audit.getAction());
	}

	// A restore needs a known device and no backup running on it; a PST export (no destination) is
	// queued and audited as such; progress without a batch id is 204.
	@Test
	void restoreQueueRules() throws Exception {
		BackUpImage image = image(DEVICE, "Inbox", "m1");
		// The %s placeholder takes the device UUID. With no destination and an empty path and
		// name, the request is an export rather than an in-place restore.
		String noDestination = "{\"actionBy\":\"admin\",\"actionOnDeviceUUID\":\"%s\",\"fileElement\":{\"backupId\":\""
				+ image.getId() + "\",\"fileCompletePath\":\"\",\"fileName\":\"\"}}";
		// An unknown device is refused with 406.
		mockMvc.perform(post("/versions/1/clouds/c/restoreEvents/").contentType(MediaType.APPLICATION_JSON)
				.content(String.format(noDestination, "nope"))).andExpect(status().is(406));

		// A STARTED batch on the device stands for a running backup. It is expected to block the
		// restore with 417, and no event may be stored.
		BackupBatch running = new BackupBatch();
		running.setDeviceUUID(DEVICE);
		running.setStatus("STARTED");
		mongoTemplate.save(running);
		mockMvc.perform(post("/versions/1/clouds/c/restoreEvents/").contentType(MediaType.APPLICATION_JSON)
				.content(String.format(noDestination, DEVICE))).andExpect(status().is(417));
		assertEquals(0, mongoTemplate.findAll(RestoreEvents.class).size());

		mongoTemplate.remove(running);
		// Once the batch is removed, the export is accepted and stored with a null destination.
		mockMvc.perform(post("/versions/1/clouds/c/restoreEvents/").header("currentUser", b64("admin"))
				.contentType(MediaType.APPLICATION_JSON).content(String.format(noDestination, DEVICE)))
				.andExpect(status().isOk());
		RestoreEvents pst = mongoTemplate.findOne(new Query(), RestoreEvents.class);
		assertEquals(null, pst.getDestinationDeviceUUID());
		// an empty path is completed from the backed-up item
		assertEquals("Inbox/m1", pst.getFileInfo().getFilePath());
		AuditHistory audit = mongoTemplate.findOne(new Query(Criteria.where("actionType").is(92)), AuditHistory.class);
		assertEquals("exported pst for", audit.getAction());

		// A progress request without a batchId header answers 204.
		mockMvc.perform(get("/versions/1/clouds/c/restoreEventsProgress/" + DEVICE)).andExpect(status().isNoContent());
	}

	// A sync file the gateway cannot produce is answered 204, not streamed.
	@Test
	void syncFileWithoutContentIsNoContent() throws Exception {
		// An unknown revision id on the sync download route is expected to give 204 with an empty
		// body, not an error status.
		mockMvc.perform(get("/cloud/c/sync/download/file/").header("file-name", "gone.txt")
				.header("file-path", "/Portal").header("deviceUUID", DEVICE).header("userName", USER)
				.header("syncRevisionId", new ObjectId().toString())).andExpect(status().isNoContent())
				.andExpect(content().string(""));
	}
}
