package com.pg.controller;
import com.zallavia.helper.clamavhelper.CheckClamAV;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.element.PackElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class UploadController extends BaseController {
	private static Logger logger = LogManager.getLogger(UploadController.class);

	@Autowired
	private UploadService uploadService;
	
	@Autowired
	private UtilService utilService;

	private long getStorageFromPack(List<PackElement> packList){
		
		long policyStorageSizeAllowed=0;
		for(PackElement pack:packList){
			if(!pack.isSubscriptionActive()){
				continue;
			}
			policyStorageSizeAllowed= policyStorageSizeAllowed+pack.getStorageSize();
			
			List<PackElement> addons=pack.getAddons();
			if(addons!=null&&addons.size()>0){
				for(PackElement addon:addons){
					if(addon.isSubscriptionActive()){
						policyStorageSizeAllowed= policyStorageSizeAllowed+addon.getStorageSize();
					}	
				}
			}
			break;
		}
		
		return policyStorageSizeAllowed;
		
	}
	private long getTheadsModifiedValDiff() {
		long existValue = 0;
		if(MemoryStore.get("threadsCountModified") != null) {
			existValue = (long)MemoryStore.get("threadsCountModified");
		}
		long diff = System.currentTimeMillis() - existValue;
		return diff;
	}
	private int upload(Map<String, String> headerMap,
			MultipartStream multipartStream, HttpServletResponse httpResponse,
			Cloud cloud, Device device,List<BackupFile> failedList,List<String> entropyOp, AtomicLong numberOfFilesInfected,BackupPolicy backupPolicy, SyncPolicy syncPolicy) {
		
		String backupId = "";
		String cloudName = "";
		String batchId = "";
		ByteArrayOutputStream restoreFileOutput = new ByteArrayOutputStream();
		boolean clientDedupEnabled = false;
		FileInfo fileInfo = null;
		InputStream inputStream = null;
		InputStream inputStream1 = null;
		boolean isEncrypted =false;
		boolean isSearchEnabled = false;
		boolean isSync = false;
		Boolean isrwLicenseEnabled = isLicenseEnabled(cloud,"RW License Allowed");
		
		try {
			int cloudId = cloud.getCloudId();
			String deviceUUID = headerMap.get("deviceUUID");
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			String orgChunkName;
			batchId = headerMap.get("backupBatchId");
			String isChunkOfAFile = "false";
			String md5 = headerMap.get("fileMD5");
			String checkSum = md5;
			String isCompressed = headerMap.get("isCompressed");
			
			isCompressed = "true";
			String isNormalFile = "true";
			if (headerMap.get("isAChunkFile") != null) {
				isChunkOfAFile = headerMap.get("isAChunkFile");
			}

			if (headerMap.get("isNormalFile") != null) {
				isNormalFile = headerMap.get("isNormalFile");
			}

			logger.debug("##batch id >>>>" + batchId);

			List<String> list = getChunkNames(headerMap);
			
			cloudName = bluKryptElement.getCloudName();
			if (Boolean.parseBoolean(isNormalFile)) {
				orgChunkName = checkSum;
			} else if (Boolean.parseBoolean(isChunkOfAFile)) {
				orgChunkName = chunkFileName;
			} else {
				orgChunkName = "chunkHeader";
			}

			multipartStream.readBodyData(restoreFileOutput);

			ByteArrayInputStream in = new ByteArrayInputStream(
					restoreFileOutput.toByteArray());
			inputStream = new Base64InputStream(in, false);

			ByteArrayInputStream in1 = new ByteArrayInputStream(
					restoreFileOutput.toByteArray());
			inputStream1 = new Base64InputStream(in1, false);

			
		
			restoreFileOutput.flush();
			restoreFileOutput.close();

			String fsPath =  getFsPath(md5); 
			String indexPath = null;
			if(!StringUtils.isEmpty(headerMap.get("isSync"))) {
				isSync = Boolean.parseBoolean(headerMap.get("isSync"));
			}
			if(cloud.getContentSearchEnabled()==1) {
				if (!isSync) {
					if (backupPolicy != null) {
						boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),
								backupPolicy.getSearchInclusionFilter(), backupPolicy.getFilterType());
						if (backupPolicy.isContentIndexEnabled() && isFileAllowed) {
							isSearchEnabled = false;
						}
					}
				} else {
					User user = utilService.getUserInfoByName(cloudId, bluKryptElement.getUserName());
					if (user != null && syncPolicy != null) {
						boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),
								syncPolicy.getSearchInclusionFilter(), syncPolicy.getFilterType());
						if (syncPolicy.isContentIndexEnabled() && isFileAllowed) {
							isSearchEnabled = true;
						}
					}
				}
			}
			if(isSearchEnabled){
				indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName())
						+ "ZallaVia"
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			}
			if (!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isNormalFile)) {

				// the body of a chunk header is the comma separated list of chunk names
				if (inputStream != null) {
					list.clear();
					StringWriter writer = new StringWriter();
					IOUtils.copy(inputStream, writer);
					String chunkList = writer.toString();

					list = new ArrayList<String>(Arrays.asList(chunkList
							.split(",")));
					checkSum = MD5Generator.generateMD5OfString(chunkList);
					headerMap.put("fileMD5", checkSum);
					
					
				}
			} else {
				ChunkFileElement chunkFileElement = createChunkFileElement(
						deviceUUID, bluKryptElement, chunkFilechecksum,
						chunkFileName, checkSum, list);
				String osType = headerMap.get("osType");
				checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream,
						chunkFileElement, osType,indexPath,batchId);
				if(!isSync && backupPolicy!=null && isrwLicenseEnabled){
					if(backupPolicy.isRwDetectionEnabled()){
						entropyOp = getEntropy(entropyOp, batchId,
								inputStream1, isChunkOfAFile, isCompressed, chunkFileElement);
					}
				}
				
			}

			if (Boolean.parseBoolean(isChunkOfAFile)) {
				logger.debug("##batch id >>>>"
						+ batchId
						+ " $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");

				closeInputStreamAndDelTempFile(inputStream);

				return 203;
			}
			
			if(!isSync){
				if(!Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile)){
					
					String fileName = headerMap.get("file-name");
					if(backupPolicy!=null && isrwLicenseEnabled){
						if(backupPolicy.isRwDetectionEnabled() && entropyOp.size()>0){
							isEncrypted=findAvgOfEntropies(entropyOp, fileName);
						}
					}
					entropyOp.clear();
					entropyOp = new ArrayList<String>();
					logger.debug(" after finding file entropy avg ..........."+entropyOp.size());
					if(isEncrypted){
						numberOfFilesInfected.incrementAndGet();
					}

				}
			}
			logger.debug(numberOfFilesInfected+".. finally is encrypted ......"+isEncrypted);
			
			boolean isClamAVEnabled = false;
			if(isSync && isClamAVScanEnabled(cloud)) {
				User user = utilService.getUserInfoByName(cloudId, bluKryptElement.getUserName());
				if (user != null && syncPolicy != null) {
					isClamAVEnabled = syncPolicy.isEnableAVScan();
					if(!CheckClamAV.isclamAVAvaiable()) {
						logger.debug("ClamAV is not running...");
						httpResponse.setStatus(500);
						return 500;
					}
				}
			}
			if(isSync && isClamAVEnabled) {
				boolean isfileInfected = false;
				double fileSizeInMb = getSizeinMb(Long.parseLong(headerMap.get("file-size")));
			
				if(fileSizeInMb <= 4000) {

					String chunkTempFolder = PCHelperConstant.getMntTempChunkPath()
							+device.getDeviceUUID()
							+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
							+ batchId;

					File uploadSyncPath = new File(chunkTempFolder);
					checkWithin(new File(PCHelperConstant.getMntTempChunkPath() + device.getDeviceUUID()), uploadSyncPath);

					MessageDigest md = MessageDigest.getInstance("MD5");
					File[] filesList = uploadSyncPath.listFiles();
					File tempFolder = new File(uploadSyncPath.getAbsoluteFile() + "/temp");
					File tempFile = new File(tempFolder.getAbsolutePath() +"/"+bluKryptElement.getFileName());
					checkWithin(tempFolder, tempFile);

				
					createTempFile(md, filesList, tempFolder, tempFile, Boolean.parseBoolean(isNormalFile));
					isfileInfected = CheckClamAV.isFileInfected(tempFile);
					if(isfileInfected) {
						logger.error("File is infected : " + bluKryptElement.getFileName());
						addAuditHitsory(cloudName,bluKryptElement,device.getDeviceName());
						try {
							if(tempFile.exists()) {
								tempFile.delete();
							}
							for(File file : filesList) {
								if(file.isFile() && file.exists()) {
									file.delete();
								}
							}
							httpResponse.setStatus(200);
							return 200;
						}catch(Exception e) {
							logger.error("Exception while delete temp files ",e);
							return 200;
						}
					}
					try {
						if(tempFile.exists()) {
							tempFile.delete();
						}
					}catch(Exception e) {
						logger.error("Exception while delete temp files ",e);
					}
				}
			}

			logger.debug(" Before calling insert query not chunkable ...........");
			boolean isTomcatRunning = true;
			if(MemoryStore.get("isTomcatRunning") != null) {
				isTomcatRunning = (Boolean) MemoryStore.get("isTomcatRunning");
			}
			logger.debug("........Is tomcat running........."+isTomcatRunning);
			if(!isTomcatRunning) {
				httpResponse.setStatus(502);
				logger.error("..Tomcat is going to be stopped.. so not accepting backup....");
				return 502;
			}
			
			FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName,bluKryptElement.getUserName(),
					device,batchId,isEncrypted);
			backupId = fileUploadDetailsElement.getBkpId();
			if (StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
				httpResponse.setStatus(500);

				closeInputStreamAndDelTempFile(inputStream);
				return 400;
			} 
			httpResponse.setStatus(200);
		
			if ("ALREADY_EXISTS"
					.equalsIgnoreCase(fileUploadDetailsElement.getBkpId())) {
				closeInputStreamAndDelTempFile(inputStream);
				return 200;
			} 
			if (CollectionUtils.isEmpty(list)) {
			  logger.debug("##batch id >>>>"
						+ batchId
						+ " List is empty sooo adding md5checksum" + checkSum);
				list.add(checkSum);
			} 
			
			if(!StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
			backupId = fileUploadDetailsElement.getBkpId();
			
			fileInfo = getFileInfo(bluKryptElement,
					backupId, list);
			boolean isFullBackup = isFullBackupEnabled(headerMap);
				if (isFullBackup) {
					fileInfo.setFullBackup(true);
				}
			fileInfo.setRebackupFile(false);
			boolean saveSuccess = saveToInterimDb(fileInfo,
					cloudName, fileUploadDetailsElement, batchId,
					bluKryptElement, chunkFilechecksum, isCompressed, list,
					false);
			if (!saveSuccess) { 
				uploadService.removeBackupFile(cloudId,
						backupId, device.getDestCollection());
				addFailedFileList(headerMap, failedList);
				httpResponse.setStatus(500);
				closeInputStreamAndDelTempFile(inputStream);
				return 400;
			} 
			
				httpResponse.setStatus(200);
				logger.debug("##batch id >>>>"
						+ batchId + " End of uploading multi part file...........");
				
				logger.debug(".. start of adding search index...."+md5);
				bluKryptElement.setDeviceUUID(device.getDeviceUUID());
				if(isSearchEnabled) {
					boolean isFileUnderMC = false;
					if(!StringUtils.isEmpty(headerMap.get("miniCloudId"))) {
						String miniCloudId = headerMap.get("miniCloudId");
						if(!miniCloudId.isEmpty() && !miniCloudId.equalsIgnoreCase("0")) {
							isFileUnderMC = true;
						}
					}
					SearchIndex index = formSearchIndex(1, bluKryptElement,new ObjectId(backupId),fsPath,device.getId(),isFileUnderMC);
					if(!isSync) {
						index.setDeviceType(device.getDeviceType());
						index.setDeviceName(device.getDeviceName());
					}
					utilService.addFileToTable(index, bluKryptElement.getCloudName());
					logger.debug(index.getDeviceUUID()+".. end of adding search index...."+String.valueOf(index.getDeviceId()));
				}
				closeInputStreamAndDelTempFile(inputStream);
			
			} else {
				logger.error("##batch id >>>>"
						+ batchId
						+ " Unable to get backupid from EBMS .. ");
				addFailedFileList(headerMap, failedList);
				httpResponse.setStatus(500);
				closeInputStreamAndDelTempFile(inputStream);
				return 500;
			}
			return 200;
		} catch (Exception e) {
			if(device != null) {
				utilService.deleteBackupFile(cloud.getCloudId(), backupId, device);
			}
				e.printStackTrace();
			httpResponse.setStatus(500);
			logger.error(".Exception:",e);


			addFailedFileList(headerMap, failedList);
			logger.error("##batch id >>>>"
					+ batchId + " Exception While Uploading :" + e.getMessage());
		} finally {
			logger.debug("New finally for close inout stream..");
			try {
				closeInputStreamAndDelTempFile(inputStream);
			} catch (IOException e) {
				logger.error("couldn't close the input stream.."+e);
			}
		}
		return 500;
	}
	private static void checkWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Path is outside of folder " + base.getName());
		}
	}

	private boolean isClamAVScanEnabled(Cloud cl) {
		boolean isClamAVScanEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if(cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())) {
				if ("AV Scan Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
					 isClamAVScanEnabled = true;
					 break;
				}
				}
			}
		}
		logger.debug("is ClamAV Scan Enabled...."+isClamAVScanEnabled);
		return isClamAVScanEnabled;
	}
	
	private void createTempFile(MessageDigest md, File[] filesList,
			File tempFolder, File tempFile, Boolean isNormalFile) throws IOException, FileNotFoundException {
		tempFolder.mkdirs();
		if(tempFile.exists()) {
			tempFile.delete();
		}
		tempFile.createNewFile();
		for (File file : filesList) {
			if (file.isFile()) {
				logger.debug("..before write ....."+file.getAbsolutePath());
				InputStream gZIPInputStream = new FileInputStream(file) ;
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(tempFile,true);
					if (!isNormalFile) {
						gZIPInputStream = new GZIPInputStream(gZIPInputStream);
					}
					byte[] b = new byte[4096];
					int buff = -1;
					while ((buff = gZIPInputStream.read(b)) != -1 ) {
						fileOutputStream.write(b, 0, buff);
						md.update(b, 0, buff);
					}
					logger.debug("..after write ....."+file.getAbsolutePath());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					logger.debug("Exception",e);
					tempFile.delete();
				} catch (IOException e) {
					e.printStackTrace();
					logger.debug("Exception",e);
					tempFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
					logger.trace("" + e);
					logger.error("Exception While Transfering File From Stream :" + e.getMessage());
				} finally {
					IOUtils.closeQuietly(gZIPInputStream);
					fileOutputStream.close();
				}
			}
		}
	}

	private void addAuditHitsory(String cloudName,
			BluKryptElement bluKryptElement,String deviceName)
			throws UnsupportedEncodingException, IOException, ProtocolException {
		CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()
				+ "/paracloud/cloud/"
				+ cloudName
				+ "/sync/portal/upload/audit";
		logger.debug("INSIDEinsert for sync ..... " + url);
		HttpPost httpPost = new HttpPost(url);
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		entity.addTextBody("action", "ABCD",
				ContentType.TEXT_PLAIN);
		entity.addTextBody("userName",
				bluKryptElement.getUserName(), ContentType.TEXT_PLAIN);
		entity.addTextBody("fileName",
				bluKryptElement.getFileName(), ContentType.TEXT_PLAIN);
		entity.addTextBody("filePath",
				bluKryptElement.getFilePath(), ContentType.TEXT_PLAIN);
		entity.addTextBody("deviceName",deviceName);
		HttpEntity entity1 = entity.build();
		httpPost.setEntity(entity1);
		logger.debug(bluKryptElement.getFileName() + "INSIDEinsert for sync ..... "
				+ url + "  ...encodedFileName.."
				+ bluKryptElement.getFileCompletePath());
		logger.debug(bluKryptElement.getUserName() + "INSIDEinsert for sync ..... "
				+ "  ...encodedFileName..");
		httpclient.execute(httpPost);

	}
	
	 @RequestMapping(value = "/upload/files/all/contentchunk", method = RequestMethod.POST)
		public void uploadMultiPartFilesContent(HttpServletRequest request,
				HttpServletResponse httpResponse) {
		 uploadContentChunk(request,httpResponse);
		 
	 }

	
}
