/*
 * Device records and their backup overviews in MongoDB: look-ups by user, UUID and OS type, saves,
 * delta-token updates and the counters of a running backup. The OneDrive, Outlook and SharePoint
 * getters go through getDeviceForUserNameAndType, which, like getDeviceByUserNameWithRegex,
 * matches whole values ignoring case through the exact pattern builder. Device and
 * DeviceBackupOverView documents are tied together only by deviceUUID.
 */
package com.zallavia.pcbd.dao.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.O365BlackListUser;

@Repository
public class DeviceDaoImpl implements DeviceDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<Device> getAllBlockedDevices(int cloudId, String userName) {
		// Only devices of the user whose blocked flag is true; a device with no blocked field is
		// left out.
		return mongoTemplate.find(new Query(Criteria.where("userName").is(userName).and("blocked").is(true)),
				Device.class);
	}

	@Override
	public List<Device> getAllDeviceByUserName(int cloudId, String userName) {
		return mongoTemplate.find(new Query(Criteria.where("userName").is(userName)), Device.class);
	}

	/** Every device, grouped by the name of its user. */
	@Override
	public Map<String, List<Device>> getAllDevicesByUser(int cloudId) {
		Map<String, List<Device>> devicesByUser = new HashMap<>();
		for (Device device : mongoTemplate.findAll(Device.class)) {
			// computeIfAbsent creates one list per distinct user name on first sight, so two
			// devices of "ann" end up in one list of two. A device with a null user name goes
			// under the null key, which HashMap allows.
			devicesByUser.computeIfAbsent(device.getUserName(), name -> new ArrayList<>()).add(device);
		}
		return devicesByUser;
	}

	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(deviceUUID)),
				DeviceBackupOverView.class);
	}

	@Override
	public List<DeviceBackupOverView> getDeviceBkpOverviewForPolicyName(int cloudId, List<String> policyNames) {
		// in matches a document whose policyName is any of the given names; an empty list matches
		// nothing.
		return mongoTemplate.find(new Query(Criteria.where("policyName").in(policyNames)), DeviceBackupOverView.class);
	}

	/** The user name is matched whole, ignoring case. */
	@Override
	public List<Device> getDeviceByUserNameWithRegex(int cloudId, String userName) {
		// With the exact pattern, "ann" matches "Ann" and "ANN" but not "joanne".
		return mongoTemplate.find(new Query(Criteria.where("userName").regex(exact(userName), "i")), Device.class);
	}

	/** type is a Device.TYPE name, compared with the OS type ignoring case. */
	@Override
	public Device getDeviceForUserNameAndType(int cloudId, String userName, String type) {
		return mongoTemplate.findOne(
				new Query(Criteria.where("userName").is(userName).and("osType").regex(exact(type), "i")), Device.class);
	}

	@Override
	public Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID) {
		return mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(deviceUUID)), Device.class);
	}

	@Override
	public Device getODDeviceForUserName(int cloudId, String userName) {
		// Passes "ONEDRIVE", which matches an osType of "OneDrive" or "onedrive" as well.
		return getDeviceForUserNameAndType(cloudId, userName, Device.TYPE.ONEDRIVE.name());
	}

	@Override
	public Device getOutlookDeviceForUserName(int cloudId, String userName) {
		return getDeviceForUserNameAndType(cloudId, userName, Device.TYPE.OUTLOOK.name());
	}

	@Override
	public Device getSharePointDeviceForUserName(int cloudId, String userName) {
		return getDeviceForUserNameAndType(cloudId, userName, Device.TYPE.SHAREPOINT.name());
	}

	@Override
	public void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser) {
		mongoTemplate.save(o365BlackListUser);
	}

	@Override
	public void updateDevice(int cloudId, Device device) {
		// save replaces the whole stored device with this object, unlike the field updates below.
		mongoTemplate.save(device);
	}

	@Override
	public void updateDeviceDeltaToken(int cloudId, String deviceUUID, String deltaToken, String prevDeltaToken) {
		// Both tokens are written in one single-document update, so a reader never sees the new
		// token beside the old previous one.
		mongoTemplate.updateFirst(new Query(Criteria.where("deviceUUID").is(deviceUUID)),
				new Update().set("deltaToken", deltaToken).set("prevDeltaToken", prevDeltaToken), Device.class);
	}

	/** Adds the files and size of an upload round to the running backup and records the batch total. */
	@Override
	public void updateUplodedFilesInBackupOverView(int cloudId, String deviceUUID, int noOfFiles, long size,
			long totalSizeToUpload) {
		// inc adds on the server, so concurrent rounds do not lose counts: 10 stored files plus
		// noOfFiles 5 gives 15, while totalSizeToUpload is overwritten. When no overview has the
		// deviceUUID, nothing changes.
		Update update = new Update().inc("currentlyRunningBkpNoOfFiles", noOfFiles)
				.inc("currentlyRunningBkpTotalSizeOfFiles", size).set("totalSizeToUpload", totalSizeToUpload);
		mongoTemplate.updateFirst(new Query(Criteria.where("deviceUUID").is(deviceUUID)), update,
				DeviceBackupOverView.class);
	}

	private static String exact(String value) {
		// Pattern.quote wraps the value in \Q and \E so dots or brackets in a name match
		// literally, and the anchors force a whole-value match; null becomes the text "null".
		return "^" + Pattern.quote(String.valueOf(value)) + "$";
	}
}
