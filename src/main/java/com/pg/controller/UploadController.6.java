package com.pg.controller;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.SearchIndex;
import com.pg.domain.BackupFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.ChunkableUploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class UploadController extends BaseController{

	private static Logger logger =  LogManager.getLogger(UploadController.class);
	
	@Autowired	
	private UploadService uploadService;	
	@Autowired	
	private ChunkableUploadService chunkableUploadService;	
	@Autowired	
	private UtilService utilService;
	private Cloud cloud = null;
	private List<String> getEntropy(List<String> entropyOp, String entropyParam, InputStream inputStream, String isChunkOfAFile,String isCompressed,ChunkFileElement chunkFileElement) throws IOException{
		try {
			
			String inputFile = PCHelperConstant.getMntTempChunkPath()+chunkFileElement.getDeviceUUID()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+
					entropyParam+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+chunkFileElement.getFileName();
			String outputFile = PCHelperConstant.getMntTempChunkPath()+chunkFileElement.getDeviceUUID()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+
					entropyParam+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+chunkFileElement.getFileName()+
					"uncompressed"; 
					
			if(!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isCompressed)){
				logger.debug("..........inputFile....."+inputFile);
				String exePath = PCHelperConstant.getZallaviaFolderBasePath()+"/RWdetection/source_oct/ent";
				File ff = new File(exePath);
				logger.debug(".........exePath exists......"+ff.exists());
				entropyOp = validateRwDetection1(entropyOp, inputFile, exePath);
				logger.debug("..............."+entropyOp.size());
			}else{
				InputStream compressedStream = new GZIPInputStream(inputStream);
				
				logger.debug("..........after compressedStream....."+outputFile);
				File opFile = new File(outputFile);

				MessageDigest md = MessageDigest.getInstance("MD5");

				copyInputStreamToFile(compressedStream, opFile, md);
				logger.debug("..........inputFile....."+outputFile);
				String exePath = PCHelperConstant.getZallaviaFolderBasePath()+"/RWdetection/source_oct/ent";
				File ff = new File(exePath);
				logger.debug(".........exePath exists......"+ff.exists());
				entropyOp = validateRwDetection1(entropyOp, outputFile, exePath);
				logger.debug(opFile.length()+".........entropyOp size......"+entropyOp.size());

				if(opFile.exists()){opFile.delete();}
			}
			return entropyOp;
		} catch (Exception e) {
			logger.error("....error...."+e.getMessage());
			e.printStackTrace();
			return entropyOp;
		}
	}

	private void createContentChunkAndSave(Map<String, String> headerMap,String chunkFilechecksum,boolean isContentPresent,String cloudName) {
		String missingChunk = headerMap.get("missing-chunk");
		boolean isUpdate = isMissingChunkPart(missingChunk);
		String chunkFileName = headerMap.get("chunkFileName");
		String batchId = headerMap.get("backupBatchId");
		String filenameHash = headerMap.get("tableNameHash");
		if(!isUpdate){
			logger.debug("before checking content file" + filenameHash);
			ContentChunkFile contentChunkFile = uploadService.getContentChunkFileInfo(filenameHash, chunkFileName,cloudName);
			logger.debug("after checking content file" + contentChunkFile);
			if (contentChunkFile != null) {
				logger.debug("Content chunk file already exists.." + contentChunkFile.getFileName());
				logger.debug("Content chunk already present and data not present so return");
				return;
			}
		}
		ContentChunkFile contentChunkfile = new ContentChunkFile();
		contentChunkfile.setChunkFound(false);
		contentChunkfile.setContentPresent(isContentPresent);
		contentChunkfile.setFileName(chunkFileName);
		contentChunkfile.setMd5(chunkFilechecksum);
		contentChunkfile.setUserName(headerMap.get("userName"));
		if(!chunkFilechecksum.equalsIgnoreCase("endoffile")){
			contentChunkfile.setOffset(headerMap.get("offset") != null ? Long.valueOf(headerMap.get("offset")) : 0L);
			contentChunkfile.setSize(headerMap.get("endOffset") != null ? Long.valueOf(headerMap.get("endOffset")) : 0L);
		}else{
			contentChunkfile.setFileName("endoffile");
		}

		if (isContentPresent) {
			String deviceUUID = headerMap.get("deviceUUID");
			String uploadFilePath = getUploadFilePath(deviceUUID,cloudName,batchId);
			String destPath = uploadFilePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR	+ chunkFileName;
			int dedupCount = 1;
			while (new File(destPath).exists()) {
				printLogs("file is exist in destination path>>>>>>: " + destPath,PCHelperConstant.isBrevityLogging());
				destPath = uploadFilePath+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR+ chunkFileName + "_" + dedupCount;
				dedupCount++;
			}
			contentChunkfile.setfSPath(destPath);
		}
		
		logger.debug("before saving content chunk isupdate:" + isUpdate);

		saveToContentChunkTable(filenameHash, "",contentChunkfile, isUpdate);
	}

	private void saveToContentChunkTable(String fileName, String cloudName,ContentChunkFile contentChunkfile, boolean isUpdate) {
		uploadService.saveContentChunkFileInfo(cloudName, fileName, contentChunkfile, isUpdate);		
	}
	
	private static boolean checkForExtensions(String fileName,List<InclusionFilter> inclusionFilters,String filterType) {
		boolean allow = false;
		if(CollectionUtils.isEmpty(inclusionFilters)){
			return true;
		}
		HashSet<String> filterExclusionExtensions = new HashSet<>();
		HashSet<String> filterInclusionExtensions = new HashSet<>();
		HashSet<String> defaultFilterExclusionExtensions = new HashSet<>();
		if(!StringUtils.isEmpty(PCHelperConstant.getSearchExclusionExtName())){
			String[] extensions = PCHelperConstant.getSearchExclusionExtName().split(",");
			for (String ext : extensions) {
				ext = ext.toLowerCase();
				defaultFilterExclusionExtensions.add(ext);
			}
		}
		for (InclusionFilter inclusionFilter : inclusionFilters) {
			if(inclusionFilter != null && !StringUtils.isEmpty(filterType) && filterType.equalsIgnoreCase("exclusion")){
				String[] extensions = inclusionFilter.getExtensionName().split(",");
				for (String ext : extensions) {
					ext = ext.toLowerCase();
					filterExclusionExtensions.add(ext);
				}
			}else{
				String[] extensions = inclusionFilter.getExtensionName().split(",");
				for (String ext : extensions) {
					ext = ext.toLowerCase();
					filterInclusionExtensions.add(ext);
				}
			}
		}
		
		if (defaultFilterExclusionExtensions.size() > 0 && defaultFilterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
			logger.error("... ext added in default exclusion list...");
			return false;
		}else{
			boolean allowAllextensions = filterInclusionExtensions.contains("all");
			if(allowAllextensions){
				return true;
			}
			if(filterExclusionExtensions.size() > 0 && !filterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))){
				allow = true;
			}else if(filterInclusionExtensions.size() > 0 && filterInclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
				allow = true;
			}
		}
		
		return allow;
	}
	
	public static String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {
		return PCHelperConstant.getPropertyFileValueParacloudMountPoint()+cloudName+ "/f/";
	}
	
	protected SearchIndex formSearchIndex(int cloudId, BluKryptElement bluKryptElement , ObjectId consId, String fsPath, ObjectId deviceId, boolean isFileUnderMC) {
		SearchIndex searchIndex = new SearchIndex();
		searchIndex.setCloudId(cloudId);
		searchIndex.setConsolidatedImageId(consId);
		searchIndex.setPresent(true);
		searchIndex.setCloudName(bluKryptElement.getCloudName());
		searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
		searchIndex.setFileName(bluKryptElement.getFileName());
		searchIndex.setFolder(false);
		searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
		searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
		searchIndex.setFsPath(fsPath);
		if(isFileUnderMC){
			searchIndex.setMiniCloud(true);
		}else{
			searchIndex.setMiniCloud(false);
		}
		searchIndex.setUserName(bluKryptElement.getUserName());
		searchIndex.setStatus("ACTIVE");
		if(bluKryptElement.getIsSync()){
			searchIndex.setSync(true);
		}else{
			searchIndex.setBackup(true);
		}
		if(!bluKryptElement.getIsSync()){
			searchIndex.setDeviceUUID(bluKryptElement.getDeviceUUID());
			searchIndex.setDeviceId(deviceId);
		}
		return searchIndex;
	}

	public static String getFsPath(String md5){
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		String baseFolder = sdfDate.format(date)+GeneralHelperConstant.CLOUD_PATH_SEPARATOR + String.valueOf(date.getTime());
		String fileName = md5;
		return baseFolder + fileName;
	}

	private boolean saveToInterimDbForRebkp(FileInfo fileInfo,Cloud cloud, String batchId , BluKryptElement bluKryptElement , String chunkFilechecksum,String isCompressed, List<String> list,Device device) throws Exception {
		
		String deviceUUID = fileInfo.getDeviceUUID();
		List<String> orgChunks = list;
		
		if(!StringUtils.isEmpty(isCompressed)){
			fileInfo.setCompressed(Boolean.valueOf(isCompressed));
		}
		fileInfo.setBatchId(batchId);
		String chunkPath = getUploadFilePath(deviceUUID, cloud.getCloudName(),batchId);
		
		List<String> destChunkNames = moveFilesFromTmpPath( deviceUUID+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId, orgChunks,chunkPath, false);
		boolean isTomcatRunning = true;
		if (MemoryStore.get("isTomcatRunning") != null) {
			isTomcatRunning = (boolean) MemoryStore.get("isTomcatRunning");
		}
		logger.debug("........Is tomcat running........." + isTomcatRunning);
		if(!isTomcatRunning){return false;}
		fileInfo.getChunkFiles().clear();
		fileInfo.getChunkFiles().addAll(destChunkNames);
		// For PG specific
		if(!StringUtils.isEmpty(chunkFilechecksum)){
			List<String> resChunkList = getBackupIdAppendedToChunks(destChunkNames,fileInfo.getId());
			fileInfo.getChunkFiles().clear();
			fileInfo.getChunkFiles().addAll(resChunkList);
		}// PG Ends here
		
		fileInfo.setGatewayName(bluKryptElement.getGatewayName());
		fileInfo.setReducePGSize(false);
		boolean sucess = updateSizeForRebackup(fileInfo,cloud,device,deviceUUID);		
		if(sucess){
			return uploadService.saveFileInfo(cloud.getCloudName(),bluKryptElement.getUserName(), fileInfo);
		}else{
			return true;
		}
	}

	private boolean updateSizeForRebackup(FileInfo fileInfo, Cloud cloud, Device device, String deviceUUID) {
		boolean sucess = false;
		logger.debug("...........Latest changes..........");
		if(fileInfo != null && !StringUtils.isEmpty(fileInfo.getId())){
			BackUpImage backupImage = uploadService.getBkpFileByIdAndDevice(cloud.getCloudId(),new org.bson.types.ObjectId(fileInfo.getId()),device);
			if(backupImage == null){
				List<BackUpImage> versions = uploadService.getVersions(cloud.getCloudId(),cloud.getCloudName(),fileInfo.getFileName(),fileInfo.getFilePath(),device);
				Optional<BackUpImage> bkpImages = versions.stream().filter(bkpFile -> bkpFile.getStatus().equalsIgnoreCase(bkpFile.getStatus())).findFirst();
				if(bkpImages.isPresent()){
					backupImage = bkpImages.get();
				}
			}
			if(backupImage != null){
				fileInfo.setId(backupImage.getId().toString());
				sucess = true;
				if(backupImage.getSize() != 0){
					long privBkpImageSize = backupImage.getSize();
					long filesizeInKB = (long) Math.ceil(fileInfo.getSize() / 1024.0);
					logger.debug("...filesizeInKB..." + filesizeInKB + "...privBkpImageSize..." + privBkpImageSize);
					if(filesizeInKB != backupImage.getSize()){
						backupImage.setSize(filesizeInKB);
						backupImage.setSizeInBytes(fileInfo.getSize());
						logger.debug("..updated size in bytes...");
						uploadService.saveImageToBackUp(cloud.getCloudId(),backupImage,device);
						long deltaChangeInSize = filesizeInKB - privBkpImageSize;
						utilService.updateStorageUtilized(1, deviceUUID, deltaChangeInSize,deltaChangeInSize,null);
					}
				}
			}else{
				logger.debug("...bkpImage not found..." + fileInfo.getId()+"..." + device.getDeviceUUID());
			}
		}
		return sucess;
	}

	private String getBluKryptBackupType(String gatewayHeader) {
		String gatewayType = (String) Optional.ofNullable(gatewayHeader).orElse("-Both");
		if ("Incremental".equalsIgnoreCase(gatewayType)) {
			gatewayType = "-INCRE";
			logger.debug("Set Gateway Type INCRE");
		} else if ("Full".equalsIgnoreCase(gatewayType)) {
			logger.debug("Set Gateway Type FULL ..Recived : "+ gatewayType);
			gatewayType = "-FULL";
		} else {
			gatewayType = "-Both";
		}
		return gatewayType;
	}

	private String getUploadFilePath(String deviceUUID,String cloudName,String batchId) {
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)+ deviceUUID;
		if(!StringUtils.isEmpty(batchId)){
			deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)+ deviceUUID +GeneralHelperConstant.CLOUD_PATH_SEPARATOR+ batchId;
		}		
		return deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
	}

	private void checkNThrottleAndUploadFileV2(String cloudName,String gatewayName, InputStream inputStream,ChunkFileElement chunkFileElement,String osType,String indexPath, String batchId) throws InterruptedException {		
		chunkableUploadService.uploadChunkableFileToBackUp(cloudName,inputStream, null,chunkFileElement,osType,false,indexPath,batchId,false);
	}

	private boolean checkMachineStorage(String fileSizeInString) {
		File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		long incomingFileSize = Long.parseLong(fileSizeInString);
		long availableSpaceInServer = file.getFreeSpace();

		logger.debug("Total space for this machine.."+ file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace()+"incoming File Size:"+incomingFileSize);
		if (availableSpaceInServer - incomingFileSize <= 0) {
			logger.debug("Space in server is exceeded........");
			return true;
		}
		return false;
	}
	
	@RequestMapping(value = "/delete/file", method = RequestMethod.GET)
	public void deleteFile(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Entering BlukryptBuilder deleteFile  ");
		
		BackupFile backupFile = null;
		try {
			String cloudName = request.getParameter("cloudName");
			String userName = request.getParameter("userName");
			String gatewayName = request.getParameter("gatewayName");
			String backupId = request.getParameter("backupId");
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			if(!getAuthToken(cloudName, cloudId, token, response,userName, azrToken)){return;}		
			if(StringUtils.isEmpty(backupId)){
				response.setStatus(400);
				return;
			}
			backupFile = uploadService.getBackupFile(userName,cloudName,backupId,gatewayName);
			if(backupFile==null){
				response.setStatus(400);
				return;
			}
			uploadService.deleteBackupFile(userName, cloudName,backupId,gatewayName);
			response.setStatus(200);
		} catch (Exception e) {
			response.setStatus(500);
			logger.error("@@@@ Error while trying to delete files  "+e); 
		}
	}	

	@RequestMapping(value = "/ping/", method = RequestMethod.GET)
	public void pingCloud(HttpServletRequest request, HttpServletResponse response) {
		try{
			printLogs(	"%&%&%&%&%&%&%&%&%&%&%& pcb thread count:"+ Thread.getAllStackTraces().size(),PCHelperConstant.isBrevityLogging());
		}catch (Exception e) {
			logger.debug(""+e);
			logger.error(""+e.getCause());
			e.printStackTrace();
		}
		response.setStatus(200);
	}	
	
	@RequestMapping(value = "/confirm/handshake", method = RequestMethod.GET)
	public void handshake(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Entering /confirm/handshake ");
		try{
			String deviceUUID = request.getHeader("deviceUUID");
			int cloudId = 1;
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			Cloud cloud = utilService.getCloud(1);
			cloud.getCloudName();
			request.getHeader("token");
			String userName = request.getHeader("userName");
			if(StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if(device == null){
				response.setStatus(400);
				logger.error("...Invalid device......" +deviceUUID);
				return;
			}
			boolean isFullBackup = isDeviceFullBackup(cloudId, deviceUUID);
			String gatewayHeader = request.getHeader("gatewayType");
			String gatewayType = getBluKryptBackupType(gatewayHeader);
			updateInterruptedBackup(cloudId, deviceUUID);
			boolean isBackupAllowed = isBackupAllowed(deviceUUID, gatewayType, isFullBackup);
			if(isBackupAllowed){
				response.setStatus(200);
			}else{
				response.setStatus(502);
				logger.error(" PG OVERLOAD limit reached ..... ");
			}
		}catch (Exception e) {
			logger.error("..error trying to handshake .... "+e.getMessage());
			logger.trace(""+e);
			response.setStatus(502);
		}
	}	
		
}
