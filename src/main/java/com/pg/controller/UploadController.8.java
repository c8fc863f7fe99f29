package com.pg.controller;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class UploadController extends BaseController{
	private static Logger logger = LogManager.getLogger(UploadController.class);
	@Autowired
	private UploadService uploadService;
	
	@Autowired
	private UtilService utilService;
	
	private Cloud cloud = null;

	
	private boolean isFullBackupEnabled(Map<String, String> headerMap) {
		boolean isFullBackup = false;
		String fullBackup = headerMap.get("isFullBackup");
		if(!StringUtils.isEmpty(fullBackup)) {
			isFullBackup = java.lang.Boolean.parseBoolean(fullBackup);
		}
		return isFullBackup;
	}
	
	@RequestMapping(value = "/upload/files/rebkp", method = RequestMethod.POST)
	public void reuploadMultiPartFiles(HttpServletRequest request,
			HttpServletResponse httpResponse) {
		reuploadMultiPartFilesNew(request, httpResponse);
	}
	
	@RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/upload/files/rebkp", method = RequestMethod.POST)
	public void reUploadMultiPartFiles(HttpServletRequest request, HttpServletResponse httpResponse) {
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
	
		if(!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
			return;
		}
		reuploadMultiPartFilesNew(request, httpResponse);
	}
	
	private void reuploadMultiPartFilesNew(HttpServletRequest request,
			HttpServletResponse httpResponse) {
		logger.debug("Start reuploadMultiPartFiles file DEBUG.........");
		String boundary = "--PARABLUEOF";
		byte [] bryBytes = boundary.getBytes();
		String batchId = "";
		InputStream in = null;
		Map<String, String> headerMap = null;
		int response = 0;
		try {
			in = new BufferedInputStream(request.getInputStream(), 10240);
			MultipartStream multipartStream = new MultipartStream(in,bryBytes,4096);
			boolean nextPart = multipartStream.skipPreamble();
			
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
		
			if(!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
				return;
			}
			
			logger.debug(" nextpart ...... "+nextPart +"<<<<<<<<<");
			int i = 1;
			while(nextPart) {
				String header = multipartStream.readHeaders();
				logger.debug(header+" header:"+i);
			 	headerMap = parseHeader(header);
				httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response = reupload(headerMap, multipartStream, httpResponse, i);
				logger.debug("Upload response code#####....."+response);
				
				nextPart = multipartStream.readBoundary();
				i++;
			} 
		}catch (IOException e){
			closeInputStreamIfExists(request);
			logger.trace("" + e);
			logger.error(batchId + ".....IOException While Uploading Multipart Files :" + e.getMessage());
		} catch (Exception e) {
			closeInputStreamIfExists(request);
			logger.trace("" + e);
			logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
			
		} 
		logger.debug("End multipart file.........DEBUG");
	
	}

	
	private int reupload(Map<String, String> headerMap , MultipartStream multipartStream,HttpServletResponse httpResponse, int uploadCount)	{
		String backupId = "";
		String cloudName = "";
		String batchId = "";
		ByteArrayOutputStream restoreFileOutput = new ByteArrayOutputStream();
		try {
			Cloud cloud = utilService.getCloud(1);
			String deviceUUID = headerMap.get("deviceUUID");
			final Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
			if(device == null) {
				httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				logger.error("...Invalid device......"+ deviceUUID);
				return 500;
			}
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
			if(cloud!= null) {
				bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
			}
			String fileSizeInString = headerMap.get("file-size");
			String chunkFilechecksum= headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			batchId = headerMap.get("backupBatchId");
			String isChunkOfAFile = "false";
			String checkSum = headerMap.get("fileMD5");
			String md5 = checkSum;
			String isCompressed = headerMap.get("isCompressed");
			isCompressed = "true";
			String isNormalFile = "true";
			long fileSize= Long.parseLong(headerMap.get("file-size"));
			if(headerMap.get("isAChunkFile")!=null)
				isChunkOfAFile =headerMap.get("isAChunkFile");
			if(headerMap.get("isNormalFile")!=null)
				isNormalFile= headerMap.get("isNormalFile");
			 
			logger.debug("##batch id >>>>"+batchId);
			List<String> list = getChunkNames(headerMap);
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if(isMachineStorageReached) {
				httpResponse.setStatus(507);
					logger.error(bluKryptElement.getUserName()+" User Storage limit reached ..... ");
					return 507;
			}
			cloudName = bluKryptElement.getCloudName();
			String orgChunkName = "";
			if(java.lang.Boolean.parseBoolean(isNormalFile))
				orgChunkName = checkSum;
			else if(java.lang.Boolean.parseBoolean(isChunkOfAFile))
				orgChunkName = chunkFileName;
			else
				orgChunkName = "chunkHeader";
			// the part body is Base64 encoded
			multipartStream.readBodyData(restoreFileOutput);
			ByteArrayInputStream in = new ByteArrayInputStream(restoreFileOutput.toByteArray());
			InputStream inputStream = new Base64InputStream(in, false);
			restoreFileOutput.flush();
			restoreFileOutput.close();			

			getFsPath(md5);
			String indexPath = "";
			if(java.lang.Boolean.parseBoolean(isChunkOfAFile) || java.lang.Boolean.parseBoolean(isNormalFile))
			{
				ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement,
						chunkFilechecksum, chunkFileName, checkSum, list);
				
				String osType = headerMap.get("osType");
				checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream, chunkFileElement, osType, indexPath, batchId);
				
			}
			else
			{
				// the body holds the comma separated list of chunk names
				if(inputStream != null)
				{
					list.clear();					
					StringWriter writer = new StringWriter();
					IOUtils.copy(inputStream, writer);
					String chunkList = writer.toString();
					list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
					checkSum = MD5Generator.generateMD5OfString(chunkList);
					headerMap.put("fileMD5", checkSum);					
				} 
			}

			if(java.lang.Boolean.parseBoolean(isChunkOfAFile))
			{
				logger.debug("##batch id >>>>"+batchId+" $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
				
				closeInputStreamAndDelTempFile(inputStream);
								
				return HttpServletResponse.SC_OK;
			}
			backupId = headerMap.get("backupId");
			httpResponse.setStatus(HttpServletResponse.SC_OK);
			if(StringUtils.isEmpty(backupId)) {
				
				closeInputStreamAndDelTempFile(inputStream);
				logger.error(" Backup id is empty.............");
				return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			}
			
			if(CollectionUtils.isEmpty(list)) {
				logger.debug("##batch id >>>>"+batchId+" List is empty sooo adding md5checksum"+checkSum);
				list.add(checkSum);
			}
			if(!StringUtils.isEmpty(backupId)) {
				FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, list);
				fileInfo.setSize(fileSize);
				if(!StringUtils.isEmpty(headerMap.get("JobId"))) {
					fileInfo.setServerBackupJobId(headerMap.get("JobId"));
				}
				fileInfo.setRebackupFile(true);
				boolean uploadSucess = saveToInterimDbForRebkp(fileInfo, cloud, batchId, bluKryptElement, chunkFilechecksum, isCompressed, list, device);
				if(uploadSucess){
					String gateWayName = headerMap.get("gatewayName");
					if(!StringUtils.isEmpty(gateWayName)) {
						utilService.updateGatewayInBackupImage(backupId, gateWayName);
					}
					uploadService.deleteFileInfoFromReBackup(cloudName, new ObjectId(backupId));
					
				}else {
					uploadService.removeBackupFile(cloud.getCloudId(), backupId, device.getDestCollection());
					httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					closeInputStreamAndDelTempFile(inputStream);
					return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				}
				httpResponse.setStatus(HttpServletResponse.SC_OK);
				logger.debug("##batch id >>>>"+batchId+" End of uploading multi part file...........");
			}
			
			
			closeInputStreamAndDelTempFile(inputStream);
			
		} catch (UncategorizedJmsException e) {			
			logger.error("##batch id >>>>"+batchId+" JMSException connection refused exception backup upload ....... "+backupId);
			logger.trace("" + e); 
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		} catch (Exception e) {
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);		
			logger.trace("" + e);
			logger.error(" Exception While Uploading :" + e.getMessage());
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		} 
				
		return HttpServletResponse.SC_OK;
	}
	
	private void deleteTmpChunkFilesIfAnyException1(String batchId) {
		String path = PCHelperConstant.getMntTempChunkPath()+batchId;
		File deletePath = new File(path);
		if(deletePath.exists()) {			
			try {
				FileUtils.forceDelete(deletePath);
				FileUtils.deleteDirectory(deletePath);
			} catch (IOException e1) {
				logger.debug(" unable to delete ... "+e1);
				logger.error(" unable to delete ... "+deletePath.getName()+"....."+deletePath.getPath()+"  ...  "+ e1.getMessage());
			}
		}
	}
	
	private void sendWarningMail(Map<String, String> headerMap, double userStorageQuata, String deviceName) {
		HttpPost httpPost = null;
		CloseableHttpResponse response = null;
		try {
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/"
					+ bluKryptElement.getCloudName() + "/mail";
			CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
			 httpPost = new HttpPost(url);
			// set headers
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("isInternalCall", "true");
			int cloudId =1;
			String cloudName = bluKryptElement.getCloudName();
			
			String token = generateToken(cloudId, cloudName);
			if(token != null &&  !token.isBlank())
				httpPost.setHeader("token", token);
			
			// create data json body.
			JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy", bluKryptElement.getUserName());
			emailDetails.put("action", "backup-limit-reached");
			emailDetails.put("actionOn", bluKryptElement.getUserName());
			emailDetails.put("deviceName", deviceName);
			emailDetails.put("customMailMessage", String.valueOf(userStorageQuata));
			emailDetails.put("toAdmins", true);
			
			StringEntity params = new StringEntity(emailDetails.toString());
			httpPost.setEntity(params);
			// get http response
			 response = httpclient.execute(httpPost);
			logger.debug("Send mail result status code :",response);
		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}
	}
	
	private boolean saveToInterimDb(FileInfo fileInfo, String cloudName, FileUploadDetailsElement fileDetailsElement, 
			String batchId, BluKryptElement bluKryptElement, String chunkFilechecksum, String isCompressed, 
			List<String> list, boolean isContentChunk) throws Exception {
		String deviceUUID = fileInfo.getDeviceUUID();
		List<String> orgChunks = list;
		if (!StringUtils.isEmpty(isCompressed)) {
			fileInfo.setCompressed(java.lang.Boolean.valueOf(isCompressed));
		}
		fileInfo.setBatchId(batchId);
		
		String chunkPath = getUploadFilePath(deviceUUID, cloudName, batchId);
		List<String> destChunkNames = moveFilesFromTmpPath(deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId, orgChunks, chunkPath, isContentChunk);

		boolean isTomcatRunning = true;
		if (MemoryStore.get("isTomcatRunning") != null) {
			isTomcatRunning = (java.lang.Boolean) MemoryStore.get("isTomcatRunning");
		}
		logger.debug("........Is tomcat running........." + isTomcatRunning);
		if (!isTomcatRunning) {
			return false;
		}

		fileInfo.getChunkFiles().clear();
		fileInfo.getChunkFiles().addAll(destChunkNames);
		
		if (!StringUtils.isEmpty(chunkFilechecksum)) {
			List<String> resChunkList = getBackupIdAppendedToChunks(destChunkNames, fileInfo.getId());
			fileInfo.getChunkFiles().clear();
			fileInfo.getChunkFiles().addAll(resChunkList);
		}
		fileInfo.setGatewayName(bluKryptElement.getGatewayName());

		if(!bluKryptElement.getIsSync()) {
			updateStorageUtilization(cloudName, fileDetailsElement, batchId, destChunkNames, deviceUUID);
			fileInfo.setReducePGSize(true);
		}		
		fileInfo.setSync(bluKryptElement.getIsSync());
		return uploadService.saveFileInfo(cloudName, bluKryptElement.getUserName(), fileInfo);
	}

	private void updateStorageUtilization(String cloudName, FileUploadDetailsElement fileDetailsElement, String batchId, List<String> list, String deviceUUID) {
		long pgChunkSize = 0;
		if(!CollectionUtils.isEmpty(list)) {
			String chunkFolderPath = getUploadFilePath(deviceUUID, cloudName, batchId);
			chunkFolderPath = chunkFolderPath+GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			for(String chunkName : list) {
				File file;
				try {
					file = new File(chunkFolderPath+chunkName).getAbsoluteFile();
					long fileSize = file.length();
					logger.debug(chunkName+".....filename and size1..... "+fileSize+"...filesize kb ..."+(fileSize/1024));
					
					pgChunkSize = pgChunkSize+(fileSize/1024);
				}catch (Exception e) {
					logger.debug(".......Exception...."+e.getMessage());
				}
			}
		}
		logger.debug("..................total pgChunkSizeInKB............"+pgChunkSize);
		utilService.updateStorageUtilized(1, deviceUUID, fileDetailsElement.getFileSize(), 
				fileDetailsElement.getLatestVersionSize(), pgChunkSize);	
	}
	
	
	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/upload/demoFile", method = RequestMethod.POST)
	public void uploadBackUpFile1(@PathVariable("cloudName") String cloudName1,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug(".....$$$$$$$$$$........Called new api upload/demoFile");
		ServletInputStream inputStream = null;
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
		
			if(!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}
			File tempFilePath = new File("/zallavia/temp.tmp");
			if (tempFilePath.exists()) {
				tempFilePath.delete();
			}
			tempFilePath.createNewFile();

			logger.debug("before read.....$$$$$$$$$$......" + System.currentTimeMillis());

			inputStream = request.getInputStream();
			logger.debug("after read.....$$$$$$$$$$......" + System.currentTimeMillis());
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (inputStream != null) {
				copyInputStreamToFile(inputStream, tempFilePath, md);
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.trace("" + e);
					logger.error("Exception :", e.getMessage());
				}
			}
			try {
				response.getOutputStream().flush();
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.trace("" + e);
				logger.error("Exception :", e.getMessage());
			}

		}

	}
	
	private static void copyInputStreamToFile(InputStream inputStream, File file, MessageDigest md) throws IOException {

		logger.debug("before write......" + System.currentTimeMillis());
		try (OutputStream outputStream = new FileOutputStream(file)) {
			int read = -1;
			byte[] bytes = new byte[4096];
			read = inputStream.read(bytes);
			logger.debug("........." + read);
			while (read != -1) {
				outputStream.write(bytes, 0, read);
				md.update(bytes, 0, read);
				read = inputStream.read(bytes);
			}
		}
		logger.debug("after write......" + System.currentTimeMillis());
	}
}
