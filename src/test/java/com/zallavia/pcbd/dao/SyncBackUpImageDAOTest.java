/*
 * Tests SyncBackUpImageDAOImpl on records saved with no device or collection argument, keyed by
 * user name, devicePath and fileName. Each test saves versions through saveToBackUpImageDB and
 * checks version counts, newest-version lookups, and how deleted folders are found and brought
 * back.
 */
package com.zallavia.pcbd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.pg.InProcessMongo;
import com.zallavia.pcbd.dao.impl.SyncBackUpImageDAOImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.User;

class SyncBackUpImageDAOTest extends InProcessMongo {

	private final SyncBackUpImageDAOImpl syncDao = dao(new SyncBackUpImageDAOImpl());
	private final User alice = user("alice");

	@Test
	void versionsOfAFileAreCountedAndTheNewestIsFound() {
		save("alice", "/Portal/docs", "a.txt", false, true, "ADDED", 1000);
		save("alice", "/Portal/docs", "a.txt", false, true, "MODIFIED", 2000);
		save("bob", "/Portal/docs", "a.txt", false, true, "ADDED", 3000);

		// next is never saved; it only supplies the path and name for the count.
		BackUpImage next = image(null, "/Portal/docs", "a.txt", false, true, "MODIFIED", 4000);
		// Versions are counted per user: next carries no user name, yet the alice User makes the
		// count 2, leaving out bob's copy at 3000.
		assertEquals(2, syncDao.getCountOfVersionsForFile(1, next, alice, null));
		assertEquals(2, syncDao.getVersions(1, "", "alice", "a.txt", "/Portal/docs", alice, null).size());
		assertEquals("MODIFIED",
				syncDao.getBackUpImageDBRecordByDevicePath(1, "alice", "", "/Portal/docs", "a.txt", alice, null)
						.getStatus());
		// With an empty user name and no User, the versions of all users are listed, 3 in all.
		assertEquals(3, syncDao.getVersions(1, "", "", "a.txt", "/Portal/docs", null, null).size());

		BackUpImage oldest = syncDao.getVersions(1, "", "alice", "a.txt", "/Portal/docs", alice, null).stream()
				.filter(image -> image.getLastServerModifiedTime() == 1000).findFirst().get();
		// Deleting the revision at 1000 leaves alice with one version.
		syncDao.deleteBackUpImageRevision(1, oldest, alice, null);
		assertEquals(1, syncDao.getCountOfVersionsForFile(1, next, alice, null));
	}

	@Test
	void aDeletedFolderIsOnlyFoundAsLatestUntilBroughtBack() {
		BackUpImage folder = save("alice", "Portal", "docs", true, false, "DELETED", 1000);

		// A DELETED, not-present folder is skipped by the existing-folder lookup but still
		// returned by the Latest variant, as the same record by id.
		assertNull(syncDao.getExistingBackUpImageDBRecordByDevicePathForFolder(1, "alice", "", "Portal", "docs",
				alice, null));
		BackUpImage latest = syncDao.getExistingBackUpImageDBRecordByDevicePathForFolderLatest(1, "alice", "",
				"Portal", "docs", alice, null);
		assertEquals(folder.getId(), latest.getId());

		// Restoring marks the folder present and resets its status to ADDED, after which the plain
		// lookup finds it.
		syncDao.updateDeletedFolder(1, latest.getId(), alice, null);
		BackUpImage present = syncDao.getExistingBackUpImageDBRecordByDevicePathForFolder(1, "alice", "", "Portal",
				"docs", alice, null);
		assertTrue(present.isPresent());
		assertEquals("ADDED", present.getStatus());
	}

	private BackUpImage save(String userName, String devicePath, String fileName, boolean folder, boolean present,
			String status, long time) {
		BackUpImage image = image(userName, devicePath, fileName, folder, present, status, time);
		syncDao.saveToBackUpImageDB(1, image, null, null);
		return image;
	}

	private static BackUpImage image(String userName, String devicePath, String fileName, boolean folder,
			boolean present, String status, long time) {
		BackUpImage image = new BackUpImage();
		image.setUserName(userName);
		image.setDevicePath(devicePath);
		image.setFileName(fileName);
		image.setFolder(folder);
		image.setPresent(present);
		image.setStatus(status);
		image.setLastServerModifiedTime(time);
		return image;
	}

	private static User user(String name) {
		User user = new User();
		user.setUserName(name);
		return user;
	}
}
