package com.pg.controller;

import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.element.FileElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class CommonDownloadController extends BaseController {
	private static Logger logger = LogManager.getLogger(CommonDownloadController.class);

	@Autowired
	private UtilService utilService;
	@Autowired
	private DownloadService downloadService;
	@Autowired
	private SyncDownloadService syncDownloadService;


	private String ewsToken = null;


	@RequestMapping(value = "/cloud/{cloudName}/restore/mail/attach/", method = RequestMethod.GET)
	public void inPlaceRestoreForMailWithAttachments(@PathVariable("cloudName") String cloudName,
													 HttpServletRequest request,
													 HttpServletResponse response) {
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
			BackUpImage bkpImage = utilService.getBackupImageFile(cloudId, backupId, device);

			String userMail = user.getEmailId();

			String mailUserName = userMail;


			Map<String, String> existingFolders = new HashMap<>();

			String path = bkpImage.getDevicePath();
			String orgPath = bkpImage.getDevicePath();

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

			try {
				String exiFolder = orgPath;
				// Keep creating/looking up the target folder until its id is known
				do {
					try {

						EWSAppSetting appSetting = utilService.getEwsAppSettingDetail(cloudId);


						getEWSAccesToken(appSetting, false);
						String token = ewsToken;
						logger.debug(mailUserName + "...got-ewstoken....");

						service = getAuthenticatedService(token, mailUserName);


						existingFolders = getExistingFolders(service, mailUserName, false);

						idForFolder = getKeyFromValue(existingFolders, exiFolder);

						if (StringUtils.isEmpty(idForFolder)) {

							logger.debug("....create folder....." + exiFolder);

							createFoldersInMail(service, existingFolders, exiFolder, mailUserName, false);


							existingFolders = new HashMap<>();
							existingFolders = getExistingFolders(service, mailUserName, false);
							idForFolder = getKeyFromValue(existingFolders, exiFolder);


						}

					} catch (Exception e) {
						logger.error("....unable to create folder so retry....");
						createFoldersInMail(service, existingFolders, exiFolder, mailUserName, false);
						existingFolders = new HashMap<>();
						existingFolders = getExistingFolders(service, mailUserName, false);
						idForFolder = getKeyFromValue(existingFolders, exiFolder);

					}

					logger.debug(exiFolder + "... exist id exists .. " + idForFolder);
				} while (StringUtils.isEmpty(idForFolder));
			} catch (Exception e) {
				createFoldersInMail(service, existingFolders, path, mailUserName);
				existingFolders = new HashMap<>();
				existingFolders = getExistingFolders(service, mailUserName, false);
				idForFolder = getKeyFromValue(existingFolders, path);

			}

			logger.debug(backupFile.getFilePath() + "... exist id exists  .. " + idForFolder);


			OfficeBackupPolicy officeBackupPolicy = utilService.getOfficeBackupPolicyForUser(cloudId, device.getUserName(),
					device.getDeviceType());

			String userId = getUserId(mailUserName);


			syncDownloadService.inPlaceRestoreAttachmentForExchangeFromCloud(cloud, userName, mailUserName, backupFile,
					idForFolder, device.getDestCollection(), false, userId, false, officeBackupPolicy,
					bkpImage.getOdItemId(), true, true, mailFoldPath,pathChanged);

			logger.debug(mailFoldPath + "...oditemid.... " + bkpImage.getId().toString());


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
		logger.debug("..... aaa-exiFolder.... " + exiFolder);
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
					Thread.sleep(20000);

				} catch (Exception e1) {
					e1.printStackTrace();

					if (e1.getMessage().contains("The remote server returned an error: (401)Unauthorized")) {
						getEWSAccesToken(appSetting, true);
						token = ewsToken;

						service = getAuthenticatedService(token, userMail);
					}

					logger.error("... ERRORR...... " + e1.getMessage());

				}

			}
			isParent = false;

		}

	}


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
		userId = userFound.id;

		return userId;
	}

	private static Map<String, String> addInPlaceArchiveFolders(ExchangeService service, String userMail) {
		Map<String, String> existingFolders = new HashedMap();

		Mailbox userMailbox = new Mailbox(userMail);
		String uniqId = "";
		try {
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
}
