/*
 * Streams restored backup files back to clients and answers file-metadata lookups for one gateway.
 * Most handlers read their inputs from request headers, load cloud record 1 through UtilService,
 * and pass the token, user name and Azure token to the inherited getAuthToken check, returning
 * early when it answers false. The restore endpoints turn headers, or a posted list, into
 * RestoreElement objects and hand them to downloadFiles. That method writes a boundary preamble,
 * pulls one page per loop pass from DownloadService and ends the body with a closing boundary. The
 * remaining handlers either serve one file from the local mount point or report backup details as
 * response headers.
 */
package com.pg.controller;

import com.zallavia.pcbd.dao.impl.DeviceDaoImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.element.RestoreElementList;
import com.pg.element.SharedFileImageElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.BackupService;
import com.pg.service.DownloadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring MVC controller whose only state is its injected services and static constants, so one
 * instance can serve concurrent requests.
 */
@Controller
public class DownloadController extends BaseController {
	private static Logger logger = LogManager.getLogger(DownloadController.class);
	/**
	 * Appended to a cloud name and placed before a path or backup id in debug logs when a lookup
	 * finds nothing.
	 */
	private static final String FILE_NOT_FOUND = " file not found  ...........";

	@Autowired
	private DownloadService downloadService;
	@Autowired
	private UploadService uploadService;

	@Autowired
	private UtilService utilService;

	@Autowired
	private BackupService backupService;

	@Autowired
	private DeviceDaoImpl deviceDaoImpl;

	/**
	 * Error code on a device's last restore batch that, like "429", makes downloadFiles answer 429
	 * and stop fetching pages.
	 */
	private static final String STOP_BACKUP_ERROR_CODE = "1207";

