/*
 * Drives BackUpImageDaoImpl and ExternalStorageBackupFileDaoImpl against the Mongo of
 * InProcessMongo for one device whose images go to the collection images-uuid-1. Each test seeds
 * versions through save, each with a folder flag, a status and a lastServerModifiedTime. It then
 * checks what the restore, count, folder and id queries return. names turns results into sorted
 * fileName:status strings, so the order in which the DAO returns them does not matter.
 */
package com.zallavia.pcbd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.pg.InProcessMongo;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.dao.impl.ExternalStorageBackupFileDaoImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Device;

class BackUpImageDaoTest extends InProcessMongo {

	private final BackUpImageDaoImpl backUpImageDao = dao(new BackUpImageDaoImpl());
	private final ExternalStorageBackupFileDaoImpl fileDao = dao(new ExternalStorageBackupFileDaoImpl());
	private final Device device = device("uuid-1");

	@Test
	void restoreListsTheNewestVersionUnderAPathAsOfATime() {
		save("/docs", "a.txt", false, "ADDED", 1000);
		save("/docs", "a.txt", false, "MODIFIED", 2000);
		save("/docs", "b.txt", false, "ADDED", 1000);
		save("/docs", "b.txt", false, "DELETED", 3000);
		save("/docs", "sub", true, "ADDED", 1000);
		save("/docs/sub", "c.txt", false, "ADDED", 1000);

		// Without a cut-off, only the newest version per name is listed; b.txt's newest is
		// DELETED, so it shows only when deleted files are asked for.
		assertEquals(List.of("a.txt:MODIFIED", "sub:ADDED"), names(restore("", false)));
		assertEquals(List.of("a.txt:MODIFIED", "b.txt:DELETED", "sub:ADDED"), names(restore("", true)));
		// With cut-off 2500, b.txt's DELETED version at 3000 is too new, so its ADDED version at
		// 1000 is listed instead; a.txt's MODIFIED at 2000 still qualifies.
		assertEquals(List.of("a.txt:MODIFIED", "b.txt:ADDED", "sub:ADDED"), names(restore("2500", false)));
		assertEquals(List.of("sub:ADDED"), names(backUpImageDao.getLatestFoldersRecursive(1, "", device, "/docs")));
		// Of the five records directly under /docs, true counts 4, matching the file versions, and
		// false counts 1, matching the folder sub.
		assertEquals(4, backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForExchange(1, "", "/docs",
				device, true, 0));
		assertEquals(1, backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForExchange(1, "", "/docs",
				device, false, 0));
		// Every saved version is its own document, so all six are in the device's destination
		// collection.
		assertEquals(6, mongoTemplate.getCollection("images-uuid-1").countDocuments());
	}

	@Test
	void exchangeRestorePagesOnAndDeviceImagesAreFoundById() {
		for (int i = 0; i < 105; i++) {
			save("Inbox", "mail" + i, false, i == 0 ? "DELETED" : "ADDED", i);
		}
		AtomicInteger skip = new AtomicInteger();
		// mail0 is DELETED and left out, so 104 mails come back as pages of 100, 4 and 0, with
		// skip advanced by each page to 104.
		assertEquals(100, exchangePage(skip).size());
		assertEquals(4, exchangePage(skip).size());
		assertEquals(0, exchangePage(skip).size());
		assertEquals(104, skip.get());

		BackUpImage image = save("Inbox", "x", false, "ADDED", 1);
		String id = image.getId().toString();
		assertEquals("x", fileDao.getBackupImageForId(1, id, device).getFileName());
		assertEquals("x", fileDao.getBackupFileById(1, device, id).getFileName());
		// Once the image is deleted, the id lookup gives null.
		backUpImageDao.deleteBackupFile(1, image.getId(), device);
		assertNull(fileDao.getBackupImageForId(1, id, device));
	}

	@Test
	void aMailFolderIsPresentOrGoneAsItsLatestVersionSays() {
		// This older version is marked present and re-saved, while the newer one at 2000 is not;
		// the folder query follows the newer one, so true finds nothing.
		BackUpImage older = save("Mail", "Projects", true, "ADDED", 1000);
		older.setPresent(true);
		backUpImageDao.saveImageToBackUp(1, older, device);
		save("Mail", "Projects", true, "ADDED", 2000);

		assertEquals(List.of(), backUpImageDao.getLatestFoldersRecursiveForExchange(1, "", device, "Mail", true));
		assertEquals(List.of("Projects:ADDED"),
				names(backUpImageDao.getLatestFoldersRecursiveForExchange(1, "", device, "Mail", false)));
	}

	@Test
	void chunksAreSavedOnAnExistingBackupImageOnly() {
		BackUpImage image = new BackUpImage();
		mongoTemplate.save(image);
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setMd5("md5-1");
		assertEquals(1, fileDao.saveChunksForBackup(1, image.getId(), List.of(chunkFile), true).getChunkFiles().size());
		// An ObjectId with no image behind it yields null instead of a saved chunk.
		assertNull(fileDao.saveChunksForBackup(1, new org.bson.types.ObjectId(), List.of(chunkFile), true));
	}

	private List<BackUpImage> restore(String restoreTill, boolean restoreDeletedFiles) {
		return backUpImageDao.getRestBackupFilesForGivenPathfromBackupImage(1, "", "/docs", device, false, restoreTill,
				restoreDeletedFiles);
	}

	private List<BackUpImage> exchangePage(AtomicInteger skip) {
		return backUpImageDao.getRestBackupFilesForGivenPathfromBackupImageForExchange(1, "", "Inbox", device, true,
				"", false, skip);
	}

	private BackUpImage save(String devicePath, String fileName, boolean folder, String status, long time) {
		BackUpImage image = new BackUpImage();
		image.setDevicePath(devicePath);
		image.setFileName(fileName);
		image.setFolder(folder);
		image.setStatus(status);
		image.setLastServerModifiedTime(time);
		backUpImageDao.saveImageToBackUp(1, image, device);
		return image;
	}

	private static List<String> names(List<BackUpImage> images) {
		return images.stream().map(image -> image.getFileName() + ":" + image.getStatus()).sorted()
				.collect(Collectors.toList());
	}

	private static Device device(String uuid) {
		Device device = new Device();
		device.setDeviceUUID(uuid);
		device.setDestCollection("images-" + uuid);
		return device;
	}
}
