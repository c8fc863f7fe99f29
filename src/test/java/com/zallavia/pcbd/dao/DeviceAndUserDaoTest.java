/*
 * Checks DeviceDaoImpl, UserDaoImpl and BackupOverViewDaoImpl against the Mongo of InProcessMongo.
 * Devices and users are saved straight through mongoTemplate and then found through the DAOs. The
 * overview test writes only through the DAOs, so their replace-on-save and delta updates are what
 * is checked.
 */
package com.zallavia.pcbd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.pg.InProcessMongo;
import com.zallavia.pcbd.dao.impl.BackupOverViewDaoImpl;
import com.zallavia.pcbd.dao.impl.DeviceDaoImpl;
import com.zallavia.pcbd.dao.impl.UserDaoImpl;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;

class DeviceAndUserDaoTest extends InProcessMongo {

	private final DeviceDaoImpl deviceDao = dao(new DeviceDaoImpl());
	private final UserDaoImpl userDao = dao(new UserDaoImpl());
	private final BackupOverViewDaoImpl overViewDao = dao(new BackupOverViewDaoImpl());

	@Test
	void devicesAreFoundByUuidUserNameAndType() {
		mongoTemplate.save(device("uuid-1", "Alice", "OneDrive"));
		mongoTemplate.save(device("uuid-2", "Alice", "OUTLOOK"));
		mongoTemplate.save(device("uuid-3", "bob", "BACKUP"));

		assertEquals("Alice", deviceDao.getDeviceInfoByUUID(1, "", "uuid-2").getUserName());
		assertNull(deviceDao.getDeviceInfoByUUID(1, "", "uuid-9"));
		// The user-name regex ignores case but must match the whole name: alice finds both Alice
		// devices, and the prefix ali finds none.
		assertEquals(2, deviceDao.getDeviceByUserNameWithRegex(1, "alice").size());
		assertEquals(0, deviceDao.getDeviceByUserNameWithRegex(1, "ali").size());
		// The OneDrive lookup picks uuid-1 by its osType, and the type lookup matches OUTLOOK when
		// given outlook, so the type comparison ignores case; no SharePoint device was saved,
		// hence null.
		assertEquals("uuid-1", deviceDao.getODDeviceForUserName(1, "Alice").getDeviceUUID());
		assertEquals("uuid-2", deviceDao.getDeviceForUserNameAndType(1, "Alice", "outlook").getDeviceUUID());
		assertNull(deviceDao.getSharePointDeviceForUserName(1, "Alice"));
		assertEquals(List.of("uuid-1", "uuid-2"), deviceDao.getAllDevicesByUser(1).get("Alice").stream()
				.map(Device::getDeviceUUID).sorted().collect(Collectors.toList()));
	}

	@Test
	void usersAreFoundByNameIdAndLowerCaseName() {
		User user = new User();
		user.setUserName("Alice.Smith");
		user.setUserNameLowerCase("alice.smith");
		mongoTemplate.save(user);

		// Lookup by name is exact, so the lower-case spelling misses, while getUserInfoByName
		// ignores case and finds ALICE.SMITH.
		assertEquals(user.getUserId(), userDao.getUserByName(1, "Alice.Smith").getUserId());
		assertNull(userDao.getUserByName(1, "alice.smith"));
		assertEquals("Alice.Smith", userDao.getUserInfoByName(1, "", "ALICE.SMITH").getUserName());
		assertEquals("Alice.Smith", userDao.getUserInfo(1, "", user.getUserId().toString()).getUserName());
	}

	@Test
	void discoveredSitesAreTheSitesWithoutAPolicyOfTheirOwn() {
		mongoTemplate.save(site("sales", "STATISTICS_SP_POLICY"));
		mongoTemplate.save(site("hr", "SP_GOLD"));

		// Both sites count as existing, but getAllSPSites leaves out sales, whose policy is
		// STATISTICS_SP_POLICY, and keeps hr.
		assertEquals(2, userDao.getExistingSites(1).size());
		assertEquals(List.of("hr"),
				userDao.getAllSPSites(1).stream().map(User::getUserName).collect(Collectors.toList()));
		assertEquals("sales", userDao.getUserSite(1, "sales").getUserName());
	}

	@Test
	void aDeviceKeepsOneOverviewWhoseSizesChangeByDeltas() {
		// The second save for uuid-1 replaces the first rather than adding a document, so storage
		// starts at 500. The -120 delta leaves 380, and the nulls leave the other sizes alone.
		overViewDao.saveDeviceBackupOverView(1, overView("uuid-1", 100));
		overViewDao.saveDeviceBackupOverView(1, overView("uuid-1", 500));
		overViewDao.updateSizeDeviceBackupOverView(1, "uuid-1", -120L, null, null, null);
		// Sets the running backup to 3 files and a total of 900 to upload; the 40 is not checked
		// here.
		deviceDao.updateUplodedFilesInBackupOverView(1, "uuid-1", 3, 40, 900);

		assertEquals(1, mongoTemplate.findAll(DeviceBackupOverView.class).size());
		DeviceBackupOverView stored = deviceDao.getDeviceBkpOverviewForDeviceUUID(1, "uuid-1");
		assertEquals(380, stored.getStorageUtilized());
		assertEquals(3, stored.getCurrentlyRunningBkpNoOfFiles());
		assertEquals(900, stored.getTotalSizeToUpload());
	}

	private static Device device(String uuid, String userName, String osType) {
		Device device = new Device();
		device.setDeviceUUID(uuid);
		device.setUserName(userName);
		device.setOsType(osType);
		return device;
	}

	private static User site(String name, String spPolicyName) {
		User site = new User();
		site.setUserName(name);
		site.setSite(true);
		site.setSpPolicyName(spPolicyName);
		return site;
	}

	private static DeviceBackupOverView overView(String uuid, long storageUtilized) {
		DeviceBackupOverView overView = new DeviceBackupOverView();
		overView.setDeviceUUID(uuid);
		overView.setStorageUtilized(storageUtilized);
		return overView;
	}
}