	/**
	 * Restores a single file for external storage. It fetches a salt key from paracloud, calls
	 * restoreFileForExternalStorage, copies the returned size and MD5 into response headers and
	 * returns a SharedFileImageElement describing the share. Any exception turns into a 500
	 * carrying the element in whatever state it had reached.
	 */
	@Deprecated
	@RequestMapping(value = "/download/externalFile/", method = RequestMethod.GET)
	public ResponseEntity<SharedFileImageElement> downloadExternalFile(HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("  DOWNLOAD ExternalFile  STARTED ....");
		SharedFileImageElement element = new SharedFileImageElement();
		try {
			String fileName = request.getHeader("file-name");
			String folderPath = request.getHeader("file-path");
			String deviceUUID = request.getHeader("deviceUUID");
			String cloudName = request.getHeader("cloudName");
			String backupId = request.getHeader("backupId");
			// The gateway argument is a fixed literal here and is not read from a header.
			String gatewayName = "gateway-01.example";

			// Cloud record 1 supplies only the id for the auth check. The cloud name used for auth
			// and the service call comes from the cloudName header.
			Cloud cloud = utilService.getCloud(1);

			int cloudId = cloud.getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
			boolean canContinue = getAuthToken(cloudName, cloudId, token, response, userName,azrToken);
			
			// A refused check ends the handler with a null return, so no element is written.
			if(canContinue == false) {
				return null;
			}

			PciAuthorizationTokenElement pciAuthorizationTokenElement = getPciAuthorizationTokenElement(cloudName,
					userName);

			// The salt key may be null when the key request fails or the header is absent. Only
			// its presence is logged, never its value.
			String saltKey = getEncryptedKey(cloudName);
			logger.debug("  SALT KEY received ..................... " + (saltKey != null));

			DownloadTO downloadTO = downloadService.restoreFileForExternalStorage(pciAuthorizationTokenElement,
					fileName, folderPath, saltKey, deviceUUID, backupId, gatewayName, true);

			response.addHeader("file-size", String.valueOf(downloadTO.getSize()));
			response.setStatus(200);
			response.addHeader("fileMD5", downloadTO.getMd5());
			element.setFileName(fileName);
			element.setCloudName(cloudName);
			element.setUserName(userName);
			element.setSharedForDownload(true);
			element.setSharedTimeStamp(System.currentTimeMillis());
			element.setDevicePath("download/filename");
			logger.debug(fileName + "  DOWNLOAD ExternalFile  Completed ...." + userName);
			response.setStatus(HttpStatus.OK.value());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			return new ResponseEntity<>(element, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		logger.debug("  DOWNLOAD ExternalFile  Completed ....");

		return new ResponseEntity<>(element, HttpStatus.OK);
	}

	/**
	 * Liveness probe that always answers 200 with an empty element and touches no services.
	 */
	@RequestMapping(value = "/ping1", method = RequestMethod.GET)
	public ResponseEntity<SharedFileImageElement> testping() {
		logger.debug(" Inside privacy gateway ....");
		SharedFileImageElement element = new SharedFileImageElement();
		logger.debug(" end of privacy gateway ....");
		return new ResponseEntity<>(element, HttpStatus.OK);
	}

	/**
	 * Asks the paracloud service for a cloud's salt key. The URL is the configured base plus the
	 * cloud name, and the request is authenticated with generateToken(1, cloudName). The key comes
	 * back in a "saltKey" response header. The method returns null if the call throws or that
	 * header is absent.
	 */
	private String getEncryptedKey(String cloudName) {
		logger.debug(" getEncryptedKey ..... ");
		CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();

		PoolingHttpClientConnectionManager connManager = null;
		HttpPost httpPost = null;

		String saltKey = null;

		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/" + cloudName
				+ "/load/encryptionKey/";

		httpPost = new HttpPost(url);
		int cloudId = 1;
		String token = generateToken(cloudId, cloudName);
		// The token header is added only when generateToken yields a non-blank value. Otherwise
		// the request goes out unauthenticated.
		if (token != null && !token.isBlank()) {
			httpPost.setHeader("token", token);
		}

		CloseableHttpResponse response = null;
		try {
			// The multipart entity has no parts, so the request is identified by its URL alone.
			MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
			HttpEntity httpEntity = multipartBuilder.build();
			httpPost.setEntity(httpEntity);
			response = httpclient.execute(httpPost);

			Header[] headers = response.getHeaders();
			// Header names are compared case-sensitively. If several saltKey headers arrive, the
			// last one wins.
			for (Header header : headers) {
				if ("saltKey".equals(header.getName())) {
					saltKey = header.getValue();
					logger.debug("Recieved salt key for file ..... ");
				}
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Getting Encyption Key :" + e.getMessage());
		} finally {
			// closeQuietly tolerates a null response, which is the state left when execute threw
			// before assigning it.
			IOUtils.closeQuietly(response);
			IOUtils.closeQuietly(httpclient);
		}
		return saltKey;
	}

	/**
	 * Restores one device path toward OneDrive for the portal. It builds the element from headers,
	 * runs the auth check, then asks BackupService to collect the path's children for the
	 * requested point in time before streaming with encoding enabled.
	 */
	@Deprecated
	@RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/portal/restoretoonedrive", method = RequestMethod.GET)
	public void restoreToOnedriveFromPortal(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("calling  new API..../download/files/");

		List<RestoreElement> restoreElements = new ArrayList<RestoreElement>();
		RestoreElement restoreElement = getRestoreElementFromRequesttoFLS(request);

		restoreElements.add(restoreElement);
		Cloud cloud = utilService.getCloud(1);

		int cloudId = cloud.getCloudId();

		String cloudName = cloud.getCloudName();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		boolean canContinue = getAuthToken(cloudName, cloudId, token, response, userName,azrToken);
		if (canContinue == false) {

			return;
		}


		Device device = utilService.getDeviceForUUID(1, restoreElement.getDeviceUUID());
		String serverModifiedTime = "";
		// Defaults to false here, while downloadFiles defaults the same header to true when it is
		// absent.
		boolean isrestoreDeletedFile = false;
		if (!StringUtils.isEmpty(request.getHeader("pointIntimeRestoreTimeStamp"))) {
			serverModifiedTime = request.getHeader("pointIntimeRestoreTimeStamp");

		}
	
		String  restoreDeletedFileStr= request.getHeader("restoreDeletedFile");
		if (!StringUtils.isEmpty(restoreDeletedFileStr)) {
			// Boolean.valueOf yields true only for a case-insensitive "true". Any other non-empty
			// value becomes false.
			isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
			
		}
		
		backupService.getChildrenForAgent(1, cloud.getCloudName(), restoreElement.getDevicePath(), device, true,serverModifiedTime,isrestoreDeletedFile);

		downloadFiles(request, response, restoreElements, true);
	}

	/**
	 * Unencoded restore stream. After auth it looks up the source device under the cloud name from
	 * the cloudName header. A quarantined device gets status 452 and no body.
	 */
	@RequestMapping(value = "/download/files/", method = RequestMethod.GET)
	public void downloadAllFilesForDevicePath(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("calling ..../download/files/");

		List<RestoreElement> restoreElements = new ArrayList<RestoreElement>();

		RestoreElement restoreElement = getRestoreElementFromRequesttoFLS(request);

		restoreElements.add(restoreElement);
		String sourceDeviceUUID = request.getHeader("sourceDeviceUUID");
		logger.debug("........sourceDeviceUUID......." + sourceDeviceUUID);

		Cloud cloud = utilService.getCloud(1);

		int cloudId = cloud.getCloudId();

		String cloudName = cloud.getCloudName();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		boolean canContinue = getAuthToken(cloudName, cloudId, token, response, userName,azrToken);
		if (canContinue == false) {

			return;
		}
		// The device is looked up by sourceDeviceUUID, which may differ from the deviceUUID stored
		// in the restore element.
		Device device = deviceDaoImpl.getDeviceInfoByUUID(1, restoreElement.getCloudName(), sourceDeviceUUID);

		// 452 is a non-standard status that clients must treat as "device quarantined".
		if (device.isQuarantineDevice()) {
			logger.debug("........DEVICE_QUARANTINED........" + sourceDeviceUUID);
			response.setStatus(452);
			return;
		}

		downloadFiles(request, response, restoreElements, false);
	}

	/**
	 * Same flow as downloadAllFilesForDevicePath, but the stream is encoded. The path variables
	 * are not bound, so the cloud name still comes from cloud record 1 and the headers.
	 */
	@RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/download/files", method = RequestMethod.GET)
	public void downloadAllFilesForDevicePathForFLS(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("calling  new API..../download/files/");

		List<RestoreElement> restoreElements = new ArrayList<RestoreElement>();
		RestoreElement restoreElement = getRestoreElementFromRequesttoFLS(request);

		restoreElements.add(restoreElement);
		String sourceDeviceUUID = request.getHeader("sourceDeviceUUID");
		logger.debug("........sourceDeviceUUID......." + sourceDeviceUUID);
		Cloud cloud = utilService.getCloud(1);

		int cloudId = cloud.getCloudId();

		String cloudName = cloud.getCloudName();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		boolean canContinue = getAuthToken(cloudName, cloudId, token, response, userName,azrToken);
		if (canContinue == false) {

			return;
		}
	

		Device device = deviceDaoImpl.getDeviceInfoByUUID(1, restoreElement.getCloudName(), sourceDeviceUUID);

		if (device.isQuarantineDevice()) {
			logger.debug("........DEVICE_QUARANTINED........" + sourceDeviceUUID);
			response.setStatus(452);
			return;
		}

		downloadFiles(request, response, restoreElements, true);
	}


	/**
	 * Streams a posted list of restore elements. The cloud name comes from the path and the device
	 * lookup happens before auth. When a restoreBatchId header is present and that batch's device
	 * already has a LARGE_FILE_DOWNLOAD restore event, it answers 417 instead of starting a second
	 * download.
	 */
	@Deprecated
	@RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/download/files/all", method = RequestMethod.POST)
	public void downloadAllFilesForDevicePathForFLSAll(@PathVariable("cloudName") String cloudName,
			@RequestBody RestoreElementList restoreElementList, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("calling  new API..../download/files/all");
		String sourceDeviceUUID = request.getHeader("sourceDeviceUUID");
		String restoreBatchId = request.getHeader("restoreBatchId");
		Device device = deviceDaoImpl.getDeviceInfoByUUID(1, cloudName, sourceDeviceUUID);
		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		boolean canContinue = getAuthToken(cloudName, cloudId, token, response, userName,azrToken);
		if (canContinue == false) {

			return;
		}

		if (device.isQuarantineDevice()) {
			logger.debug("........DEVICE_QUARANTINED........" + sourceDeviceUUID);
			response.setStatus(452);
			return;
		}
		String deviceUUID = null;

		RestoreEvents restoreEvents = null;

		// Example: restoreBatchId "b1" finds a batch whose device is "d1". If d1's event type is
		// "large_file_download" (the match ignores case), the reply is 417. A missing batch or
		// event lets the download proceed.
		if (!StringUtils.isEmpty(restoreBatchId)) {
			BackupBatch backupBatch = utilService.getBackupBatchById(1, restoreBatchId);
			if (backupBatch != null) {
				deviceUUID = backupBatch.getDeviceUUID();
			}

			if (!StringUtils.isEmpty(deviceUUID)) {
				restoreEvents = utilService.getRestoreEventByUUID(1, deviceUUID);
			}

			if (restoreEvents != null && StringUtils.isNotEmpty(restoreEvents.getEventType())) {

				if (restoreEvents.getEventType().equalsIgnoreCase("LARGE_FILE_DOWNLOAD")) {

					logger.debug("........Restore/Download is alredy going on......." + sourceDeviceUUID);
					response.setStatus(417);
					return;

				}

			}
		}

		downloadFiles(request, response, restoreElementList.getRestoreElements(), true);
	}

	/**
	 * Core streaming loop. It parses paging and progress headers, stores progress, resolves the
	 * user name, writes the preamble, then calls DownloadService once per page. Each call gets
	 * skipValue, which grows by one per pass, and the running downloadedCount. The loop stops when
	 * the service returns -1, when a sync or backupId request forces a single pass, or when the
	 * last restore batch carries a stop code.
	 */
	private void downloadFiles(HttpServletRequest request, HttpServletResponse response,
			List<RestoreElement> restoreElements, boolean isEncodeEnable) {
		String restorePath = "";
		String deviceMntPath = "";
		// An absent restoreDeletedFile header means deleted files are included.
		boolean isrestoreDeletedFile=true;
		Boolean scanRestoreFiles=false;
		try {
			String token = request.getHeader("token");

			logger.debug("Restore Elements : " + restoreElements.size());
			String sourceDeviceUUID = request.getHeader("sourceDeviceUUID");
			String restoreBatchId = request.getHeader("restoreBatchId");
			logger.debug("................." + request.getHeader("sourceDeviceUUID"));
			String isChunkLevelRestore = request.getHeader("restore-by-chunks");
			String skipValueStr = request.getHeader("skip-value");
			String countStr = request.getHeader("count");
			boolean isSync = false;
			if(!StringUtils.isEmpty(request.getHeader("isSync"))){
				 isSync = Boolean.parseBoolean(request.getHeader("isSync"));
				}
			String serverModifiedTime = "";
			if(!StringUtils.isEmpty(request.getHeader("pointIntimeRestoreTimeStamp"))){
				serverModifiedTime  = request.getHeader("pointIntimeRestoreTimeStamp");
				
			}
			
			String isImmediateFolderLevel= request.getHeader("immediate-folder-level");
			int skipValue = 0;
			// The count header seeds downloadedCount, not count. count stays 0 for every service
			// call.
			long count = 0;
			long downloadedCount = 0;

			if (!StringUtils.isEmpty(skipValueStr)) {
				// A non-numeric paging or progress header throws NumberFormatException, which the
				// outer catch turns into a 500 before any data is written.
				skipValue = Integer.valueOf(skipValueStr);
			}
			
			if (!StringUtils.isEmpty(countStr)) {
				downloadedCount = Long.valueOf(countStr);
			}
			
			long restoredFoldersCount = 0;
			String restoredFoldersCountStr=request.getHeader("restored-folders-count");
			long foldersToRestoreCount = 0;
			String foldersToRestoreCountStr=request.getHeader("folders-to-restore-count");
			long restoredSize = 0;
			String restoredSizeStr=request.getHeader("restored-size");
			
			long totalRestorableSize = 0;
			String totalRestorableSizeStr=request.getHeader("totalRestorableSize");
			
			String restoreDeletedFileStr= request.getHeader("restoreDeletedFile");
			if (!StringUtils.isEmpty(restoreDeletedFileStr)) {
				isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
				
			}
			
			String  scanRestoreFilesStr= request.getHeader("scanRestoreFiles");
			if (!StringUtils.isEmpty(scanRestoreFilesStr)) {
				scanRestoreFiles = Boolean.valueOf(scanRestoreFilesStr);
				
			}
			
			logger.debug("...isrestoreDeletedFile..."+isrestoreDeletedFile);
			logger.debug("...restoredFoldersCountStr..."+restoredFoldersCountStr);
			logger.debug("...foldersToRestoreCountStr..."+foldersToRestoreCountStr);
			logger.debug("...restoredSizeStr..."+restoredSizeStr);
			logger.debug("...totalRestorableSize..."+totalRestorableSizeStr);
			logger.debug("...scanRestoreFiles..."+scanRestoreFilesStr);
			
			if (!StringUtils.isEmpty(restoredFoldersCountStr)) {
				restoredFoldersCount = Long.valueOf(restoredFoldersCountStr);
			}
			
			if (!StringUtils.isEmpty(foldersToRestoreCountStr)) {
				foldersToRestoreCount = Long.valueOf(foldersToRestoreCountStr);
			}
			
			if (!StringUtils.isEmpty(restoredSizeStr)) {

				restoredSize = Long.valueOf(restoredSizeStr);
			}
			
			if (!StringUtils.isEmpty(totalRestorableSizeStr)) {

				totalRestorableSize = Long.valueOf(totalRestorableSizeStr);
			}
			// Integer arithmetic divides first. For example, 2500 gives 2500/1000 = 2, and 2 ×
			// 1024 = 2048. Any value below 1000 becomes 0.
			if(totalRestorableSize!=0)
			totalRestorableSize = totalRestorableSize/1000 * 1024;
			// Progress is stored before any file data is sent, and only when both the folder count
			// and sourceDeviceUUID are present.
			updateRestoreProgress(restoredFoldersCount,foldersToRestoreCount,restoredSize,sourceDeviceUUID,totalRestorableSize,restoreBatchId);
			
			Cloud cloud = utilService.getCloudDetails();
			String userName = "";
			// Sync requests take the user from the source device, others from the first element's
			// device. An empty element list makes get(0) throw, which ends in a 500.
			if (isSync) {
				Device device = utilService.getDeviceDetails(sourceDeviceUUID);
				if (device != null)
					userName = device.getUserName();
			} else {
				Device device = utilService.getDeviceDetails(restoreElements.get(0).getDeviceUUID());
				if (device != null)
					userName = device.getUserName();
			}
			logger.debug("##Start of full restore of device .... " + userName + " ... device .... ");
			try {
				// The body opens with a text line announcing the "--PARABLUEOF" boundary that the
				// later parts use. A failure writing it is logged, and the method carries on.
				response.setContentType("text/html; charset=UTF-8");
				response.getOutputStream().println("Content-Type: multipart/form-data;boundary=--PARABLUEOF");
			} catch (IOException e2) {
				logger.trace("" + e2);
				logger.error("Exception While Downloading All Files For Device Path :" + e2.getMessage());
			}

			boolean downloadCompleted = false;
			// Shared by every page call in this request, so version state recorded by one page is
			// visible to the next.
			Map<String, Long> fileVersionMap = new HashMap<String, Long>();
			// If the device's last restore batch already holds code 1207 or 429, the reply is 429
			// and the loop never runs. The closing boundary is still written.
			if (StringUtils.isNotEmpty(sourceDeviceUUID)) {

				BackupBatch backupBatch = utilService.getLastRestoreBatch(1, sourceDeviceUUID);
				if (backupBatch != null && StringUtils.isNotEmpty(backupBatch.getErrorCode())) {

					logger.debug("............batch......." + backupBatch.getErrorCode());
					if (backupBatch.getErrorCode().equalsIgnoreCase(STOP_BACKUP_ERROR_CODE)
							|| backupBatch.getErrorCode().equalsIgnoreCase("429")) {

						response.setStatus(429);
						downloadCompleted = true;
					}

				}
			}

			while (!downloadCompleted) {

				// Any non-empty restore-by-chunks header selects the newer service call, which
				// also takes the folder-level, deleted-file, sync, scan and token inputs.
				if (StringUtils.isEmpty(isChunkLevelRestore)) {

					downloadedCount = downloadService.restoreFilesFromCloud(cloud, restoreElements, userName, response,
							skipValue, count, downloadedCount, fileVersionMap, isEncodeEnable,serverModifiedTime);
				} else {
					
					downloadedCount = downloadService.restoreFilesFromCloudNew1(cloud, restoreElements, userName,response,
							skipValue, count, downloadedCount, fileVersionMap,isImmediateFolderLevel,isEncodeEnable,serverModifiedTime,isrestoreDeletedFile,isSync,scanRestoreFiles,token);

				}
				// Advances to the next page. Example: starting from a skip-value of 3, the first
				// pass fetches page 3 and the second fetches page 4.
				skipValue = skipValue + 1;
				if (isSync) {

					// Sync requests and requests naming a backupId always finish after a single
					// page, whatever the service returned.
					downloadedCount = -1;
				}
				if (!StringUtils.isEmpty(restoreElements.get(0).getBackupId())) {
					downloadedCount = -1;
				}
				if (downloadedCount == -1) {

					response.setHeader("isDownloadComplete", Boolean.TRUE.toString());
					downloadCompleted = true;
					logger.error("Download completed .... ");
				}

				else {

					response.setHeader("isDownloadComplete", Boolean.FALSE.toString());
					logger.error(downloadedCount + " ... Download not completed .... " + skipValue);

				}
				// The stop check is repeated after each page, so a 1207 or 429 code set while the
				// restore runs halts it between pages.
				if (StringUtils.isNotEmpty(sourceDeviceUUID)) {
					BackupBatch backupBatch = utilService.getLastRestoreBatch(1, sourceDeviceUUID);
					if (backupBatch != null && StringUtils.isNotEmpty(backupBatch.getErrorCode())) {

						logger.debug("............batch......." + backupBatch.getErrorCode());
						if (backupBatch.getErrorCode().equalsIgnoreCase(STOP_BACKUP_ERROR_CODE)
								|| backupBatch.getErrorCode().equalsIgnoreCase("429")) {

							response.setStatus(429);
							break;
						}

					}
				}
				// A 451 status set by the service is only logged. The loop keeps going.
				if (response.getStatus() == 451) {
					logger.debug("file download failed file md5 is blocked >>>>>>>>>>>$$$$$$$$$$$$ ");
				}

			}
			// A blank line followed by the closing boundary ends the body. The stream is closed
			// here and closed again in finally.
			response.getOutputStream().println();
			response.getOutputStream().write("----PARABLUEOF--\r\n".getBytes());
			response.getOutputStream().close();

		} catch (BlukryptClientAbortException e) {
			logger.trace("" + e);
			logger.error("Exception", e);
			logger.error("Client aborted ........" + e.getErrMsg());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value()); // 500;
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception", e);
			logger.error("  UNALBE TO DOWNLOAD FILE ", e);
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value()); // 500;
		} finally {
			try {
				logger.debug(restorePath + " inside finally block ..... " + deviceMntPath);
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.trace("" + e);
				logger.error("Exception", e);
				logger.error("Client abort exception ......" + e.getMessage());
			}
		}
		logger.debug(" download completed .... ");
	}

	/**
	 * Maps the header counters onto a RestoreProgressEvents record and saves it for cloud 1. The
	 * folders-to-restore count becomes the total file count, the restored-folders count becomes
	 * the per-folder count, and restoredSize becomes the total size. Nothing is saved when the
	 * folder count is 0 or the device UUID is empty.
	 */
	private void updateRestoreProgress(long restoredFoldersCount, long foldersToRestoreCount, long restoredSize,
			String sourceDeviceUUID, long totalRestorableSize, String batchId) {
		if (foldersToRestoreCount != 0 && !StringUtils.isEmpty(sourceDeviceUUID)) {
			logger.debug("......saving.....");
			RestoreProgressEvents events = new RestoreProgressEvents();
			events.setDeviceUUID(sourceDeviceUUID);
			events.setTotalsize(restoredSize);
			events.setTotalNoOfFilesForRestore(foldersToRestoreCount);
			events.setTotalNoOfRestoreFilesForFolder(restoredFoldersCount);
			events.setTotalRestorableSize(totalRestorableSize);
			events.setBatchId(batchId);
			utilService.saveOrUpdateRestoreForEndPoint(1, events);
		}
	}

	/**
	 * Recursively deletes the directory at restorePath if it exists. An empty path does nothing,
	 * and a failed delete is logged, not thrown.
	 */
	private void deleteDirs(String restorePath, String deviceMntPath) {
		if (!StringUtils.isEmpty(restorePath)) {

			// delete zip dir after download
			File restoreDir = new File(restorePath);
			if (restoreDir.exists()) {
				try {
					FileUtils.forceDelete(restoreDir);
				} catch (IOException e1) {
					logger.debug(" Unable to delete ... " + e1);
					logger.error(" Unable to delete ... " + e1.getMessage());
					logger.error(" unable to delete ... " + restoreDir);
				}
			}
		}
	}

	/**
	 * Builds one RestoreElement from request headers. The start time and restore-to-onedrive flag
	 * are set only when their headers are present, so the element keeps its own defaults
	 * otherwise. The other headers are stored as-is, null included.
	 */
	private RestoreElement getRestoreElementFromRequesttoFLS(HttpServletRequest request) {
		RestoreElement restoreElement=new RestoreElement();

		String deviceUUID = request.getHeader("deviceUUID");
		String cloudName = request.getHeader("cloudName");
		String restoreId = request.getHeader("restoreBatchId");
		String headerEncoding = request.getHeader("header-encoding");
		String devicePath = request.getHeader("devicePath");
		String fileName = request.getHeader("fileName");
		String restoreToODB = request.getHeader("restore-to-onedrive");
		String restoreStartTime=request.getHeader("restore-start-timestamp");
		if (!StringUtils.isEmpty(restoreStartTime)) {
			restoreElement.setRestoreStartTime(restoreStartTime);
		}

		if (!StringUtils.isEmpty(restoreToODB)) {
			restoreElement.setRestoreToOnedrive(Boolean.parseBoolean(restoreToODB));
		}

		if (StringUtils.isNotEmpty(headerEncoding)) {
			if ("base64".equalsIgnoreCase(headerEncoding) && StringUtils.isNotEmpty(devicePath)) {
			}
			if ("base64".equalsIgnoreCase(headerEncoding) && StringUtils.isNotEmpty(fileName)) {
			}
		}

		String downloadAllVersions = request.getHeader("downloadAllVersions");
		String backupId = request.getHeader("backupId");

		boolean isDownloadAllVersions = false;
		if (!StringUtils.isEmpty(downloadAllVersions)) {
			// parseBoolean treats any value other than a case-insensitive "true" as false.
			isDownloadAllVersions = Boolean.parseBoolean(request.getHeader("downloadAllVersions"));
		}

		restoreElement.setDeviceUUID(deviceUUID);
		restoreElement.setCloudName(cloudName);
		restoreElement.setRestoreBatchId(restoreId);
		restoreElement.setDevicePath(devicePath);
		restoreElement.setFileName(fileName);
		restoreElement.setDownloadAllVersions(isDownloadAllVersions);
		restoreElement.setBackupId(backupId);

		return restoreElement;

	}

	/**
	 * Returns one file from the gateway's disk. After the auth check, the path is passed to
	 * checkWithin against the configured mount point. A missing file gives 204, and an existing
	 * one is read whole into memory as the body.
	 */
	@RequestMapping(value = "download/frompg/", method = RequestMethod.GET)
	public ResponseEntity<byte[]> downloadFromPG(HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		String filePath = request.getHeader("filePath");
		logger.error("start download/frompg/ path .........." + filePath);

		File file = new File(filePath);

		Cloud cloud = utilService.getCloud(1);

		int cloudId = cloud.getCloudId();

		String cloudName = cloud.getCloudName();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		boolean canContinue = getAuthToken(cloudName, cloudId, token, response, userName,azrToken);
		if (canContinue == false) {

			return null;
		}
		checkWithin(new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint()), file);

		if (!file.exists()) {
			logger.debug(FILE_NOT_FOUND + filePath);
			return new ResponseEntity<>(HttpStatus.NO_CONTENT);
		}
		// The whole file is held in memory at once, so the size of the reply is limited by the
		// heap.
		byte[] fileBytes = Files.readAllBytes(file.toPath());
		ResponseEntity<byte[]> entity = new ResponseEntity<>(fileBytes, HttpStatus.OK);
		logger.error("end of  download/frompg/ ... ...........");
		return entity;
	}

