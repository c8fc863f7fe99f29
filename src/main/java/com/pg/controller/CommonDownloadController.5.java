package com.pg.controller;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.ListItem;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.PstBatch;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import okhttp3.Request;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class CommonDownloadController extends BaseController{

    private static Logger logger = LogManager.getLogger(CommonDownloadController.class);
    
    
    @Autowired
    private UtilService utilService;
    @Autowired
    private DownloadService downloadService;
    
    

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
            if(!StringUtils.isEmpty(path) && !path.equalsIgnoreCase("/")) { 
                item = graphClient.customRequest("/drives/"+driveId+"/root:/" + path, DriveItem.class).buildRequest().get();                                                                                                  
                iDriveItemCollectionPage = graphClient.users(userFound.id).drive().items(item.id).children().buildRequest().get();                                          }
            else{
                iDriveItemCollectionPage = graphClient.drives(driveId).root().children().buildRequest().get();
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
            logger.error(".... error trying to get folders... ", e);
            e.printStackTrace();
        }
        return folders;
    
    }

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
            if(!StringUtils.isEmpty(path)) 
                path = path.replaceAll("Shared Documents","");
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
        
        String fullyQualifiedPath = request.getParameter("file-download-path");        
        String browserType = "";
        
        browserType = StringUtils.defaultString(request.getParameter("browser-type"));        

        try{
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
	        response.addHeader("Content-Length", String.valueOf(file.length()));
	        response.setStatus(200);
	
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
    
    private void writeDataToStream(File file,HttpServletResponse response) throws IOException  {
    	try {
    	
    		FileInputStream fis = new FileInputStream(file);
    		InputStream  fif = new BufferedInputStream(fis);
    		byte b[] = new byte[4096];
    		int buff;
    		while ((buff = fif.read(b)) != -1) {
				  response.getOutputStream().write(b, 0, buff);
				  response.getOutputStream().flush();
    		}
    		
    		fif.close();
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
            String pstName=request.getHeader("pstName");
            syncRevisionId = request.getHeader("syncRevisionId");
            boolean isrestoreDeletedFile = false;
            String restoreDeletedFileStr = request.getParameter("restoreDeletedFile");
           
            
            int cloudId = cloud.getCloudId();
            String token = request.getHeader("token");
            String azrToken = request.getHeader("azuretToken");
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
            String dowloadFile = downloadFileTO.getFileName()+".pst";
            if(!StringUtils.isEmpty(backupId)){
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
            
            if(backUpImage != null && !backUpImage.isFolder()){
            
                dowloadFile = backUpImage.getFileName()+".pst";
                downloadFileTO.setFileName(backUpImage.getFileName());
            
            }
            if(!StringUtils.isEmpty(pstName))
            	downloadFileTO.setFileName(pstName);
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
}
