package com.pg.odb.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.User;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.pg.controller.C2CGraphClient;
import com.pg.controller.Graph;
import com.zallavia.pcbd.dao.BackupOverViewDao;

import okhttp3.Request;

/**
 * OneDrive look-ups through Graph and the size counters of a device's backup overview. The
 * overview counters need the BackupOverViewDao the start hands over with setBackupOverViewDao.
 */
public class OneDriveUtil {

	private static final Logger logger = LogManager.getLogger(OneDriveUtil.class);
	private static final String NOT_FOUND = "404";
	private static final OneDriveUtil instance = new OneDriveUtil();
	private static volatile BackupOverViewDao backupOverViewDao;

	private OneDriveUtil() {
	}

	public static OneDriveUtil getInstance() {
		return instance;
	}

	public static void setBackupOverViewDao(BackupOverViewDao backupOverViewDao) {
		OneDriveUtil.backupOverViewDao = backupOverViewDao;
	}

	/** Adds each non-null amount to the same-named counter of the device's overview (negative lowers it). */
	public void updateSizeInDeviceBackupOverview(int cloudId, String deviceUUID, Long storageUtilized,
			Long storageInCloud, Long latestVersionSize, Long pgCompressedSize) {
		backupOverViewDao.updateSizeDeviceBackupOverView(cloudId, deviceUUID, storageUtilized, storageInCloud,
				latestVersionSize, pgCompressedSize);
	}

	public void updateBkpOverviewForDeletedFiles(int cloudId, String deviceUUID, Long deletedFileSize) {
		if (deletedFileSize != null) {
			updateSizeInDeviceBackupOverview(cloudId, deviceUUID, -deletedFileSize, null, null, null);
		}
	}

	public static GraphServiceClient<Request> getC2CGraphClient() {
		return C2CGraphClient.getInstance().getGraphClient();
	}

	/**
	 * No separate SIEM app is configured: SIEM uploads use the MS app's client.
	 */
	public static GraphServiceClient<Request> getSIEMGraphClient() {
		return Graph.getInstance().getGraphClient();
	}

	/**
	 * The OneDrive id of the user (by user principal name or mail) under the MS app, "404" when it
	 * cannot be found.
	 */
	public static String getDriveForUser(int cloudId, String emailId) {
		String driveId = findDriveId(Graph.getInstance().getGraphClient(), emailId);
		return isDriveId(driveId) ? driveId : NOT_FOUND;
	}

	/**
	 * The OneDrive id of the user under the C2C app, "404" when it cannot be found.
	 */
	public static String getDriveForC2CUser(int cloudId, String emailId) {
		String driveId = findDriveId(C2CGraphClient.getInstance().getGraphClient(), emailId);
		return isDriveId(driveId) ? driveId : NOT_FOUND;
	}

	/**
	 * The id of the drive holding the user's backed-up data (the user's own OneDrive), or the
	 * status code of the failed look-up ("404" when the user or drive does not exist).
	 */
	public static String getPBFolderItemIdWithErrorCodeRestore(String emailId) {
		return findDriveId(Graph.getInstance().getGraphClient(), emailId);
	}

	private static boolean isDriveId(String value) {
		return value != null && !value.matches("\\d{3}");
	}

	private static String findDriveId(GraphServiceClient<Request> graphClient, String emailId) {
		if (graphClient == null) {
			logger.error("no Graph client to look up the drive of " + emailId);
			return "503";
		}
		try {
			String safeEmail = emailId.replace("'", "''");
			List<Option> options = new ArrayList<>();
			options.add(new QueryOption("$filter",
					"userPrincipalName eq '" + safeEmail + "' or mail eq '" + safeEmail + "'"));
			UserCollectionPage users = graphClient.users().buildRequest(options).top(1).get();
			if (users == null || users.getCurrentPage().isEmpty()) {
				logger.error("no Microsoft 365 user " + emailId);
				return NOT_FOUND;
			}
			User user = users.getCurrentPage().get(0);
			Drive drive = graphClient.users(user.id).drive().buildRequest().get();
			if (drive == null || drive.id == null) {
				return NOT_FOUND;
			}
			logger.debug("drive of " + emailId + " is " + drive.id);
			return drive.id;
		} catch (GraphServiceException e) {
			logger.error("drive look-up for " + emailId + " failed with " + e.getResponseCode());
			return String.valueOf(e.getResponseCode());
		} catch (Exception e) {
			logger.error("drive look-up for " + emailId + " failed: " + e.getMessage());
			return "500";
		}
	}
}
