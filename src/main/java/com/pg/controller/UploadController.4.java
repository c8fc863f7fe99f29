package com.pg.controller;

import com.mongodb.MongoException;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.ContentChunkFile;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.BackupService;
import com.pg.service.ComponentSettingService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class UploadController extends BaseController {

	private static Logger logger = LogManager.getLogger(UploadController.class);
	@Autowired
	private UploadService uploadService;
	@Autowired
	private BackupService backupService;
	
	@Autowired
	private UtilService utilService;
	
	@Autowired
	private ComponentSettingService componentSettingService;
	
	private ExecutorService executor = null;
	
	
	
	private Cloud cloud = null;

	@RequestMapping(value = {"/versions/{versionNumber}/cloud/{cloudName}/upload/files/all/contentchunk"}, method = { RequestMethod.POST })
	public void uploadMultiPartFilesContentNew(HttpServletRequest request, HttpServletResponse httpResponse) {
		
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();
				
		final String token = request.getHeader("token");
		final String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
	    
		if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
		return;

	}
		uploadContentChunk(request, httpResponse);
	}
	
	private void uploadContentChunk(final HttpServletRequest request, HttpServletResponse httpResponse){
		logger.debug("Start multipart file DEBUG.........");
		String boundary = "--PARABLUEOF";
		byte bryBytes[] = boundary.getBytes();
		String deviceUUID = "";
		String batchId = "";
		InputStream in = null;
		
		boolean isMSPEnv = false;
		long policyStorageSizeAllowed = 0;
		Map<String, String> headerMap = null;
		int response = 0;
		long startTimeStamp = System.currentTimeMillis();
		Future<Boolean> futureTask = null;
		boolean contentChunkJobStrted = false;
		int chunkCountToVerifyIncoming = 0;
		try {
				in = new BufferedInputStream(request.getInputStream(), 10 * 1024);
				MultipartStream multipartStream = new MultipartStream(in, bryBytes, 4096);
				boolean nextPart = multipartStream.skipPreamble();
				logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
				boolean isFirstPart = false;
				int totalNoOfFiles = 0;
				long totalSize = 0;
				Cloud cloud = utilService.getCloud(1);
				isLicenseEnabled(cloud, "RW License Allowed");
				String cloudName = null;
				Device device = null;
				int cloudId = cloud.getCloudId();
				cloudName = cloud.getCloudName();
				String userName = "";
				boolean isFullBackup  = false;
				boolean anySuccessUpload = false;
				List<BackupFile> failedList = new ArrayList<>();
				long totalSizeToUpload = 0;
				String contentChunking = "false";
				String tablenameHash = null;
				String isChunkOfAFile = "false";
				boolean isChunkOfFile = false;
				String isNormalFile = "";
				String isChunkList = "true";
				BackupPolicy bkpPolicy = null;
				SyncPolicy syncPolicy = null;
				String missingChunk="";
				List<ContentChunkFile> noContentChunkFileList = new ArrayList<>();
 				cloud.getCloudName();
				 request.getHeader("token");
				String userName1 = request.getHeader("userName");
	 
				if(StringUtils.isNotEmpty(userName1)) {
					userName1=decodeBase64UTFString(userName1);
				}
				
				if(executor == null) {
					logger.debug("executor threads:" + PCHelperConstant.getNumOfThreadsToUseForContentChunkFile());
					executor = Executors.newFixedThreadPool(PCHelperConstant.getNumOfThreadsToUseForContentChunkFile());	
				}
				List<String> entropyOp = new ArrayList<>();
				AtomicLong numberOfFilesInfected = new AtomicLong(0);
				boolean isSync = false;

				//check blobfuse
				boolean isBlobFuseUnmounted = false;
				 if(PCHelperConstant.isBlobFuseEnabled()){
					isBlobFuseUnmounted = uploadService.isStopBackupBasedOnBlobFuse(cloudId,cloud);
					if (isBlobFuseUnmounted){
						httpResponse.setStatus(410);
						componentSettingService.updatePGOverloadLimitInComponentProperties(PCHelperConstant.getComponentName(), 1, "0");
						logger.debug("blobfusedModifiedTime limit reached/BlobFuseEnable is not present so stop backup:::::");
						PCHelperConstant.setPGOverloadLimit("0");
						return;
					}
				 }
				
				 while (nextPart) {
							String header = multipartStream.readHeaders();
							logger.debug(header + " header:");
							headerMap = parseHeader(header);
							tablenameHash=headerMap.get("tableNameHash");
							missingChunk=headerMap.get("missing-chunk");
							isChunkList=headerMap.get("isChunkList");
							isNormalFile=headerMap.get("isNormalFile");
							batchId = headerMap.get("backupBatchId");
							userName = headerMap.get("userName");
							
							if(headerMap.get("isAChunkFile") != null) {
								isChunkOfAFile = headerMap.get("isAChunkFile");
							}
							
							if(!StringUtils.isEmpty(headerMap.get("isSync"))){
								isSync = Boolean.parseBoolean(headerMap.get("isSync"));
							}
							
							if(MemoryStore.get("threadsCountModified") != null && !isMissingChunkPart(missingChunk) && Boolean.valueOf(isChunkOfAFile)){
								long diff = getTheadsModifiedValDiff();
								 
								if(diff <= 240000L){
									httpResponse.setStatus(502);
									logger.error("..pg overload limit changed so wait for default 4 mins...." +diff);
									return;
								}
								logger.error("..pg overload limit changed waited for 4 mins...." +diff);
								MemoryStore.delete("threadsCountModified");
								MemoryStore.delete("deviceUUIDMapInMemstore");
							}
							 
							if(chunkCountToVerifyIncoming >= PCHelperConstant.getNumOfChunksToCheckPgOverloadLimit() && !isMissingChunkPart(missingChunk) && Boolean.valueOf(isChunkOfAFile)) {
							
								chunkCountToVerifyIncoming = 0;
								logger.error(userName+"..going to check overload limit...");
								
								if(PCHelperConstant.getPGOverloadLimit() == 0) {
									httpResponse.setStatus(502);
									logger.error(userName+"...incoming set to zero... PG OVERLOAD limit reached ..... " );
									return;
								}
							}else {
								chunkCountToVerifyIncoming++;
							}
							
							if(!isFirstPart && isMissingChunkPart(missingChunk) && !contentChunkJobStrted) {
								uploadService.removeContentChunkFileByName("endoffile", tablenameHash,cloudName);
									// need to take thread from pool and add to executor
									futureTask = startContentChunkCheckJob(tablenameHash, userName,executor,futureTask,noContentChunkFileList,batchId);
									contentChunkJobStrted = true;
							}
						
							if (!isFirstPart && !isMissingChunkPart(missingChunk)) {
								
								deviceUUID = headerMap.get("deviceUUID");
								 device = utilService.getDeviceForUUID(cloudId, deviceUUID);
								if (device == null) {
									httpResponse.setStatus(400);
									logger.error(userName+"...Invalid device......" + deviceUUID);
									return;
								}
								
								 isFullBackup = isDeviceFullBackup(cloudId, deviceUUID);
								 logger.debug("valof...batchid."+batchId+"..."+("-1".equals(batchId)));
								if(StringUtils.isEmpty(batchId) || ("-1".equals(batchId))) {
									logger.debug("#$#$... batchid -1... " + batchId +  "...device..."+deviceUUID);
									httpResponse.setStatus(502);
									logger.error(" PG OVERLOAD limit reached ..... " );
									return;
								}

								contentChunking = headerMap.get("content-chunking");
								if(StringUtils.isNotEmpty(contentChunking) && contentChunking.equalsIgnoreCase("true")) {
									logger.debug(contentChunking + " iscontentChunking:::::::::");
									if(!contentChunkJobStrted) {
										deleteTablenChunkEntriesIfExistsWithSameHash(tablenameHash); //delete if previous documents remains with same hash
										futureTask = startContentChunkCheckJob(tablenameHash, userName,executor,futureTask,noContentChunkFileList,batchId);
										contentChunkJobStrted = true;
									}
								}
								
								isFirstPart = true;
							}
							
							User user = utilService.getUserInfoByName(cloudId, userName);
							BackupBatch backupBatch = utilService.getBackupBatchById(cloudId, batchId);
					
							logger.debug(isFirstPart + " isFirstPart:::::::::");
							if (isFirstPart) {
								if(isODBEnabled(cloud.getCloudCustomisableDetails())) {
									if(user != null && !user.isBackupTargetAssigned()) {
										logger.debug(".....backupTargetAssigned is false so return..." + userName);
										httpResponse.setStatus(543);
										return;
									}
								}
									
								if(!isSync) {
									bkpPolicy = uploadService.getBackupPolicyForUser(cloudId, headerMap.get("userName"));
								}

								if(isSync) {
									syncPolicy = utilService.getSyncPolicy(cloudId, user.getSyncPolicyName());
								}
							}

									backupBatch = utilService.getBackupBatchById(cloudId, batchId);
									if (backupBatch != null && StringUtils.isNotEmpty(backupBatch.getErrorCode())
											&& (backupBatch.getErrorCode().equals("1207") || backupBatch.getErrorCode().equals("1992")
													|| backupBatch.getErrorCode().equals("1209")
													|| backupBatch.getErrorCode().equals("1208"))) {

										if (backupBatch.getErrorCode().equals("1207") || backupBatch.getErrorCode().equals("1209")) {
											httpResponse.setStatus(429);
										} else {
											httpResponse.setStatus(428);
										}
										if (in != null) {
											in.close();
										}
										return;
									}

							boolean s = Boolean.valueOf(isChunkOfAFile) && !isMissingChunkPart(missingChunk);
							
							if(Boolean.valueOf(isNormalFile) || s) {
								
							updateDeviceMapForChunk(deviceUUID, isFullBackup);
							double fileSizeInMb = getFileSizeInMb(headerMap);
							List<CloudCustomisableDetails> cloudCustomisableDetails = utilService.getCloudLicenseDetails(cloudName);
							
							for(CloudCustomisableDetails cloudCustomisableDetail : cloudCustomisableDetails) {
								if("MSP Environment Enabled".equals(cloudCustomisableDetail.getName())) {
									isMSPEnv = true;
									break;
								}
							}
							
							logger.debug("check if it is MSP Env={}",isMSPEnv );
							
							if(isMSPEnv) {
								//Get the user and then policy of the user
								long MSPTotalStorageUsed = 0;
								String userPolicyName = user.getPolicyName();
								logger.debug("Env=MSP, user policyName={}",userPolicyName );

								BackupPolicy userBackupPolicy = null;
								List<String> policyNames = new ArrayList<String>();
								policyNames.add(userPolicyName);
								
								List<User> delegatedAdmin = utilService.getAllReadOnlyAdminsForPolicyName(cloudId, policyNames);
								if(delegatedAdmin == null || delegatedAdmin.size() == 0 || delegatedAdmin.get(0) == null) {
									logger.error("no delegated admin managing the user Policy hence not proceeding, Stopping backup!!!");
									return;
								}
								userBackupPolicy = utilService.getBackupPolicy(cloudId, delegatedAdmin.get(0).getPolicyName());
								if(userBackupPolicy.getPacks() != null && userBackupPolicy.getPacks().size()>0)
									policyStorageSizeAllowed = getStorageFromPack(userBackupPolicy.getPacks());
								logger.debug("Env=MSP, policyStorageSizeAllowed={}",policyStorageSizeAllowed);
								//here get all the deviceoverviews which are synced to this policyName
								List<DeviceBackupOverView> deviceBackupOverviewForPolicy = utilService.getDeviceBkpOverviewForPolicyName(cloudId, delegatedAdmin.get(0).getBackupPoliciesAdmin());
								logger.debug("total records of deviceBackupOverviewForPolicy={}",deviceBackupOverviewForPolicy.size());

								for(DeviceBackupOverView overview : deviceBackupOverviewForPolicy) {
									MSPTotalStorageUsed +=overview.getStorageUtilized();
								}


								logger.debug("Env=MSP, total storage used till now={}",MSPTotalStorageUsed);
								//compare this with policy size
								boolean isMSPPolicyLimitReached = false;
								isMSPPolicyLimitReached = utilService.isMSPPolicyStorageLimitReached(policyStorageSizeAllowed, fileSizeInMb, MSPTotalStorageUsed);
								if(isMSPPolicyLimitReached) {
									//set the no space available in device and dont allow backup
									httpResponse.setStatus(449);
									logger.error(userName+"Env=MSP, Server disk full for policy name={}",userPolicyName);
									return;
									
								}

							}
							
							//check user storage limit against backup limit, if exceeding that dont upload anymore and dont update the refs table
							boolean isUserStorageLimitReached;
							if (isSync) {
								isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(cloudId, fileSizeInMb, user.getUserName(), cloudName);
							} else {
								isUserStorageLimitReached = utilService.isUserStorageLimitReached(1, fileSizeInMb, user, deviceUUID);
							}
							if(isUserStorageLimitReached) {
								//set the no space available in device and dont allow backup
								httpResponse.setStatus(449);
								sendWarningMail(headerMap, utilService.userStorageLimit(cloudId,cloudName,device), device.getDeviceName());
								logger.error(userName+" User Storage limit reached ..... ");
								return;
							}
							String fileSizeInString = headerMap.get("file-size");
							//check if server disk is full before proceeding
							
							boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
							if(isMachineStorageReached) {
								//set the no space available in device and dont allow backup
								httpResponse.setStatus(507);
								logger.error(userName+"...Server disk full..." );
								return;
							}
							
							}
							
							String miniCloudId = null;
							if (Boolean.parseBoolean(isNormalFile) || s) {
								if(!StringUtils.isEmpty(headerMap.get("miniCloudId")))
								{
									miniCloudId = headerMap.get("miniCloudId");
									logger.debug("MiniCloudId in upload controller : " + miniCloudId);
								}							
								if(isSync && miniCloudId != null && !miniCloudId.equalsIgnoreCase("0"))
								{
									
									MiniCloud miniCloud = uploadService.getMiniCloudById(cloudId, miniCloudId);
									if(miniCloud != null) {
										if(!miniCloud.isAllowUpload()) {
											httpResponse.setStatus(405);
											logger.error(userName+"..minicloud upload limit reached...");
											return;
										}
									}
								}
							}							
							
							logger.debug("...valueof BatchID&...."+batchId+"...");
							httpResponse.setStatus(500);
							response = uploadContentChunk(headerMap, multipartStream, httpResponse, cloudId, device, failedList,cloud,entropyOp,numberOfFilesInfected,bkpPolicy,syncPolicy);
							logger.debug("..........entropyOp size...."+ entropyOp.size());
							
							if(response == 400) {
								httpResponse.setStatus(500);
								return;
							} else if(anySuccessUpload == false && response == 200) { // if anySuccessUpload is false and response == 200, meaning it the first successfull upload
								anySuccessUpload = true;
							}
							isChunkOfFile = Boolean.parseBoolean(isChunkOfAFile);
							if(!isChunkOfFile && !isMissingChunkPart(missingChunk)) {
								logger.debug("not isChunkOfFile and not missingChunk.......s");
								createContentChunkAndSave(headerMap, "endoffile",false,cloudName);
							}
							if (response == 200&& !isChunkOfFile && Boolean.parseBoolean(isChunkList)) {
								totalNoOfFiles++;
								long fileSize = Long.parseLong(headerMap.get("file-size"));
								totalSize += fileSize;
							}
							if(backupBatch != null && backupBatch.getTotalSizeToUpload() != 0)
								totalSizeToUpload = backupBatch.getTotalSizeToUpload();
							
							logger.debug("Upload response code#####....."+response);
							nextPart = multipartStream.readBoundary();
				}

				if (anySuccessUpload) {
					logger.debug("Check the task is completed>>>>>>>>");
					httpResponse.setStatus(200);
					if (executor != null && futureTask != null) {
						// keep the agent connection alive with dummy content until the check job finishes
						while (!futureTask.isDone()) {
							logger.debug("Before sending dummy contents going to sleep for {} secs",
									PCHelperConstant.getNumOfSecsToWaitBeforeSEndDummyContentToAgent());
							Thread.sleep(PCHelperConstant.getNumOfSecsToWaitBeforeSEndDummyContentToAgent() * 1000);
							setDummycontentInResponse(httpResponse);
						}
						logger.debug("FUTURE TASK DONE:" + futureTask.isDone());
						if (futureTask.isDone()) {
							logger.debug(String.valueOf(futureTask.get()) + ">>>>>>>>>>>noContentChunkFileList size:" + noContentChunkFileList.size());
							setAllDedupNotFoundFiles(tablenameHash, httpResponse, noContentChunkFileList);
						}
					}
					logger.debug("isChunkOfFile:" + isChunkOfFile + "..." + Boolean.parseBoolean(isChunkList) + "...normal:" + isNormalFile);
					if (!isChunkOfFile && Boolean.parseBoolean(isChunkList) || Boolean.parseBoolean(isNormalFile)) {
						updateBackupLog(headerMap, false, failedList);
						logger.debug("La importancia de - deleting the temp mongo collection..");
						uploadService.removeContentChunkTableFromMongo(tablenameHash, "contentChunk");
						uploadService.moveChunkDetailFromTempColl(tablenameHash);
						logger.debug("La importancia de - deleted the temp mongo collection..");
					}
				}
				logger.debug("[backupBatch][" + userName + "][" + deviceUUID + "][" + batchId + "][" + startTimeStamp + "][" + System.currentTimeMillis() + "]");
				if (!isChunkOfFile && Boolean.parseBoolean(isChunkList) || Boolean.parseBoolean(isNormalFile)) {
					utilService.updateBackBatchAndOverview(cloudId, batchId, totalNoOfFiles, totalSize, deviceUUID, totalSizeToUpload, numberOfFilesInfected.get());
				}
	} catch (IOException e) {
		closeInputStreamIfExists(request);
			logger.trace(""+e);
			utilService.updateInterruptedBackBatch(1, deviceUUID);
			
			if(MemoryStore.get("deviceUUIDMapInMemstore") != null) {
				Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get("deviceUUIDMapInMemstore");
				deviceUUIDMap.remove(deviceUUID + "-FULL");
				deviceUUIDMap.remove(deviceUUID + "-INCRE");
			}
			logger.error(batchId + ".....IOException While Uploading Multipart Files :", e);
		} catch (DataAccessResourceFailureException | MongoException e){
		logger.debug("................Inside DataAccessResourceFailureException..."+e.getMessage());
		httpResponse.setStatus(500);
		return;
		
		}catch (Exception e) {
		closeInputStreamIfExists(request);
		logger.trace(""+e);
		logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
	}finally{
	closeInputStreamIfExists(request);

	}			
				
	logger.debug("End multipart file.........DEBUG");
		
	}
	
	private boolean findAvgOfEntropies(List<String> entropyOp, String fileName) {
		logger.debug(" before finding file entropy avg ..........."+entropyOp.size());
		File inputFile = getAvgEntropy(entropyOp,fileName);
		entropyOp.clear();
		entropyOp = new ArrayList<>();
		boolean isEncrypted = backupService.runRwDetectionScript(inputFile);
		
		return isEncrypted;
	}		
	
	
}
