package com.pg.controller;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.pcbd.domain.User;
import com.pg.exception.ParacloudBackupException;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CommonDownloadController extends BaseController {

	private static Logger logger = LogManager.getLogger(CommonDownloadController.class);
	private static final String RESOURCE = "https://outlook.office365.com";
	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	private static final long TWO_MIN_IN_MILLI = 300000;
	private static final String IN_PLACE_ARCHIVE = "In-Place Archive/";
	@Autowired
	private UtilService utilService;
	@Autowired
	private DownloadService downloadService;
	@Autowired
	private SyncDownloadService syncDownloadService;
	@Autowired
	private UploadService uploadService;
	private String ewsToken = null;
	
	private static final String MICROSOFT_EXCHANGE =" Microsoft Exchange";

	
	@RequestMapping(value = "/cloud/{cloudName}/portal/download/files/", method = RequestMethod.GET)
	public void downloadFileForPortal(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response, @RequestParam(required = false, value = "key12") String key12,
			@RequestParam(required = false, value = "key14") String key14,
			@RequestParam(required = false, value = "key18") String key18,
			@RequestParam(required = false, value = "key20") String key20,
			@RequestParam("token") String token,
			@RequestParam(required = false, value = "isShare") String isShare,
			@RequestParam(required = false, value = "passwordHash") String passwordHash) {
		
		String browserType = request.getHeader("user-agent");
		InputStream inputStream = null;

		Cloud cloud = utilService.getCloud(1);
		try {
			int cloudId = cloud.getCloudId();
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if(!StringUtils.isEmpty(isShare) && isShare.equalsIgnoreCase("true")) {
				if (StringUtils.isBlank(key12) || StringUtils.isBlank(key14)
						|| StringUtils.isBlank(key18) || StringUtils.isBlank(key20)) {
					response.setStatus(404);
					return;
				}
				SharedFileImage fileImageElement = utilService.getSharedFileImage(cloudName, key12, key14, key18, key20);
				if (fileImageElement == null) {
					response.setStatus(404);
					return;
				}
				if(StringUtils.isEmpty(passwordHash) && !StringUtils.isEmpty(fileImageElement.getPasswordHash())) {
					response.setStatus(404);
					return;
				}else if(!StringUtils.isEmpty(fileImageElement.getPasswordHash())
						&& !fileImageElement.getPasswordHash().equals(passwordHash)) {
					response.setStatus(404);
					return;
				}
			} else {
			    if(!getAuthToken(cloudName, cloudId, token, response, userName, azrToken))
			        return;
			}
			boolean isSync = false;
			String assetName = null;
			String isSyncFlag = request.getParameter("isSync");
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName = request.getParameter("loginUserName");
			logger.debug(loginUserName + "...loginUserName.." + request.getParameter("loginUserName"));
			String attachmentId = request.getParameter("attachmentId");
			String accesskey = request.getParameter("accessKey");
			String uniqueId = request.getParameter("userId");
			String checkStatus = request.getParameter("checkStatus");
			logger.debug("...unique id..." + uniqueId + "....");
			boolean isView = false;
			String isDownloadFlag = request.getParameter("isDownload");
			if(StringUtils.isEmpty(isDownloadFlag)) {
				isDownloadFlag = request.getHeader("isDownload");
			}
			String attachName = request.getParameter("attachName");
			String moveToDownload = request.getParameter("moveToDownloads");
			boolean moveToDownloads = false;
			logger.debug("movetodownloads is ..." + moveToDownload);
			if (!StringUtils.isEmpty(moveToDownload)) {
				moveToDownloads = Boolean.valueOf(moveToDownload);
			}
			if (!StringUtils.isEmpty(loginUserName)) {
				loginUserName = decodeBase64UTFString(loginUserName);
			}
			if (!StringUtils.isEmpty(attachName)) {
				attachName = decodeBase64UTFString(attachName);

			}
			if (!StringUtils.isEmpty(isDownloadFlag)) {
				boolean isDownload = Boolean.parseBoolean(isDownloadFlag);
				if (!isDownload) {
					isView = true;
				}
			}
			// an access key must match the user's OTP and must not be expired
			if (!StringUtils.isEmpty(accesskey)) {
				if (!StringUtils.isNotEmpty(uniqueId)) {
					logger.error("unique id not found....");
					response.setStatus(451);
					return;
				}
				User u = utilService.getUserInfoByName(1, uniqueId);
				if (u != null)
					uniqueId = u.getEmailId();

				OTPValidation otpValidation = utilService.getOTPForUniqueId(1, uniqueId);
				logger.debug("otp value:" + otpValidation);
				if (otpValidation == null || !accesskey.equalsIgnoreCase(otpValidation.getToken())) {

					logger.error("access key validation not successfull.." + otpValidation);
					response.setStatus(451);
					return;
				} else if (accesskey.equalsIgnoreCase(otpValidation.getToken())
						&& (otpValidation.getModifiedTime() + TWO_MIN_IN_MILLI) < System.currentTimeMillis()) {
					logger.error("access key validation not successfull..");
					response.setStatus(451);
					return;
				}
			}
			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(400);
			}
			String deviceUUID = request.getParameter("deviceUUID");
			if(StringUtils.isEmpty(deviceUUID))
			    deviceUUID = request.getHeader("deviceUUID");
			DownloadTO downloadTO = null;
			logger.debug(deviceUUID + "<<<Downloading backup file>>>" + request.getParameter("backupID"));
			downloadFileTO.setDeviceUUID(deviceUUID);
			downloadFileTO.setBackupID(request.getParameter("backupID"));
			if (StringUtils.isEmpty(downloadFileTO.getUserName()))
				downloadFileTO.setUserName(loginUserName);
			downloadFileTO.setAttachmentId(attachmentId);
			if (!StringUtils.isEmpty(attachName) && !"EMPTY".equalsIgnoreCase(attachName))
				downloadFileTO.setAttachName(attachName);
			downloadFileTO.setMoveToDownloads(moveToDownloads);
			downloadFileTO.setActionBy(loginUserName);

			downloadFileTO.setToken(token);
			if (moveToDownloads) {
				String loginUserNameFinal = loginUserName;
				Thread daemonThread = null;
				Runnable daemonRunner = new Runnable() {
					@Override
					public void run() {
						DownloadTO downloadTO = backupFileDownloadForPortal(downloadFileTO, cloud, cloudName, response,
								browserType, false);

						String action = "Downloaded file ";
						int actionType = 4;
						if (downloadTO.isPathInsideMC()) {
							String mcName = downloadTO.getMcName();
							saveAuditHistoryMC(downloadFileTO, loginUserNameFinal, cloud, mcName, action, actionType);
						} else {
							Device device = utilService.getDeviceForUUID(
									cloud.getCloudId(),
									downloadFileTO.getDeviceUUID());
							saveAuditHistory(downloadFileTO.getFilePath(),
									downloadFileTO.getFileName(), loginUserNameFinal, cloud, action, actionType, device.getDeviceName());
						}
					}
				};
				daemonThread = new Thread(daemonRunner);
				daemonThread.start();
				response.setStatus(203);
				return;
			}
			downloadTO = backupFileDownloadForPortal(downloadFileTO, cloud, cloudName, response, browserType, isView);
			
			logger.debug("...attachname...." + attachName);
			if (downloadTO != null)
				logger.debug(" File size after  ...." + downloadTO.getSize());
			if (downloadTO != null && downloadTO.getSize() > 0) {
				response.setStatus(200);
				if (!StringUtils.isEmpty(downloadTO.getFilePath()))
					downloadFileTO.setFilePath(downloadTO.getFilePath());
				if (!StringUtils.isEmpty(downloadTO.getFileName()))
					downloadFileTO.setFileName(downloadTO.getFileName());
				if (isSync) {
					long fileSizeInKB = (long) (Math.ceil(downloadTO.getSize() / 1024.0));
					utilService.saveSyncOverview(cloud.getCloudId(), 0, fileSizeInKB, 0, 1);

				}

				String action = "Downloaded file ";
				int actionType = 4;
				if (!StringUtils.isEmpty(isDownloadFlag) && isDownloadFlag.equalsIgnoreCase("false")) {
					action = "Viewed file ";
					actionType = 115;
				}
				
				Device device = utilService.getDeviceForUUID(cloud.getCloudId(), downloadFileTO.getDeviceUUID());
				if(device != null)
				    assetName  = device.getDeviceName();
				if ( !StringUtils.isEmpty(assetName) && assetName.contains(MICROSOFT_EXCHANGE)) {
					action = "Downloaded mail";
					actionType = 118;
				}
				
				if (StringUtils.isEmpty(checkStatus) || checkStatus.equalsIgnoreCase("false")) {
					if (downloadTO.isPathInsideMC()) {
						String mcName = downloadTO.getMcName();
						saveAuditHistoryMC(downloadFileTO, loginUserName, cloud, mcName, action, actionType);
					} else {
						saveAuditHistory(downloadFileTO.getFilePath(), downloadFileTO.getFileName(), loginUserName, cloud, action,
								actionType, assetName);
					}
				}
				// update modified timestamp
				downloadService.updateModifiedTimeForFileAndParentFolder(downloadFileTO, cloud,
						System.currentTimeMillis(), downloadTO.getMcName(), downloadTO.isPathInsideMC());
			} else {
				if (response.getStatus() == 451) {
					saveAuditHistoryForFailedFile(downloadFileTO, loginUserName, cloud, assetName);
					logger.debug("file download failed file md5 is blocked >>>>>>>>>>>$$$$$$$$$$$$ ");
				} else if (response.getStatus() == 204) {
					logger.debug("file download failed  >>>>>>>>>>>$$$$$$$$$$$$ ");
				} else {
					logger.debug("file download file input stream is null>>>>>>>>>>>$$$$$$$$$$$$ ");
					response.setStatus(449);
				}
			}
		} catch (com.pg.exception.ParacloudBackupException e) {
			e.printStackTrace();
			logger.trace("" + e);
			logger.debug(" File not found during download  ...." + e.getMessage());
			response.setStatus(449);
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("" + e);
			logger.error("  UNALBE TO DOWNLOAD FILE ", e);
			response.setStatus(500);
		} finally {
			IOUtils.closeQuietly(inputStream);

		}
		logger.debug(" end of  download file  Completed for portal ....");
	}

	private void saveAuditHistoryForFailedFile(DownloadFileTO downloadFileTO, String loginUserName, Cloud cloud,
			String assetName) {
		// save audit history
		if (!StringUtils.isEmpty(loginUserName)) {
			AuditHistory auditHistory = new AuditHistory();
			StringBuilder action = new StringBuilder("Download failed.File has been quarantined");
			auditHistory.setAction(action.toString());
			auditHistory.setActionByUserName(loginUserName);
			auditHistory.setActionOnObject(downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName()+" for asset name : "+assetName);
			auditHistory.setTimestamp(System.currentTimeMillis());
			auditHistory.setActionUsingObject("Portal");
			auditHistory.setActionType(4);
			logger.debug("Action type" + auditHistory.getActionType());

			utilService.saveAudit(cloud.getCloudId(), auditHistory);

		}
	}



	@GetMapping("/cloud/{cloudName}/portal/download/files/photo/")
	@ResponseBody
	public ModelAndView getPhoto(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
							HttpServletResponse response) throws IOException {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		try {
			boolean isSync = false;
			String isSyncFlag = request.getParameter("isSync");
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName = request.getParameter("loginUserName");
			String attachmentId = request.getParameter("attachmentId");
			loginUserName = decodeBase64UTFString(loginUserName);
			logger.debug(attachmentId + "...loginUserName..." + loginUserName + "....");

			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(400);
			}

			DownloadTO downloadTO = null;

			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			boolean isValid = getAuthToken(cloudName, cloudId, token, response, userName, azrToken);
			if (!isValid)
				return null;

			logger.debug("<<<Downloading backup file>>>" + request.getParameter("backupID"));
			downloadFileTO.setBackupID(request.getParameter("backupID"));
			if (StringUtils.isEmpty(downloadFileTO.getUserName()))
				downloadFileTO.setUserName(loginUserName);
			downloadFileTO.setAttachmentId(attachmentId);


			logger.debug(" end of  download file  Completed for portalModelAndView ....");
			byte[] out = backupFileDownloadPhotoForPortal(downloadFileTO, cloud, cloudName);

			modelAndView.addObject(out);
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("" + e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(500);
			byte[] byteaa={0,1,2};
			modelAndView.addObject(byteaa);
		}
		return modelAndView;
	}

}
