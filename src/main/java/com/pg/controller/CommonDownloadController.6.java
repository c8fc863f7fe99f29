package com.pg.controller;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.SiteGetAllSitesCollectionPage;
import com.microsoft.graph.requests.SiteGetAllSitesCollectionRequestBuilder;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import com.pg.element.SiteElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.service.UtilService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import okhttp3.Request;
import org.apache.commons.collections.CollectionUtils;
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
public class CommonDownloadController extends BaseController{
	private static Logger logger = LogManager.getLogger(CommonDownloadController.class);
	
	@Autowired
	private UtilService utilService;
	
	
	@RequestMapping(value = "/cloud/{cloudName}/createSites/", method = RequestMethod.GET)
	public ModelAndView createLatestSites(@PathVariable(value = "cloudName") String pathCloudName,	HttpServletRequest request,	HttpServletResponse response) {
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
					if(!site.webUrl.contains("sites/")) {
						continue;
					}
					logger.debug(site.name+"....insidennn..."+site.displayName+"...s"+site.description);
					String siteName = site.name;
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
	        	if(restoreEventsElement.getFileElement().getFileCompletePath().isEmpty()) {
	        		stringBuilder.append(restoreEventsElement.getFileElement().getFileName());
	        	}else {
	        		stringBuilder.append(decodeBase64UTFString(restoreEventsElement.getFileElement().getFileCompletePath()));
	        	}
	        	stringBuilder.append( "]");
	        } else {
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
					if (restoreEventsElement.getRestoreDataBefore()!=0) {
						Date date = new Date(restoreEventsElement.getRestoreDataBefore());
						stringBuilder.append("[Restore Before: ").append(date + "]");
					}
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
				writeDataToStreamForPg(response, fileName, loginUserName);
				response.setContentType("application/octet-stream");
				
				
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
		InputStream fifTemp = new FileInputStream(file);
		byte[] b = new byte[4096];
		int buff;
		while ((buff = fifTemp.read(b)) != -1) {
			response.getOutputStream().write(b, 0, buff);
			response.getOutputStream().flush();
		}
		fifTemp.close();

		logger.debug("...finished file" + fileName);
	}

	
	
}