	/**
	 * Looks up backup file details by the cloudName and backupId headers and answers 204 when none
	 * are found. The same-named query parameters are read only for logging.
	 */
	@RequestMapping(value = "get/fileInfo/", method = RequestMethod.GET)
	public ResponseEntity<FileInfo> getFileInfo(HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		String cloudName = request.getHeader("cloudName");
		String backupId = request.getHeader("backupId");

		Cloud cloud = utilService.getCloud(1);

		int cloudId = cloud.getCloudId();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		boolean canContinue = getAuthToken(cloudName, cloudId, token, response, userName,azrToken);
		if (canContinue == false) {

			return null;
		}
		logger.error(backupId + " get/fileInfo/  ..........." + cloudName);
		String cloudNameParam = request.getParameter("cloudName");
		String backupIdParam = request.getParameter("backupId");
		logger.error(backupIdParam + " get/fileInfo/param  ..........." + cloudNameParam);
		// The two middle arguments are passed as empty strings, so the lookup relies on the cloud
		// name and backup id.
		FileInfo fileInfo = uploadService.getBackupFileInfo(cloudName, "", "", backupId);
		if (fileInfo == null) {
			logger.debug(cloudName + FILE_NOT_FOUND + backupId);
			return new ResponseEntity<>(HttpStatus.NO_CONTENT);
		}
		ResponseEntity<FileInfo> entity = new ResponseEntity<>(fileInfo, HttpStatus.OK);
		logger.error(" end of get/fileInfo/  ... ...........");
		return entity;

	}

