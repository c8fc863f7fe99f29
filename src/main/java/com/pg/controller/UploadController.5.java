package com.pg.controller;
import com.zallavia.helper.clamavhelper.CheckClamAV;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import jakarta.servlet.http.HttpServletResponse;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;

@Controller
public class UploadController extends BaseController {
  
	private static Logger logger = LogManager.getLogger(UploadController.class);

	@Autowired
	private UploadService uploadService;

	@Autowired
	private UtilService utilService;

	private void stopContentJbExecutor1(ExecutorService executor) {
		if (null != executor) {
			logger.debug("interrupting the current thread..");
			Thread.currentThread().interrupt();
			executor.shutdownNow();
			while (!executor.isTerminated()) {

				Thread.currentThread().interrupt();
				logger.debug("executor is  not terminated so interrupt again in loop..");
				executor.shutdownNow();
			}
		}
		executor = null;
	}

	private void deleteTablenChunkEntriesIfExistsWithSameHash(String tablenameHash) {
		logger.debug("inside delete table if laready exists witht same hash");
		uploadService.deleteTablenChunkEntriesIfExistsWithSameHash(tablenameHash);
	}

	private static void checkWithinFolder(File baseFolder, File target) throws IOException {
		String basePath = baseFolder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Path is outside of folder " + basePath);
		}
	}

	private boolean isMissingChunkPart(String missingChunk) {
		return StringUtils.isNotEmpty(missingChunk) && missingChunk.equalsIgnoreCase("true");
	}

	private List<ContentChunkFile> setAllDedupNotFoundFiles(String tablenameHash, HttpServletResponse httpResponse,
			List<ContentChunkFile> contentChunkFileDedupNotFoundList) {
		try {
			List<ContentChunkFile> contentChunkFileList = uploadService.getFilesForContentChnkStatus(tablenameHash,
					"NoDedupNoContent", 0);

			if (CollectionUtils.isEmpty(contentChunkFileList)) {
				logger.debug("No chunks found....");
				return contentChunkFileDedupNotFoundList;
			}
			logger.debug("Chunk not found list.....size:" + contentChunkFileList.size());
			for (ContentChunkFile contentChunkFile : contentChunkFileList) {
				if (contentChunkFile.getFileName().equalsIgnoreCase("endoffile")) {
					logger.debug("WE hit the end of the table  so break...");
					break;
				}
				if (!contentChunkFile.isContentPresent() && !contentChunkFile.isChunkFound()) {
					logger.debug("Content present is false and chunk found is false...");
					httpResponse.getWriter()
							.write(contentChunkFile.getFileName() + "," + contentChunkFile.getOffset() + ","
									+ contentChunkFile.getSize() + "|");
					uploadService.removeContentChunkFileInfoInMongo(contentChunkFile, tablenameHash, "");
				}
			}
			httpResponse.getWriter().flush();
			httpResponse.getWriter().close();
			return contentChunkFileDedupNotFoundList;
		} catch (Exception e) {
			logger.error("exception in sending dedup not found dataaa", e);

		}
		return contentChunkFileDedupNotFoundList;
	}

	private void setDummycontentInResponse(HttpServletResponse httpResponse) {
		try {
			httpResponse.getWriter().write("reject this content\n");
			httpResponse.flushBuffer();
		} catch (Exception e) {
			logger.error("exception in sending dedup not found dataaa", e);

		}
	}

	private Future<Boolean> startContentChunkCheckJob(String tablenameHash, String userName, ExecutorService executor,
			Future<Boolean> futureTask, List<ContentChunkFile> contentChunkFileList, String batchId) {
		if (executor == null) {
			logger.debug("Executor is null....so return");
			return null;
		}
		Runnable uploadJob = () -> {
			if (!Thread.currentThread().getName().endsWith("-CCT")) {
				Thread.currentThread().setName(Thread.currentThread().getName() + "-CCT");
			}
			checkChunkStatus(tablenameHash, userName, executor, contentChunkFileList, batchId);
		};

		futureTask = executor.submit(uploadJob, true);

		return futureTask;
	}

	private void checkChunkStatus(String filenameHash, String userName, ExecutorService executor,
			List<ContentChunkFile> NoContentChunkFileList, String batchId) {

		logger.debug("inside check chunk status.." + filenameHash);
		List<ContentChunkFile> contentChunkFileList = new ArrayList<>();
		int skipValue = 0;
		boolean endOfCollection = false;
		int secsWaited = 0;
		do {
			if (Thread.currentThread().isInterrupted()) {
				logger.debug("thread is interrrupted so return.....");
				
				return;
			}
			contentChunkFileList = uploadService.getFilesForContentChnkStatus(filenameHash,
					"NoDedupNoContent", skipValue);
			logger.debug(skipValue + ":skip value........list size............" + contentChunkFileList.size());
			skipValue += contentChunkFileList.size();

			if (!CollectionUtils.isEmpty(contentChunkFileList)) {
				secsWaited = 0;
				for (ContentChunkFile contentChunkFile : contentChunkFileList) {

					logger.debug("content chunk file name:$$$$$$$$$$$$$$$" + contentChunkFile.getFileName());
					if (contentChunkFile.getFileName().equalsIgnoreCase("endoffile")) {
						logger.debug("WE hit the end of the table  so break...");
						endOfCollection = true;
						break;
					}
					if (!contentChunkFile.isChunkFound()) {

						logger.debug("chunk found is false...");
						uploadService.updateStatusOfContentChnkFile(userName, contentChunkFile, filenameHash,
								NoContentChunkFileList, batchId);
						
					}
				}
			} else {
				logger.debug(secsWaited + "..inside check chunk status and list is empty so wait and retry..");
				try {
					Thread.sleep(1000);
					secsWaited++;
					// give up after six hours without new entries
					if (secsWaited >= 21600) {
						endOfCollection = true;
						logger.debug("Looks like the backup is interrupted so breaking...");
					}

				} catch (InterruptedException e) {
					logger.error("interruption", e);
					logger.debug("thread is interrrupted so return.....");
					return;
				}
			}
		} while (!endOfCollection);

	}

	private int uploadContentChunk(Map<String, String> headerMap, MultipartStream dataRquestparsedObj,
			HttpServletResponse httpResponse, int cloudId, Device device, List<BackupFile> failedList, Cloud cloud,
			List<String> entropyOp, AtomicLong numberOfFilesInfected, BackupPolicy backupPolicy, SyncPolicy syncPolicy) {

		String backupId = "";
		String cloudName = "";
		String batchId = "";
		ByteArrayOutputStream restoreFileOutput = new ByteArrayOutputStream();
		InputStream inputStream = null;
		InputStream inputStream1 = null;
		boolean isSync = false;
		boolean isEncrypted = false;
		try {

			String missingChunk = headerMap.get("missing-chunk");
			String deviceUUID = headerMap.get("deviceUUID");
			BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);

			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			batchId = headerMap.get("backupBatchId");
			String isChunkOfAFile = "false";
			String md5 = headerMap.get("fileMD5");

			String checkSum = md5;
			String isCompressed = headerMap.get("isCompressed");
			isCompressed = "true";

			String isContentChunking = headerMap.get("content-chunking");
			String isChunkList = "true";
			String isNormalFile = "true";
			String contentChunkDataPresent = "false";
			boolean isContentChunk = false;
			String tablenameHash = headerMap.get("tableNameHash");
			if (null != headerMap.get("isAChunkFile")) {
				isChunkOfAFile = headerMap.get("isAChunkFile");
			}
			if (null != headerMap.get("isNormalFile")) {
				isNormalFile = headerMap.get("isNormalFile");
			}

			if (null != headerMap.get("isChunkList")) {
				isChunkList = headerMap.get("isChunkList");
			}
			if (StringUtils.isNotEmpty(isContentChunking) && isContentChunking.equalsIgnoreCase("true")) {
				isContentChunk = true;
				contentChunkDataPresent = headerMap.get("content-chunk-data-present");
			}
			if (!StringUtils.isEmpty(headerMap.get("isSync"))) {
				isSync = Boolean.parseBoolean(headerMap.get("isSync"));
			}

			Boolean isrwLicenseEnabled = isLicenseEnabled(cloud, "RW License Allowed");

			logger.debug("##batch id >>>>" + batchId);

			List<String> list = getChunkNames(headerMap);
			cloudName = bluKryptElement.getCloudName();

			String orgChunkName;
			if (Boolean.parseBoolean(isNormalFile)) {
				orgChunkName = checkSum;
			} else {
				if (Boolean.parseBoolean(isChunkOfAFile)) {
					orgChunkName = chunkFileName;
				} else {
					orgChunkName = "chunkHeader";
				}
			}
			/* Two streams over the same data, the second one for the entropy check. */

			dataRquestparsedObj.readBodyData(restoreFileOutput);
			ByteArrayInputStream in = new ByteArrayInputStream(restoreFileOutput.toByteArray());
			ByteArrayInputStream in1 = new ByteArrayInputStream(restoreFileOutput.toByteArray());
			if (contentChunkDataPresent.equalsIgnoreCase("true") || isChunkList.equalsIgnoreCase("true")) {
				inputStream = new Base64InputStream(in, false);
				inputStream1 = new Base64InputStream(in1, false);
			}

			restoreFileOutput.flush();
			restoreFileOutput.close();

			String fsPath = getFsPath(md5);
			String indexPath = null;
			boolean isSearchEnabled=false;
			if(cloud.getContentSearchEnabled() == 1) {
				if (!isSync) {
					if(backupPolicy != null) {
						boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(), backupPolicy.getSearchInclusionFilter(),
								backupPolicy.getFilterType());
						if(backupPolicy.isContentIndexEnabled() && isFileAllowed) {
							isSearchEnabled = false;
						}
					}
				} else {
					User user = utilService.getUserInfoByName(cloudId, bluKryptElement.getUserName());
					if (user != null && syncPolicy != null) {
						boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(), syncPolicy.getSearchInclusionFilter(),
								syncPolicy.getFilterType());
						if(syncPolicy.isContentIndexEnabled() && isFileAllowed) {
							isSearchEnabled = true;
						}	
					}
				}
			}
			if (isSearchEnabled) {
				indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia"
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			}
			logger.debug("Content chunk data present....." + contentChunkDataPresent + "%%%%%%%%%" + isChunkList);
			if (Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile)) {

				if (isContentChunk && contentChunkDataPresent.equalsIgnoreCase("false")) {
					logger.debug("inside content chunk.... data present false.....");
					createContentChunkAndSave(headerMap, chunkFilechecksum, false, cloudName);
					closeInputStreamAndDelTempFile(inputStream);
					return 203;
				}

				ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement, chunkFilechecksum,
						chunkFileName, checkSum, list);
				String osType = headerMap.get("osType");
				checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream, chunkFileElement,
						osType, indexPath, batchId);
				if (!isSync && null != backupPolicy && isrwLicenseEnabled && backupPolicy.isRwDetectionEnabled()) {
					entropyOp = getEntropy(entropyOp, batchId, inputStream1, isChunkOfAFile, isCompressed, chunkFileElement);
				}

				/* Save Content chunk */
				/* Save when the data is present */
				if (isContentChunk && contentChunkDataPresent.equalsIgnoreCase("true")) {
					logger.debug("inside saving content chunk...");
					createContentChunkAndSave(headerMap, chunkFilechecksum, true, bluKryptElement.getCloudName());
				}

			} else if (isChunkList.equalsIgnoreCase("true") && inputStream != null) {
				list.clear();
				StringWriter writer = new StringWriter();
				IOUtils.copy(inputStream, writer);
				String chunkList = writer.toString();
				list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
				checkSum = MD5Generator.generateMD5OfString(chunkList);
				headerMap.put("fileMD5", checkSum);
				logger.debug("chunk list size..." + list.size());

			}

			if (Boolean.parseBoolean(isChunkOfAFile)) {
				logger.debug("##batch id >>>>" + batchId + " $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
				closeInputStreamAndDelTempFile(inputStream);

				return 203;

			} else if (!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isChunkList)
					&& !Boolean.parseBoolean(isNormalFile)) {
				logger.debug("inside chunk list.....");
				return 200;
			}

			if (!isSync && null != backupPolicy && isrwLicenseEnabled && backupPolicy.isRwDetectionEnabled()) {

				String fileName = headerMap.get("file-name");
				if (entropyOp.size() > 0) {
					isEncrypted = findAvgOfEntropies(entropyOp, fileName);
				}
				if (isEncrypted) {
					numberOfFilesInfected.incrementAndGet();
				}
			}

			logger.debug(".. finally is encrypted ......" + isEncrypted);

			boolean isClamAVEnabled = false;
			if (isSync && isClamAVScanEnabled(cloud)) {
				User user = utilService.getUserInfoByName(cloudId, bluKryptElement.getUserName());
				if (null != user && null != syncPolicy) {
					isClamAVEnabled = syncPolicy.isEnableAVScan();
					if (!CheckClamAV.isclamAVAvaiable()) {
						logger.debug("ClamAV is not running...");
						httpResponse.setStatus(500);
						return 500;
					}
				}
			}

			if (isSync && isClamAVEnabled) {
				boolean isfileInfected = false;
				
				double fileSizeInMb = getSizeinMb(Long.parseLong(headerMap.get("file-size")));
				if (fileSizeInMb <= 4000) { // filesize in (MB)
					String chunkTempFolder = PCHelperConstant.getMntTempChunkPath() + device.getDeviceUUID()
							+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
					File uploadSyncPath = new File(chunkTempFolder);
					checkWithinFolder(new File(PCHelperConstant.getMntTempChunkPath() + device.getDeviceUUID()),
							uploadSyncPath);
					MessageDigest md = MessageDigest.getInstance("MD5");
					File[] filesList = uploadSyncPath.listFiles();
					File tempFolder = new File(uploadSyncPath.getAbsoluteFile() + "/temp");
					File tempFile = new File(tempFolder.getAbsolutePath() + "/" + bluKryptElement.getFileName());
					checkWithinFolder(tempFolder, tempFile);
					createTempFile(md, filesList, tempFolder, tempFile, Boolean.parseBoolean(isNormalFile));
					isfileInfected = CheckClamAV.isFileInfected(tempFile);
					if (isfileInfected) {
						logger.error("File is infected : " + bluKryptElement.getFileName());
						addAuditHitsory(cloudName, bluKryptElement, device.getDeviceName());
						try {
							if (tempFile.exists()) {
								tempFile.delete();
							}
							for (File file : filesList) {
								if (file.isFile() && file.exists()) {
									file.delete();
								}
							}
							httpResponse.setStatus(200);
							return 200;
						} catch (Exception e) {
							logger.error("Exception while delete temp files ", e);
							return 200;
						}
					} else {

						try {
							if (tempFile.exists()) {
								tempFile.delete();
							}
						} catch (Exception e) {
							logger.error("Exception while delete temp files ", e);
						}
					}
				}
			}
			{
				logger.debug(" Before calling insert query not chunkable ...........");
				FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName,
						bluKryptElement.getUserName(), device, batchId, false);
				backupId = fileUploadDetailsElement.getBkpId();

				if (StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {

					httpResponse.setStatus(500);
					closeInputStreamAndDelTempFile(inputStream);
					return 400;
				} else {
					httpResponse.setStatus(200);
					if ("ALREADY_EXISTS".equalsIgnoreCase(fileUploadDetailsElement.getBkpId())) {
						closeInputStreamAndDelTempFile(inputStream);
						return 200;
					}
					if (CollectionUtils.isEmpty(list)) {
						logger.debug("##batch id >>>>" + batchId + " List is empty sooo adding md5checksum" + checkSum);
						list.add(checkSum);
					}

					if (!StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
						FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, list);
						boolean isFullBackup = isFullBackupEnabled(headerMap);
						if (isFullBackup)
							fileInfo.setFullBackup(true);
						fileInfo.setRebackupFile(false);
						fileInfo.setClientDedupEnabled(true);
						boolean saveSuccess = saveToInterimDb(fileInfo, cloudName, fileUploadDetailsElement, batchId,
								bluKryptElement, chunkFilechecksum, isCompressed, list, true);

						if (saveSuccess == false) {
							// remove ebms files also
							uploadService.removeBackupFile(cloudId, backupId, device.getDestCollection());
							addFailedFileList(headerMap, failedList);
							httpResponse.setStatus(500);
							closeInputStreamAndDelTempFile(inputStream);
							return 400;
						} else {
							httpResponse.setStatus(200);
						}

						logger.debug("##batch id >>>>" + batchId + " End of uploading multi part file...........");

						logger.debug(".. start of adding search index...." + md5);
						bluKryptElement.setDeviceUUID(device.getDeviceUUID());
						if(isSearchEnabled) {
							boolean isFileUnderMC = false;
							if (!StringUtils.isEmpty(headerMap.get("miniCloudId"))) {
								String miniCloudId = headerMap.get("miniCloudId");
								if (!miniCloudId.isEmpty() && !miniCloudId.equalsIgnoreCase("0")) {
									isFileUnderMC = true;
								}
							}
							SearchIndex index = formSearchIndex(1, bluKryptElement, new ObjectId(backupId), fsPath,
									device.getId(), isFileUnderMC);
							utilService.addFileToTable(index, bluKryptElement.getCloudName());
							logger.debug(index.getDeviceUUID() + ".. end of adding search index...."
									+ String.valueOf(index.getDeviceId()));
						}
						closeInputStreamAndDelTempFile(inputStream);
						return 200;
					}
					logger.error("##batch id >>>>" + batchId + " Unable to get backupid from EBMS .. ");
					addFailedFileList(headerMap, failedList);
					httpResponse.setStatus(500);
					closeInputStreamAndDelTempFile(inputStream);
					return 500;
				}
			}
		} 
		catch (Exception e) {
			if (null != device) {
				utilService.deleteBackupFile(cloudId, backupId, device);
			}
			e.printStackTrace();
			httpResponse.setStatus(500);
			logger.trace("" + e);
			addFailedFileList(headerMap, failedList);
			logger.error("##batch id >>>>" + batchId + " Exception While Uploading :" + e.getMessage());
			return 500;
		} finally {
			try {
				closeInputStreamAndDelTempFile(inputStream);
			} catch (IOException e) {
				logger.error("Couldn't close input stream.." + e);
			}

		}

	}

}
