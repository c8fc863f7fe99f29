package com.pg.controller;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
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
	
	public static String getKeyFromValue(Map<String, String> folderMap, Object value) {
		for (String key : folderMap.keySet()) {
			if (folderMap.get(key).equals(value)) {
				return key;
			}
		}
		return null;// not found
	}
	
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
			backupFile.setOdItemId(bkpImage.getOdItemId());
			
			String drivUserName = device.getUserName();
			String path = backupFile.getFilePath();
		
			
			logger.debug(mailFoldPath +"....user..... " + user.getUserName());
			if (!StringUtils.isEmpty(mailFoldPath)) {
				path = mailFoldPath;
			} else {
				restoreEventsElement.setInPlaceRestore(true);
			}
			logger.debug(path +"....userafterpath..... " + user.getUserName());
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
				String customPath = "/"+path;
				String siteId = user.getSiteId();
				
				 List<String> listIds = new ArrayList<String>();
				 Map<String, String> listMap = new HashMap<String, String>();
				 String listId = "";
				 String listNameForFileRestore = "";
				 boolean singleFileRestore = true;
				 
				com.microsoft.graph.models.Drive drive = null;
				try {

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
					} while (StringUtils.isEmpty(siteId) && currentListPageVal.size() > 0
							&& nextListPage != null && listCollectionPage != null && nextListPage != null);

				} catch (Exception e) {
					e.printStackTrace();
					logger.debug("..error..." + e.getMessage());
				}
				
				logger.debug(listId + "...beforecustompath..."+customPath);
				if (customPath.startsWith("/")) {
					customPath = customPath.substring(1);
				}
				logger.debug("...beforecustompath1..."+customPath);
				customPath = StringEscapeUtils.unescapeHtml3(customPath);
				customPath = FilenameUtils.separatorsToUnix(customPath);
				customPath = customPath.replaceAll("//", "/");
				logger.debug("...beforecustompath2..."+customPath);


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
							if(backupFile.getFilePath().equalsIgnoreCase("Files")) {
								deletepath = backupFile.getFileName();
								deletepath = deletepath.replaceFirst("Shared Documents", "");
								deletepath = deletepath.replaceFirst("/Shared Documents", "");
								
								fileUrl = 
										"https://graph.microsoft.com/v1.0/drives/" + driveId+"/root/children/" + deletepath+".url/content";
								customUrlVal = "/drives/" + driveId + "/root/children/" + deletepath;
								samFolderRest = true;
							}else {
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
									folderPath = folderPath.replaceFirst("/listObj.name", "");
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
									customUrlVal = customUrlVal.replaceFirst(listObj.name, "");
									customUrlVal =  customUrlVal.replaceFirst("/listObj.name", "");
									logger.debug(".....list name after...."+deletepath);
								}
								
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
								logger.debug("....item not found..." + ee.getResponseCode());
							}
							
						}
					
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
				response.setStatus(200);
			}
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("..... UNALBE TO INITIATE A RESTORE .... " + e.getMessage());
			response.setStatus(500);
		}

		logger.debug(" ... end of /cloud/{cloudName}/restore/od/   ....");

	}

}