	/**
	 * After a successful auth check this handler always answers 204 with no body.
	 */
	@RequestMapping(value = "get/user/fileInfo/", method = RequestMethod.GET)
	public ResponseEntity<FileInfo> getUserFileInfo(HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		String cloudName = request.getHeader("cloudName");
String userName = request.getHeader("userName");
		String backupId = request.getHeader("backupId");

		Cloud cloud = utilService.getCloud(1);

		int cloudId = cloud.getCloudId();

		String token = request.getHeader("token");
		String azrToken = request.getHeader("azuretToken");
		boolean canContinue = getAuthToken(cloudName, cloudId, token, response, userName,azrToken);
		if (canContinue == false) {

			return null;
		}
		logger.error(backupId + " get/fileInfo/  ..........." + cloudName + "...userName.." + userName);

		logger.debug(cloudName + FILE_NOT_FOUND + backupId);
		return new ResponseEntity<>(HttpStatus.NO_CONTENT);

	}

	/**
	 * Reports backup-image details as response headers under the "jsonview" view. The auth check
	 * runs on the raw userName header, and the inputs are Base64-decoded only afterwards. A
	 * mailFoldPath of exactly "noDevicePath" selects the rapid-restore lookup by item id. Any
	 * other value selects the conversion lookup within the device's destination collection.
	 */
	@RequestMapping(value = "/fileInfo/details", method = RequestMethod.GET)
	public ModelAndView getFileDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		String deviceUUID = request.getHeader("deviceUUID");
		String userName = request.getHeader("userName");
		String odItemId = request.getHeader("odItemId");
		String attachName = request.getHeader("attachName");
		String mailFoldPath = request.getHeader("mailFoldPath");

