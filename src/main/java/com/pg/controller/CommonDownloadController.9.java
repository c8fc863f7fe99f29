package com.pg.controller;
import com.microsoft.graph.http.GraphServiceException;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSStoargeInfo;
import com.zallavia.pcbd.domain.User;
import com.pg.element.FileElement;
import com.pg.element.MStorageElement;
import com.pg.element.RestorePoint;
import com.pg.element.RuleExecutionResult;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CommonDownloadController extends BaseController{

	private static Logger logger = LogManager.getLogger(CommonDownloadController.class);

	@Autowired
	private UtilService utilService;

	@Autowired
	private UploadService uploadService;	
	

	private static int deleteFile(String driveId, String itemId) {

		String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/items/" + itemId;

		logger.debug("...delete url...." + fileUrl);
		int responseCode = 0;
		try {

			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
			Request request = new Request.Builder().url(fileUrl).delete().build();
			Call call = okHttpClient.newCall(request);
			Response response = call.execute();
			responseCode = response.code();
			logger.debug("...deleted usinggraph...." + responseCode);
			response.close();
		} catch (GraphServiceException e) {
			logger.error("GraphServiceException....", e);
		} catch (Exception e) {
			logger.error("graph exception to delete:", e.getMessage());
		}
		return responseCode;
	}

	@GetMapping(value = "/cloud/{cloudName}/api/restore/points")
	public ResponseEntity<List<RestorePoint>> getRestorePoints(@RequestParam("destinationDeviceUUID") String destinationDeviceUUID,
			@RequestParam("startDateTime") String startDateTime, @RequestParam("endDateTime") String endDateTime, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("...getRestorePoints...." + destinationDeviceUUID + "...ss..." + startDateTime + "...."
				+ endDateTime);

		// get the cloud
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();

		// validate authentication
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return null;
		}

		Device destinationDevice = utilService.getDeviceForUUID(cloudId, destinationDeviceUUID);

		// Parse timestamps
		long startMillis = Long.parseLong(startDateTime);
		long endMillis = Long.parseLong(endDateTime);

		// Convert to UTC ISO 8601 format with truncated seconds
		String isoStartDateTime = Instant.ofEpochMilli(startMillis).truncatedTo(ChronoUnit.SECONDS)
				.atZone(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT);

		String isoEndDateTime = Instant.ofEpochMilli(endMillis).truncatedTo(ChronoUnit.SECONDS).atZone(ZoneOffset.UTC)
				.format(DateTimeFormatter.ISO_INSTANT);

		logger.debug(destinationDevice.getDeviceName() + " ISO Start Time = " + isoStartDateTime);
		logger.debug(" ISO End Time   = " + isoEndDateTime);

		List<RestorePoint> restorePoints = uploadService.getRestorePoints(destinationDevice, isoStartDateTime,
				isoEndDateTime);

		return ResponseEntity.ok(restorePoints);
	}

	@PostMapping(value = "/cloud/{cloudName}/msstorage/bkp/start/")
	public ResponseEntity<RuleExecutionResult> createAndRunInclusionRule(@RequestParam("deviceUUID") String deviceUUID,
			HttpServletRequest request, HttpServletResponse response) {

		RuleExecutionResult ruleExecutionResult = new RuleExecutionResult("", "");

		logger.debug("...start msstorage bkp....." + deviceUUID);

		// get cloud
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();

		// validate auth
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return null;
		}

		Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
		User user = utilService.getUserInfoByName(cloudId, device.getUserName());
		// Trigger the backup process
		if (user != null) {
			uploadService.triggerBackupSafely(cloudId, user);
		} else {
			return ResponseEntity.status(500).body(null);
		}

		return ResponseEntity.ok(ruleExecutionResult);
	}

	@GetMapping(value = "/cloud/{cloudName}/api/msstorage/info/")
	public ResponseEntity<MSStoargeInfo> getMSStorageInfo(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("...start getMSStorageInfo....");

		// get cloud
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return null;
		}

		MSStoargeInfo msStoargeInfo = uploadService.getMSStorageInfo(cloudId);

		logger.debug("... end getMSStorageInfo....");
		return ResponseEntity.ok(msStoargeInfo);
	}

	@PostMapping(value = "/cloud/{cloudName}/msstorage/restore/all")
	public ResponseEntity<?> restoreAll(@RequestBody MStorageElement payload, HttpServletRequest request,
			HttpServletResponse response) {
		// get product type
		String productType = request.getHeader("productType");
		logger.debug("...start msstorage bkp....." + productType);
		// get cloud
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();

		// validate auth
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return null;
		}

		try {
			for (String username : payload.getUsernamesToRestore()) {
				logger.debug("Triggering restore for: " + username);
				User user = utilService.getUserInfoByName(cloudId, username);

				String loginUserName = request.getParameter("loginUserName");
				if (!StringUtils.isEmpty(loginUserName))
					loginUserName = decodeBase64UTFString(loginUserName);

				if (StringUtils.isEmpty(loginUserName))
					loginUserName = "admin";

				RestoreEventsElement restoreEventsElement = new RestoreEventsElement();
				FileElement fileElement = new FileElement();// this is used for ms restore
				restoreEventsElement.setFileElement(fileElement);
				restoreEventsElement.setMsRestore(true);

				// pick the device of the product type for that user
				Device device = null;
				if ("Exchange".equalsIgnoreCase(productType)) {
					device = utilService.getDeviceForUserNameAndType(cloudId, username, Device.TYPE.OUTLOOK.name());
				} else if ("Sharepoint".equalsIgnoreCase(productType)) {
					device = utilService.getDeviceForUserNameAndType(cloudId, username, Device.TYPE.SHAREPOINT.name());
				} else if ("Odb".equalsIgnoreCase(productType)) {
					device = utilService.getDeviceForUserNameAndType(cloudId, username, Device.TYPE.ONEDRIVE.name());
				}
				
				restoreEventsElement.setActionOnDeviceUUID(device.getDeviceUUID());
				restoreEventsElement.setDestinationDeviceUUID(device.getDeviceUUID());

				// assign
				restoreEventsElement.setActionBy(loginUserName);

				logger.debug(device + "...loginUserName..." + loginUserName + "....");

				restoreEventsElement.setActionBy("admin");

				utilService.saveRestoreEvents(cloudId, restoreEventsElement, loginUserName, device.getDeviceType());

				if (user == null) {
					logger.warn("User not found: " + username);
					continue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("..... UNALBE TO INITIATE A RESTORE .... " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		return ResponseEntity.status(200).body(null);
	}
	
	@GetMapping(value = "/cloud/{cloudName}/api/msstorage/billing/")
	public ResponseEntity<?> addBilling(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("...start /cloud/{cloudName}/api/msstorage/billing/....");
		// get cloud
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		if (PCHelperConstant.isValidateAuthToken()) {
			// validate authentication
			String token = request.getHeader("token");
			if (!validToken(token, cloud.getCloudId(), response)) {
				return null;
			}
		}

		// get microsoft app settings
		MSAppSetting msAppSetting = utilService.getMSAppSettingsDetails(cloudId);
		if(msAppSetting!=null && !StringUtils.isEmpty(msAppSetting.getBillingTenantId())) {
			// add this tenant for billing
			uploadService.addMSBillingTenant(msAppSetting.getBillingTenantId());
		}
		logger.debug((msAppSetting != null ? msAppSetting.getBillingTenantId() : null)+"... end /cloud/{cloudName}/api/msstorage/billing/....");
		return ResponseEntity.status(200).body(null);
	}
}
