/*
 * Serves downloads of synced files over HTTP: a multipart bulk restore of a device's listed files,
 * a single-file download streamed from a decrypted copy on disk, portal downloads of a file or
 * folder with audit and usage records, a portal view, and a file-info lookup. The restore and
 * download handlers resolve the cloud with id 1 and check the token through getAuthToken before
 * calling SyncDownloadService, so the order is always auth, then service call, then response
 * headers and body. The restore handler builds a per-device, per-batch working folder under the
 * sync upload base path and checks that it stays inside that base. It then clears the folder in
 * its finally block. Errors become status codes: 500 for general failures, and 449 for
 * ParacloudBackupException in the portal endpoints.
 */
package com.pg.controller;

import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.FileListElement;
import com.pg.element.RestoreElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import com.pg.util.ResourceFileHelper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class SyncDownloadController extends BaseController {

  private static Logger logger = LogManager.getLogger(SyncDownloadController.class);

  @Autowired
  private SyncDownloadService syncDownloadService;

  @Autowired
  private UtilService utilService;

  @Autowired
  private UploadService uploadService;

  /**
   * Log prefix shared by the generic exception handlers of the restore, download and portal
   * endpoints.
   */
  private static final String UNABLE_TO_DOWNLOAD_FILE = "  UNALBE TO DOWNLOAD FILE ";
  private static final String DOWNLOAD_FILE_COMPLETED = "  DOWNLOAD FILE  Completed ....";

  @RequestMapping(value = "/cloud/{cloudName}/sync/restore/", method = RequestMethod.POST)
  public void downloadFile(@PathVariable("cloudName") String cloudName,
      @RequestBody final FileListElement fileListElement, HttpServletRequest request,
      HttpServletResponse response) {

    logger.debug(" inside restore ............... " + fileListElement);
    // The loop below only logs names; the whole list goes to the service later, and its size is
    // the restore's total count.
    List<FileElement> list = fileListElement.getFileElementList();
    for (FileElement element : list) {

      logger.debug(" 1111 ......... " + element.getFileName());

    }


    // The cloud is always id 1 whatever the path says; cloudName is only passed to the auth check.
    int cloudId = 1;
    Cloud cloud = utilService.getCloud(cloudId);
    String token = request.getHeader("token");
    String usrName = request.getHeader("userName");
    String azrToken = request.getHeader("azuretToken");
    // On failed auth the method returns before any path is built or body written, so finally never
    // runs cleanup for this request.
    if (!getAuthToken(cloudName, cloudId, token, response,usrName,azrToken)) {
      return;
    }
    // Kept empty until validation passes, so deleteDirs in finally skips deletion when the request
    // fails earlier.
    String restorePath = "";
    String deviceMntPath = "";
    try {

      // Device UUID and batch id come straight from the "deviceUUID" and "batchId" headers.
      RestoreElement restoreElement = getRestoreElementFromRequest(request);
      restoreElement.setCloudName(cloud.getCloudName());

      String basePath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath (restoreElement.getCloudName());
      String path = basePath
          + restoreElement.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
      String batchPath = path + restoreElement.getRestoreBatchId() + "/";
      // Canonical comparison rejects header values that climb out of the base, e.g. a device UUID
      // of "../x" resolves beside the base, returns false and throws IOException, which the
      // generic catch turns into a 500.
      if (!isWithinFolder(basePath, path) || !isWithinFolder(basePath, batchPath)) {
        throw new IOException("Invalid restore location for device " + restoreElement.getDeviceUUID());
      }
      // Assigned only after the containment check, so the finally block can only delete inside the
      // sync base path.
      restorePath = batchPath;
      deviceMntPath = path;
      String userName =
          utilService.getUserNameFromDevice(cloudId, restoreElement.getDeviceUUID());
      logger.debug("##Start of full restore of device .... " + userName + " ... device .... "
          + restoreElement.getDeviceUUID());

      long count = list.size();
      logger.debug(count + " RESTORE-total count ........ " + restoreElement.getDevicePath());

      try {
        // Writes the content-type line into the body rather than as a header; the service then
        // writes parts separated by this boundary. A failure here is only logged and the restore
        // still runs.
        response.getOutputStream().println("Content-Type: multipart/form-data;boundary=--PARABLUEOF");
      } catch (IOException e2) {
        logger.trace("" + e2);
        logger.error("Exception When Getting Downloading File :" + e2.getMessage());
      }
      // Initial values handed to the service for a fresh restore: nothing skipped, nothing
      // downloaded, no known versions.
      int skipValue = 0;
      long downloadedCount = 0;
      Map<String, Long> fileVersionMap = new HashMap<String, Long>();
      Device device = utilService.getDeviceForUUID(1, restoreElement.getDeviceUUID());

      // Office-type devices (Outlook, OneDrive, SharePoint) are flagged so the service can treat
      // them differently.
      boolean officeProduct = checkIfOfficeProduct(device);

      syncDownloadService.restoreFilesFromCloud(cloud, restoreElement, userName, response, skipValue, count,
          downloadedCount, fileVersionMap, list, officeProduct);

      // Terminates the multipart body: a blank line, then the declared boundary "--PARABLUEOF"
      // with the extra leading "--" and trailing "--" that mark the closing delimiter.
      response.getOutputStream().println();
      response.getOutputStream().write("----PARABLUEOF--\r\n".getBytes());
      response.getOutputStream().close();

    } catch (BlukryptClientAbortException e) {
      logger.trace("" + e);
      logger.error("Client aborted ........" + e.getMessage());
      // If the body was already committed, the servlet container ignores this status change and
      // the client only sees a truncated stream.
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error(UNABLE_TO_DOWNLOAD_FILE + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      // Runs on success, failure and client abort alike, removing the batch files and the
      // decrypted files; the stream close here repeats the one in the try block.
      try {
        logger.debug(restorePath + " inside finally block ..... " + deviceMntPath);
        // delete the directories....
        deleteDirs(restorePath, deviceMntPath);
        response.getOutputStream().close();
      } catch (IOException e) {
        logger.trace("" + e);
        logger.error("Client abort exception ......" + e.getMessage());
      }
    }
    logger.debug(" download completed .... ");
  }

  /**
   * getCanonicalFile resolves ".." and symbolic links, and Path.startsWith compares whole name
   * elements, so "/data/syncX" is not inside "/data/sync". A null base becomes "", which
   * canonicalizes to the working directory.
   */
  private static boolean isWithinFolder(String basePath, String candidatePath) throws IOException {
    File baseDir = new File(basePath == null ? "" : basePath).getCanonicalFile();
    File target = new File(candidatePath).getCanonicalFile();
    return target.toPath().startsWith(baseDir.toPath());
  }

  /**
   * Returns false for a null device; otherwise true only when the OS type matches OUTLOOK,
   * ONEDRIVE or SHAREPOINT, ignoring case.
   */
  private boolean checkIfOfficeProduct(Device device) {
    boolean officeProduct = false;
    if (device != null
        && (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())
            || device.getOsType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())
            || device.getOsType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name()))) {
      officeProduct = true;
    }
    return officeProduct;
  }

  /**
   * Single-file download driven entirely by request headers; the service is expected to leave a
   * decrypted copy on disk at DownloadTO.getPath().
   */
  @RequestMapping(value = "/cloud/{cloudName}/sync/download/file/", method = RequestMethod.GET)
  public void downloadFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
      HttpServletResponse response) {

    InputStream inputStream = null;
    try {


      String fileName = request.getHeader("file-name");
      logger.debug("  DOWNLOAD FILE  STARTED ...." + fileName);
      String folderPath = request.getHeader("file-path");
      String deviceUUID = request.getHeader("deviceUUID");
      String userName = request.getHeader("userName");
      String syncRevisionId = request.getHeader("syncRevisionId");
      String gatewayName = request.getHeader("gatewayName");
      DownloadTO downloadTO = null;
      // The salt key and cloud are fetched before the token check, so these lookups run even for
      // rejected requests.
      String saltKey = utilService.getEncryptionKey(1, "sync");
      logger.debug(syncRevisionId + "  SALT KEY fetched .....................");
      Cloud cloud = utilService.getCloud(1);
      int cloudId = cloud.getCloudId();
      String token = request.getHeader("token");
      String azrToken = request.getHeader("azuretToken");
      if (!getAuthToken(cloudName, cloudId, token, response,userName,azrToken))
        return;
      downloadTO = syncDownloadService.restoreFile(cloud, cloudName, userName, fileName, folderPath,
          saltKey, deviceUUID, syncRevisionId, gatewayName, false, true);
      // download file
      if (downloadTO != null) {
        BufferedInputStream decryptedStream = null;
        // Yields null when no file exists at the DownloadTO path, which sends control to the
        // error-code branch below.
        decryptedStream = getDecryptedStreamFromDisk(downloadTO, decryptedStream);

        // Size, MD5, status and content type are set before streaming because headers added after
        // the body is committed are dropped.
        if (decryptedStream != null) {
          // code to set the file size
          response.addHeader("file-size",
              String.valueOf(downloadTO.getSize()));
          // code to set the MD5 so that the client can read it from the response
          response.setStatus(HttpServletResponse.SC_OK);
          response.addHeader("fileMD5", downloadTO.getMd5());
          response.setContentType(downloadTO.getMimeType());
          // code to download the file....
          inputStream = decryptedStream;
          readStreamAndSetToResponse(response, inputStream);
          response.setHeader("MD5",
              downloadTO.getMd5());
          logger.debug(DOWNLOAD_FILE_COMPLETED + downloadTO.getMd5());
          response.setStatus(HttpServletResponse.SC_OK);
        } else if ((downloadTO.getErrorCode() == null)
            || ("INVALID_ACCESS_TOKEN".equals(downloadTO.getErrorCode()))) {
          response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
      }
    }

    catch (Exception e) {

      logger.trace("" + e);
      logger.error(UNABLE_TO_DOWNLOAD_FILE + e.getMessage());

      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      // readStreamAndSetToResponse already closes this stream; closeQuietly makes the second close
      // harmless, and it is also a no-op when the stream is still null.
      IOUtils.closeQuietly(inputStream);

    }

    logger.debug(DOWNLOAD_FILE_COMPLETED);
  }

  /* Portal file download. */

  @RequestMapping(value = "/cloud/{cloudName}/sync/portal/download/file/", method = RequestMethod.GET)
  public void downloadSyncPortalFile(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response) {

    // Portal download reads its inputs from request parameters, most of them Base64 encoded,
    // rather than from headers.
    InputStream inputStream = null;
    String browserType = request.getHeader("user-agent");
    try {

      String fileName = "";
      String syncRevisionId = "";
      String filePath = "";
      String userName = "";
      String gatewayName = "";
      String loginUserName = "";
      String fileUser = "";
      boolean isFolder = false;

      // The parameter map is captured before the auth check, but parameters are parsed only after
      // auth succeeds.
      Map<String, String[]> parameters = request.getParameterMap();
      Cloud cloud = utilService.getCloud(1);
      int cloudId = cloud.getCloudId();
      String token = request.getHeader("token");
      String azrToken = request.getHeader("azuretToken");
      if (!getAuthToken(cloudName, cloudId, token, response,userName,azrToken))
        return;
      // Keys match case-insensitively, and when a key carries several values the last one wins;
      // the user name values are Base64-decoded as they are read.
      for (String key : parameters.keySet()) {
        String[] vals = parameters.get(key);
        for (String val : vals) {
          logger.debug(key + "....." + val);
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
            userName = decodeBase64UTFString(userName); // base64 decode base64 value
          }

          if ("gatewayName".equalsIgnoreCase(key)) {
            gatewayName = val;

          }
          if ("isFolder".equalsIgnoreCase(key)) {
            // whether the requested item is a folder
            isFolder = Boolean.parseBoolean(val);
          }
          if ("loginUserName".equalsIgnoreCase(key)) {
            // this will be used for audit logs purpose
            loginUserName = val;
            loginUserName = decodeBase64UTFString(loginUserName);
          }
          if ("fileUser".equalsIgnoreCase(key)) {
            fileUser = val;
          }

        }

      }

      logger.debug(syncRevisionId + " Filename ..." + fileName);
      logger.debug(syncRevisionId + "  DOWNLOAD FILE  STARTED for portal1 ...." + fileName);
      // fileName and filePath are decoded only when non-empty, so an absent parameter stays ""
      // instead of going through the decoder.
      if (StringUtils.isNotEmpty(fileName)) {
        fileName = decodeBase64UTFString(fileName);
      }
      if (StringUtils.isNotEmpty(filePath)) {
        filePath = decodeBase64UTFString(filePath);
      }

      // Portal requests use the fixed device id "Portal" instead of a real device UUID.
      String deviceUUID = "Portal";

      DownloadTO downloadTO = null;

      String saltKey = utilService.getEncryptionKey(1, "sync");

      // The response is passed down because the service writes the file or folder body itself;
      // this method only sets status and records afterwards.
      downloadTO =
          syncFileDownloadForPortal(cloud, cloudName, userName, fileName, filePath, saltKey,
              deviceUUID, syncRevisionId, gatewayName, false, response, browserType, isFolder,
              fileUser, token);

      // download file

      if (downloadTO != null) {

        response.setStatus(HttpServletResponse.SC_OK);
        // The audit row is written only after the service returned a result, and only when a login
        // user name was supplied.
        saveAuditHistory(fileName, filePath, loginUserName, cloud);
      }

      if (null != downloadTO) {
        // Rounds bytes up to whole KB, e.g. 1500 / 1024 = 1.46 gives 2, 1024 gives 1, 0 gives 0;
        // the result feeds the sync overview counters.
        long filesizeInKB = (long) Math.ceil((double) downloadTO.getSize() / 1024);
        utilService.saveSyncOverview(1, 0L, filesizeInKB, 0L, 1L);
      }

    }

    catch (ParacloudBackupException e) {

      logger.trace("" + e);
      logger.debug(" File not found during download  ...." + e.getMessage());
      // 449 marks a ParacloudBackupException, logged as file not found, and is distinct from the
      // 500 used for other failures.
      response.setStatus(449);
    }

    catch (Exception e) {

      e.printStackTrace();
      logger.trace("" + e);
      logger.error(UNABLE_TO_DOWNLOAD_FILE + e.getMessage());

      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      IOUtils.closeQuietly(inputStream);

    }

    logger.debug(" end of  download file  Completed for portal ....");
  }

  /**
   * Decodes Base64 to a UTF-8 string and returns the input unchanged only if UTF-8 is reported
   * unsupported; commons-codec skips characters outside the Base64 alphabet instead of failing.
   */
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

  /**
   * Records a type-4 "Downloaded file" action against filePath/fileName, with "Portal" as the
   * acting object.
   */
  private void saveAuditHistory(String fileName, String filePath, String loginUserName,
      Cloud cloud) {
    // code to insert the entry in the audit history
    if (!StringUtils.isEmpty(loginUserName)) {

      AuditHistory auditHistory = new AuditHistory();

      StringBuilder action = new StringBuilder("Downloaded file ");

      auditHistory.setAction(action.toString());
      auditHistory.setActionByUserName(loginUserName);
      auditHistory.setActionOnObject(filePath + "/" + fileName);
      auditHistory.setTimestamp(System.currentTimeMillis());
      auditHistory.setActionUsingObject("Portal");
      auditHistory.setActionType(4);
      // Treats the path as a minicloud when the text from index 8 starts with "_mc_". For example
      // "Shared1/_mc_Team/docs" has "_mc_Team/docs" from index 8; getMCName gives "_mc_Team", and
      // dropping four characters yields "Team". A path shorter than 8 characters gives "" and is
      // not a minicloud.
      if (StringUtils.substring(filePath, 8).startsWith("_mc_")) {
        auditHistory.setMiniCloud(true);
        auditHistory.setMcName(getMCName(filePath).substring(4));
        auditHistory.setActionOnObject(filePath + "/" + fileName + " inside minicloud "
            + getMCName(filePath).substring(4));
      }
      logger.debug("Action type" + auditHistory.getActionType());
      utilService.saveAudit(cloud.getCloudId(), auditHistory);
    }
  }

  /**
   * Returns the second slash-separated segment, or "" when there is only one segment; String.split
   * drops trailing empty strings, so "abc/" also gives "".
   */
  private static String getMCName(String path) {
    String[] list = path.split("/");
    if (list != null && list.length == 1) {

      return "";

    }
    return list[1];

  }

  /**
   * Dispatches on isFolder: files go to restoreFileForPortal with the file owner, folders to
   * restoreFolderForPortal; both stream into the response.
   */
  private DownloadTO syncFileDownloadForPortal(Cloud cloud, String cloudName, String userName,
      String fileName, String filePath, String saltKey, String deviceUUID, String syncRevisionId,
      String gatewayName, boolean isResume, HttpServletResponse response, String browserType,
      boolean isFolder, String fileUser, String token) {
    // folders are downloaded through a separate service call
    if (!isFolder) {
      return syncDownloadService.restoreFileForPortal(cloud, cloudName, userName, fileName, filePath, saltKey,
          deviceUUID, syncRevisionId, gatewayName, false, response, browserType, fileUser,false,token);
    } else {
      return syncDownloadService.restoreFolderForPortal(cloud, cloudName, userName, fileName, filePath,
          saltKey, deviceUUID, syncRevisionId, gatewayName, false, response, browserType, fileUser);
    }
  }

  /**
   * Portal view uses headers like the plain download but delegates streaming to
   * restoreFileForPortal, passing the requesting user as the file user and true as the final flag
   * where the download path passes false.
   */
  @RequestMapping(value = "/cloud/{cloudName}/sync/portal/view/file/", method = RequestMethod.GET)
  public void viewSyncPortalFile(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response) {

    String browserType = request.getHeader("user-agent");
    InputStream inputStream = null;
    try {
      String fileName = request.getHeader("file-name");
      String syncRevisionId = request.getHeader("syncRevisionId");
      logger.debug(syncRevisionId + "  DOWNLOAD FILE  STARTED for portal1 ...." + fileName);
      String folderPath = request.getHeader("file-path");
      String deviceUUID = "Portal";
      String userName = request.getHeader("userName");
      String gatewayName = request.getHeader("gatewayName");

      DownloadTO downloadTO = null;
      String saltKey = utilService.getEncryptionKey(1, "sync");

      Cloud cloud = utilService.getCloud(1);
      int cloudId = cloud.getCloudId();
      String token = request.getHeader("token");
      String azrToken = request.getHeader("azuretToken");
      if (!getAuthToken(cloudName, cloudId, token, response,userName,azrToken))
        return;
      downloadTO = syncDownloadService.restoreFileForPortal(cloud, cloudName, userName, fileName, folderPath,
          saltKey, deviceUUID, syncRevisionId, gatewayName, false, response, browserType,
          userName, true,token);

      // A result with a negative size is treated like a missing result and reported as 449, not as
      // success.
      if (downloadTO != null && downloadTO.getSize() >= 0) {

        response.setStatus(HttpServletResponse.SC_OK);
      } else {
        logger.debug(
            "file download file input stream is null>>>>>>>>>>>$$$$$$$$$$$$ ");
        response.setStatus(449);
      }
    }

    catch (ParacloudBackupException e) {

      logger.trace("" + e);
      logger.debug(" File not found during download  ...." + e.getMessage());
      response.setStatus(449);
    }

    catch (Exception e) {

      logger.trace("" + e);
      logger.error(UNABLE_TO_DOWNLOAD_FILE + e.getMessage());

      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      IOUtils.closeQuietly(inputStream);

    }

    logger.debug(" end of  download file  Completed for portal ....");
  }

  // get restore element from request atrribtute....
  private RestoreElement getRestoreElementFromRequest(HttpServletRequest request) {

    // The RestoreElement carries only the device UUID and batch id here; the cloud name is filled
    // in by the caller.
    RestoreElement restoreElement = new RestoreElement();
    String deviceUUID = request.getHeader("deviceUUID");
    restoreElement.setDeviceUUID(deviceUUID);
    restoreElement.setRestoreBatchId(request.getHeader("batchId"));

    return restoreElement;
  }


  /**
   * The batch folder loses its files and then itself, but File.delete does nothing on a folder
   * that still holds subdirectories. The device's "decrypted" folder (e.g. ".../abc/" gives
   * ".../abc/decrypted") only has its files removed and is kept.
   */
  private void deleteDirs(String restorePath, String deviceMntPath) {

    if (!StringUtils.isEmpty(restorePath)) {
      File restoreDir = new File(restorePath);
      if (restoreDir.exists()) {
        ResourceFileHelper.deleteAllChildFilesExcludingDirectories(restoreDir);
        restoreDir.delete();
      }
    }

    if (!StringUtils.isEmpty(deviceMntPath)) {

      String decryptPath = deviceMntPath + "decrypted";
      logger.debug(" decrypt folder delete " + decryptPath);
      File decryptPathDir = new File(decryptPath);
      if (decryptPathDir.exists()) {

        ResourceFileHelper.deleteAllChildFilesExcludingDirectories(decryptPathDir);
      }
    }

  }

  // read the file from local disk use buffered stream as we do not want to store
  // in the memory
  private BufferedInputStream getDecryptedStreamFromDisk(DownloadTO downloadTO,
      BufferedInputStream decryptedStream) {
    // Opens the decrypted file with a 1 KB buffer so it is streamed rather than held in memory;
    // the caller owns and must close the returned stream.
    String destFile = downloadTO.getPath();
    BufferedInputStream decryptedStreamTemp = null;
    try {

      // Open an input stream
      File file = new File(destFile);
      if (file.exists()) {
        decryptedStreamTemp = new BufferedInputStream(new FileInputStream(file), 1024);

        logger.debug(
            "************************DOWNLOADED*********************************" + destFile);
      }
    } catch (FileNotFoundException e) {
      logger.trace("" + e);
      logger.error(e + " Unable to get decrypt file stream " + downloadTO.getPath(),
          e.getMessage());
    }
    return decryptedStreamTemp;
  }


  // read the stream and set to response...
  private void readStreamAndSetToResponse(HttpServletResponse response, InputStream inputStream) {
    try {
      byte[] buffer = new byte[4096];
      int len, gcSize = 0;
      int gcThreadHold = 1024 * 1024; // 1 mb
      while ((len = inputStream.read(buffer)) > 0) {
        gcSize += len;
        response.getOutputStream().write(buffer, 0, len);
        if (gcSize > gcThreadHold) {
          gcSize = 0;
        }

      }
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception While Reading the Stream and set to Response :" + e.getMessage());
    } finally {
      IOUtils.closeQuietly(inputStream);
    }

  }

  /**
   * Method to get the FileInfo object
   * 
   * @param request
   * @param response
   * @return the file info, or a NOT_FOUND response when no file exists
   * @throws IOException
   */

  @RequestMapping(value = "get/fileInfo/sync/", method = RequestMethod.GET)
  public ResponseEntity<FileInfo> getFileInfo(HttpServletRequest request,
      HttpServletResponse response) throws IOException {

    // expect cloudName and syncId headers.
    String cloudName = request.getHeader("cloudName");
    // Headers, not path variables, identify the cloud name and sync id for this lookup.
    String syncId = request.getHeader("syncId");
    FileInfo fileInfo = null;

    Cloud cloud = utilService.getCloud(1);

    // The token is checked only when configuration turns validation on; otherwise any caller gets
    // the lookup.
    if (PCHelperConstant.isValidateAuthToken()) {
      String token = request.getHeader("token");
      if (!validToken(token, cloud.getCloudId(), response)) {
        return null;
      }
    }

    logger.debug(syncId + " get/fileInfo/sync/  ..........." + cloudName);
    fileInfo = uploadService.getFileFromPG("", cloudName, syncId, true);

    if (fileInfo == null) {
      logger.debug(cloudName + " file not found  ..........." + syncId);

      // A missing file maps to 404 with an empty body; a found one is returned with 200.
      return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    ResponseEntity<FileInfo> entity = new ResponseEntity<FileInfo>(fileInfo, HttpStatus.OK);
    logger.debug(" end of get/fileInfo/sync/  ... ...........");
    return entity;
  }
}
