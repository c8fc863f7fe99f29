/*
 * Serves portal downloads of backed-up and synced files, zipped folders and PST exports, and
 * starts restores into Exchange mailboxes, OneDrive drives and SharePoint document libraries.
 * Almost every handler first loads the cloud record for id 1 and passes the token headers to the
 * inherited getAuthToken before doing any work. Folder browsing uses the Microsoft Graph client.
 * Mail attachment restores also use Exchange Web Services with an app token, kept in the ewsToken
 * field that every request to this controller shares. Streaming, zip building, restores and
 * bookkeeping are delegated to DownloadService, SyncDownloadService, UploadService and
 * UtilService. Outcomes are reported mostly through HTTP status codes, alongside audit and
 * statistic records.
 */
package com.pg.controller;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.ListItem;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.TodoTaskList;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.SiteGetAllSitesCollectionPage;
import com.microsoft.graph.requests.SiteGetAllSitesCollectionRequestBuilder;
import com.microsoft.graph.requests.TodoTaskListCollectionPage;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.paracloud.element.RestoreProgressEventsElement;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSStoargeInfo;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.MStorageElement;
import com.pg.element.RestorePoint;
import com.pg.element.RuleExecutionResult;
import com.pg.element.SiteElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import com.pg.sync.service.impl.SyncDownloadServiceImpl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Spring MVC controller with no scope annotation, so one instance serves every request. Handlers
 * return ModelAndView objects, ResponseEntity bodies, or nothing when they write straight to the
 * servlet response. getAuthToken, validToken and checkWithin are called without being defined
 * here, so they come from BaseController. decodeBase64UTFString overrides the base class version.
 */
@Controller
public class CommonDownloadController extends BaseController {

	private static Logger logger = LogManager.getLogger(CommonDownloadController.class);
	private static final String RESOURCE = "https://outlook.office365.com";
	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	/**
	 * Holds 300000 ms, which is five minutes, whatever the name says. An access key whose OTP
	 * record was modified more than this long before the current time is refused with status 451.
	 */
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
	/**
	 * Cached Exchange Web Services bearer token. The two-argument getEWSAccesToken fills it lazily
	 * and replaces it only when a fresh token is forced. Because the controller is a single bean,
	 * all concurrent mail restores read and overwrite this one value.
	 */
	private String ewsToken = null;
	
	/**
	 * The value begins with a space and is matched with contains, so it matches a device name such
	 * as 'Mailbox Microsoft Exchange' but not one that begins with the words. A match turns the
	 * success audit into a 'Downloaded mail' entry with action type 118.
	 */
	private static final String MICROSOFT_EXCHANGE =" Microsoft Exchange";

	
	/**
	 * Streams one backup file, or a folder, to the portal, either as a download or for viewing in
	 * the browser. Shared links are checked with four keys and an optional password hash instead
	 * of a session token; all other requests go through getAuthToken. A result with a positive
	 * size counts as success: the status becomes 200, an audit entry and the sync statistics are
	 * written, and the modified time of the file and its parent folder is updated. Failures end as
	 * 451, 204, 449 or 500.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/portal/download/files/", method = RequestMethod.GET)
	public void downloadFileForPortal(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response, @RequestParam(required = false, value = "key12") String key12,
			@RequestParam(required = false, value = "key14") String key14,
			@RequestParam(required = false, value = "key18") String key18,
			@RequestParam(required = false, value = "key20") String key20,
			@RequestParam("token") String token,
			@RequestParam(required = false, value = "isShare") String isShare,
			@RequestParam(required = false, value = "passwordHash") String passwordHash) {
		
		// Kept only to be handed to backupFileDownloadForPortal together with the request data;
		// this handler does not inspect it itself.
		String browserType = request.getHeader("user-agent");
		InputStream inputStream = null;

		Cloud cloud = utilService.getCloud(1);
		try {
			int cloudId = cloud.getCloudId();
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			// Share mode is entered only for a case-insensitive 'true'. Any other value, including
			// an empty one, falls through to the normal token check in the else branch.
			if(!StringUtils.isEmpty(isShare) && isShare.equalsIgnoreCase("true")) {
				// A missing share key, an unknown share and a wrong password all end the same way:
				// status 404 with no body. None of them reports why the request failed.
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
				// Password rule: a share that stores a hash requires the request to send exactly
				// that hash string, compared case-sensitively. A share with no stored hash accepts
				// requests with or without passwordHash.
				if(StringUtils.isEmpty(passwordHash) && !StringUtils.isEmpty(fileImageElement.getPasswordHash())) {
					response.setStatus(404);
					return;
				}else if(!StringUtils.isEmpty(fileImageElement.getPasswordHash())
						&& !fileImageElement.getPasswordHash().equals(passwordHash)) {
					response.setStatus(404);
					return;
				}
			} else {
			    // A non-share request that fails getAuthToken ends here. The handler only returns,
			    // so any error status must already have been set on the response inside
			    // getAuthToken.
			    if(!getAuthToken(cloudName, cloudId, token, response, userName, azrToken))
			        return;
			}
			boolean isSync = false;
			String assetName = null;
			String isSyncFlag = request.getParameter("isSync");
			// Builds the transfer object from the filePath, fileName and userName parameters
			// (Base64 decoded) and from gatewayName, isFolder and deviceUUID. Later lines
			// overwrite deviceUUID with the value taken from the parameter or the header.
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName = request.getParameter("loginUserName");
			logger.debug(loginUserName + "...loginUserName.." + request.getParameter("loginUserName"));
			String attachmentId = request.getParameter("attachmentId");
			String accesskey = request.getParameter("accessKey");
			String uniqueId = request.getParameter("userId");
			String checkStatus = request.getParameter("checkStatus");
			logger.debug("...unique id..." + uniqueId + "....");
			boolean isView = false;
			// isDownload is read from the query first and from a header when the query lacks it.
			// Only a value that parses to false turns the request into a view. A missing or
			// unparsable flag keeps the request a download.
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
			// loginUserName and attachName arrive Base64 encoded; for example, 'aGk=' decodes to
			// 'hi'. They are decoded only when present, so a missing value stays null.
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
				// The access key is bound to the userId parameter. A user found under that name
				// has the id replaced by the user's email. The OTP record is then looked up under
				// the resulting id, so an OTP may be stored under either an email or a raw id.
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
				// Keys are compared ignoring case. Worked case: an OTP modified at 1,000,000 ms is
				// accepted at 1,250,000 ms and refused at 1,300,001 ms, because 1,000,000 +
				// 300,000 is less than 1,300,001.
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
			// When isSync is missing, the status is set to 400 but the handler carries on. The 400
			// is later replaced by 200 on a successful download, or by 449 when the download
			// produced nothing.
			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(400);
			}
			// Like isDownload, deviceUUID is read from the query or else from a header. The result
			// replaces whatever getRequestParameters stored, including replacing it with null when
			// neither source has a value.
			String deviceUUID = request.getParameter("deviceUUID");
			if(StringUtils.isEmpty(deviceUUID))
			    deviceUUID = request.getHeader("deviceUUID");
			DownloadTO downloadTO = null;
			logger.debug(deviceUUID + "<<<Downloading backup file>>>" + request.getParameter("backupID"));
			downloadFileTO.setDeviceUUID(deviceUUID);
			downloadFileTO.setBackupID(request.getParameter("backupID"));
			// The owner name decoded from the userName parameter takes priority. The login user is
			// used as the owner only when userName was not sent.
			if (StringUtils.isEmpty(downloadFileTO.getUserName()))
				downloadFileTO.setUserName(loginUserName);
			downloadFileTO.setAttachmentId(attachmentId);
			// The literal 'EMPTY', in any case, is treated as meaning no attachment name. The
			// transfer object's attachment name is then left untouched.
			if (!StringUtils.isEmpty(attachName) && !"EMPTY".equalsIgnoreCase(attachName))
				downloadFileTO.setAttachName(attachName);
			downloadFileTO.setMoveToDownloads(moveToDownloads);
			downloadFileTO.setActionBy(loginUserName);

			downloadFileTO.setToken(token);
			// Move-to-downloads mode: the download and its audit run on a new thread, and the
			// handler answers 203 at once. The thread always passes isView as false, so its audit
			// entry is always 'Downloaded file' with type 4.
			if (moveToDownloads) {
				// The value is copied into an effectively final local so that the anonymous
				// Runnable can read it.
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
							// For paths outside a minicloud, the audit entry names the device
							// found by the request's UUID. The device's name is read directly
							// here, so the device must exist.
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
			// For a folder request, isView is not passed on (see backupFileDownloadForPortal). A
			// folder is therefore always sent as a download.
			downloadTO = backupFileDownloadForPortal(downloadFileTO, cloud, cloudName, response, browserType, isView);
			
			logger.debug("...attachname...." + attachName);
			if (downloadTO != null)
				logger.debug(" File size after  ...." + downloadTO.getSize());
			// Success is judged by the size the service reports, not by the response status. A
			// null result or a size of 0 goes to the failure branch below, where the status the
			// service left on the response decides the outcome.
			if (downloadTO != null && downloadTO.getSize() > 0) {
				response.setStatus(200);
				// The service's resolved path and name replace the request's values when they are
				// non-empty. The audit entry and the modified-time update below therefore use the
				// service's values.
				if (!StringUtils.isEmpty(downloadTO.getFilePath()))
					downloadFileTO.setFilePath(downloadTO.getFilePath());
				if (!StringUtils.isEmpty(downloadTO.getFileName()))
					downloadFileTO.setFileName(downloadTO.getFileName());
				if (isSync) {
					// Sync usage is counted in whole kilobytes, rounded up. For example, 1500
					// bytes gives ceil(1.46) = 2 KB and 2048 bytes gives exactly 2 KB. The other
					// arguments to saveSyncOverview are fixed at 0, 0 and 1.
					long fileSizeInKB = (long) (Math.ceil(downloadTO.getSize() / 1024.0));
					utilService.saveSyncOverview(cloud.getCloudId(), 0, fileSizeInKB, 0, 1);

				}

				String action = "Downloaded file ";
				int actionType = 4;
				// Action types set here: 4 for a download, 115 for a view, and 118 for mail. The
				// mail check runs last, so viewing an item on an Exchange asset is still audited
				// as 'Downloaded mail'.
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
				
				// A checkStatus other than false (case-insensitive) skips the audit entry. The
				// modified-time update after this block still runs.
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
				// The service may leave status 451 on the response. It is kept, and a quarantine
				// audit entry is written. Status 204 is also kept as it is. Any other failure,
				// including the 400 from a missing isSync, becomes 449.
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
			// ParacloudBackupException from the service maps to 449, the same code used when the
			// download produced no data. Any other exception is logged and answered with 500.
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

	/**
	 * Writes the quarantine audit entry with action type 4, and only when a login user name is
	 * known. The object text is 'path/name for asset name : X'. When the asset name is null it is
	 * printed as 'null'.
	 */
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



	/**
	 * Returns a contact photo as a byte array through the JSON view. Unlike the file endpoint, the
	 * token comes from a header. loginUserName is decoded without first checking that it was sent.
	 * On any exception the body is the three bytes {0,1,2} and the status is 500.
	 */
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
			// Authentication runs only after the parameters have been parsed. When the check
			// fails, the handler returns null instead of a view.
			boolean isValid = getAuthToken(cloudName, cloudId, token, response, userName, azrToken);
			if (!isValid)
				return null;

			logger.debug("<<<Downloading backup file>>>" + request.getParameter("backupID"));
			downloadFileTO.setBackupID(request.getParameter("backupID"));
			if (StringUtils.isEmpty(downloadFileTO.getUserName()))
				downloadFileTO.setUserName(loginUserName);
			downloadFileTO.setAttachmentId(attachmentId);


			logger.debug(" end of  download file  Completed for portalModelAndView ....");
			// The photo is fetched through backupFileDownloadPhotoForPortal, which passes an empty
			// string as the service's last argument.
			byte[] out = backupFileDownloadPhotoForPortal(downloadFileTO, cloud, cloudName);