		int cloudId = 1;

		Cloud cloud = utilService.getCloud(cloudId);

		String cloudName = cloud.getCloudName();

		String token = request.getHeader("token");
		String azrToken = request.getHeader("azuretToken");
		boolean canContinue = getAuthToken(cloudName, cloudId, token, response, userName,azrToken);
		if (canContinue == false) {

			return null;
		}
	
		boolean rapidRestoreLink = false;
		deviceUUID = decodeBase64UTFString(deviceUUID);
		userName = decodeBase64UTFString(userName);
		odItemId = decodeBase64UTFString(odItemId);
		attachName = decodeBase64UTFString(attachName);
		mailFoldPath = decodeBase64UTFString(mailFoldPath);
		logger.error(userName + " /fileInfo/details  ..........." + deviceUUID + "...userName.." + odItemId);
		logger.debug("....path latest....." + mailFoldPath);
		logger.debug("....attach name....." + attachName);

		Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
		BackUpImage backUpImage = null;
		if ("noDevicePath".equals(mailFoldPath)) {
			rapidRestoreLink = true;
			backUpImage = utilService.getBackupImageFile(cloudId, odItemId, device);
		} else {

			backUpImage = utilService.getBackupImageForItemIdConversion(cloudId, odItemId, device.getDestCollection(),
					deviceUUID);
		}

