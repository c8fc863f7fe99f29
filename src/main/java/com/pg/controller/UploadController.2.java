package com.pg.controller;

import com.mongodb.MongoException;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.ComponentSettingService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;

@Controller
public class UploadController extends BaseController {

	private static Logger logger = LogManager.getLogger(UploadController.class);
	
	@Autowired
	private UploadService uploadService;
	
	@Autowired
	private UtilService utilService;

	@Autowired
	private ComponentSettingService componentSettingService;


	
	private void upload(HttpServletRequest request,
			HttpServletResponse httpResponse, Cloud cloud,int cloudId) {
		logger.debug("Start multipart file DEBUG.........");
		String boundary = "--PARABLUEOF";
		byte[] bryBytes = boundary.getBytes();
		String deviceUUID = "";
		String batchId = "";
		InputStream in = null;
		Map<String, String> headerMap = null;
		int response = 0;
		long startTimeStamp=System.currentTimeMillis();	
		try {
				in = new BufferedInputStream(request.getInputStream(), 10240);
				MultipartStream multipartStream = new MultipartStream(in, bryBytes, 4096);
				boolean nextPart = multipartStream.skipPreamble();
				logger.debug(" nextpart ...... "+nextPart+"<<<<<<<<<");
				boolean isFirstPart = false;
				int totalNoOfFiles = 0;
				long totalSize = 0l;
				Device device = null;
				String cloudName = cloud.getCloudName();
				String userName = "";
				boolean isFullBackup = false;
				boolean anySuccessUpload = false;
				List<BackupFile> failedList = new ArrayList<>();
				boolean isMSPEnv = false;
				long policyStorageSizeAllowed = 0;
				List<String> entropyOp=new ArrayList<>();
				AtomicLong numberOfFilesInfected = new AtomicLong(0);
				long totalSizeToUpload=0;
				int chunkCountToVerifyIncoming=0;
				boolean isSync=false;
				isLicenseEnabled(cloud, "RW License Allowed");

				boolean isBlobFuseUnmounted = false;
				BackupPolicy bkpPolicy = null;
				SyncPolicy syncPolicy = null;
				if(PCHelperConstant.isBlobFuseEnabled()) {
					isBlobFuseUnmounted = uploadService.isStopBackupBasedOnBlobFuse(cloudId, cloud);
					if(isBlobFuseUnmounted) {
						httpResponse.setStatus(410);
						componentSettingService.updatePGOverloadLimitInComponentProperties(PCHelperConstant.getComponentName(), 1, "0");
						PCHelperConstant.setPGOverloadLimit("0");
						logger.debug("blobfusedModifiedTime limit reached/BlobFuseEnable is not present so stop backup:::::");
						return;
					}
				}
				while (nextPart) { 
					
					String header = multipartStream.readHeaders();
					logger.debug(header+" header:");

					logger.debug(numberOfFilesInfected.get()+" numberOfFilesInfected:::");

					headerMap = parseHeader(header);

					if(!StringUtils.isEmpty(headerMap.get("isSync"))) {
						isSync = Boolean.parseBoolean(headerMap.get("isSync"));
					}
					boolean isTomcatRunning=true;
					if(MemoryStore.get("isTomcatRunning")!=null) {
						isTomcatRunning=(boolean) MemoryStore.get("isTomcatRunning"); 
					}
					printLogs("........Is tomcat running........."+isTomcatRunning,PCHelperConstant.isBrevityLogging()); 	
					if(!isTomcatRunning) { 
						httpResponse.setStatus(HttpStatus.BAD_GATEWAY.value()); 
						logger.error("..Tomcat is going to be stopped.. so not accepting backup....");
						return;
					}
					if(MemoryStore.get("threadsCountModified")!=null) {
						long diff=getTheadsModifiedValDiff();
						// wait 4 minutes after the overload limit was changed
						if(  diff <= 240000L) {
							httpResponse.setStatus(HttpStatus.BAD_GATEWAY.value()); 
							logger.error("..pg overload limit changed so wait for 4 mins...."+diff);
							return;
						}else {
							logger.error("..pg overload limit changed waited for 4 mins...."+diff);
							MemoryStore.delete("threadsCountModified");
							MemoryStore.delete("deviceUUIDMapInMemstore");
						}
					}
					
					if(chunkCountToVerifyIncoming>=PCHelperConstant.getNumOfChunksToCheckPgOverloadLimit()) {
						chunkCountToVerifyIncoming=0;
						logger.error(userName+"..going to check overload limit...");
						if(PCHelperConstant.getPGOverloadLimit() == 0) {
							httpResponse.setStatus(HttpStatus.BAD_GATEWAY.value());
							logger.error(userName+"...incoming set to zero... PG OVERLOAD limit reached ..... ");
							return;
						}
						}else{
							chunkCountToVerifyIncoming++;
						}
					
					if(!isFirstPart)
					{
						deviceUUID = headerMap.get("deviceUUID");
						batchId = headerMap.get("backupBatchId");
						device = utilService.getDeviceForUUID(cloudId,
								deviceUUID);
						
						if(device == null) {
							httpResponse.setStatus(HttpStatus.BAD_REQUEST.value());
							logger.error(userName+"...Invalid device......" + deviceUUID);
							return;
						}
						isFullBackup = isDeviceFullBackup(cloudId,deviceUUID);
							logger.debug("valof...batchid."+batchId+"..."+("-1".equals(batchId)));
						 if (StringUtils.isEmpty(batchId) || "-1".equals(batchId)) {
							 logger.debug("#$#$... batchid -1... "+batchId+"...device..."+deviceUUID);
							 httpResponse.setStatus(HttpStatus.BAD_GATEWAY.value()); 
							 logger.error(" PG OVERLOAD limit reached ..... ");
							return;
						}
						
						userName = headerMap.get("userName");

						isFirstPart = true;
					}
					BackupBatch backupBatch = utilService.getBackupBatchById(cloudId,batchId);
					if(backupBatch != null && StringUtils.isNotEmpty(backupBatch.getErrorCode()) && (backupBatch.getErrorCode().equals("1207") || backupBatch.getErrorCode().equals("1992") || backupBatch.getErrorCode().equals("1209") || backupBatch.getErrorCode().equals("1208"))) {
						if(backupBatch.getErrorCode().equals("1207") || backupBatch.getErrorCode().equals("1209")) {
							httpResponse.setStatus(429);
						}
						else {
							httpResponse.setStatus(428);
						}
						if (in != null) {
							in.close();
						}
						return;
					}
					updateDeviceMapForChunk(deviceUUID,isFullBackup);
						
						double fileSizeInMb = getFileSizeInMb(headerMap);

						User user = utilService.getUserInfoByName(cloudId, userName);
						if(isFirstPart) {
							if(!isSync) {
							// get policy against user
							 bkpPolicy = uploadService.getBackupPolicyForUser(cloudId, headerMap.get("userName"));
							}
							
							if(isSync) {
								syncPolicy = utilService.getSyncPolicy(cloudId, user.getSyncPolicyName());
							}
							
						}
						
						List<CloudCustomisableDetails> cloudCustomisableDetails = utilService.getCloudLicenseDetails(cloudName);
						for (CloudCustomisableDetails cloudCustomisableDetail : cloudCustomisableDetails) {
							if("MSP Environment Enabled".equals(cloudCustomisableDetail.getName())) {
								isMSPEnv = true;
								break;
							}
						}

						logger.debug("check if it is MSP Env={}", isMSPEnv);

						if (isMSPEnv) {
							long MSPTotalStorageUsed = 0;

							String userPolicyName = user.getPolicyName();
							logger.debug("Env=MSP, user policyName={}", userPolicyName);
							BackupPolicy backupPolicy = null;
							List<String> policyNames = new ArrayList<>();
							policyNames.add(userPolicyName);
							List<User> delegatedAdmin = utilService.getAllReadOnlyAdminsForPolicyName(cloudId, policyNames);
							if (delegatedAdmin == null || delegatedAdmin.size() == 0 || delegatedAdmin.get(0) == null) {
								logger.error("no delegated admin managing the user Policy hence not proceeding, Stopping backup!!!");
								return;
							}
							backupPolicy = utilService.getBackupPolicy(cloudId, delegatedAdmin.get(0).getPolicyName());
							// get policyStorageSize
							if (backupPolicy.getPacks() != null && backupPolicy.getPacks().size() > 0) {
								policyStorageSizeAllowed = getStorageFromPack(backupPolicy.getPacks());
							}
							logger.debug("Env=MSP, policyStorageSizeAllowed={}", policyStorageSizeAllowed);
							List<DeviceBackupOverView> deviceBackupOverviewForPolicy = utilService
									.getDeviceBkpOverviewForPolicyName(cloudId, delegatedAdmin.get(0).getBackupPoliciesAdmin());
							logger.debug("total records of deviceBackupOverviewForPolicy={}", deviceBackupOverviewForPolicy.size());
							for (DeviceBackupOverView overview : deviceBackupOverviewForPolicy) {
								MSPTotalStorageUsed += overview.getStorageUtilized();
							}
							logger.debug("Env=MSP, total storage used till now={}", MSPTotalStorageUsed);
							boolean isMSPPolicyLimitReached = false;
							isMSPPolicyLimitReached = utilService.isMSPPolicyStorageLimitReached(policyStorageSizeAllowed, fileSizeInMb,MSPTotalStorageUsed);
							if (isMSPPolicyLimitReached) {
								httpResponse.setStatus(449);
								logger.error(userName+"Env=MSP, Server disk full for policy name={}", userPolicyName);
								return;
							}
						}					
						// check user suspension
						if (null != user && user.isSuspended()) {
							logger.error("Cannot backup as user is suspended");
							httpResponse.setStatus(HttpStatus.BAD_REQUEST.value());
							return;
						}

						boolean isUserStorageLimitReached = false;
						if(isSync) {
							isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(cloudId, fileSizeInMb,
									user.getUserName(), cloudName);
						}else {
							isUserStorageLimitReached=utilService.isUserStorageLimitReached(1, fileSizeInMb, user,deviceUUID);
						}
						
						if (isUserStorageLimitReached) {
							httpResponse.setStatus(449);
							sendWarningMail(headerMap,
									utilService.userStorageLimit(cloudId, cloudName, device),device.getDeviceName());
							logger.error(userName+" User Storage limit reached ..... ");
							return;
						}
						
						//check for minicloud level limit
						String miniCloudId = null;
						if(!StringUtils.isEmpty(headerMap.get("miniCloudId"))) {
							miniCloudId = headerMap.get("miniCloudId");
							logger.debug("MiniCloudId in upload controller : " + miniCloudId);
						}
						if(isSync && miniCloudId != null && !miniCloudId.equalsIgnoreCase("0")){
							MiniCloud miniCloud = uploadService.getMiniCloudById(cloudId, miniCloudId); 
							if(miniCloud!=null && !miniCloud.isAllowUpload()) {
								httpResponse.setStatus(405);
								logger.error(userName+"..minicloud upload limit reached...");
								return;
							}
						}
						
						if(isODBEnabled(cloud.getCloudCustomisableDetails())
								&& user != null && !user.isBackupTargetAssigned()) {
							logger.debug(".....backupTargetAssigned is false so return..."+userName);
							httpResponse.setStatus(543);
							return;	
						}
						String fileSizeInString = headerMap.get("file-size");
						boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
						if(isMachineStorageReached) {
							httpResponse.setStatus(HttpStatus.INSUFFICIENT_STORAGE.value());
							logger.error(userName+"...Server disk full...");
							return;
						}
						List<EventHub> eventHubForDeviceUUID = uploadService.getEventHubForDeviceUUID(cloudId, deviceUUID);
						List<String> actions = eventHubForDeviceUUID.stream().filter(line -> Objects.nonNull(line.getAction())).map(line -> line.getAction()).collect(Collectors.toList());
						if(!actions.isEmpty()&&actions.contains("STOP_BACKUP_WHILE_RESTORE")) {
							logger.debug("STOP_BACKUP_WHILE_RESTORE.....is enabled..");
							BackupBatch lastRestoreBatch = utilService.getLastRestoreBatch(cloudId,deviceUUID);
							if(lastRestoreBatch != null && !StringUtils.isEmpty(lastRestoreBatch.getStatus()) && lastRestoreBatch.getStatus().equalsIgnoreCase("STARTED")) {
							logger.debug("batch is started so return ....");
							httpResponse.setStatus(500);
							return;	
							}
						}
						logger.debug("...valueof BatchID&...."+ batchId + "...");

						httpResponse.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
						response = upload(headerMap, multipartStream, httpResponse,
								cloud, device, failedList, entropyOp,numberOfFilesInfected,bkpPolicy,syncPolicy);
						
						if(response == 400) {
							httpResponse.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
							return;
						}	
						
						if(!anySuccessUpload && response == 200) {
							anySuccessUpload = true;
						}
						
						String isChunkOfAFile = "false";
						if(headerMap.get("isAChunkFile") != null)
							isChunkOfAFile = headerMap.get("isAChunkFile");
						String NormalFile = "true";
						if(headerMap.get("isNormalFile")!= null)
							NormalFile = headerMap.get("isNormalFile");
						boolean isChunkOfFile = Boolean.parseBoolean(isChunkOfAFile);
						boolean isNormalFile = Boolean.parseBoolean(NormalFile);
						
						if(response == 200 && !isChunkOfFile) {
							totalNoOfFiles++;
							long fileSize = Long.parseLong(headerMap.get("file-size"));
							totalSize += fileSize;
						}
						
						if(backupBatch != null && backupBatch.getTotalSizeToUpload() != 0 ) {
							totalSizeToUpload =backupBatch.getTotalSizeToUpload();
						}
						
						logger.debug("Upload response code#####....."+response);
						logger.debug(numberOfFilesInfected.get()+" numberOfFilesInfected:::");
						nextPart = multipartStream.readBoundary();

					
				} // while(nextPart)
				if(anySuccessUpload) {
					updateBackupLog(headerMap, false, failedList);
					httpResponse.setStatus(HttpStatus.OK.value());
				}
				
				logger.debug("["+"backupBatch"+"]"+"["+userName+"]"+"["+deviceUUID+"]"+"["+batchId+"]"+"["+startTimeStamp+"]"+"["+System.currentTimeMillis()+"]");
				logger.debug("numberOfFilesInfected"+numberOfFilesInfected);
				if(!isSync) {
				utilService.updateBackBatchAndOverview(cloudId, batchId,
						totalNoOfFiles, totalSize, deviceUUID,totalSizeToUpload,numberOfFilesInfected.get());
				}
				
			} catch(IOException e) {
				closeInputStreamIfExists(request);
				logger.trace(""+e);
				utilService.updateInterruptedBackBatch(1,deviceUUID);
				if(MemoryStore.get("deviceUUIDMapInMemstore")!=null) {
					Map<String,Long> deviceUUIDMap=(Map<String,Long>) MemoryStore.get("deviceUUIDMapInMemstore"); 
					deviceUUIDMap.remove(deviceUUID+"-FULL");
					deviceUUIDMap.remove(deviceUUID+"-INCRE");
				}
				logger.error(batchId + ".....IOException While Uploading Multipart Files :", e);
			}catch (DataAccessResourceFailureException | MongoException e) {
				logger.debug("................Inside DataAccessResourceFailureException... {}",e);
				
					httpResponse.setStatus(500);
					return;
				
			}
			catch (Exception e) {
				closeInputStreamIfExists(request);
				logger.trace(""+e);
				logger.error(".....Exception While Uploading Multipart Files : {}",e);
				
			}
		finally {
			closeInputStreamIfExists(request);
		}
		logger.debug("End multipart file.........DEBUG");
	}

}