			modelAndView.addObject(out);
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("" + e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(500);
			byte[] errorBody={0,1,2};
			modelAndView.addObject(errorBody);
		}
		return modelAndView;
	}


    // This service creates events for restore
    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/", method = RequestMethod.POST)
    public ModelAndView createRestoreActions(@PathVariable("cloudName") String pathCloudName,
            @RequestBody RestoreEventsElement restoreEventsElement, HttpServletRequest request,
            HttpServletResponse response) {
        // The {cloudName} path segment is replaced by the stored cloud's name before
        // authentication. The segment therefore never selects which cloud is used.
        String cloudName = pathCloudName;
        ModelAndView modelAndView = new ModelAndView();
        logger.debug(restoreEventsElement.isRestoreLinks()
                + "calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to edit action"
                + restoreEventsElement.getActionBy());
        try {
            Cloud cloud = utilService.getCloud(1);
            int cloudId = cloud.getCloudId();
            cloudName = cloud.getCloudName();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            String azrToken = request.getHeader("azuretToken");
            if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
                return null;
            }
            // currentUser, Base64 decoded when present, is the name written into the audit and
            // statistic records. The element's actionBy is only logged in this method.
            String currentUser = request.getHeader("currentUser");
            if (StringUtils.isNotEmpty(currentUser)) {
                currentUser = decodeBase64UTFString(currentUser);
            }
        logger.debug(restoreEventsElement.getActionOnDeviceUUID()
                + "calling clouds/{cloudName}/eventHub/events/...  to edit action"
                + restoreEventsElement.getDestinationDeviceUUID());
            // Both the source device and the optional destination device are looked up first. A
            // missing source device is allowed only for a global search restore; otherwise the
            // request is refused with 406.
            Device device = utilService.getDeviceForUUID(cloudId, restoreEventsElement.getActionOnDeviceUUID());
            Device destinationDevice = utilService.getDeviceForUUID(cloudId,
                    restoreEventsElement.getDestinationDeviceUUID());
            if (device == null && !restoreEventsElement.isGlobalSearch()) {
                response.setStatus(406);
                logger.error("...invalid device.....");
                return null;
            }
            // The element must carry a FileElement and a non-null actionBy. Both are dereferenced
            // for the log messages before any check.
            logger.debug(restoreEventsElement.getFileElement().isFolder() + "..sss...backupid.. dev.. "
                    + restoreEventsElement.getFileElement().getBackupId() + "....."
                    + restoreEventsElement.getFileElement().isDevice() + "..office policy name:" + restoreEventsElement.getOfficePolicyName() );
            logger.debug(restoreEventsElement.isSuspendBackup() + "..sss...actionby.... "
                    + restoreEventsElement.getActionBy().toString());
            logger.debug("...restorepointid....." + restoreEventsElement.getRestorePointId());

            // When no complete path was sent but a backup id was, the path is rebuilt from the
            // backup image as devicePath/fileName. For example, 'Inbox' and 'report' give
            // 'Inbox/report'. An unknown backup id leaves the path empty.
            if (StringUtils.isEmpty(restoreEventsElement.getFileElement().getFileCompletePath())) {
                logger.debug("....restore-update....");
                if (!StringUtils.isEmpty(restoreEventsElement.getFileElement().getBackupId())) {
                    logger.debug("....restore-update1....");
                    BackUpImage bkpImage = utilService.getBackupImageFile(cloudId,
                            restoreEventsElement.getFileElement().getBackupId(), device);
                    logger.debug("....restore-update2....");
                    if (bkpImage != null) {
                        logger.debug("....restore-update3....");
                        restoreEventsElement.getFileElement()
                                .setFileCompletePath(bkpImage.getDevicePath() + "/" + bkpImage.getFileName());
                    }
                }
            }
            RestoreEventsElement updateRestoreEvents = null;
            String deviceUUID = restoreEventsElement.getActionOnDeviceUUID();
            if (restoreEventsElement.getDestinationDeviceUUID() != null) {
                deviceUUID = restoreEventsElement.getDestinationDeviceUUID();
            }
            // A STARTED backup batch on the source device blocks the restore with 417. The check
            // uses the action-on UUID, even when a different destination device is given.
            BackupBatch batch = utilService.getBackupBatchForStatusandDeviceUUID(cloudId, "STARTED",
                    restoreEventsElement.getActionOnDeviceUUID());
            if (batch != null) {
                logger.debug("....batch alredy exists..");
                response.setStatus(417);
                return null;
            }

            // The device owner and device type are passed to updateRestoreEvents when the device
            // exists, and nulls otherwise. A non-null result means the event was not accepted. It
            // is sent back with status 417, and no audit is written.
            if (device != null ) {
                updateRestoreEvents = utilService.updateRestoreEvents(cloudId, restoreEventsElement,
                        device.getUserName(), device.getDeviceType());
            } else {
                updateRestoreEvents = utilService.updateRestoreEvents(cloudId, restoreEventsElement,
                        null, null);
            }

            if (updateRestoreEvents != null) {
                logger.debug("....inplace restore..failed..");
                modelAndView.addObject(updateRestoreEvents);
                response.setStatus(417);
                return modelAndView;
            }
            logger.debug("....latest inplace restore...." + restoreEventsElement.isRestoreLinks());
            String restorePath = "in place restore ";
            if (!restoreEventsElement.isInPlaceRestore()) {
                restorePath = restoreEventsElement.getDestinationPath();
            }
            
            // The audit text is built before choosing which record to write. Without a destination
            // UUID it describes a PST export; otherwise it describes the source, the destination
            // and the restore properties.
            String actionOnUser = constructActionOnUser(device,destinationDevice,restoreEventsElement, false);

            // Which record is written: with no destination device and event type
            // LARGE_FILE_DOWNLOAD, an audit entry of type 11 with the decoded name and path. With
            // no destination device otherwise, an 'exported pst for' statistic. With a destination
            // device, an 'initiated restore for' statistic. Both statistics use code 92.
            if (destinationDevice == null) {
                if (StringUtils.isNotEmpty(restoreEventsElement.getEventType())
                        && restoreEventsElement.getEventType().equalsIgnoreCase("LARGE_FILE_DOWNLOAD")) {
                    String action = "Downloaded Item";
                    String filePath = restoreEventsElement.getFileElement().getFileCompletePath();
                    String fileName = restoreEventsElement.getFileElement().getFileName();
                    fileName = decodeBase64UTFString(fileName);
                    // A path that begins with 'null' is left undecoded. saveAuditHistory then
                    // leaves it out and records only the file name.
                    if (!StringUtils.isEmpty(filePath) && !filePath.startsWith("null")) {
                        filePath = decodeBase64UTFString(filePath);
                    }
                    int actionType = 11;
                    saveAuditHistory(filePath, fileName, currentUser, cloud, action, actionType,
                            device != null ? device.getDeviceName() : null);
                } else {
                    utilService.saveStatisticToDatabase(cloudId, cloudName, "exported pst for", currentUser,
                            actionOnUser, "Portal", System.currentTimeMillis(), 92);
                }
            } else {
                utilService.saveStatisticToDatabase(cloudId, cloudName, "initiated restore for", currentUser,
                        actionOnUser, "Portal", System.currentTimeMillis(), 92);
            }
            
            response.setStatus(200);
        } catch (Exception e) {
            logger.error(".....errorr trying ...", e);
            response.setStatus(500);
        }
        return modelAndView;
    }

    
    // This service is for fetching restore progress
    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEventsProgress/{deviceUUID}", method = RequestMethod.GET)
    public ModelAndView getRestoreProgressEvents(@PathVariable("cloudName") String pathCloudName,
            @PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
        // The answer is chosen in order: batches from the isMsBatch family first, then the stored
        // progress row, then a zero-filled placeholder when neither exists.
        String cloudName = pathCloudName;
        ModelAndView modelAndView = new ModelAndView();
        response.setContentType("text/html; charset=UTF-8");
        logger.debug(
                "calling versions/{versionNumber}/clouds/{cloudName}/restoreEventsProgress/...  to get restoreEvents of "
                        + deviceUUID);
        try {
            Cloud cloud = utilService.getCloud(1);
            int cloudId = cloud.getCloudId();
            cloudName = cloud.getCloudName();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            String azrToken = request.getHeader("azuretToken");
            if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
                return null;
            }
            // loginUserName and batchId come from headers here, not from query parameters. The
            // progress row is looked up by device UUID and login user.
            String loginUserName = request.getHeader("loginUserName");
            String batchId = request.getHeader("batchId");
            logger.debug(batchId + ".... deviceuuid and user latest ..." + deviceUUID + "...." + loginUserName);
            RestoreProgressEvents restoreProgressEvents = utilService.getRestoreEventProgressByUUID(cloudId, deviceUUID,
                    loginUserName);
            RestoreProgressEventsElement restoreProgressEventsElement = null;
            
            BackupBatch backupBatch = null;
            if (!StringUtils.isEmpty(batchId)) {
                backupBatch = utilService.getBackupBatchById(cloudId, batchId);
                logger.debug(batchId + ".... deviceuuid and usernot empty ..." + backupBatch);
            }
            // A batch with a restore session id reports its stored getMsRestoreStatus value
            // unchanged. A batch flagged isMsBatch without a session id reports 'activating'. In
            // both cases, 202 means the batch status is COMPLETED and 200 means it is not.
            if (backupBatch != null && !StringUtils.isEmpty(backupBatch.getRestoreSessionId())) {
            	logger.debug(backupBatch.getMsRestoreStatus() + ".... deviceuuid and usernot empty1 ..." + backupBatch.getRestoreSessionId());
            	restoreProgressEventsElement = new RestoreProgressEventsElement();
            	 logger.debug(batchId + ".... deviceuuid and usernot empty2 ..." + backupBatch.getRestoreSessionId());
            	String status = backupBatch.getMsRestoreStatus();
            	restoreProgressEventsElement.setRapidRestoreStatus(status);
            	restoreProgressEventsElement.setMsRestore(true);
            	logger.debug(backupBatch.getStatus() + ".... deviceuuid and usernot empty 3..." + backupBatch.getRestoreSessionId());
            	modelAndView.addObject(restoreProgressEventsElement);
                if (backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.COMPLETED.name())) {
                    response.setStatus(202);
                } else {
                    response.setStatus(200);
                }
                return modelAndView;
            } else if (backupBatch != null && backupBatch.isMsBatch()) {
            	logger.debug(batchId + ".... deviceuuid and usernot empty ..." + backupBatch.isMsBatch());
            	restoreProgressEventsElement = new RestoreProgressEventsElement();
            	restoreProgressEventsElement.setRapidRestoreStatus("activating");
            	restoreProgressEventsElement.setMsRestore(true);
            	 logger.debug(batchId + ".... deviceuuid and usernot empty 3..." + backupBatch.getRestoreSessionId());
            	modelAndView.addObject(restoreProgressEventsElement);
                if (backupBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.COMPLETED.name())) {
                    response.setStatus(202);
                } else {
                    response.setStatus(200);
                }
                return modelAndView;
            }
            // With no progress row, every field is zero or empty. The status is 204 when no batch
            // id was sent or the client sent the literal 'undefined', and 202 when the batch is a
            // RESTORE job. Otherwise the default status stands.
            if (restoreProgressEvents == null) {
                logger.error("... restore not started ... ");
                restoreProgressEventsElement = new RestoreProgressEventsElement();
                restoreProgressEventsElement.setDeviceUUID(deviceUUID);
                restoreProgressEventsElement.setFolderName("");
                restoreProgressEventsElement.setUserName("");
                restoreProgressEventsElement.setCurrentFolderPath(""); 
                restoreProgressEventsElement.setRestoredFiles(0L);
                restoreProgressEventsElement.setRestoredFilesForFolder(0L);
                restoreProgressEventsElement.setRestoredPctForFolder(0L);
                restoreProgressEventsElement.setSize(0L);
                restoreProgressEventsElement.setSubject("");
                restoreProgressEventsElement.setTotalNoOfFilesForRestore(0L);
                restoreProgressEventsElement.setTotalNoOfRestoreFilesForFolder(0L);
                restoreProgressEventsElement.setTotalRestorePct(0L);
                modelAndView.addObject(restoreProgressEventsElement);
                logger.debug("... backupbatch id ...." + batchId);
                if (StringUtils.isEmpty(batchId) || "undefined".equalsIgnoreCase(batchId)) {
                    response.setStatus(204);
                } else if (backupBatch != null && "RESTORE".equals(backupBatch.getJobType())) {
                    response.setStatus(202);
                }
            } else {
                restoreProgressEventsElement = new RestoreProgressEventsElement();
                // copyProperties copies every property with the same name and a compatible type
                // from the stored row into the element. The batch id is then set explicitly as
                // well.
                BeanUtils.copyProperties(restoreProgressEvents, restoreProgressEventsElement);
                restoreProgressEventsElement.setBatchId(restoreProgressEvents.getBatchId());
                // A percentage is computed only when both counts are non-zero, which also keeps
                // getPercentageCompleted from dividing by zero. For example, 75 of 250 files gives
                // 30; otherwise the value is 0.
                if (restoreProgressEventsElement.getTotalNoOfFilesForRestore() != 0
                        && restoreProgressEventsElement.getRestoredFiles() != 0) {
                    restoreProgressEventsElement.setTotalRestorePct(
                            getPercentageCompleted(restoreProgressEventsElement.getTotalNoOfFilesForRestore(),
                                    restoreProgressEventsElement.getRestoredFiles()));
                } else {
                    restoreProgressEventsElement.setTotalRestorePct(0L);
                }
                if (restoreProgressEventsElement.getRestoredFilesForFolder() != 0
                        && restoreProgressEventsElement.getTotalNoOfRestoreFilesForFolder() != 0) {
                    restoreProgressEventsElement.setRestoredPctForFolder(
                            getPercentageCompleted(restoreProgressEventsElement.getTotalNoOfRestoreFilesForFolder(),
                                    restoreProgressEventsElement.getRestoredFilesForFolder()));
                } else {
                    restoreProgressEventsElement.setRestoredPctForFolder(0L);
                }
                logger.debug("....pct... " + restoreProgressEventsElement.getTotalNoOfFilesForRestore() + "...."
                        + restoreProgressEventsElement.getRestoredFiles() + "...."
                        + restoreProgressEventsElement.getTotalRestorePct());
                modelAndView.addObject(restoreProgressEventsElement);
                response.setStatus(200);
            }

        } catch (Exception e) {
            // Any failure answers 500 with a null view.
            logger.error("An exception occurred ={}", e);
            response.setStatus(500);
            return null;
        }
        return modelAndView;
    }

    
    /**
     * Integer percentage, truncated toward zero: 75 restored of 250 gives 7500 / 250 = 30, and 2
     * of 3 gives 66. A total of zero would throw ArithmeticException, which the callers avoid by
     * checking first. A restored count larger than the total gives a value above 100.
     */
    private long getPercentageCompleted(long totalNoOfFiles, long noOfFilesRestored) {
        logger.debug(
                "..calling getPercentageCompleted.." + totalNoOfFiles + "...." + noOfFilesRestored);
        long percentage = 100;
        
        percentage = (noOfFilesRestored * 100) / totalNoOfFiles;
        logger.debug("..percentage.." + percentage);
        return percentage;
    }

    /**
     * Queues an in-place mail restore by saving a STARTED MailBackupBatch together with a
     * RESTORE_CREATED EventHub entry. No mail is restored in this method. Only one batch per
     * device is allowed: an existing batch answers 455, and an unknown backup id answers 507.
     */
    @Deprecated
    @RequestMapping(value = "/cloud/{cloudName}/inPlaceRestore/mail/", method = RequestMethod.GET)
    public void inPlaceRestoreForMail(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
            HttpServletResponse response) {
        logger.debug(" ... start of inplace restore  ....");
        request.getHeader("user-agent");
        try {
            DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
            String loginUserName = request.getParameter("loginUserName");
            String deviceUUID = request.getParameter("deviceUUID");
            String userName = request.getParameter("userName");
            // A missing or 'undefined' userName falls back to a fixed shared mailbox name. That
            // same value is the user name checked by getAuthToken and used for every lookup below.
            if(userName==null || userName.equalsIgnoreCase("undefined")) {
                userName = "shared.mailbox@company.example";
            }
            if (StringUtils.isEmpty(deviceUUID)) {
                deviceUUID = request.getHeader("deviceUUID");
            }
            loginUserName = decodeBase64UTFString(loginUserName);
            logger.debug(deviceUUID + "..uuid ....loginUserName..." + loginUserName + "...." + userName);
            Cloud cloud = utilService.getCloud(1);
            int cloudId = cloud.getCloudId();
            String token = request.getHeader("token");
            String azrToken = request.getHeader("azuretToken");
            if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
                return;
            }
            boolean isFolder = false;
            if (request.getParameter("isFolder") != null) {
                isFolder = Boolean.parseBoolean(request.getParameter("isFolder"));
            }
            String backupId = request.getParameter("backupID");
            logger.debug(isFolder + " bool <<<Downloading backup file>>>" + backupId);
            downloadFileTO.setBackupID(backupId);
            downloadFileTO.setActionBy(loginUserName);
            if (StringUtils.isEmpty(downloadFileTO.getUserName())) {
                downloadFileTO.setUserName(loginUserName);
            }
            
            // The user must exist, because its name and getOneDrivePolicyName are read directly. A
            // missing user ends in the 500 branch.
            User user = utilService.getUserInfoByName(1, userName);
            logger.debug("....user..... "+user.getUserName());
            // Status 507 answers a backup id that has no backup file for this user.
            BackupFile backupFile = downloadService.getBackupFileForId(cloud.getCloudId(), userName, backupId);
            if (backupFile == null) {
                logger.error(".... mail does not exists.... ");
                response.setStatus(507);
                return;
            }
            // Any mail batch already recorded for the backup file's device blocks a second restore
            // with 455.
            MailBackupBatch backupBatch = utilService.getMailBackupBatch(cloud.getCloudId(),
                    backupFile.getDeviceUUID());
            if (backupBatch != null) {
                logger.error(".... Already a restore is  running .... ");
                response.setStatus(455);
                return;
            }
            // The batch records the backup item and whether it is a folder, the requesting user,
            // and the user's getOneDrivePolicyName stored as the office policy name.
            backupBatch = new MailBackupBatch();
            backupBatch.setStatus(MailBackupBatch.STATUS.STARTED.name());
            backupBatch.setDeviceUUID(backupFile.getDeviceUUID());
            backupBatch.setBackupId(backupFile.getBackupId().toString());
            backupBatch.setFolder(isFolder);
            backupBatch.setUserName(userName);
            backupBatch.setOfficePolicyName(user.getOneDrivePolicyName());
            backupBatch.setRestoreByUserName(loginUserName);
            EventHub eventHub = new EventHub();
            eventHub.setActionBy(loginUserName);
            eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
            eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
            eventHub.setActionToUserName(backupFile.getUserName());
            eventHub.setActionToDeviceUUID(backupFile.getDeviceUUID());
            eventHub.setOdStatus(EventHub.ODSTATUS.RESTORE_STARTED.toString());
            utilService.saveMailBackupBatch(cloud.getCloudId(), backupBatch, eventHub);
            response.setStatus(200);
        } catch (Exception e) {
            logger.error("..... UNALBE TO INITIATE A RESTORE .... " + e.getMessage());
            response.setStatus(500);
        }
        logger.debug(" ... end of inplace restore  ....");

    }
    
    /**
     * Formats the audited object as path/name, or as the name alone when the path is empty or
     * starts with 'null', and appends ' for asset name : X' when an asset name is known. For
     * example, 'Docs', 'a.txt' and 'Laptop' give 'Docs/a.txt for asset name : Laptop'. Nothing is
     * written without a login user name.
     */
    private void saveAuditHistory(String filePath, String fileName, String loginUserName, Cloud cloud, String action, int actionType, String assetName) {
        if (!StringUtils.isEmpty(loginUserName)) {
            AuditHistory auditHistory = new AuditHistory();
            auditHistory.setAction(action);
            auditHistory.setActionByUserName(loginUserName);
            if (!StringUtils.isEmpty(filePath) && !filePath.startsWith("null")) {
                if(!StringUtils.isEmpty(assetName)) {
                    auditHistory.setActionOnObject(filePath + "/" + fileName + " for asset name : " +assetName);
                }else {
                    auditHistory.setActionOnObject(filePath + "/" + fileName);    
                }
            } else {
                if(!StringUtils.isEmpty(assetName)) {
                    auditHistory.setActionOnObject(fileName + " for asset name : " +assetName);
                }else {  
                    auditHistory.setActionOnObject(fileName);
                }
                
            }
            auditHistory.setTimestamp(System.currentTimeMillis());
            auditHistory.setActionUsingObject("Portal");
            auditHistory.setActionType(actionType);
            logger.debug("Action type"+auditHistory.getActionType());
            utilService.saveAudit(cloud.getCloudId(), auditHistory);
        }
    }
    
    /**
     * The minicloud counterpart of saveAuditHistory. A leading '_mc_' is removed once, so
     * '_mc_Finance' is stored as 'Finance', and the entry is flagged with setMiniCloud and
     * setMcName. mcName must be non-null whenever a login user is given.
     */
    private void saveAuditHistoryMC(DownloadFileTO downloadFileTO, String loginUserName, Cloud cloud, String mcName, String action, int actionType) {
        if (!StringUtils.isEmpty(loginUserName)) {
            AuditHistory auditHistory = new AuditHistory();
            if(mcName.startsWith("_mc_")) {
                mcName = mcName.replaceFirst("_mc_", "");
            }
            auditHistory.setAction(action);
            auditHistory.setActionByUserName(loginUserName);
            auditHistory.setActionOnObject(downloadFileTO.getFilePath() + "/" +  downloadFileTO.getFileName() + " from minicloud " +mcName);
            auditHistory.setTimestamp(System.currentTimeMillis());
            auditHistory.setActionUsingObject("Portal");
            auditHistory.setMiniCloud(true);
            auditHistory.setMcName(mcName);
            auditHistory.setActionType(actionType);
            logger.debug("Action type"+auditHistory.getActionType());
            utilService.saveAudit(cloud.getCloudId(), auditHistory); 
        }
    }
    
    /**
     * Files go to downloadBackupFileForPortal together with the view flag. Folders go to
     * downloadBackupFolderForPortal with the last two arguments fixed at true and false. In
     * downloadFolderAsZip's call to the same method, those two positions hold the restore-deleted
     * and folder-search flags.
     */
    private DownloadTO backupFileDownloadForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			HttpServletResponse response, String browserType, boolean isView) {
		if (!downloadFileTO.isFolder()) {
			return downloadService.downloadBackupFileForPortal(downloadFileTO, cloud, cloudName, response, browserType, isView);
		} else {
			return downloadService.downloadBackupFolderForPortal(downloadFileTO, cloud, response, browserType, true, false);
		}
	}
	
	private byte[] backupFileDownloadPhotoForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
			String cloudName) {
		return downloadService.downloadContactsPhotoForPortal(downloadFileTO, cloud, cloudName,"");
	}

	/**
	 * Reads the common download parameters. filePath, fileName and userName are Base64 decoded
	 * only when non-empty, so a missing one stays null. isFolder and deviceUUID are set only when
	 * present; otherwise the object keeps its defaults.
	 */
	private DownloadFileTO getRequestParameters(HttpServletRequest request, String cloudName) {
		DownloadFileTO downloadFileTO = new DownloadFileTO();
		String actionType = request.getParameter("actionType");
		String filePath = request.getParameter("filePath");
		if (!StringUtils.isEmpty(filePath)) {
			filePath = decodeBase64UTFString(request.getParameter("filePath"));
			
		}
		String userName = request.getParameter("userName");
		
		 
		String fileName = request.getParameter("fileName");
		if (!StringUtils.isEmpty(fileName)) {
			fileName = decodeBase64UTFString(request.getParameter("fileName"));
		}
		if (!StringUtils.isEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
			
		}
		
		String gatewayName = request.getParameter("gatewayName");
		String isFolder = request.getParameter("isFolder");
		
		if (!StringUtils.isEmpty(isFolder)) {
			
			downloadFileTO.setFolder(Boolean.parseBoolean(isFolder));
		}
		
		String deviceUUID = request.getParameter("deviceUUID");
		if (!StringUtils.isEmpty(deviceUUID)) {
			
			downloadFileTO.setDeviceUUID(deviceUUID);
		}
		downloadFileTO.setCloudName(cloudName);
		downloadFileTO.setFileName(fileName);
		downloadFileTO.setFilePath(filePath);
		downloadFileTO.setGatewayName(gatewayName);
		downloadFileTO.setUserName(userName);
		downloadFileTO.setActionType(actionType);
		return downloadFileTO;
	}
	
    /**
     * Decodes Base64, then reads the bytes as UTF-8; for example, 'aGk=' gives 'hi'. The raw input
     * is returned only when the JVM reports UTF-8 as unsupported, so every ordinary call returns
     * the decoded text.
     */
    @Override
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			logger.trace(""+e);
			logger.error(""+e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

    /**
     * The inverse of decodeBase64UTFString: UTF-8 bytes encoded as a Base64 string, so 'hi'
     * becomes 'aGk='. The input is returned unchanged only in the UnsupportedEncodingException
     * case.
     */
    protected String encodeUTFBase64(String input) {
        try {
            return Base64.encodeBase64String(input.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.debug("UnsupportedEncodingException", e);
        }
        return input;
    }
	
	/**
	 * Sends a folder as a .zip download. The archive comes from sync storage when isSync is true
	 * and from backups otherwise. The background thread writes the archive into this request's
	 * response, while this thread records the audit entry and then waits for it.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/download/folderAsZip/", method = RequestMethod.GET)
	public void downloadSyncPortalFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		InputStream inputStream = null;
		String browserType = request.getHeader("user-agent");
		logger.debug(".......download folder as zip....");
		try {
			String fileName = "";
			String syncRevisionId = "";
			String filePath = "";
			String userName = "";
			String gatewayName = "";
			String sourceDeviceUUID = "";
			String assetName = null;
			boolean isFolder = false;
			boolean isSync = false;
			String loginUserName = null;
			Cloud cloud = utilService.getCloud(1);
			Map<String, String[]> parameters = request.getParameterMap();
			int cloudId = cloud.getCloudId();
			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			
			// userName is still the empty string when getAuthToken runs. The parameter loop that
			// fills it comes after this check.
			if(!getAuthToken(cloudName, cloudId, token, response,userName,azrToken)) {
				return;
			}
			
			// Parameter names are matched ignoring case, and for a repeated key the last value
			// wins. userName and loginUserName are Base64 decoded here. The fileName and filePath
			// read here are not used later; the decoded copies from getRequestParameters are used
			// instead.
			for (String key : parameters.keySet()) {
				logger.debug("....key...." + key);
				String[] vals = parameters.get(key);
				for (String val : vals) {
					logger.debug("....val...." + val);
					if ("fileName".equalsIgnoreCase(key)) {
						fileName = val;
					}
					if ("syncRevisionId".equalsIgnoreCase(key)) {
						syncRevisionId = val;
					}
					if ("filePath".equalsIgnoreCase(key)) {
						filePath = val;
					}
					if ("userName".equalsIgnoreCase(key)) {
						userName = val;
						userName = decodeBase64UTFString(userName);
						
					}
					if ("isFolder".equalsIgnoreCase(key)) {
						isFolder = Boolean.parseBoolean(val);
					}
					if ("isSync".equalsIgnoreCase(key)) {
						isSync = Boolean.parseBoolean(val);
					}
					if ("deviceUUID".equalsIgnoreCase(key)) {
						sourceDeviceUUID = val;
					}
					if ("loginUserName".equalsIgnoreCase(key)) {
						loginUserName = val;
						loginUserName = decodeBase64UTFString(loginUserName);
					}
				}
			}
			
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			boolean isrestoreDeletedFile = false;
			// restoreDeletedFile and folderSearch default to false. Boolean.valueOf returns true
			// only for 'true', in any case.
			String restoreDeletedFileStr = request.getParameter("restoreDeletedFile");
			if (!StringUtils.isEmpty(restoreDeletedFileStr)) {

				isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
				logger.debug("...isrestoreDeletedFile..........." + isrestoreDeletedFile);
			}
			boolean folderSearch = false;
			String folderSearchStr = request.getParameter("folderSearch");
			if (!StringUtils.isEmpty(folderSearchStr)) {

				folderSearch = Boolean.valueOf(folderSearchStr);
				logger.debug("...folderSearch..........." + folderSearch);
			}
			logger.debug("...isrestoreDeletedFile..........." + isrestoreDeletedFile);
			
			// The sync revision id is stored as the backup id. The device UUID from the loop
			// replaces the one set by getRequestParameters, and becomes the empty string when the
			// parameter is absent.
			downloadFileTO.setBackupID(syncRevisionId);
			downloadFileTO.setDeviceUUID(sourceDeviceUUID);
			downloadFileTO.setActionBy(loginUserName);
			logger.debug(syncRevisionId + " Filename ..." + downloadFileTO.getFileName());
			logger.debug(syncRevisionId + "  DOWNLOAD FILE  STARTED for portal1 ...." + fileName);
			
			String deviceUUID = "Portal";
			DownloadTO downloadTO = null;
			String saltKey = utilService.getEncryptionKey(1,"sync");
			response.addHeader("Pragma", "public");
			response.addHeader("Expires", String.valueOf(200));
			response.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");

			// The archive is named after the folder, so 'Reports' becomes 'Reports.zip'.
			// URLEncoder then encodes it, turning a space into '+'.
			String  zipFileName = downloadFileTO.getFileName() + ".zip";
			String encodedFileName = URLEncoder.encode(zipFileName, StandardCharsets.UTF_8.toString());
			// Content-Disposition depends on the browser: Firefox gets the RFC 5987 filename*
			// form, Chrome an unquoted filename, and others a quoted filename. A request without a
			// User-Agent header throws here and is answered with 500.
			if (browserType.contains("Firefox")) {
				response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encodedFileName);
			} else if (browserType.contains("Chrome")) {

				response.setHeader("Content-Disposition",
						"attachment; filename=" + encodedFileName);
			} else {

				response.setHeader("Content-Disposition",
						"attachment; filename=\"" + encodedFileName +"\"");
			}
			response.addHeader("Content-Transfer-Encoding", "binary");
			response.addHeader("filename", downloadFileTO.getFileName() + ".zip");
			response.addHeader("Content-Transfer-Encodingsdasda", "binary");
			response.setContentType("application/octet-stream");
			// The decoded login user name is also sent back in a loggedinUserName response header.
			response.addHeader("loggedinUserName", loginUserName);

			// The asset name for the audit entry comes from the device with the request's device
			// UUID, when such a device exists.
			if (!StringUtils.isEmpty(downloadFileTO.getDeviceUUID())) {
				
				Device device = utilService.getDeviceForUUID(cloud.getCloudId(),downloadFileTO.getDeviceUUID());
				if (device != null) {
					assetName = device.getDeviceName();
				}
			}
			
			
			// Effectively final copies, so the anonymous Runnable can use these values.
			String userNameFinal = userName;
			String revIdFinal = syncRevisionId;
			boolean isSyncFinal = isSync;
			boolean isrestoreDeletedFilesFinal = isrestoreDeletedFile;
			boolean folderSearchFinal = folderSearch;
			Thread daemonThread = null;
			// The zip is streamed to the response on a separate thread
			Runnable daemonRunner = new Runnable() {
	           @Override
				public void run() {
					downloadFolderAsZip(cloud, userNameFinal,
							downloadFileTO.getFileName(), downloadFileTO.getFilePath(), saltKey,
							deviceUUID, revIdFinal, response, browserType, isSyncFinal,downloadFileTO
							,isrestoreDeletedFilesFinal,folderSearchFinal);
	            }
	        };
	        daemonThread = new Thread(daemonRunner);
	        daemonThread.start();
			logger.debug("header name....." + response.getHeader("file-download-path"));
			logger.debug( userName + "...header name....." + response.getHeader("filename"));
			response.setStatus(200);
			String action = "Downloaded Folder ";
			int actionType = 11;
			// The minicloud test and the minicloud name both use the joined path
			// filePath/fileName; for example, 'Shared' and 'Plans' give 'Shared/Plans'.
			boolean isPathInsideMC  = syncDownloadService.isPathInsideMC(cloud.getCloudId(), (downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName()) );
			
			logger.debug(loginUserName + "...audit history added...." + isPathInsideMC);
			if(isPathInsideMC) {
				String mcName = syncDownloadService.getMCName((downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName()));
				saveAuditHistoryMC(downloadFileTO, loginUserName, cloud, mcName, action, actionType);
				
			}else {
				
				saveAuditHistory(downloadFileTO.getFilePath(), downloadFileTO.getFileName(), loginUserName, cloud, action,
						actionType, assetName);
			}
			// join keeps this request thread waiting until the zip thread finishes. Without it,
			// the handler would return while the archive was still being written to the same
			// response.
			daemonThread.join();
		

		} catch (Exception e) {
			logger.error("error trying to download folder... e={}", e);
			response.setStatus(500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		logger.debug(" end of  download file  Completed for portal ....");
	}
	
	/**
	 * For sync folders, the user name and the folder name and path are copied into the transfer
	 * object, the sync flag is set, and the sync service builds the zip for the given revision.
	 * For backup folders, the backup service receives the restore-deleted and folder-search flags.
	 * The returned DownloadTO is not used by downloadSyncPortalFile.
	 */
	private DownloadTO downloadFolderAsZip(Cloud cloud, String userName, String fileName, String filePath, String saltKey,
			String deviceUUID, String syncRevisionId, HttpServletResponse response, String browserType, boolean isSync,
			DownloadFileTO downloadFileTO, boolean isrestoreDeletedFile, boolean folderSearch) {
		if(isSync) {
			downloadFileTO.setUserName(userName);
			downloadFileTO.setFileName(fileName);
			downloadFileTO.setFilePath(filePath);
			downloadFileTO.setSync(true);
			
			return syncDownloadService.downloadZipSyncFileForPortal(downloadFileTO, cloud, response, browserType,
					isrestoreDeletedFile, syncRevisionId);
			
		}else {
			return downloadService.downloadBackupFolderForPortal(downloadFileTO, cloud, response, browserType
					,isrestoreDeletedFile,folderSearch);
		}
		
	}
	

	/**
	 * Setter that replaces the injected SyncDownloadService with a specific
	 * SyncDownloadServiceImpl instance.
	 */
	public void setSyncDownloadService(SyncDownloadServiceImpl syncDownloadService) {
		this.syncDownloadService = syncDownloadService;
	}
	
	/**
	 * Reports only whether the file named in the filePath header exists: 200 when it does, 507
	 * when it does not. Nothing is removed here.
	 */
	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/delete/zipFile/", method = RequestMethod.DELETE)
	public void deleteZipFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		String filePath = request.getHeader("filePath");
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
			if(!getAuthToken(cloudName, cloudId, token, response,userName,azrToken)) {
				return;
			}
			logger.debug("filePath...." + filePath);
			// A missing filePath header makes new File(null) throw a NullPointerException, which
			// is answered with 500.
			File file = new File(filePath);
			if (file.exists()) {

				response.setStatus(200);
			} else {
				logger.debug("File not presnt..." + filePath);
				response.setStatus(507);
			}
		} catch (ParacloudBackupException e) {
			logger.trace(""+e);
			logger.debug(" File not found during download  ...." + e.getMessage());
			response.setStatus(449);
		} catch (Exception e) {
			logger.trace(""+e);
			response.setStatus(500);
		}
		logger.debug(" end of  download file  delete for portal ....");
	}
	
	/**
	 * Lists the mail folders of a device owner's mailbox through Microsoft Graph. With no
	 * folderpath header it returns the sorted top-level folder names, plus a 'To Do' entry when
	 * the owner's office policy enables tasks. The path 'To Do' returns the task list names. Any
	 * other path returns the sorted names of that folder's children.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/mail/folders/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getMailFolders(@PathVariable("cloudName") String cloudName1,@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request,
			HttpServletResponse response) {
		String cloudName = cloudName1;
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		String folderpath = request.getHeader("folderpath");
		// The header may carry HTML entities, such as '&amp;' for '&'. It is unescaped before it
		// is compared with folder names.
		folderpath = StringEscapeUtils.unescapeHtml3(folderpath);
		logger.debug(folderpath + " head calling versions/{versionNumber}/clouds/{cloudName}/mail/folders/{deviceUUID}...  to get child folders of " + deviceUUID);
		
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			cloudName = cloud.getCloudName();
			
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
			if(!getAuthToken(cloudName, cloudId, token, response,userName,azrToken)) {
				return null;
			}
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if(device == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			// The Graph user is looked up by the stored email of the device's owner, so that owner
			// must exist as a user record.
			User userObj = utilService.getUserInfoByName(1,device.getUserName());
			logger.debug(".... trying to get folders..... " + device.getUserName());
			GraphServiceClient<okhttp3.Request> graphClient = Graph.getInstance().getGraphClient();
			String emailId = userObj.getEmailId();
			com.microsoft.graph.models.User userFound = null;
			List<Option> requestOptions = new ArrayList<>();
			// An email stored with the HTML entity for an apostrophe is turned back into a real
			// apostrophe. The apostrophe is then doubled for the OData string literal, so x'y
			// appears in the filter as 'x''y'.
			if(emailId.contains("&#39;")) {
				emailId = emailId.replace("&#39;", "\'");
			}
			String safeEmail = emailId
					.replace("'", "''"); logger.debug(safeEmail + ".... trying to get folders..... " + device.getUserName());
			String query = "userPrincipalName eq '" + safeEmail + "' or mail eq '" + safeEmail + "'";
			requestOptions.add(new QueryOption("$filter", query));
		
		
			// top(1) limits the page to a single user, so the two loops below choose among at most
			// one candidate.
			UserCollectionPage iUserCollectionPage = graphClient
				    .users()
				    .buildRequest(requestOptions).top(1)
				    .get();

			// The first choice is a user whose mail and userPrincipalName both equal the email,
			// ignoring case; the fallback is a match on mail alone. A user that matches only by
			// userPrincipalName is not chosen. userFound then stays null, and reading its id leads
			// to the 500 branch.
			for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {
				
				logger.debug(userObjVal.userPrincipalName + "... vals..." + userObjVal.givenName);
				if(emailId.equalsIgnoreCase(userObjVal.mail) && emailId.equalsIgnoreCase(userObjVal.userPrincipalName)) {
					userFound = userObjVal;
					break;
				}
			}
			
			if (userFound == null) {
				for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {
					
					if(emailId.equalsIgnoreCase(userObjVal.mail)) {
						userFound = userObjVal;
						break;
					}
				}

			}
			// The office backup policy for the device owner and device type decides whether the
			// 'To Do' entry is offered.
			OfficeBackupPolicy officeBackupPolicy = utilService.getOfficeBackupPolicyForUser(cloudId, device.getUserName(), device.getDeviceType());
			boolean taskEnabled = false;
			if(officeBackupPolicy != null && officeBackupPolicy.isTasksEnabled()) {
				taskEnabled = true;
			}
			
			String userId = userFound.id;
				if (StringUtils.isEmpty(folderpath)) {
				logger.debug(device.getUserName() + "....emptypath...." + taskEnabled);
				// 'To Do' is added before the sort, so it appears in alphabetical order among the
				// real folders.
				List<String> folders = getParentMailFolders(graphClient, userId);
				if(taskEnabled) {
					folders.add("To Do");
				}
				Collections.sort(folders);
				
				modelAndView.addObject(folders);
				
			} else {

				Map<String, String> exisfolderPathMap = new HashedMap();
				List<String> childFolders = new ArrayList();
				logger.debug("....tasks....." +  folderpath);
				// An exact 'To Do', ignoring case, switches from mail folders to To Do task lists.
				// Only the first page of task lists is read.
				if(folderpath.equalsIgnoreCase("To Do")) {
					TodoTaskListCollectionPage taskListsPage = graphClient.users(userId).todo().lists()
							.buildRequest().get();

				// Get the first page of task lists
				List<TodoTaskList> taskLists = taskListsPage.getCurrentPage();

				// Add the name of each task list as a child folder
				if (taskLists != null && !taskLists.isEmpty()) {
				    for(TodoTaskList firstTaskList: taskLists) {
				    	logger.debug("Task List: " + firstTaskList.displayName);
				    	childFolders.add(firstTaskList.displayName);
				    }
				}
				}else {
					String folderId = exisfolderPathMap.get(folderpath);
					// The path-to-id map comes from walking the whole mailbox in
					// getExistingFoldersID. The header path must equal one of its keys exactly,
					// such as 'Inbox/Projects', with no leading slash.
					exisfolderPathMap = getExistingFoldersID(graphClient, userId);
					if (StringUtils.isEmpty(folderId))
						folderId = exisfolderPathMap.get(folderpath);

					logger.debug("..... id ..." + folderId);

					childFolders = getExistingChildFolders(graphClient, userId, folderId);
					
				}
				Collections.sort(childFolders);
				modelAndView.addObject(childFolders);
				logger.debug("...size of child.." + childFolders.size());
			}

			response.setStatus(200);
			return modelAndView;
		} catch(GraphServiceException e) {
			e.printStackTrace();
			logger.error("...error trying to get folders......" + e.getMessage());
			// A GraphServiceException is answered with 502 and any other error with 500, both with
			// a null view.
			response.setStatus(502);
			return null;
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error("...error trying to get folders......" + e.getMessage());
			response.setStatus(500);
			return null;
		}
	}
	
	/**
	 * Reads every page of a folder's children, then keeps the names that contain none of the
	 * excluded words. The test is a substring test, so 'Old Files' is dropped along with 'Files'.
	 * At the end the folder itself is fetched once more and its name is logged.
	 */
	private static List<String> getExistingChildFolders(GraphServiceClient<Request> graphClient, String userId,
			String folderId) {
		List<String> childFolderName = new ArrayList<String>();

		// Request for first page of folders.
		MailFolderCollectionPage mailFolderCollectionPage = graphClient.users(userId).mailFolders(folderId)
				.childFolders().buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> mailcurrentPage = null;
		List<MailFolder> listFolderItems = new ArrayList<MailFolder>();
		// Collect the folders of every page.
		do {
			mailcurrentPage = mailFolderCollectionPage.getCurrentPage();

			listFolderItems.addAll(mailcurrentPage);
			if (mailFolderCollectionPage.getNextPage() == null) {
				break;
			}

			mailFolderCollectionPage = mailFolderCollectionPage.getNextPage().buildRequest().get();
			// listFolderItems already holds the first page here, so this break is taken only when
			// that first page was empty.
			if (listFolderItems.size() <= 0) {
				break;
			}
			isNextPageExists = true;
		} while (isNextPageExists);

		for (MailFolder fol : listFolderItems) {
			String folderName = fol.displayName;
			logger.debug(fol.parentFolderId + "...all name... " + folderName);
			if (!folderName.contains("Contacts") && !folderName.contains("Calendar")
					&& !folderName.contains("Yammer Root") && !folderName.contains("Outbox")
					&& !folderName.contains("Journal") && !folderName.contains("Team Chat") && !folderName.contains("Files")
					&& !folderName.contains("Companies") && !folderName.contains("PersonMetadata") && !folderName.contains("Feeds")
					&& !folderName.contains("Inbound") && !folderName.contains("Outbound") && !folderName.contains("Recipient Cache") && !folderName.contains("Conversation History")) {
				childFolderName.add(fol.displayName);
			}
		}
		logger.debug(folderId + "...total folders.. " + childFolderName.size());
		MailFolder mailFolder = graphClient.users(userId).mailFolders(folderId).buildRequest().get();
		logger.debug("^^^^^^^^mail folders^^^^^^^^^" + mailFolder.displayName);
		return childFolderName;

	}

	/**
	 * Builds a map from folder path to Graph folder id for the whole mailbox. Top-level folders
	 * are read page by page. A folder whose parent is the mailbox root is stored under its display
	 * name, and any folder with children is walked by addChildFolders, which adds 'Parent/Child'
	 * paths. Each folder costs one extra Graph request to read its parent.
	 */
	static Map<String, String> getExistingFoldersID(GraphServiceClient<Request> graphClient, String userId) {
		UserRequestBuilder users = graphClient.users(userId);
		MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();

		// Request for first page of folders.
		MailFolderCollectionPage folderPage = mailFolders.buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> currentPage = null;
		List<MailFolder> listItems = new ArrayList<MailFolder>();
		int i = 0;

		// Collect the folders of every page.
		do {
			currentPage = folderPage.getCurrentPage();

			listItems.addAll(currentPage);
			if (folderPage.getNextPage() == null) {
				break;
			}

			folderPage = folderPage.getNextPage().buildRequest().get();
			if (listItems.size() <= 0) {
				break;
			}
			isNextPageExists = true;
		} while (isNextPageExists);

		String rootId = getRootFolderId(userId);
		Map<String, String> folderPathMap = new HashMap<String, String>();
		Map<String, String> folderValueKeyMap = new HashMap<String, String>();
		List<MailFolder> sublistItems = new ArrayList<MailFolder>();
		// The parent test compares ids, ignoring case, with the root id from getRootFolderId. If
		// that call returned an empty string, no folder matches here, and only addChildFolders
		// adds entries.
		listItems.forEach(fol -> {
			MailFolder folderval = mailFolders.byId(fol.parentFolderId).buildRequest().get();
			if (folderval.id.equalsIgnoreCase(rootId)) {
				folderPathMap.put(fol.displayName, fol.id);
				folderValueKeyMap.put(fol.id, fol.displayName);
			}
			// Only folders that report at least one child are walked. childFolderCount is read as
			// a number, so the Graph response must include it.
			if (fol.childFolderCount.intValue() > 0) {
				logger.debug(".....path...." + fol.displayName);
				addChildFolders(sublistItems, folderPathMap, folderValueKeyMap, fol, graphClient, userId);
			}
		});
		logger.debug("...total folders.. " + folderPathMap.size());
		return folderPathMap;
	}

	/**
	 * Collects every page of fol's children and gives fol a path (its display name) if it has none
	 * yet. It then records 'parentPath/child' for each child in both maps and recurses into
	 * children that have children. folderPathMap maps path to id and folderValueKeyMap maps id to
	 * path, so a child's path can be built from its parent's id.
	 */
	private static void addChildFolders(List<MailFolder> sublistItems, Map<String, String> folderPathMap,
			Map<String, String> folderValueKeyMap, MailFolder fol, GraphServiceClient<Request> graphClient,
			String userPrincId) {
		MailFolderCollectionPage mailFolderCollectionPage = graphClient.users(userPrincId).mailFolders().byId(fol.id)
				.childFolders().buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> mailcurrentPage = null;
		List<MailFolder> listFolderItems = new ArrayList<MailFolder>();
		do {
			mailcurrentPage = mailFolderCollectionPage.getCurrentPage();

			listFolderItems.addAll(mailcurrentPage);
			if (mailFolderCollectionPage.getNextPage() == null) {
				break;
			}

			mailFolderCollectionPage = mailFolderCollectionPage.getNextPage().buildRequest().get();
			if (listFolderItems.size() <= 0) {
				break;
			}
			isNextPageExists = true;
		} while (isNextPageExists);

		String existingPath = folderValueKeyMap.get(fol.id);
		if (StringUtils.isEmpty(existingPath)) {
			String folderPath = fol.displayName;
			if (!StringUtils.isEmpty(existingPath)) {
				folderPath = existingPath + "/" + fol.displayName;
			}
			logger.debug("..chi path.." + folderPath);
			folderPathMap.put(folderPath, fol.id);
			folderValueKeyMap.put(fol.id, folderPath);
		}
		// Example: with 'Inbox' recorded for fol, a child 'Projects' becomes 'Inbox/Projects', and
		// that child's own child 'Old' becomes 'Inbox/Projects/Old'.
		for (MailFolder chfol : listFolderItems) {
			String parentPath = folderValueKeyMap.get(fol.id);
			logger.debug("...parentPAth.." + chfol.displayName + "..." + parentPath);
			String path = getPath(fol, chfol, parentPath);
			logger.debug("..childpath.. " + chfol.displayName + "..." + path);
			folderPathMap.put(path, chfol.id);
			folderValueKeyMap.put(chfol.id, path);
			if (chfol.childFolderCount.intValue() > 0) {
				addChildFolders(sublistItems, folderPathMap, folderValueKeyMap, chfol, graphClient, userPrincId);
				sublistItems.addAll(listFolderItems);
			}
		}
		sublistItems.addAll(listFolderItems);
	}
	
	/**
	 * Reads the id of the mailbox root folder with a direct OkHttp GET on Graph's msgfolderroot
	 * endpoint, using the OkHttp client held by Graph. The body is parsed whatever the response
	 * code, and '' is returned when the request or parsing fails. On a GraphServiceException with
	 * code 429, it sleeps two minutes and retries.
	 */
	public static String getRootFolderId(String userId) {
		String rootFolderId = "";
		String siteUrl = "https://graph.microsoft.com/v1.0/users/"+userId+"/mailFolders/msgfolderroot";
		try {
			Request request = new Request.Builder().url(siteUrl).build();
			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
			Call call = okHttpClient.newCall(request);
			Response response = call.execute();
			int responseCode = response.code();
			System.out.println("...response code..." + responseCode);
			String bodyStr = response.body().string();
			System.out.println("...." + bodyStr);
			JSONObject jsonObject = new JSONObject(bodyStr);
			rootFolderId = (String) jsonObject.get("id");
		} catch (GraphServiceException e) {
			if (e.getResponseCode() == 429) {
				logger.error(" ...inside GraphServiceException and 429 case... ");
				try {
					Thread.sleep(2 * 60 * 1000L);
				} catch (InterruptedException e1) {
				}

				// success is the keep-looping flag. It starts true and becomes false only after a
				// response has been parsed. A 429 adds another two-minute sleep; any other failure
				// loops again without sleeping.
				boolean success = true;
				do {
					try {
						Request request = new Request.Builder().url(siteUrl).build();
						OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
						Call call = okHttpClient.newCall(request);
						Response response = call.execute();
						int responseCode = response.code();
						System.out.println("...response code..." + responseCode);
						String bodyStr = response.body().string();
						System.out.println("...." + bodyStr);
						JSONObject jsonObject = new JSONObject(bodyStr);
						rootFolderId = (String) jsonObject.get("id");
						success = false;
					} catch (GraphServiceException ew) {
						if (ew.getResponseCode() == 429) {
							success = true;
							try {
								Thread.sleep(2 * 60 * 1000L);
							} catch (InterruptedException e1) {
							}
						}
					} catch (Exception eee) {
						logger.error("...error trying to get ee..." + eee.getMessage());
					}
				} while (success);
				logger.error("GraphServiceException....", e);
			}

		} catch (Exception e) {
			logger.error("graph exception to delete:", e);
		}
		return rootFolderId;
	}

	/**
	 * A child's path is parentPath/child when the parent's path is known, and parentName/child
	 * otherwise. For example, parentPath 'Inbox/Work' and child 'Old' give 'Inbox/Work/Old'.
	 */
	private static String getPath(MailFolder fol, MailFolder chfol, String parentPath) {
		String path = fol.displayName + "/" + chfol.displayName;
		if (!StringUtils.isEmpty(parentPath))
			path = parentPath + "/" + chfol.displayName;
		return path;
	}

	/**
	 * Reads every page of the mailbox's top-level folders, asking only for id, displayName and
	 * parentFolderId. Duplicate names are dropped through the set, and any name containing one of
	 * the listed words is removed, so both 'Team Chat' and 'Team Chat Old' go. The rest is
	 * returned sorted.
	 */
	private static List<String> getParentMailFolders(GraphServiceClient<Request> graphClient, String userId) {
		Set<String> parentPaths = new HashSet<>();
		MailFolderCollectionPage mailFolderPage = graphClient.users(userId).mailFolders().buildRequest()
				.select("id,displayName,parentFolderId").get();

		// The loop ends when Graph reports no next page; the null next page then stops it.
		while (mailFolderPage != null) {
			List<MailFolder> mailFolders = mailFolderPage.getCurrentPage();

			for (MailFolder folder : mailFolders) {
				parentPaths.add(folder.displayName);
			}

			MailFolderCollectionRequestBuilder nextPageRequestBuilder = mailFolderPage.getNextPage();
			mailFolderPage = nextPageRequestBuilder != null ? nextPageRequestBuilder.buildRequest().get() : null;
		}

		// List of specific folder names that need to be ignored in listing
		List<String> foldersToCheck = Arrays.asList("Contacts", "Calendar", "Yammer Root", "Outbox", "Journal", "Team Chat", "Files",
				"Companies", "PersonMetadata", "Feeds", "Inbound", "Outbound", "Recipient Cache", "Conversation History");

		List<String> folderNames = parentPaths.stream()
				.filter(folderName -> foldersToCheck.stream().noneMatch(folderName::contains))
				.collect(Collectors.toList());

		logger.debug("...total folders.. " + folderNames.size());

		Collections.sort(folderNames);
		for (String entry : folderNames) {
			logger.debug("...all paths....." + entry);
		}

		return folderNames;
	}
	
	/*
	 * API for get One Drive Folder For DeviceUUID
	 */
	@RequestMapping(value = { "versions/{versionNumber}/clouds/{cloudName}/onedrive/folders/{deviceUUID}" }, method = RequestMethod.GET)
	public ModelAndView getOneDriveFolders(@PathVariable("cloudName") String cloudNamePath,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		// Lists the sub-folder names under the folderpath header in the OneDrive of the device
		// owner. The header is used as sent, without Base64 decoding. An empty path or '/' means
		// the drive root. An unknown device answers 406 and any error answers 500.
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");

		String folderpath = request.getHeader("folderpath");
		logger.debug(folderpath
				+ " head calling versions/{versionNumber}/clouds/{cloudName}/onedrive/folders/{deviceUUID}...  to get child folders of "
				+ deviceUUID);
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");

			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return null;
			}

			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			GraphServiceClient<Request> graphClient = Graph.getInstance().getGraphClient();
			
			// The owner must exist as a user record. Its email is resolved to a Graph user inside
			// getFoldersForOneDrivePath.
			User user = utilService.getUserInfoByName(cloudId, device.getUserName());
			String emailId = user.getEmailId();
			
			List<String> folders = getFoldersForOneDrivePath(cloudId, emailId, folderpath, graphClient);
			
			modelAndView.addObject(folders);
			response.setStatus(200);
			return modelAndView;

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("...unable to get folders...." + e.getMessage());
			response.setStatus(500);
			return null;
		}
	}
	
	
	/*
	 * API for get Site Folders For DeviceUUID
	 */
	@RequestMapping(value = { "versions/{versionNumber}/clouds/{cloudName}/site/folders/{deviceUUID}" }, method = RequestMethod.GET)
	public ModelAndView getSiteFolders(@PathVariable("cloudName") String cloudNamePath,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		// Lists folders of a SharePoint site. The path segment is either a device UUID or, when no
		// device matches, a Base64-encoded site name looked up with getUserSite; if neither is
		// found the answer is 406. Without a folderpath, the names of the site's document
		// libraries are returned. With one, the library whose name starts the path is chosen and
		// its sub-folders are listed.
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		String folderpath = request.getHeader("folderpath");
		logger.debug(folderpath
				+ " head calling versions/{versionNumber}/clouds/{cloudName}/site/folders/{deviceUUID}...  to get child folders of "
				+ deviceUUID);
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return null;
			}
			User user = null;
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				// For example, 'U2FsZXM=' decodes to 'Sales', which is then looked up as a site
				// user.
				String deviceName = decodeBase64UTFString(deviceUUID);
				logger.debug("...device name check...." + deviceName);
				if (!StringUtils.isEmpty(deviceName)) {
					user = utilService.getUserSite(cloudId, deviceName);
				}
			}
			if (device == null && user == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			GraphServiceClient<Request> graphClient = Graph.getInstance().getGraphClient();
			
			if (user == null)
				user = utilService.getUserInfoByName(cloudId, device.getUserName());
			String siteId = user.getSiteId();
			logger.debug("...calling siteId...." + user.getSiteId());

			List<String> folders = new ArrayList<String>();

			List<String> listIds = new ArrayList<String>();
			Map<String, String> listMap = new HashMap<String, String>();
			String listId = "";
			String listName = "";
			// Errors while listing libraries are only logged. folders then holds what was
			// collected so far, and listId may stay empty for the lookup below.
			try {
				logger.debug(cloud.getGraphApiEnabled() + "... before site..." + siteId);
				ListCollectionPage listCollectionPage = Graph.getInstance().getGraphClient().sites(siteId).lists()
						.buildRequest().get();
				List<com.microsoft.graph.models.List> currentListPageVal = null;
				ListCollectionRequestBuilder nextListPage = listCollectionPage.getNextPage();
				do {
					currentListPageVal = listCollectionPage.getCurrentPage();

					for (com.microsoft.graph.models.List list : listCollectionPage.getCurrentPage()) {

						// Only lists built on the documentLibrary template are considered; all
						// other list types are skipped.
						if (!"documentLibrary".equals(list.list.template)) {
							continue;
						}
						listIds.add(list.id);
						listMap.put(list.id, list.name);
						logger.debug(list.name + "....list.." + list.displayName + ".." + list.id);

						if (!StringUtils.isEmpty(folderpath)) {
							// A prefix match: '/Documents/Reports' and 'Documents/Reports' both
							// select the 'Documents' library. Because startsWith is used, a
							// library named 'Doc' also matches. When several libraries match, the
							// last one seen wins.
							if (folderpath.startsWith("/" + list.name) || folderpath.startsWith(list.name)) {
								listId = list.id;
								listName = "/" + list.name;
							}
						} else {
							folders.add(list.name);
						}

					}

					// The loop ends after the last page, or when a page comes back empty.
					nextListPage = listCollectionPage.getNextPage();
					if (nextListPage != null) {
						listCollectionPage = nextListPage.buildRequest().get();
					}

				} while (currentListPageVal.size() > 0 && nextListPage != null && listCollectionPage != null
						&& nextListPage != null);

			} catch (Exception e) {
				e.printStackTrace();
				logger.debug("..error..." + e.getMessage());
			}
			// When a path was given, the library names collected above are replaced by the
			// sub-folder names of the chosen library.
			if (!StringUtils.isEmpty(folderpath))
				folders = getFoldersForSitePathLatest(cloudId, siteId, listId, folderpath, graphClient, listName);
			
			modelAndView.addObject(folders);
			response.setStatus(200);
			return modelAndView;

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("...unable to get folders...." + e.getMessage());
			response.setStatus(500);
			return null;
		}
	}

	/*
	 * API to get folders for OneDrive
	 */
	@Deprecated
	@RequestMapping(value = { "versions/{versionNumber}/clouds/{cloudName}/onedrive/folders" }, method = RequestMethod.GET)
	public ModelAndView getOneDriveFoldersForUserName(@PathVariable("cloudName") String cloudNamePath,
			HttpServletRequest request, HttpServletResponse response) {
		// Takes the user from a Base64 userName header and the path from a Base64 folderpath
		// header, both decoded. c2cRestore 'true' switches from the shared Graph client to
		// OneDriveUtil.getC2CGraphClient.
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");

		String folderpath = request.getHeader("folderpath");
		// The decoded userName is also the name that getAuthToken checks.
		String userName = decodeBase64UTFString(request.getHeader("userName"));
		String c2cRestore = request.getHeader("c2cRestore");
		boolean c2cRestoreBool = false;
		if (!StringUtils.isEmpty(request.getHeader("folderpath")))
			folderpath = decodeBase64UTFString(request.getHeader("folderpath"));
		if (!StringUtils.isEmpty(c2cRestore) && "true".equalsIgnoreCase(c2cRestore)) {
			c2cRestoreBool = true;
		}
		logger.debug(folderpath
				+ " head calling versions/{versionNumber}/clouds/{cloudName}/onedrive/folders...  to get child folders of "
				+ userName);
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();

			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return null;
			}

			GraphServiceClient<Request> graphClient = null;
			// When getGraphApiEnabled is not 1, graphClient stays null. The first Graph call in
			// getFoldersForOneDrivePath then throws, which is answered with 500.
			if (cloud.getGraphApiEnabled() == 1) {
				if (c2cRestoreBool)
					graphClient = OneDriveUtil.getC2CGraphClient();
				else
					graphClient = Graph.getInstance().getGraphClient();
			}
			User user = utilService.getUserInfoByName(cloudId, userName);
			String emailId = user.getEmailId();
			
			List<String> folders = getFoldersForOneDrivePath(cloudId, emailId, folderpath, graphClient);
			
			modelAndView.addObject(folders);
			response.setStatus(200);
			return modelAndView;

		} catch (Exception e) {
			logger.error("...unable to get folders....", e);
			response.setStatus(500);
			return null;
		}
	}
    
    

    /**
     * Resolves the user with a filter on userPrincipalName or mail, with apostrophes doubled for
     * OData. If nothing comes back, it retries with userPrincipalName alone. It then lists the
     * children of the path in that user's drive and keeps only the folders. Only the first page of
     * children is read.
     */
    private List<String> getFoldersForOneDrivePath(
        int cloudId,
        String userMail,
        String path,
        GraphServiceClient<Request> graphClient) {
        
        List<String> folders = new ArrayList<String>();  
        
        try{
            
            com.microsoft.graph.models.User userFound = null;
            List<Option> requestOptions = new ArrayList<Option>();

            String safeEmail = userMail.replace("'","''");
            String query =  "userPrincipalName eq '" + safeEmail + "' or mail eq '" + safeEmail + "'" ;
            
            
            QueryOption queryOption = new QueryOption("$filter", query);
            requestOptions.add(queryOption);
            UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();                      
        
            
            for(com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                logger.debug(userObj.userPrincipalName+"... vals..."+userObj.givenName);
                userFound = userObj;
                break;
            }
            if(userFound == null){
                requestOptions = new ArrayList<Option>();
                requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + safeEmail + "'"));
                iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();                      
                for(com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                    logger.debug(userObj.userPrincipalName+"... vals..."+userObj.givenName);
                    userFound = userObj;
                    break;
                }                       
            }

            if(userFound == null){
                logger.error("... user not found ...");
                return new ArrayList<String>();
            }
            
            com.microsoft.graph.models.Drive drive = graphClient.users(userFound.id).drive().buildRequest().get();
            String driveId = drive.id;                      

            DriveItem item = null;
            DriveItemCollectionPage iDriveItemCollectionPage = null;
            // A path other than the root is resolved with Graph's root:/path addressing, for
            // example '/drives/{id}/root:/Docs/Old', and that item's children are then listed. An
            // empty path or '/' lists the root.
            if(!StringUtils.isEmpty(path) && !path.equalsIgnoreCase("/")) { 
                item = graphClient.customRequest("/drives/"+driveId+"/root:/" + path, DriveItem.class).buildRequest().get();                                                                                                  
                iDriveItemCollectionPage = graphClient.users(userFound.id).drive().items(item.id).children().buildRequest().get();                                          }
            else{
                iDriveItemCollectionPage = graphClient.drives(driveId).root().children().buildRequest().get();
            }

            if(iDriveItemCollectionPage != null){

                List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
                for (DriveItem driveItem : currentPage) {

                    // The folder facet is non-null only for folders, so files are skipped.
                    if(driveItem.folder != null) {
                        logger.debug("..... items... "+driveItem.name);
                        folders.add(driveItem.name);
                    }
                }
            }

        }
        catch(GraphServiceException e){
            // A GraphServiceException returns the names gathered so far, often an empty list.
            // Other exceptions propagate to the handler, which answers 500.
            logger.error(".... error trying to get folders... " + e.getMessage());
            logger.error(".... error trying to get folders... ", e);
            e.printStackTrace();
        }
        return folders;
    
    }

    /**
     * The same listing for a drive addressed by site id and drive id. Only the first page of
     * children is read, and a GraphServiceException returns the names gathered so far.
     */
    private static List<String> getFoldersForOneDrivePath(
                                                                                                String siteId,
                                                                                                String driveId,                                                                                          
                                                                                                String path,
                                                                                                GraphServiceClient<Request> graphClient) {
        
        List<String> folders = new ArrayList<String>();
            
        try{

            DriveItem item = null;
            DriveItemCollectionPage iDriveItemCollectionPage = null;
            if(!StringUtils.isEmpty(path) && !path.equalsIgnoreCase("/")) {                           
                item = graphClient.customRequest("/drives/"+driveId+"/root:/" + path, DriveItem.class).buildRequest().get();                                                                                                  
                iDriveItemCollectionPage = graphClient.sites(siteId).drives(driveId).items(item.id).children().buildRequest().get();                                          }
            else{
                iDriveItemCollectionPage = graphClient.sites(siteId).drives(driveId).root().children().buildRequest().get();
            }

            if(iDriveItemCollectionPage != null){

                List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
                for (DriveItem driveItem : currentPage) {

                    if(driveItem.folder != null) {
                         logger.debug("..... items... "+driveItem.name);
                         folders.add(driveItem.name);
                    }
                }
            }

        }
        catch(GraphServiceException e){
            logger.debug(".... error trying to get folders... " + e.getMessage());
        }
        return folders;
    
    }

    /**
     * Like the static overload, but the item for the path is looked up through a site-qualified
     * custom URL, and the path and item name are logged.
     */
    private List<String> getFoldersForSitePath(
            int cloudId,
            String siteId,
            String driveId,                                                                                         
            String path,
            GraphServiceClient<Request> graphClient) {
        
        List<String> folders = new ArrayList<String>();
            
        try{

            DriveItem item = null;
            DriveItemCollectionPage iDriveItemCollectionPage = null;
            logger.debug(path+"....driveid...."+driveId);
            if(!StringUtils.isEmpty(path) && !path.equalsIgnoreCase("/")) {                           
                item = graphClient.customRequest("/sites/"+siteId+"/drives/"+driveId+"/root:/" + path, DriveItem.class).buildRequest().get();                                                                                                  
                logger.debug(path+"....driveid...."+item.name);
                iDriveItemCollectionPage = graphClient.sites(siteId).drives(driveId).items(item.id).children().buildRequest().get();                                          }
            else{
                iDriveItemCollectionPage = graphClient.sites(siteId).drives(driveId).root().children().buildRequest().get();
            }

            if(iDriveItemCollectionPage != null){

                List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
                for (DriveItem driveItem : currentPage) {

                    if(driveItem.folder != null) {
                         logger.debug("..... items... "+driveItem.name);
                         folders.add(driveItem.name);
                    }
                }
            }

        }
        catch(GraphServiceException e){
            logger.error(".... error trying to get folders... " + e.getMessage());
        }
        return folders;
    
    }
    
    /**
     * Lists the sub-folders at a path inside one document library. Every 'Shared Documents' is
     * removed from the path, and so is the first occurrence of the library name; for example,
     * 'Documents/Reports' with listName '/Documents' becomes '/Reports'. An empty or '/' remainder
     * lists the library root. listName must be non-null.
     */
    private static List<String> getFoldersForSitePathLatest(
            int cloudId,
            String siteId,
            String listId,                                                                                         
            String path,
            GraphServiceClient<Request> graphClient,
            String listName) {
        
        List<String> folders = new ArrayList<String>();
        try{

            DriveItem item = null;
            DriveItemCollectionPage iDriveItemCollectionPage = null;
            logger.debug(listId+"....path........"+path);
            logger.debug(listId+"....before path........"+path+"....listname..."+listName);
            // replaceAll and replaceFirst treat their first argument as a regular expression. The
            // names are therefore matched literally only while they contain no regex
            // metacharacters.
            if(!StringUtils.isEmpty(path)) 
                path = path.replaceAll("Shared Documents","");
            // A leading slash is removed from listName so that it can match inside the path.
            if(listName.startsWith("/"))
                listName = listName.replaceFirst("/", "");
            path = path.replaceFirst(listName, "");
            logger.debug(listId+"....after path........"+path+"....listname..."+listName);
            
            if(!StringUtils.isEmpty(path) && !path.equalsIgnoreCase("/")) {                           
                ListItem listItem = graphClient.customRequest("/sites/"+siteId+"/lists/"+listId+"/drive/root:/" + path, ListItem.class).buildRequest().get();                                                                                                  
                logger.debug(listItem.id+"....."+siteId+"...dri..."+listItem.name);
                iDriveItemCollectionPage = graphClient.sites(siteId).lists(listId).drive().items(listItem.id).children().buildRequest().get();                                          }
            else{
                iDriveItemCollectionPage = graphClient.sites(siteId).lists(listId).drive().root().children().buildRequest().get();
            }

            if(iDriveItemCollectionPage != null){

                List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
                for (DriveItem driveItem : currentPage) {

                    if(driveItem.folder != null) {
                         logger.debug("..... items... "+driveItem.name);
                         folders.add(driveItem.name);
                    }
                }
            }

        }
        catch(GraphServiceException e){
            logger.debug(".... error trying to get folders... " + e.getMessage());
        }
        return folders;
    
    }
    
    /**
     * Writes the file as stream.
     * 
     * @param cloudName
     * @param request
     * @param response
     */
    @RequestMapping(value = "/cloud/{cloudName}/get/fileAsStream/", method = RequestMethod.GET)
    public void writeFileInResponse(@PathVariable("cloudName")String cloudName,HttpServletRequest request,HttpServletResponse response) 
    {
        
        // The path parameter is Base64 encoded. The browser type comes from the browser-type
        // parameter and defaults to ''; with an empty value the tests below fall through to the
        // quoted filename form.
        String fullyQualifiedPath = request.getParameter("file-download-path");        
        String browserType = "";
        
        browserType = StringUtils.defaultString(request.getParameter("browser-type"));        

        try{
        	// A request without a path returns at once with the default status and no body.
        	if (StringUtils.isEmpty(fullyQualifiedPath)){
        		return;
        	}
        	
        	fullyQualifiedPath = decodeBase64UTFString(fullyQualifiedPath);
        	
        	logger.debug("calling the api.....get/fileAsStream dwonload path:"+fullyQualifiedPath);
	        File file = new File(fullyQualifiedPath);

	        Cloud cloud = utilService.getCloud(1);
	        int cloudId = cloud.getCloudId();
	        cloud.getCloudName();
	        String token = request.getHeader("token");
	        String userName = request.getHeader("userName");
	        String azrToken = request.getHeader("azuretToken");
	        if(!getAuthToken(cloudName, cloudId, token, response, userName,azrToken))
	            return;        	
	        // only the files prepared for download (PST exports) are served and deleted
	        checkWithin(new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloud.getCloudName() + "/sync-download/"), file);
	
        	// A file that does not exist also returns quietly, with the default status and no
        	// body.
        	if (!file.exists()) {
	            return;
	        }
	        
	        String encodedFileName = URLEncoder.encode(file.getName(), StandardCharsets.UTF_8.toString());
	        if(browserType.contains("Firefox")){
	            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encodedFileName);
	        }
	        else if(browserType.contains("Chrome")){
	            response.setHeader("Content-Disposition", "attachment; filename=" + encodedFileName);
	        }
	        else
	        response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFileName + "\"");
	        response.addHeader("Content-Transfer-Encoding", "binary");
	        // Content-Length is the file's size on disk, set before any bytes are streamed.
	        response.addHeader("Content-Length", String.valueOf(file.length()));
	        response.setStatus(200);
	
	        // An IOException from the write path maps to 500. writeDataToStream catches and logs
	        // its own errors first.
	        try{
	        logger.debug("beofre writng  the file.." + file.getAbsolutePath());
	        writeDataToStream(file, response);
	    	}
	    	catch(IOException e){
	        	logger.error("could not wrote file.. ",e);
	    		response.setStatus(500);
	    	}
        }catch(Exception e){
        	logger.error("exception writinr the file", e);
    		response.setStatus(500);
        }
    }
    
    /**
     * Copies the file in 4096-byte chunks, flushing after each chunk, and then deletes it, so a
     * prepared file can be fetched only once. Any failure is logged and swallowed. A failure
     * before the copy finishes skips the delete, leaving the file on disk.
     */
    private void writeDataToStream(File file,HttpServletResponse response) throws IOException  {
    	try {
    	
    		FileInputStream fis = new FileInputStream(file);
    		// try-with-resources closes the buffered stream, and closing it also closes fis.
    		try (InputStream  in = new BufferedInputStream(fis)) {
    		byte buffer[] = new byte[4096];
    		int bytesRead;
    		while ((bytesRead = in.read(buffer)) != -1) {
				  response.getOutputStream().write(buffer, 0, bytesRead);
				  response.getOutputStream().flush();
    		}
    		}
			logger.debug("finished writing to stream file...." + file.getName());
			
			file.delete();
			logger.debug("deleting  file  under path ....." + file.getPath());

		} catch (Exception e) {
			logger.debug("Exception   "+e );
			logger.error("Exception   "+e.getMessage());
		}

	}


    @RequestMapping(value = "/cloud/{cloudName}/download/folderAsPst/", method = RequestMethod.GET)
    public void downloadPst(@PathVariable("cloudName")String cloudName,HttpServletRequest request,HttpServletResponse response)
    {
        InputStream inputStream    = null;
        // Prepares a PST export. The file name is taken from pstName, a PST batch or the backup
        // image. The handler then sets the attachment headers, calls the download service, and
        // returns the service's result path in the file-download-path header, which is the same
        // name writeFileInResponse reads as its parameter.
        String browserType = request.getHeader("user-agent");
        logger.debug(".......download as pst...."+request.getHeader("pstName"));
        try
        {
            String fileName = "";
            String syncRevisionId = "";
            String userName = "";
            String sourceDeviceUUID = "";
            boolean isFolder = false;
            boolean isSync = false;

            Cloud cloud = utilService.getCloud(1);
            Map<String, String[]> parameters = request.getParameterMap();
            String batchId = "";
            // pstName and syncRevisionId are first read from headers. Query parameters with the
            // same names, when sent, replace them in the loop below.
            String pstName=request.getHeader("pstName");
            syncRevisionId = request.getHeader("syncRevisionId");
            boolean isrestoreDeletedFile = false;
            String restoreDeletedFileStr = request.getParameter("restoreDeletedFile");
           
            
            int cloudId = cloud.getCloudId();
            String token = request.getHeader("token");
            String azrToken = request.getHeader("azuretToken");
            // userName is still the empty string when this check runs.
            if(!getAuthToken(cloudName, cloudId, token, response, userName,azrToken))
	            return;
            
            if(!StringUtils.isEmpty(restoreDeletedFileStr)) {
            	isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr); 
            	logger.debug("...isrestoreDeletedFile..........."+isrestoreDeletedFile);
            }

                        
            for (String key : parameters.keySet()) {
                logger.debug("....key...."+key);
                String[] vals = parameters.get(key);
                for (String val : vals){
                	logger.debug("....val...."+val);
                    if("fileName".equalsIgnoreCase(key))
                        fileName = val;
                    
                    if("syncRevisionId".equalsIgnoreCase(key))
                        syncRevisionId = val;
                    
                    if("userName".equalsIgnoreCase(key)){
                       userName = val;
                       userName = decodeBase64UTFString(userName);
                    }

                    if("isFolder".equalsIgnoreCase(key))
                        isFolder = Boolean.parseBoolean(val);

                    if("isSync".equalsIgnoreCase(key))
                        isSync = Boolean.parseBoolean(val);

                    if("deviceUUID".equalsIgnoreCase(key))
                        sourceDeviceUUID = val;
                    if("batchId".equalsIgnoreCase(key))
                        batchId = val;
                    if("pstName".equalsIgnoreCase(key))
                        pstName = val;
                }
                
            }
            
            String backupId = syncRevisionId;
            
            DownloadFileTO downloadFileTO = getRequestParameters(request,cloudName);
            downloadFileTO.setBackupID(backupId);
            downloadFileTO.setDeviceUUID(sourceDeviceUUID);
            logger.debug(backupId +" Filename ..."+downloadFileTO.getFileName());
            logger.debug(batchId+"  DOWNLOAD FILE  STARTED for portal1 ...."+pstName);
            String deviceUUID = "Portal";
            DownloadTO  downloadTO=null;
            // A batch id points at a PstBatch, which must exist and supplies the source device.
            // The export is then named pstName, or '<user>_search_results' when pstName is absent,
            // for example 'alice_search_results'.
            if(!StringUtils.isEmpty(batchId)) {
            	PstBatch pstBatch = utilService.getPstBatch(batchId);
            	sourceDeviceUUID = pstBatch.getDeviceUUID();
            	downloadFileTO.setDeviceUUID(sourceDeviceUUID);
            	if(!StringUtils.isEmpty(pstName)) {
            		
            		downloadFileTO.setFileName(pstName);        		
            	}
            	else {
            		downloadFileTO.setFileName(userName+"_search_results");        		
            	}
            	logger.debug(pstName+"..pstbatch...."+pstBatch.getDeviceUUID());
            }
            String saltKey = utilService.getEncryptionKey(1, "backup");
            response.addHeader("Pragma", "public");
            response.addHeader("Expires", String.valueOf(200));
            response.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            Device device = utilService.getDeviceForUUID(cloudId,sourceDeviceUUID);
            BackUpImage backUpImage = null;
            // The download name starts as '<fileName>.pst'. It equals '.pst' only when the file
            // name is empty, and in that case a single backup image supplies the name.
            String dowloadFile = downloadFileTO.getFileName()+".pst";
            if(!StringUtils.isEmpty(backupId)){
                // A comma-separated backupId means several items, and the export is named after
                // the device's user, for example 'alice.pst'. The device must exist on this
                // branch.
                if(!backupId.contains(",")){
                    backUpImage  = utilService.getBackupImageFile(cloudId, backupId, device);
                    if(backUpImage!=null && dowloadFile.equalsIgnoreCase(".pst")){
                        downloadFileTO.setFileName(backUpImage.getFileName());
                        dowloadFile = backUpImage.getFileName()+".pst";
                    }
                    
                }
                else{
                    backUpImage = null;
                    downloadFileTO.setFileName(device.getUserName());
                    dowloadFile=device.getUserName()+".pst";
                }
            }
            
            // A backup image that is not a folder always names the download, overriding the name
            // from the batch or the request.
            if(backUpImage != null && !backUpImage.isFolder()){
            
                dowloadFile = backUpImage.getFileName()+".pst";
                downloadFileTO.setFileName(backUpImage.getFileName());
            
            }
            // pstName changes only the name in the transfer object. The header name chosen above
            // stays as it is.
            if(!StringUtils.isEmpty(pstName))
            	downloadFileTO.setFileName(pstName);
            // Unlike the zip endpoint, the name here is not URL encoded before it goes into
            // Content-Disposition.
            if(browserType.contains("Firefox")){
                response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + dowloadFile);
            }
            else if(browserType.contains("Chrome")){
                response.setHeader("Content-Disposition", "attachment; filename=" + dowloadFile);
            }
            else
            response.setHeader("Content-Disposition", "attachment; filename=\"" + dowloadFile + "\"");
            response.addHeader("Content-Transfer-Encoding", "binary");
            response.addHeader("filename", dowloadFile);
            response.addHeader("Content-Transfer-Encodingsdasda", "binary");
            response.setContentType("application/octet-stream");
            
            downloadTO= downloadFolderAsPst(cloud, userName, downloadFileTO.getFileName(), downloadFileTO.getFilePath(),saltKey,deviceUUID,response,browserType,downloadFileTO ,batchId,isrestoreDeletedFile);

            // downloadTO must be non-null. Its path becomes the value of the file-download-path
            // header.
            response.addHeader("file-download-path", downloadTO.getPath());
            logger.debug("header name....."+response.getHeader("file-download-path"));
            logger.debug("header name....."+response.getHeader("filename"));

            response.setStatus(200);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logger.error("error trying to download folder..."+e);
            response.setStatus(500);
        }finally{
            IOUtils.closeQuietly(inputStream);
        }
        logger.debug(" end of  download file  Completed for portal ....");

    }


    private DownloadTO downloadFolderAsPst(Cloud cloud, String userName, String fileName, String filePath,String saltKey,
            String deviceUUID,HttpServletResponse response,String browserType,DownloadFileTO downloadFileTO,
            String pstBatchId,boolean isrestoreDeletedFile)
    {        
        return downloadService.downloadPstBackupFolderForPortal(downloadFileTO, cloud, response, browserType,pstBatchId,isrestoreDeletedFile);
    }
    
    
    /**
     * Returns true as soon as a non-null entry is named 'ODB Enabled', ignoring case. Null entries
     * are skipped, and an empty list gives false.
     */
    private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
        boolean isODBEnabled = false;
        for (CloudCustomisableDetails license : licenseDetails) {
            if (license != null) {
                if ("ODB Enabled".equalsIgnoreCase(license.getName())) {
                    isODBEnabled = true;
                    break;
                }
            }
        }
        return isODBEnabled;
    }
	
	
	@RequestMapping(value = "/cloud/{cloudName}/createSites/", method = RequestMethod.GET)
	public ModelAndView createLatestSites(@PathVariable(value = "cloudName") String pathCloudName,	HttpServletRequest request,	HttpServletResponse response) {
		// Copies SharePoint sites into user records. Every site whose webUrl contains 'sites/' is
		// collected, and sites already stored are removed by name. Each remaining site is created
		// as a site user with backup enabled and the 'STATISTICS_SP_POLICY' policy. The response
		// carries the stored site element.
		ModelAndView modelAndView = new ModelAndView();

		modelAndView.setViewName("jsonview");
		logger.debug(".....start of /cloud/{cloudName}/createSites/ ... ");
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return null;
			}
			Graph graph = Graph.getInstance();
			GraphServiceClient<Request> graphClient = graph.getGraphClient();		
			SiteGetAllSitesCollectionPage siteCollectionPage =  graphClient.sites().getAllSites().buildRequest()
					.get();
			String siteId = "";
			List<Site> currentPageVal = null;
			SiteGetAllSitesCollectionRequestBuilder nextPage = siteCollectionPage.getNextPage();
			Map<String, String> siteMap = new HashMap<>();
			Map<String, String> siteDispMap = new HashMap<>();
			do {
				currentPageVal = siteCollectionPage.getCurrentPage();
				for (Site site : siteCollectionPage.getCurrentPage()) {
					// Sites whose URL has no 'sites/' segment, such as the tenant root, are
					// skipped.
					if(!site.webUrl.contains("sites/")) {
						continue;
					}
					logger.debug(site.name+"....insidennn..."+site.displayName+"...s"+site.description);
					String siteName = site.name;
					// The key is the URL segment after the last 'sites/', URL-decoded and
					// HTML-unescaped, so '.../sites/Team%20A' gives 'Team A'. When this equals the
					// site name, ignoring case, the site name is the key; otherwise the URL name
					// is. The id-to-name map keeps the site name for the display name.
					String siteUrlName = StringUtils.substringAfterLast(site.webUrl, "sites/");
					siteUrlName = URLDecoder.decode(siteUrlName);
					siteUrlName = StringEscapeUtils.unescapeHtml3(siteUrlName);	
					logger.debug(siteUrlName+"....siteurlname..."+siteName);
					if (siteName.equalsIgnoreCase(siteUrlName)) {
						siteMap.put(site.name, site.id);
						siteDispMap.put(site.id, site.name);
					} else {
						siteMap.put(siteUrlName, site.id);
						siteDispMap.put(site.id, site.name);
					}
					siteId = site.id;	
					logger.debug(site.webUrl+"..foundsite..."+siteId);
				}
				nextPage = siteCollectionPage.getNextPage();
				if(nextPage != null) {
					siteCollectionPage = nextPage.buildRequest().get();
				}
			} while (currentPageVal.size() > 0 && nextPage!=null && siteCollectionPage!=null && nextPage!=null);
			logger.debug("...after iteration...."+siteMap.size());
			// Stored sites are removed from the map by their user name. The removal works only
			// when they were stored under the same key that this method builds.
			List<User> usersWithoutDeviceList =	utilService.getExistingSites(cloud.getCloudId());
			logger.debug("...after getExistingSites...."+siteMap.size());
			Set<String> userSet = new HashSet<>();
			
			if (!CollectionUtils.isEmpty(usersWithoutDeviceList)) {
				for (User user : usersWithoutDeviceList) {
					
					try {
						if (user != null) {
							userSet.add(user.getUserName());
							siteMap.remove(user.getUserName());
						}
					} catch (Exception e) {
					}

				}
			}else{
				logger.debug("....no existing sites.....");
			}
			logger.debug("...before iteration...."+siteMap.size());
			for (Map.Entry<String, String> site : siteMap.entrySet()) {
				logger.debug(siteDispMap.get(site.getValue()) + "...iterating sit ...."+site.getKey());
				User siteUser = new User();
				siteUser.setUserName(site.getKey());
				siteUser.setSite(true);
				siteUser.setSiteId(site.getValue());
				siteUser.setUserNameLowerCase(site.getKey().toLowerCase());
				siteUser.setDisplayName(siteDispMap.get(site.getValue()));
				siteUser.setActive(true);
				siteUser.setBackupEnabled(true);
				siteUser.setSpPolicyName("STATISTICS_SP_POLICY");
				// Both timestamps are epoch milliseconds stored as strings.
				siteUser.setCreatedTimestamp("" + System.currentTimeMillis());
				siteUser.setLastModifiedTimestamp(Long.toString(System.currentTimeMillis()));
				logger.debug(siteDispMap.get(siteUser.getUserName()) + "...dispvalues...."+siteUser.getDisplayName());
				utilService.createSite(cloud.getCloudId(), siteUser);
			}
			response.setStatus(200);
			SiteElement siteElement = utilService.getExistingSiteElement(cloudId);
			modelAndView.addObject(siteElement);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("...unable to get folders...."+e.getMessage());
			response.setStatus(500);
		}
		logger.debug(".....end of /cloud/{cloudName}/createSites/ ... ");
		return modelAndView;
	}

	/**
	 * Builds the audit text describing the source, destination and options of a restore.
	 * 
	 * @param sourceDevice
	 * @param destinationDevice
	 * @param restoreEventsElement
	 * @param cpSavings
	 * @return
	 */
	private String constructActionOnUser(Device sourceDevice, Device destinationDevice,
			RestoreEventsElement restoreEventsElement, boolean cpSavings) {

	    // Without a destination UUID, the text describes a PST export: the source user and asset,
	    // or '[Global Search]', then the source item ('export complete mailbox' when there is no
	    // file name), then the PST name. With a destination, it lists source and destination,
	    // omitting the user for a SharePoint destination. cpSavings false adds the source path and
	    // the properties; cpSavings true adds the destination path and file name. On an exception,
	    // the text built so far is returned.
	    StringBuilder stringBuilder = new StringBuilder();
	    try {
	        if (StringUtils.isEmpty(restoreEventsElement.getDestinationDeviceUUID())) {
	        	
	        	if(restoreEventsElement.isGlobalSearch()) {
	        		stringBuilder.append("source - [Global Search] ");
	        	}else {
	        		stringBuilder.append("source - ");
					stringBuilder.append("[user: " + sourceDevice.getUserName() + "] ")
					.append("[asset Name: " + sourceDevice.getDeviceName() + "]} ");
	        		stringBuilder.append("restore source path - [");
	        		if(restoreEventsElement.getFileElement().getFileName().isEmpty()) {
	        			stringBuilder.append( "export complete mailbox] ");
	        		}else {
	        			stringBuilder.append(restoreEventsElement.getFileElement().getFileName()+"] ");
	        		}
	        	}
	        	
	        	stringBuilder.append("with pst file name - [");
	        	// Example: a complete path of 'SW5ib3g=' decodes to 'Inbox', giving 'with pst file
	        	// name - [Inbox]'. When the complete path is empty, the raw file name is used
	        	// instead.
	        	if(restoreEventsElement.getFileElement().getFileCompletePath().isEmpty()) {
	        		stringBuilder.append(restoreEventsElement.getFileElement().getFileName());
	        	}else {
	        		stringBuilder.append(decodeBase64UTFString(restoreEventsElement.getFileElement().getFileCompletePath()));
	        	}
	        	stringBuilder.append( "]");
	        } else {
	        	// A destination UUID means destinationDevice must have been found, because it is
	        	// dereferenced here without a check.
	        	if(destinationDevice.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString())) {
	        		stringBuilder.append("{Source - ");
	        		stringBuilder.append("[Asset Name: " + sourceDevice.getDeviceName() + "]} ");
	        		stringBuilder.append("{Destination - ");
	        		stringBuilder.append("[Asset Name: " + destinationDevice.getDeviceName() + "]} ");
	        	}else {
	        		stringBuilder.append("{Source - ");
	        		stringBuilder.append("[User: " + sourceDevice.getUserName() + "] ")
	        		.append("[Asset Name: " + sourceDevice.getDeviceName() + "]} ");
	        		stringBuilder.append("{Destination - ");
	        		stringBuilder.append("[User: " + destinationDevice.getUserName() + "] ")
	        		.append("[Asset Name: " + destinationDevice.getDeviceName() + "]} ");
	        	}
	        
				if (!cpSavings) {
					stringBuilder.append("{Restore Source Path: ");
					if (restoreEventsElement.getFileElement().getFileCompletePath().isEmpty()) {
						stringBuilder.append( "All Drives} ");
					} else {
						stringBuilder.append(restoreEventsElement.getFileElement().getFileCompletePath()+"} ");
					}
					if(!restoreEventsElement.isInPlaceRestore()) {
						stringBuilder.append("{Restore Destination Path: ").append(restoreEventsElement.getDestinationPath()).append("} ");	
					}					
				}
	        	if(cpSavings) {
	        		stringBuilder.append("{Restore Destination Path: ").append(restoreEventsElement.getDestinationPath()).append("} ");	
	        		if(!StringUtils.isEmpty(restoreEventsElement.getFileElement().getFileName())) {
	        			stringBuilder.append("with file name - [");
	        			stringBuilder.append(restoreEventsElement.getFileElement().getFileName());
	        		}else {
	        			stringBuilder.append(restoreEventsElement.getFileElement().getFileCompletePath());
	        		}
	        	}
	        	stringBuilder.append( "]");
	        	if (!cpSavings) {
					stringBuilder.append("{Properties: ");
					stringBuilder.append("[Disallow new backups during this restore: ")
					.append(restoreEventsElement.isSuspendBackup() + "] ");
					stringBuilder.append("[In place Restore: ").append(restoreEventsElement.isInPlaceRestore() + "] ");
					// A non-zero restore-before time is printed through Date.toString, in the
					// server's default time zone.
					if (restoreEventsElement.getRestoreDataBefore()!=0) {
						Date date = new Date(restoreEventsElement.getRestoreDataBefore());
						stringBuilder.append("[Restore Before: ").append(date + "]");
					}
					// The Restore Links property is left out for SharePoint destinations.
					if(!destinationDevice.getDeviceType().equals(Device.TYPE.SHAREPOINT.toString()))
					stringBuilder.append("[Restore Links: ").append(restoreEventsElement.isRestoreLinks() + "]");
					stringBuilder.append("[Restore Deleted Files: ").append(restoreEventsElement.isRestoreDeletedFiles() + "]");
					stringBuilder.append("}");   
					 
	        	}
	        }
	      
	      
	    } catch (Exception e) {
	      logger.error("Failed to construct Audit History" + e.getMessage());
	      e.printStackTrace();
	    }

	    return stringBuilder.toString();

	  }

	
	
	@RequestMapping(value = "/cloud/{cloudName}/download/pstFile/", method = RequestMethod.GET)
	public void downloadPstFileForPortal(@PathVariable(value = "cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {

			// Serves a prepared PST from the login user's downloads folder. The user agent, token,
			// file name and login user all come from query parameters, and the last two are Base64
			// decoded. Only userName and azuretToken are headers. After streaming, a 'Downloaded
			// pst' audit entry of type 4 is recorded.
			String browserType = request.getParameter("user-agent");
			String fileName = request.getParameter("fileName");
			String loginUserName = request.getParameter("loginUserName");
			Cloud cloud = utilService.getCloud(1);
			fileName = decodeBase64UTFString(fileName);
			loginUserName = decodeBase64UTFString(loginUserName);
			logger.debug(browserType + "...param values..." + fileName);
			InputStream inputStream = null;
			try {
				int cloudId = cloud.getCloudId();
				String token = request.getParameter("token");
				String userName = request.getHeader("userName");
				String azrToken = request.getHeader("azuretToken");
				if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
					return;
				}
				response.addHeader("Pragma", "public");
				response.addHeader("Expires", String.valueOf(200));
				response.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
				// A request without the user-agent parameter throws here and is answered with 500.
				if (browserType.contains("Firefox")) {
					response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + fileName);
				} else if (browserType.contains("Chrome")) {
					response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
				} else {
					response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
				}
				response.addHeader("Content-Transfer-Encoding", "binary");
				response.addHeader("filename", fileName);
				response.addHeader("Content-Transfer-Encodingsdasda", "binary");
				response.setContentType("application/octet-stream");
				// The body is written before the status is set. The audit entry is recorded only
				// when streaming finished without an exception.
				writeDataToStreamForPg(response, fileName, loginUserName);
				
				
				AuditHistory auditHistory = new AuditHistory();

				auditHistory.setAction("Downloaded pst");
				auditHistory.setActionByUserName(loginUserName);
				auditHistory.setActionOnObject("file name: "+fileName);
				auditHistory.setTimestamp(System.currentTimeMillis());
				auditHistory.setActionUsingObject("Portal");
				auditHistory.setActionType(4);
				logger.debug("Action type"+auditHistory.getActionType());
				utilService.saveAudit(cloud.getCloudId(), auditHistory);
				
				response.setStatus(HttpServletResponse.SC_OK);
			} catch (ParacloudBackupException e) {
				logger.trace("" + e);
				logger.debug(" File not found during download  ...." + e.getMessage());
				response.setStatus(449);
			} catch (Exception e) {
				e.printStackTrace();
				logger.trace("" + e);
				logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
			logger.debug(" end of  download file  Completed for portal ....");
	}
	
	private void writeDataToStreamForPg(HttpServletResponse response, String fileName, String userName) throws IOException {
		logger.debug("....sending file....." + fileName);
		File baseDir = new File("/zallavia/Downloads/");
		File file = new File("/zallavia/Downloads/"+userName.toLowerCase()+"/"+fileName);
		// only serve files that lie inside the downloads folder
		if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
			throw new FileNotFoundException(fileName);
		}
		try (InputStream in = new FileInputStream(file)) {
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = in.read(buffer)) != -1) {
			response.getOutputStream().write(buffer, 0, bytesRead);
			response.getOutputStream().flush();
		}
		}

		logger.debug("...finished file" + fileName);
	}


	@RequestMapping(value = "/cloud/{cloudName}/restore/mail/attach/", method = RequestMethod.GET)
	public void inPlaceRestoreForMailWithAttachments(@PathVariable("cloudName") String cloudName,
													 HttpServletRequest request,
													 HttpServletResponse response) {
		// Restores one backed-up mail, with its attachments, into the owner's mailbox. The target
		// is mailFoldPath when given, or the folder the mail was backed up from. The target folder
		// is found, or created, by path through Exchange Web Services. SyncDownloadService then
		// performs the restore with that folder id and the Graph user id, and an 'initiated
		// restore for' statistic is recorded.
		logger.debug(" ... start of /cloud/{cloudName}/restore/mail/attach/  ....");
		request.getHeader("user-agent");
		try {
			boolean isSync = false;

			String isSyncFlag = request.getParameter("isSync");

			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName = request.getParameter("loginUserName");

			String attachName = request.getParameter("attachName");
			String mailFoldPath = request.getParameter("mailFoldPath");
			Cloud cloud = utilService.getCloud(1);
			String customPath = request.getParameter("customPath");

			int cloudId = cloud.getCloudId();
			String headerToken = request.getHeader("token");
			String usrName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, headerToken, response, usrName, azrToken)) {
				return;
			}

			if (!StringUtils.isEmpty(loginUserName)) {
				loginUserName = decodeBase64UTFString(loginUserName);
			}

			String userName = downloadFileTO.getUserName();

			logger.debug(attachName + "...loginUserName..." + loginUserName + "...." + userName);

			String backupId = request.getParameter("backupID");

			logger.debug(userName + "...backupID....." + backupId);
			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(400);

			}

			String deviceUUID = request.getParameter("deviceUUID");
			if (StringUtils.isEmpty(deviceUUID)) {
				deviceUUID = request.getHeader("deviceUUID");
			}

			// The user named by the decoded userName parameter must exist, because its name and
			// email are read directly.
			User user = utilService.getUserInfoByName(1, userName);

			if (!StringUtils.isEmpty(mailFoldPath)) {
				mailFoldPath = decodeBase64UTFString(mailFoldPath);
			}

			logger.debug(mailFoldPath + "....userlatest..... " + user.getUserName());
			logger.debug(mailFoldPath + "...mailFoldPath-customPath....." + customPath);
			BackupFile backupFile = downloadService.getBackupFileForId(cloudId, userName, backupId);

			if (backupFile == null) {
				logger.error(".... mail does not exists.... ");
				response.setStatus(507);
				return;
			}

			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			// The backup image supplies the original folder path and the item id used for the
			// restore, so it must exist for this backup id and device.
			BackUpImage bkpImage = utilService.getBackupImageFile(cloudId, backupId, device);

			String userMail = user.getEmailId();

			String mailUserName = userMail;


			Map<String, String> existingFolders = new HashMap<>();

			String path = bkpImage.getDevicePath();
			String orgPath = bkpImage.getDevicePath();

			// Path normalisation: '/Archive/Old/' becomes 'Archive/Old'. pathChanged is true
			// whenever the result differs, ignoring case, from the image's device path. For
			// example, image path 'Inbox' with no custom path stays unchanged.
			if (!StringUtils.isEmpty(mailFoldPath)) {
				orgPath = mailFoldPath;
			}

			boolean pathChanged = false;

			if (orgPath.startsWith("/")) {
				orgPath = orgPath.replaceFirst("/", "");
			}
			if (orgPath.endsWith("/")) {
				orgPath = orgPath.substring(0, orgPath.lastIndexOf("/"));
			}

			if (!orgPath.equalsIgnoreCase(bkpImage.getDevicePath())) {

				pathChanged = true;
			}


			logger.debug("..pathchanged....." + orgPath + "....." + bkpImage.getDevicePath() + "......" + pathChanged);
			ExchangeService service = null;
			String idForFolder = "";

			// If the retry block itself throws, the original image path (not the custom one) is
			// created with the four-argument createFoldersInMail and looked up once more.
			try {
				String exiFolder = orgPath;
				// Keep creating/looking up the target folder until its id is known (three attempts at most)
				int folderRetry = 0;
				do {
					try {

						EWSAppSetting appSetting = utilService.getEwsAppSettingDetail(cloudId);


						// Uses the cached token and fetches one only when none is held yet.
						getEWSAccesToken(appSetting, false);
						String token = ewsToken;
						logger.debug(mailUserName + "...got-ewstoken....");

						service = getAuthenticatedService(token, mailUserName);


						existingFolders = getExistingFolders(service, mailUserName, false);

						// existingFolders maps folder id to path, so the id is found by a reverse
						// lookup on the path.
						idForFolder = getKeyFromValue(existingFolders, exiFolder);

						if (StringUtils.isEmpty(idForFolder)) {

							logger.debug("....create folder....." + exiFolder);

							createFoldersInMail(service, existingFolders, exiFolder, mailUserName, false);


							existingFolders = new HashMap<>();
							existingFolders = getExistingFolders(service, mailUserName, false);
							idForFolder = getKeyFromValue(existingFolders, exiFolder);


						}

					} catch (Exception e) {
						// Any failure in an attempt, including token or service setup, triggers
						// one create-and-reload with the current service before the retry
						// condition is tested.
						logger.error("....unable to create folder so retry....");
						createFoldersInMail(service, existingFolders, exiFolder, mailUserName, false);
						existingFolders = new HashMap<>();
						existingFolders = getExistingFolders(service, mailUserName, false);
						idForFolder = getKeyFromValue(existingFolders, exiFolder);

					}

					logger.debug(exiFolder + "... exist id exists .. " + idForFolder);
				} while (StringUtils.isEmpty(idForFolder) && ++folderRetry <= 2);
			} catch (Exception e) {
				// This fallback uses the four-argument createFoldersInMail, which has no 20-second
				// pause and keeps the given service.
				createFoldersInMail(service, existingFolders, path, mailUserName);
				existingFolders = new HashMap<>();
				existingFolders = getExistingFolders(service, mailUserName, false);
				idForFolder = getKeyFromValue(existingFolders, path);

			}

			logger.debug(backupFile.getFilePath() + "... exist id exists  .. " + idForFolder);


			OfficeBackupPolicy officeBackupPolicy = utilService.getOfficeBackupPolicyForUser(cloudId, device.getUserName(),
					device.getDeviceType());

			// The Graph user id is looked up by mail address, and is '' when no user matches.
			String userId = getUserId(mailUserName);


			syncDownloadService.inPlaceRestoreAttachmentForExchangeFromCloud(cloud, userName, mailUserName, backupFile,
					idForFolder, device.getDestCollection(), false, userId, false, officeBackupPolicy,
					bkpImage.getOdItemId(), true, true, mailFoldPath,pathChanged);

			logger.debug(mailFoldPath + "...oditemid.... " + bkpImage.getId().toString());


			// For the statistic text, the image path is the complete path, 'devicePath/fileName'
			// is the file name, and mailFoldPath is the destination. The text is built with
			// cpSavings true.
			RestoreEventsElement restoreEventsElement = new RestoreEventsElement();
			FileElement fileElement = new FileElement();
			fileElement.setFileCompletePath(path);
			restoreEventsElement.setDestinationDeviceUUID(device.getDeviceUUID());
			fileElement.setFileName(bkpImage.getDevicePath() + "/" + backupFile.getFileName());
			restoreEventsElement.setFileElement(fileElement);
			restoreEventsElement.setDestinationPath(mailFoldPath);

			String actionOnUser = constructActionOnUser(device, device, restoreEventsElement, true);
			logger.debug(mailFoldPath + "...mail restore...." + path);
			utilService.saveStatisticToDatabase(cloud.getCloudId(), cloudName, "initiated restore for", loginUserName,
					actionOnUser, "Portal", System.currentTimeMillis(), 92);
			response.setStatus(200);

		} catch (Exception e) {
			logger.error("..... UNALBE TO INITIATE A RESTORE .... " + e.getMessage());
			response.setStatus(500);

		}
		logger.debug(" ... end of inplace restore mail  ....");
	}

	private void createFoldersInMail(ExchangeService service, Map<String, String> existingFolders, String exiFolder,
									 String userMail, boolean isInplace) {
		// Creates each missing segment of a folder path in the mailbox, from the top down. The
		// passed service and map are replaced at once by a new service on the cached token and a
		// freshly loaded id-to-path map. For 'Inbox/A/B' the checks run on 'Inbox', 'Inbox/A' and
		// 'Inbox/A/B'. A 401 error message refreshes the token and rebuilds the service.
		logger.debug("..... aaa-exiFolder.... " + exiFolder);
		// Paths.get splits the path into its name elements, so 'Inbox/A/B' gives 'Inbox', 'A' and
		// 'B'. A leading slash produces no empty element, so '/Inbox' gives just 'Inbox'.
		Path pathsp = Paths.get(exiFolder);
		String[] paths = StreamSupport.stream(pathsp.spliterator(), false).map(Path::toString).toArray(String[]::new);

		String checkPath = "";
		boolean isParent = false;

		EWSAppSetting appSetting = utilService.getEwsAppSettingDetail(1);

		getEWSAccesToken(appSetting, false);
		String token = ewsToken;

		service = getAuthenticatedService(token, userMail);
		existingFolders = new HashMap<>();
		existingFolders = getExistingFolders(service, userMail, isInplace);

		for (String folPath : paths) {

			logger.debug(checkPath + "..... aaa .... " + folPath);

			if (!StringUtils.isEmpty(checkPath)) {
				checkPath = checkPath + "/" + folPath;
			} else {
				checkPath = folPath;
				isParent = true;
			}
			boolean pathExists = existingFolders.containsValue(checkPath);
			logger.debug(checkPath + ".....pathexists.... " + pathExists);

			if (!pathExists) {

				try {
					existingFolders = new HashMap<>();
					// The map is reloaded before each creation, so a folder made by an earlier
					// step is found and not created twice.
					existingFolders = getExistingFolders(service, userMail, isInplace);

					pathExists = existingFolders.containsValue(checkPath);
					if (pathExists) {
						continue;
					}
					if (isParent) {
						logger.debug("....parent....." + checkPath);
						Folder folder = new Folder(service);

						folder.setDisplayName(checkPath.replaceAll("/", ""));

						Mailbox userMailboxObj = new Mailbox(userMail);
						FolderId parentId = new FolderId(WellKnownFolderName.MsgFolderRoot, userMailboxObj);

						service.createFolder(folder, parentId);
					} else {
						// 'Inbox/A' splits into parent 'Inbox' and child '/A'. The slash is
						// stripped to give the display name 'A', and the parent's id is found by a
						// reverse lookup on 'Inbox'.
						String parentpath = checkPath.substring(0, checkPath.lastIndexOf('/'));
						String child = checkPath.substring(checkPath.lastIndexOf("/"));
						logger.debug(parentpath + "....child....." + child);
						logger.debug(parentpath + "..parentpathandchild.." + child);
						logger.debug(parentpath + "..parentpathandchild22.." + child);
						Folder folder = new Folder(service);
						logger.debug(child.replaceAll("/", "") + "....child foldername..." + child);
						folder.setDisplayName(child.replaceAll("/", ""));
						FolderId parentId = new FolderId();
						String keyFromValue = getKeyFromValue(existingFolders, parentpath);
						logger.debug(child + "...createdfolder....." + parentpath + child);
						logger.debug(keyFromValue + "...wait for 20 sec...");
						parentId.setUniqueId(keyFromValue);
						service.createFolder(folder, parentId);
						logger.debug("...createdfolder1....." + parentpath + child);
						logger.debug("...wait for 20 sec...");
					}
					// The 20-second pause follows every creation call that did not throw, which
					// makes deep paths slow to create.
					Thread.sleep(20000);

				} catch (Exception e1) {
					e1.printStackTrace();

					// The error message must contain this exact text. Any other failure is only
					// logged, and the loop moves on to the next segment.
					if (e1.getMessage().contains("The remote server returned an error: (401)Unauthorized")) {
						getEWSAccesToken(appSetting, true);
						token = ewsToken;

						service = getAuthenticatedService(token, userMail);
					}

					logger.error("... ERRORR...... " + e1.getMessage());

				}

			}
			// isParent is cleared after the first segment, so every later segment is created under
			// its parent's id.
			isParent = false;

		}

	}


	/**
	 * Fills the ewsToken field. With getFresh, UtilService is asked to renew the stored token,
	 * which is then read back. Otherwise the stored token is read only while the field is still
	 * null. Failures are logged and leave the field as it was.
	 */
	private void getEWSAccesToken(EWSAppSetting ewsAppSetting, boolean getFresh) {
		logger.debug("getEWSAccesToken....");

		try {

			if (getFresh) {

				utilService.updateEWSToken(1);

				ewsToken = utilService.getEWSToken(1);
			}

			if (ewsToken == null) {
				ewsToken = utilService.getEWSToken(1);

			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error getting ews token......", e);
		}

	}


	/**
	 * Finds the Graph user id for a mailbox address with an OData mail filter, with apostrophes
	 * doubled. Because of top(1), at most one candidate is checked: first with userPrincipalName
	 * also matching, then on mail alone. '' is returned when nothing matches.
	 */
	private String getUserId(String mailUserName) {

		String emailId = mailUserName;
		String userId = "";

		com.microsoft.graph.models.User userFound = null;

		List<Option> requestOptions = new ArrayList<>();
		// OData string literals escape a single quote by doubling it
		requestOptions.add(new QueryOption("$filter", "mail eq '" + emailId.replace("'", "''") + "'"));

		UserCollectionPage iUserCollectionPage = Graph.getInstance().getGraphClient().users()
				.buildRequest(requestOptions).top(1).get();

		for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {
			logger.debug(userObjVal.userPrincipalName + "... user val..." + userObjVal.givenName);

			if (emailId.equalsIgnoreCase(userObjVal.mail)) {
				if (emailId.equalsIgnoreCase(userObjVal.userPrincipalName)) {
					userFound = userObjVal;

					break;
				}
			}

		}

		if (userFound == null) {
			for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {

				if (emailId.equalsIgnoreCase(userObjVal.mail)) {
					userFound = userObjVal;

					break;
				}

			}

		}
		if (userFound != null) {
			userId = userFound.id;
		}

		return userId;
	}

	/**
	 * Maps archive folder paths to EWS folder ids: 'In-Place Archive' itself, plus 'In-Place
	 * Archive/<name>' for each top-level archive folder other than PersonMetadata, Tasks,
	 * ExternalContacts, Files and Calendar (exact names, ignoring case), plus their subfolders.
	 * The map runs from path to id, the reverse of getExistingFolders. On error, the partial map
	 * is returned.
	 */
	private static Map<String, String> addInPlaceArchiveFolders(ExchangeService service, String userMail) {
		Map<String, String> existingFolders = new HashedMap();

		Mailbox userMailbox = new Mailbox(userMail);
		String uniqId = "";
		try {
			// Folder.bind on the well-known archive root works on the mailbox the service
			// impersonates.
			Folder archfolder = Folder.bind(service, WellKnownFolderName.ArchiveMsgFolderRoot);
			uniqId = archfolder.getId().getUniqueId();
			existingFolders.put("In-Place Archive", uniqId);
			FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);

			FindFoldersResults inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));

			for (Folder folder : inPlaceFolders.getFolders()) {

				if (!StringUtils.isEmpty(folder.getDisplayName()) && !"PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
						&& !"Tasks".equalsIgnoreCase(folder.getDisplayName())
						&& !"ExternalContacts".equalsIgnoreCase(folder.getDisplayName())
						&& !"Files".equalsIgnoreCase(folder.getDisplayName())
						&& !"Calendar".equalsIgnoreCase(folder.getDisplayName())) {

					String folderPath = "In-Place Archive" + "/" + folder.getDisplayName();
					existingFolders.put(folderPath, folder.getId().getUniqueId());
					findAllSubFolders(service, folder.getId(), folder.getDisplayName(), existingFolders);

				}

			}

			existingFolders.put("In-Place Archive", uniqId);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return existingFolders;
	}

	/**
	 * The recursive step for the archive. For parentPath 'In-Place Archive/Inbox' and subfolder
	 * 'Old', the raw path 'In-Place Archive/In-Place Archive/Inbox/Old' has every 'In-Place
	 * Archive/' removed, giving 'Inbox/Old', and is stored as 'In-Place Archive/Inbox/Old'. The
	 * same five names are skipped at every level.
	 */
	private static void findAllSubFolders(ExchangeService service, FolderId parentFolderId, String parentPath, Map<String, String> existingFolders) {
		try {
			FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));
			for (Folder subFolder : foundFolders) {

				if (!StringUtils.isEmpty(subFolder.getDisplayName()) && !"PersonMetadata".equalsIgnoreCase(subFolder.getDisplayName())
						&& !"Tasks".equalsIgnoreCase(subFolder.getDisplayName())
						&& !"ExternalContacts".equalsIgnoreCase(subFolder.getDisplayName())
						&& !"Files".equalsIgnoreCase(subFolder.getDisplayName())
						&& !"Calendar".equalsIgnoreCase(subFolder.getDisplayName())) {

					String path = "In-Place Archive" + "/" + parentPath + "/" + subFolder.getDisplayName();
					logger.debug("...before replacepath..." + path);

					path = path.replaceAll("In-Place Archive/", "");

					// Up to fifteen leading slashes are removed, one per pass.
					for (int i = 0; i < 15; i++) {

						if (path.startsWith("/")) {
							path = path.replaceFirst("/", "");

						}

					}

					logger.debug("...after replacepath..." + path);
					path = "In-Place Archive" + "/" + path;

					logger.debug(path + ".....folder...." + subFolder.getDisplayName());
					existingFolders.put(path, subFolder.getId().getUniqueId());

					findAllSubFolders(service, subFolder.getId(), path, existingFolders);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds an id-to-path map of the folders under the message folder root. The service argument
	 * is replaced by one built on a newly acquired app token, so every call costs a token request.
	 * Top-level folders named Calendar, Contacts or Yammer Root are skipped. Every other folder is
	 * stored by its name and its subtree is added by findAllSubFoldersList. Errors return the
	 * partial map.
	 */
	private Map<String, String> getExistingFolders(ExchangeService service, String userMail, boolean inplace) {
		EWSAppSetting appSetting = utilService.getEwsAppSettingDetail(1);

		String token = getEWSAccesToken(appSetting);

		logger.debug(userMail + "...got-ewstoken....");
		service = getAuthenticatedService(token, userMail);

		Map<String, String> folderMap = new HashMap<>();
		try {

			inplace = false;

			if (inplace) {
				folderMap = addInPlaceArchiveFolders(service, userMail);
			}

			FolderView folderView = new FolderView(100);

			FolderId folderIds = new FolderId(WellKnownFolderName.MsgFolderRoot, new Mailbox(userMail));
			folderView.setTraversal(FolderTraversal.Deep);
			// The search uses a fresh FolderView with the default shallow traversal, so only
			// direct children of the root are returned here. Deeper levels come from the recursive
			// walk.
			FindFoldersResults findFolders = service.findFolders(folderIds, new FolderView(Integer.MAX_VALUE));

			for (Folder folder : findFolders.getFolders()) {

				String folderName = folder.getDisplayName();
				if (!(folderName.equalsIgnoreCase("Calendar")) && !(folderName.equalsIgnoreCase("Contacts")) && !(folderName.equalsIgnoreCase("Yammer Root"))) {
					if (folder.getParentFolderId() != null) {
						String parentName = folderMap.get(folder.getParentFolderId().getUniqueId());
						if (!StringUtils.isEmpty(parentName)) {
							folderName = parentName + "/" + folderName;
						}

					}
					folderMap.put(folder.getId().getUniqueId(), folderName);
					findAllSubFoldersList(service, folder.getId(), folderName, folderMap);

				}

			}
		} catch (ServiceLocalException ee) {
			ee.printStackTrace();

			logger.error("....error in getting existing folders...." + ee.getMessage());

		} catch (Exception e) {

			e.printStackTrace();
			logger.error(userMail + "... ERRORR...... " + e.getMessage());

		}
		return folderMap;
	}

	/**
	 * Gets an app-only token for the Exchange Online resource through ADAL's client-credentials
	 * flow, waiting at most 30 seconds. A failure or a timeout returns ''. Because the method is
	 * static and synchronized, token requests from all threads run one at a time. The two-thread
	 * executor behind the context is shut down after every call.
	 */
	public static synchronized String getEWSAccesToken(EWSAppSetting ewsAppSetting) {
		String accessToken = "";
		ExecutorService es = null;
		try {
			System.currentTimeMillis();
			es = Executors.newFixedThreadPool(2);
			AuthenticationContext context = new AuthenticationContext("https://login.microsoftonline.com/"
					+ ewsAppSetting.getTenantId(), false, es);
			AuthenticationCallback<AuthenticationResult> callback = new AuthenticationCallback<AuthenticationResult>() {
				@Override
				public void onSuccess(AuthenticationResult result) {
					logger.debug("received token");
				}

				@Override
				public void onFailure(Throwable exc) {
					throw new RuntimeException(exc);
				}
			};
			logger.debug("requesting token");
			Future<AuthenticationResult> future = context.acquireToken("https://outlook.office365.com",
					new ClientCredential(ewsAppSetting.getClientId(), ewsAppSetting.getClientSecretKey()), callback);
			AuthenticationResult result = future.get(30L, TimeUnit.SECONDS);
			accessToken = result.getAccessToken();
		} catch (Exception e) {
			logger.error("... ERRORR...... " + e.getMessage());
		} finally {
			if (es != null) {
				es.shutdown();
			}
		}
		return accessToken;
	}
	
   
	
	/**
	 * Sets up an EWS client for the Exchange 2010 SP2 schema at the Exchange Online endpoint. It
	 * sends the bearer token and the X-AnchorMailbox header and impersonates senderAddr by
	 * principal name. Returns null if setup throws.
	 */
	public static ExchangeService getAuthenticatedService(String token, String senderAddr) {
		ExchangeService service = null;

		try {
			service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);

			service.getHttpHeaders().put("Authorization", "Bearer " + token);
			service.getHttpHeaders().put("X-AnchorMailbox", senderAddr);
			service.setUrl(new URI("https://outlook.office365.com/EWS/Exchange.asmx"));
			service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, senderAddr));
		} catch (Exception e) {
			logger.error("... ERRORR...... " + e.getMessage());
		}

		return service;
	}
	
	/**
	 * Works with the given service and map instead of fetching new ones. Each missing segment is
	 * created under the root or under its parent's id, and the id-to-path map is reloaded after
	 * each creation so the next segment can find its parent. There is no pause after a creation,
	 * and errors are only logged.
	 */
	private void createFoldersInMail(ExchangeService service, Map<String, String> existingFolders, String exiFolder,
			String userMail) {
		Path pathsp = Paths.get(exiFolder);
		String[] paths = StreamSupport.stream(pathsp.spliterator(), false).map(Path::toString).toArray(String[]::new);
		String checkPath = "";
		boolean isParent = false;
		
		for(String folPath : paths) {
			System.out.println("..... aaa .... " + folPath);
			if(!StringUtils.isEmpty(checkPath)) {
				checkPath = checkPath + "/" + folPath;
			}else {
				checkPath = folPath;
				isParent = true;
			}
			boolean pathExists = existingFolders.containsValue(checkPath);
			logger.debug(checkPath + ".....pathexists.... "+pathExists);
			if(!pathExists) {
				try {
					if(isParent) {
						Folder folder = new Folder(service);
						folder.setDisplayName(checkPath.replaceAll("/", ""));
						Mailbox userMailboxObj = new Mailbox(userMail);
						FolderId parentId = new FolderId(WellKnownFolderName.MsgFolderRoot, userMailboxObj);
						service.createFolder(folder, parentId);
					}else {
						String parentpath = checkPath.substring(0,checkPath.lastIndexOf('/'));
						String child = checkPath.substring(checkPath.lastIndexOf('/'));
						System.out.println(parentpath +"..." +child);
						Folder folder = new Folder(service);
						folder.setDisplayName(child.replaceAll("/", ""));
						FolderId parentId = new FolderId();
						String keyFromValue = getKeyFromValue(existingFolders, parentpath);
						parentId.setUniqueId(keyFromValue);
						service.createFolder(folder, parentId);
					}
					
					existingFolders = new HashMap<>();
					existingFolders = getExistingFolders(service, userMail, false);
				} catch (Exception e1) {
					logger.error("... ERRORR...... " + e1.getMessage());
				}

			}
			isParent = false;
		}
	}
	
	/**
	 * A reverse lookup by linear scan: returns the first key whose value equals the given value,
	 * or null. If several keys share that value, which one is returned depends on the map's
	 * iteration order. Every value in the map must be non-null.
	 */
	public static String getKeyFromValue(Map<String, String> folderMap, Object value) {
		for (String key : folderMap.keySet()) {
			if (folderMap.get(key).equals(value)) {
				return key;
			}
		}
		return null;// not found
	}
	
	/**
	 * Recursively adds every subfolder of parentFolderId as id mapped to 'parentPath/name', with
	 * leading slashes trimmed; for example, parent 'Inbox' and child 'Old' give 'Inbox/Old'.
	 * Unlike the archive walk, no names are filtered. An error at one level is printed and ends
	 * only that branch.
	 */
	private static void findAllSubFoldersList(ExchangeService service, FolderId parentFolderId, String parentPath,
			Map<String, String> existingFolders) {
		try {

			FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));

			for (Folder subFolder : foundFolders) {
				String path = parentPath + "/" + subFolder.getDisplayName();
				for (int i = 0; i < 15; i++) {

					if (path.startsWith("/")) {
						path = path.replaceFirst("/", "");

					}

				}

				existingFolders.put(subFolder.getId().getUniqueId(), path);
				findAllSubFoldersList(service, subFolder.getId(), path, existingFolders);

			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return;

	}

	
	@RequestMapping(value = "/cloud/{cloudName}/restore/od/", method = RequestMethod.GET)
	public void inPlaceRestoreForOnedrive(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		// Restores one backed-up item into the device's OneDrive or SharePoint site, in place or
		// into mailFoldPath. An item whose backup image has an empty storage place is restored
		// from the getFileFromPG data; other items are restored from cloud storage. For
		// SharePoint, a '.url' link at the original location is deleted afterwards when the policy
		// enables links and the item returns to its own folder.
		logger.debug(" ... start of/cloud/{cloudName}/restore/od/  ....");
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String token = request.getHeader("token");
			String usrName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");

			Boolean status = getAuthToken(cloudName, cloudId, token, response, usrName, azrToken);
			if (!status)
				return;

			boolean isSync = false;
			String isSyncFlag = request.getParameter("isSync");
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			RestoreEventsElement restoreEventsElement = new RestoreEventsElement();
			
			String loginUserName = request.getParameter("loginUserName");
			String attachName = request.getParameter("attachName");
			
			if (!StringUtils.isEmpty(loginUserName)) {
				loginUserName = decodeBase64UTFString(loginUserName);
			}
			String userName = downloadFileTO.getUserName();
			logger.debug(attachName + "...loginUserName..." + loginUserName + 
			"...." + userName);
			String mailFoldPath = request.getParameter("mailFoldPath");
			if (!StringUtils.isEmpty(mailFoldPath)) {
				mailFoldPath = decodeBase64UTFString(mailFoldPath);
			}
			String backupId = request.getParameter("backupID");
			logger.debug(userName + "...backupID....." + backupId);
			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(400);
			}

			String deviceUUID = request.getParameter("deviceUUID");
			if (StringUtils.isEmpty(deviceUUID)) {
				deviceUUID = request.getHeader("deviceUUID");
			}
			
			User user = null;
			user = utilService.getUserInfoByName(1, userName);
			logger.debug(mailFoldPath +"....user..... " + user.getUserName());
			BackupFile backupFile = downloadService.getBackupFileForId(cloudId, userName, backupId);
			if (backupFile == null) {
				logger.error(".... mail does not exists.... ");
				response.setStatus(507);
				return;
			}
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);

			BackUpImage bkpImage = utilService.getBackupImageFile(cloudId, backupId, device);
			String orgDevicePath = bkpImage.getDevicePath();
			// The backup file takes the item id recorded on the image before it is passed to the
			// restore service.
			backupFile.setOdItemId(bkpImage.getOdItemId());
			
			String drivUserName = device.getUserName();
			String path = backupFile.getFilePath();
		
			
			logger.debug(mailFoldPath +"....user..... " + user.getUserName());
			// Without mailFoldPath, the restore is marked in place and goes back into the
			// backed-up path.
			if (!StringUtils.isEmpty(mailFoldPath)) {
				path = mailFoldPath;
			} else {
				restoreEventsElement.setInPlaceRestore(true);
			}
			logger.debug(path +"....userafterpath..... " + user.getUserName());
			// Normalisation example: 'Files/Docs/' loses its first 'Files', becoming '/Docs/', and
			// then its trailing slash, giving '/Docs'. A leading '//' is reduced to '/'.
			path = path.replaceFirst("Files", "");

			if (path.startsWith("//")) {
				path = path.replaceFirst("/", "");

			}

			if (path.endsWith("/")) {
				path = path.substring(0, path.lastIndexOf("/"));

			}
			logger.debug(path +"....userafterpath1..... " + user.getUserName());
			String destPath = path;

			OfficeBackupPolicy officeBackupPolicy = utilService.getOfficeBackupPolicyForUser(cloudId,
					device.getUserName(), device.getDeviceType());
			
			// Only ONEDRIVE and SHAREPOINT OS types are handled. For any other type, only the
			// lookups above run and nothing is restored.
			if(device.getOsType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())) {
					
					if (bkpImage != null && StringUtils.isEmpty(bkpImage.getStoragePlace())) {
					FileInfo fileInfo = downloadService.getFileFromPG(cloudId, userName, backupFile.getId().toString());
					logger.debug("..... file is in pg....." + path);
					syncDownloadService.inPlaceRestoreForOndriveFromPg(cloud, backupFile, fileInfo, path,
							drivUserName, officeBackupPolicy, false, true, token);
				} else {
					logger.debug("..... file is in cloud....." + path);
					syncDownloadService.inPlaceRestoreForOndriveFromCloud(cloud, backupFile, path,
							drivUserName, officeBackupPolicy, false, true);
				}
				
				FileElement fileElement = new FileElement();
				fileElement.setFileCompletePath(path);
				
				restoreEventsElement.setDestinationDeviceUUID(device.getDeviceUUID());
				fileElement.setFileName(orgDevicePath + "/" + backupFile.getFileName());
				restoreEventsElement.setFileElement(fileElement);
				restoreEventsElement.setDestinationPath(destPath);
				String actionOnUser = constructActionOnUser(device, device, restoreEventsElement, true);
				logger.debug(destPath + "...od restore...." + path);
				utilService.saveStatisticToDatabase(cloud.getCloudId(), cloudName, "initiated restore for", loginUserName,
						actionOnUser, "Portal", System.currentTimeMillis(), 92);
			}else if(device.getOsType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
				// customPath is given a leading slash so that the '/<library>' prefix test below
				// can match.
				String customPath = "/"+path;
				String siteId = user.getSiteId();
				
				 List<String> listIds = new ArrayList<String>();
				 Map<String, String> listMap = new HashMap<String, String>();
				 String listId = "";
				 String listNameForFileRestore = "";
				 boolean singleFileRestore = true;
				 
				com.microsoft.graph.models.Drive drive = null;
				try {

					 // Errors while listing libraries are only logged, and listId may then stay
					 // empty for the drive lookup below.
					 ListCollectionPage listCollectionPage = Graph.getInstance().getGraphClient().sites(siteId)
							.lists().buildRequest().get();
					 java.util.List<com.microsoft.graph.models.List> currentListPageVal = null;
					ListCollectionRequestBuilder nextListPage = listCollectionPage
							.getNextPage();

					do {
						currentListPageVal = listCollectionPage.getCurrentPage();
						for (com.microsoft.graph.models.List list : listCollectionPage.getCurrentPage()) {
							if (!"documentLibrary".equals(list.list.template))
								continue;

							listIds.add(list.id);		
							listMap.put(list.id, list.name);
							if (customPath.startsWith("//")) {
								customPath = customPath.replaceFirst("/", "");
							}
							logger.debug(customPath +"%%%%"+list.name + "....list.."+list.displayName+".."+list.id);
							// Example: customPath '/Documents/Reports' with library 'Documents'
							// selects that library and leaves '/Reports'. The search stops at the
							// first match, and the outer loop stops once listId is set.
							if(customPath.startsWith("/"+list.name) || customPath.equals(list.name)) {
								listId = list.id;
								logger.debug(".....listrestore...."+customPath);
								customPath = customPath.replaceFirst("/"+list.name, "");
								logger.debug(".....listrestore12...."+customPath);
								break;
							}
						}

						nextListPage = listCollectionPage.getNextPage();
						if (nextListPage != null) {
							listCollectionPage = nextListPage.buildRequest().get();
						}
					} while (StringUtils.isEmpty(listId) && currentListPageVal.size() > 0
							&& nextListPage != null && listCollectionPage != null && nextListPage != null);

				} catch (Exception e) {
					e.printStackTrace();
					logger.debug("..error..." + e.getMessage());
				}
				
				logger.debug(listId + "...beforecustompath..."+customPath);
				// The remaining folder path is made relative, HTML-unescaped, switched to forward
				// slashes, and has doubled slashes collapsed, so '/Reports//Q' becomes
				// 'Reports/Q'.
				if (customPath.startsWith("/")) {
					customPath = customPath.substring(1);
				}
				logger.debug("...beforecustompath1..."+customPath);
				customPath = StringEscapeUtils.unescapeHtml3(customPath);
				customPath = FilenameUtils.separatorsToUnix(customPath);
				customPath = customPath.replaceAll("//", "/");
				logger.debug("...beforecustompath2..."+customPath);


				// The library's drive id is needed later to address the link file.
				drive = Graph.getInstance().getGraphClient().sites(siteId).lists(listId).drive()
						.buildRequest().get();

				boolean filerestored = false;
				if (bkpImage != null && StringUtils.isEmpty(bkpImage.getStoragePlace())) {
					String restoreFolder = "";
					restoreFolder = backupFile.getFileName();
					FileInfo fileInfo = downloadService.getFileFromPG(cloudId, userName, backupFile.getId().toString());
					logger.debug("..... file is in pg....." + path);
					filerestored = syncDownloadService.inPlaceRestoreForSPFromPg(cloud, backupFile, fileInfo, customPath,
							loginUserName, siteId, listId, singleFileRestore, true, false, restoreFolder);
					
				} else {
					String restoreFolder = "";
					restoreFolder = backupFile.getFileName();
					logger.debug("..... file is in cloud....." + path);
					filerestored = syncDownloadService.inPlaceRestoreForSPFromCloud(cloud, backupFile, customPath,
							loginUserName, siteId, listId, singleFileRestore, true, false, restoreFolder);
				}
				
				if (filerestored) {
					
					// delete the .url link left at the original location
					
						
						if (officeBackupPolicy != null && officeBackupPolicy.isCreateLinkEnabled()) {
							
							String deletepath = "";
							String fileUrl = "";
							String driveId = drive.id;
							String customUrlVal = "";
							boolean samFolderRest =false;
							// A backup path of exactly 'Files' means the item was at the library
							// root. Its link is then addressed under root/children, and the
							// restore counts as a same-folder restore.
							if(backupFile.getFilePath().equalsIgnoreCase("Files")) {
								deletepath = backupFile.getFileName();
								deletepath = deletepath.replaceFirst("Shared Documents", "");
								deletepath = deletepath.replaceFirst("/Shared Documents", "");
								
								fileUrl = 
										"https://graph.microsoft.com/v1.0/drives/" + driveId+"/root/children/" + deletepath+".url/content";
								customUrlVal = "/drives/" + driveId + "/root/children/" + deletepath;
								samFolderRest = true;
							}else {
								// Otherwise the folder path, with 'Files/', 'Shared Documents' and
								// the library name removed, is compared with the restore path.
								// Only equal paths count as restoring into the original folder.
								String folderPath = backupFile.getFilePath().replaceAll("Files/", "");
								deletepath = folderPath +"/"+backupFile.getFileName();
								deletepath = deletepath.replaceFirst("Shared Documents", "");
								deletepath = deletepath.replaceFirst("/Shared Documents", "");
								fileUrl = 
										"https://graph.microsoft.com/v1.0/drives/" + driveId+"/root:/" + deletepath+".url:/content";
								customUrlVal = "/drives/" + driveId + "/root:/" + deletepath;
								
								folderPath = folderPath.replaceFirst("Shared Documents", "");
								folderPath = folderPath.replaceFirst("/Shared Documents", "");
								
								com.microsoft.graph.models.List listObj = Graph.getInstance().getGraphClient().sites(siteId)
										.lists(listId).buildRequest().get();
								
								if(listObj !=null) {
									folderPath = folderPath.replaceFirst(listObj.name, "");
								}
								logger.debug("....testval..."+folderPath+"....." + customPath);
								if(customPath.startsWith("/")) {
									customPath = customPath.replaceFirst("/", "");
								}
								if(folderPath.startsWith("/")) {
									folderPath = folderPath.replaceFirst("/", "");
								}
								if(folderPath.equalsIgnoreCase(customPath))
								{
									samFolderRest = true;
								}
								
							}
							
							boolean deleteOrgLink = true;
							logger.debug(deleteOrgLink +"...delete...fileurl...."+fileUrl);
							logger.debug(samFolderRest +"...pathforrestore..."+customPath+"...."+deletepath);
							DriveItem item =null;
							try {
								com.microsoft.graph.models.List listObj = Graph.getInstance().getGraphClient().sites(siteId)
										.lists(listId).buildRequest().get();
								if(listObj!=null) {
									logger.debug(deletepath +".....list name...."+listObj.name);
									deletepath =  deletepath.replaceFirst(listObj.name, "");
									if(deletepath.startsWith("/")) {
										deletepath = deletepath.replaceFirst("/", "");
									}
									customUrlVal =  customUrlVal.replaceFirst("/" + listObj.name, "");
									logger.debug(".....list name after...."+deletepath);
								}
								
								// Only a same-folder restore removes the link. The '<path>.url'
								// item is looked up through the C2C client and deleted by id. The
								// restored item is then looked up, and when it is found the stored
								// item id is updated for the backup.
								if(samFolderRest) {
									item = C2CGraphClient.getInstance().getGraphClient().customRequest("/drives/"+driveId+"/root:/"+deletepath+".url",DriveItem.class).buildRequest().get();
									if(item!=null && deleteOrgLink) {
										logger.debug(customUrlVal +"....file exists...."+item.id);
										deleteFile(driveId, item.id);
										
										customUrlVal = customUrlVal.replaceFirst("Shared Documents", "");
										customUrlVal = customUrlVal.replaceFirst("/Shared Documents", "");
										logger.debug("...customurlpath...."+customUrlVal);
										item =Graph.getInstance().getGraphClient().customRequest(customUrlVal,DriveItem.class).buildRequest().get();
										if(item!=null) {
											logger.debug(customUrlVal +".....itemnotnull...."+String.valueOf(backupFile.getBackupId()));
											utilService.updateOdItemId(1, backupFile.getBackupId(), backupFile.getOdItemId(),device.getDestCollection());
										}else {
											logger.debug(".....itemnotnull...."+customUrlVal);
										}
									}
								}
								
							}catch (GraphServiceException ee) {
								// A GraphServiceException here, such as a missing link item, is
								// logged and does not fail the restore.
								logger.debug("....item not found..." + ee.getResponseCode());
							}
							
						}
					
				}
				
				// The statistic is built as in the OneDrive branch: the normalised path as the
				// complete path, the original device path plus the file name as the file name, and
				// cpSavings true.
				FileElement fileElement = new FileElement();
				fileElement.setFileCompletePath(path);
				restoreEventsElement.setDestinationDeviceUUID(device.getDeviceUUID());
				fileElement.setFileName(orgDevicePath + "/" + backupFile.getFileName());
				restoreEventsElement.setFileElement(fileElement);
				restoreEventsElement.setDestinationPath(destPath);
				String actionOnUser = constructActionOnUser(device, device, restoreEventsElement, true);
				logger.debug(destPath + "...od restore...." + path);
				utilService.saveStatisticToDatabase(cloud.getCloudId(), cloudName, "initiated restore for", loginUserName,
						actionOnUser, "Portal", System.currentTimeMillis(), 92);
				// 200 is set only in the SharePoint branch. The OneDrive branch keeps whatever
				// status was set earlier, including the 400 from a missing isSync.
				response.setStatus(200);
			}
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("..... UNALBE TO INITIATE A RESTORE .... " + e.getMessage());
			response.setStatus(500);
		}

		logger.debug(" ... end of /cloud/{cloudName}/restore/od/   ....");

	}
	

	/**
	 * Deletes a drive item with a raw OkHttp DELETE on Graph's items endpoint and returns the HTTP
	 * status code. Graph answers 204 on success. The method returns 0 when the call throws. The
	 * response is closed so its connection is freed.
	 */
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
		// Converts the epoch-millisecond start and end parameters into ISO-8601 UTC instants cut
		// to whole seconds, so a trailing 999 ms is dropped. It then asks UploadService for the
		// destination device's restore points. The device must exist. A non-numeric time makes
		// Long.parseLong throw out of the handler.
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

		// Triggers a backup for the owner of the device; the device must exist. A missing user
		// answers 500 with no body. Otherwise the empty RuleExecutionResult created here is
		// returned with 200.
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
		// After the usual token check, returns the storage information that UploadService reports
		// for the cloud.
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
		// The productType header picks the device type for each user: 'Exchange' gives OUTLOOK,
		// 'Sharepoint' gives SHAREPOINT and 'Odb' gives ONEDRIVE, all ignoring case. Any other
		// value leaves the device null, so the first user throws and the whole request is answered
		// with 500.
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
			// For each name, a restore event flagged with setMsRestore is saved, with the user's
			// device as both source and destination. Events already saved for earlier names are
			// kept when a later name fails.
			for (String username : payload.getUsernamesToRestore()) {
				logger.debug("Triggering restore for: " + username);
				User user = utilService.getUserInfoByName(cloudId, username);

				// The acting user is read again on each iteration from the same request parameter.
				// It defaults to 'admin' when missing.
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

				utilService.saveRestoreEvents(cloudId, restoreEventsElement, username, device.getDeviceType());

				if (user == null) {
					logger.warn("User not found: " + username);
					continue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("..... UNALBE TO INITIATE A RESTORE .... " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return ResponseEntity.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).body(null);
		}

		return ResponseEntity.status(200).body(null);
	}
	
	@GetMapping(value = "/cloud/{cloudName}/api/msstorage/billing/")
	public ResponseEntity<?> addBilling(HttpServletRequest request, HttpServletResponse response) {
		// Registers the billing tenant id from MSAppSetting with UploadService when one is
		// configured. The token is checked here with validToken, and only when
		// PCHelperConstant.isValidateAuthToken() is true. A missing or empty tenant id still
		// answers 200 with no body.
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