		// Rapid-restore images are returned even when their link is marked deleted. Other lookups
		// treat a deleted link like a missing image and answer 204.
		if (backUpImage == null || (!rapidRestoreLink && backUpImage.isLinkDeleted())) {
			response.setStatus(204);
			logger.debug("...no content....");
		} else {
			if (rapidRestoreLink) {
				String fileName = backUpImage.getFileName();
				// Name and path go out Base64-encoded. Empty values are sent as they are.
				if (!StringUtils.isEmpty(fileName)) {
					fileName = encodeBase64UTFString(fileName);
				}
				String filePath = backUpImage.getDevicePath();
				if (!StringUtils.isEmpty(filePath)) {
					filePath = encodeBase64UTFString(filePath);
				}

				response.setHeader("cloudName", cloud.getCloudName());
				response.setHeader("backupID", backUpImage.getId().toString());
				response.setHeader("fileName", fileName);
				response.setHeader("filePath", filePath);
				response.setHeader("size", "" + backUpImage.getSize());
				response.setHeader("sizeInBytes", "" + backUpImage.getSizeInBytes());
				response.setHeader("gatewayName", PCHelperConstant.getComponentName());
				response.setHeader("lastServerModifiedTime", "" + backUpImage.getLastServerModifiedTime());
				response.setStatus(200);
			} else {
				logger.debug("...content-exists....");
				String fileName = backUpImage.getFileName();
				if (!StringUtils.isEmpty(fileName)) {
					fileName = encodeBase64UTFString(fileName);
				}
				String filePath = backUpImage.getDevicePath();
				if (!StringUtils.isEmpty(filePath)) {
					filePath = encodeBase64UTFString(filePath);
				}
				logger.debug("...content-exists1....");

				response.setHeader("cloudName", cloud.getCloudName());
				response.setHeader("backupID", backUpImage.getId().toString());
				response.setHeader("fileName", fileName);
				response.setHeader("filePath", filePath);
				response.setHeader("attachName", attachName);
				response.setHeader("productType", device.getDeviceType());
				logger.debug("...content-exists2....");

				long size = 0;
				if (!CollectionUtils.isEmpty(backUpImage.getAttachments())) {

					// Attachment names match without regard to case, and the last match wins.
					// Example: attachments "a.pdf" (300) and "b.doc" (500) with attachName "B.DOC"
					// give 500. No match leaves 0.
					for (MailAttachment attachment : backUpImage.getAttachments()) {

						if (attachment.getName().equalsIgnoreCase(attachName)) {

							size = attachment.getSize().intValue();

						}
					}
				}
				logger.debug(attachName + "....size to download...." + size);

				// An empty attachName, or one equal to "EMPTY", means the whole item, so the
				// image's full byte size replaces the attachment size.
				if (StringUtils.isEmpty(attachName) || attachName.equalsIgnoreCase("EMPTY")) {

					size = backUpImage.getSizeInBytes();

				}

				response.setHeader("sizeInBytes", "" + size);
				response.setHeader("gatewayName", PCHelperConstant.getComponentName());
				response.setHeader("lastServerModifiedTime", "" + backUpImage.getLastServerModifiedTime());
				response.setHeader("mailFoldPath", "" + mailFoldPath);
				response.setStatus(200);
			}
		}
		return modelAndView;

	}

	/**
	 * The value must be non-null. Its bytes, taken in the platform default charset, are
	 * Base64-encoded and the ASCII result is read back as a String. If the charset is rejected,
	 * the input is returned unchanged.
	 */
	protected String encodeBase64UTFString(String value) {
		String encodedString = value;
		try {
			encodedString = new String(org.apache.commons.codec.binary.Base64.encodeBase64(value.getBytes()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return encodedString;
	}

	@Override
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

}
