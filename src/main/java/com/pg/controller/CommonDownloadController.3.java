package com.pg.controller;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.TodoTaskList;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.TodoTaskListCollectionPage;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.exception.ParacloudBackupException;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import com.pg.sync.service.impl.SyncDownloadServiceImpl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import okhttp3.Request;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CommonDownloadController extends BaseController {

	private static Logger logger = LogManager.getLogger(CommonDownloadController.class);

	

	@Autowired
	private UtilService utilService;

	@Autowired
	private DownloadService downloadService;

	@Autowired
	private SyncDownloadService syncDownloadService;
	
	private byte[] backupFileDownloadPhotoForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
			String cloudName) {
		return downloadService.downloadContactsPhotoForPortal(downloadFileTO, cloud, cloudName,"");
	}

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

    protected String encodeUTFBase64(String input) {
        try {
            return Base64.encodeBase64String(input.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.debug("UnsupportedEncodingException", e);
        }
        return input;
    }
	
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
			
			if(!getAuthToken(cloudName, cloudId, token, response,userName,azrToken)) {
				return;
			}
			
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

			String  zipFileName = downloadFileTO.getFileName() + ".zip";
			String encodedFileName = URLEncoder.encode(zipFileName, StandardCharsets.UTF_8.toString());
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
			response.addHeader("loggedinUserName", loginUserName);

			if (!StringUtils.isEmpty(downloadFileTO.getDeviceUUID())) {
				
				Device device = utilService.getDeviceForUUID(cloud.getCloudId(),downloadFileTO.getDeviceUUID());
				if (device != null) {
					assetName = device.getDeviceName();
				}
			}
			
			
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
			boolean isPathInsideMC  = syncDownloadService.isPathInsideMC(cloud.getCloudId(), (downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName()) );
			
			logger.debug(loginUserName + "...audit history added...." + isPathInsideMC);
			if(isPathInsideMC) {
				String mcName = syncDownloadService.getMCName((downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName()));
				saveAuditHistoryMC(downloadFileTO, loginUserName, cloud, mcName, action, actionType);
				
			}else {
				
				saveAuditHistory(downloadFileTO.getFilePath(), downloadFileTO.getFileName(), loginUserName, cloud, action,
						actionType, assetName);
			}
		

		} catch (Exception e) {
			logger.error("error trying to download folder... e={}", e);
			response.setStatus(500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		logger.debug(" end of  download file  Completed for portal ....");
	}
	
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
	

	public void setSyncDownloadService(SyncDownloadServiceImpl syncDownloadService) {
		this.syncDownloadService = syncDownloadService;
	}
	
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
	
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/mail/folders/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getMailFolders(@PathVariable("cloudName") String cloudName1,@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request,
			HttpServletResponse response) {
		String cloudName = cloudName1;
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		String folderpath = request.getHeader("folderpath");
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
			User userObj = utilService.getUserInfoByName(1,device.getUserName());
			logger.debug(".... trying to get folders..... " + device.getUserName());
			GraphServiceClient<okhttp3.Request> graphClient = Graph.getInstance().getGraphClient();
			String emailId = userObj.getEmailId();
			com.microsoft.graph.models.User userFound = null;
			List<Option> requestOptions = new ArrayList<>();
			if(emailId.contains("&#39;")) {
				emailId = emailId.replace("&#39;", "\'");
			}
			String safeEmail = emailId
					.replace("'", "''"); logger.debug(safeEmail + ".... trying to get folders..... " + device.getUserName());
			String query = "userPrincipalName eq '" + safeEmail + "' or mail eq '" + safeEmail + "'";
			requestOptions.add(new QueryOption("$filter", query));
		
		
			UserCollectionPage iUserCollectionPage = graphClient
				    .users()
				    .buildRequest(requestOptions).top(1)
				    .get();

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
			OfficeBackupPolicy officeBackupPolicy = utilService.getOfficeBackupPolicyForUser(cloudId, device.getUserName(), device.getDeviceType());
			boolean taskEnabled = false;
			if(officeBackupPolicy != null && officeBackupPolicy.isTasksEnabled()) {
				taskEnabled = true;
			}
			
			String userId = userFound.id;
				if (StringUtils.isEmpty(folderpath)) {
				logger.debug(device.getUserName() + "....emptypath...." + taskEnabled);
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

	

	

}
