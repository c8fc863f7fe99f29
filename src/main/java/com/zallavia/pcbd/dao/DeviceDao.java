/*
 * Declares reads and updates of Device records and of their DeviceBackupOverView within a cloud.
 * The reads find devices by user name, type, UUID or block state. It also holds the save of
 * O365BlackListUser entries.
 */
package com.zallavia.pcbd.dao;

import java.util.List;
import java.util.Map;

import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.O365BlackListUser;

public interface DeviceDao {

	List<Device> getAllBlockedDevices(int cloudId, String userName);

	List<Device> getAllDeviceByUserName(int cloudId, String userName);

	/**
	 * Returns every device of the cloud grouped in a map with String keys, rather than as one flat
	 * list.
	 */
	Map<String, List<Device>> getAllDevicesByUser(int cloudId);

	DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID);

	/**
	 * Takes a list of policy names, so one call covers several policies.
	 */
	List<DeviceBackupOverView> getDeviceBkpOverviewForPolicyName(int cloudId, List<String> policyNames);

	/**
	 * Unlike getAllDeviceByUserName, this one's name marks userName as a pattern, so characters
	 * with a special meaning in patterns may widen the match.
	 */
	List<Device> getDeviceByUserNameWithRegex(int cloudId, String userName);

	Device getDeviceForUserNameAndType(int cloudId, String userName, String type);

	/**
	 * The only device read here that also takes cloudName.
	 */
	Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID);

	Device getODDeviceForUserName(int cloudId, String userName);

	Device getOutlookDeviceForUserName(int cloudId, String userName);

	Device getSharePointDeviceForUserName(int cloudId, String userName);

	void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser);

	void updateDevice(int cloudId, Device device);

	/**
	 * The new and previous delta tokens are passed together, so both are written in a single call.
	 */
	void updateDeviceDeltaToken(int cloudId, String deviceUUID, String deltaToken, String prevDeltaToken);

	/**
	 * Takes the file count as an int and both sizes as long values.
	 */
	void updateUplodedFilesInBackupOverView(int cloudId, String deviceUUID, int noOfFiles, long size,
			long totalSizeToUpload);
}
