/*
 * Receives uploaded file streams into per-device temporary folders, optionally copies them to a
 * search index path, and keeps chunk reference counts in the backup store. Each upload entry point
 * builds a target path from a configured root, the device UUID, an optional batch id and the file
 * name, and checks with checkInsideFolder that the path stays under that root. It then goes
 * through readFileItemAndUploadToTempPath or its portal variant, which creates the folder before a
 * transfer method writes the data to disk. updateRefChunks adds chunk references and
 * updateChunksRefForFailedChunks removes them, and both re-read and retry after optimistic-lock
 * conflicts. The remaining methods are standalone helpers for folders, size formatting, time
 * parsing, Base64, GZIP and a REST call that records sync file info.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptBackupFileElement;
import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.UtilService;
import com.pg.util.PathConversionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Abstract so that subclasses share these protected upload and chunk-count helpers; apart from
 * constants it holds only the injected utilService and a logger, so each call works from its own
 * arguments.
 */
public abstract class BaseUploadService {

  /**
   * Injected by Spring and used here only to generate the token header in
   * saveSyncFileInfoInMainDB; with field injection it stays null if the object is built outside
   * the container.
   */
  @Autowired
  UtilService utilService;
  
  private Logger logger = LogManager.getLogger(BaseUploadService.class);

  /**
   * Name of the subfolder that receives sync and portal uploads under each device folder;
   * createFoldersForUpload creates a folder with the same name.
   */
  private static final String CHUNK = "chunk";
  private static final String FOLDER_NOT_CREATED = " folder  Folder Not Created";
  private static final String TEMP_PATH = "  TEMPORARY PATH ............... ";
  private static final String TRANSFER_FILE_FROM_STREAM = "  tranferFileFromStream ................ ";
  private static final String IO_EXCEPTION_WHILE_CREATING_TEMPFILE = "IO Exception while creating tempFile";
  private static final String IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT = "IO Exception while transfering from client";

  /**
   * Writes a batch upload to the temp chunk root followed by deviceUUID, batchId and fileName.
   * Both containment checks run before anything touches the disk: the first rejects a device id or
   * batch id that climbs out of the temp root, the second rejects a file name such as ../x that
   * leaves the batch folder.
   */
  protected void uploadFile(String cloudName, InputStream inputStream, InputStream searchInputStream,
      ChunkFileElement fileElement, boolean isPortalUpload, String indexPath, String batchId,
      boolean isCompressed) throws IOException, NoSuchAlgorithmException {
    String intermediateUploadFolder = PCHelperConstant.getMntTempChunkPath()
        + fileElement.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
    String fileName = fileElement.getFileName();
    String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
        + fileName;
    File intermediateFile = new File(pathname);
    checkInsideFolder(new File(PCHelperConstant.getMntTempChunkPath()), intermediateFile);
    checkInsideFolder(new File(intermediateUploadFolder), intermediateFile);
    readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile,
        fileElement.getMd5checksum(), inputStream, searchInputStream, isPortalUpload, indexPath,
        isCompressed);
  }

  /**
   * Sync upload without a batch: the target is the sync upload root for cloudName, then
   * deviceUUID, then chunk, then fileName. No search stream is passed and compression is off; a
   * non-empty indexPath makes the transfer copy the written file there as well.
   */
  protected void uploadSyncFile(String cloudName, InputStream inputStream,
      ChunkFileElement fileElement, boolean isPortalUpload, String indexPath)
      throws IOException, NoSuchAlgorithmException {
    String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
        + fileElement.getDeviceUUID();
    String fileName = fileElement.getFileName();
    String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
        + CHUNK;
    String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
        + fileName;
    logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
    File intermediateFile = new File(pathname);
    checkInsideFolder(new File(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)),
        intermediateFile);
    checkInsideFolder(new File(intermediateUploadFolder), intermediateFile);
    readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile,
        fileElement.getMd5checksum(), inputStream, null, isPortalUpload, indexPath, false);
  }

  /**
   * Same as the five-argument form, except that a non-empty batchId adds one folder level before
   * chunk. Example: batchId "b7" and file "a.dat" end in deviceUUID/b7/chunk/a.dat, while a null
   * or empty batchId gives deviceUUID/chunk/a.dat.
   */
  protected void uploadSyncFile(String cloudName, InputStream inputStream,
      ChunkFileElement fileElement, boolean isPortalUpload, String indexPath, String batchId)
      throws IOException, NoSuchAlgorithmException {
    String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
        + fileElement.getDeviceUUID();
    if (!StringUtils.isEmpty(batchId)) {
      deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
          + fileElement.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
    }
    String fileName = fileElement.getFileName();
    String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
    String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
    logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
    File intermediateFile = new File(pathname);
    checkInsideFolder(new File(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)),
        intermediateFile);
    checkInsideFolder(new File(intermediateUploadFolder), intermediateFile);
    readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile,
        fileElement.getMd5checksum(), inputStream, null, isPortalUpload, indexPath, false);
  }

  /**
   * Portal variant rooted at the default upload path instead of the sync upload path. The returned
   * map comes from the split step in tranferFileFromStreamForPortal, which writes chunks into the
   * chunk folder computed here while reading the bytes from fileTmpPath.
   */
  protected Map<String, String> uploadSyncFileForPortal(int[] chunkDetails, String cloudName,
      InputStream inputStream, ChunkFileElement fileElement, String indexPath, String userName,
      String fileTmpPath) throws IOException, NoSuchAlgorithmException {
    String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
        + fileElement.getDeviceUUID();
    String fileName = fileElement.getFileName();
    String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
    String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
    logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
    File intermediateFile = new File(pathname);
    checkInsideFolder(new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)),
        intermediateFile);
    checkInsideFolder(new File(intermediateUploadFolder), intermediateFile);
    // Create chunks and write back to the same folder
    Map<String, String> chunkFilesCheckSum = readFileItemAndUploadToTempPathForPortal(chunkDetails,
        intermediateUploadFolder, intermediateFile, fileElement.getMd5checksum(), inputStream,
        indexPath, userName, fileTmpPath);
    return chunkFilesCheckSum;
  }

  /**
   * Removes the partial file that the five-argument uploadSyncFile would have written for the same
   * cloud, device and file name, rebuilding that path without a batch id. Any exception, including
   * a failed containment check, is logged and turns into false. A missing file still gives true,
   * and the result of delete is not inspected, so true means only that no exception was raised.
   */
  protected boolean cancelUploadSyncFile(String cloudName, ChunkFileElement fileElement,
      String indexPath) throws IOException, NoSuchAlgorithmException {
    // delete the partially uploaded temporary file

    boolean success = true;
    try {

      String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
          + fileElement.getDeviceUUID();
      String fileName = fileElement.getFileName();
      String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
      String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
      logger.debug(intermediateUploadFolder + "  TEMPORARY PATH inside CANCEL SYNC FILE ............... "
          + pathname);
      File intermediateFile = new File(pathname);
      checkInsideFolder(new File(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)),
          intermediateFile);
      checkInsideFolder(new File(intermediateUploadFolder), intermediateFile);
      if (intermediateFile.exists())
        intermediateFile.delete();
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception While Canceling Upload of Sync File :" + e.getMessage());
      success = false;
    }
    return success;
  }
  
  /**
   * Same path as the five-argument sync upload, but indexPath is passed as null, so the transfer
   * makes no index copy.
   */
  protected void uploadSyncFile(String cloudName,InputStream inputStream, ChunkFileElement fileElement, boolean isPortalUpload)
	      throws IOException, NoSuchAlgorithmException {
		  
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
				+ fileElement.getDeviceUUID();
		String fileName = fileElement.getFileName();
		String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
		String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
		logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
		File intermediateFile = new File(pathname);
		checkInsideFolder(new File(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)),
				intermediateFile);
		checkInsideFolder(new File(intermediateUploadFolder), intermediateFile);
		readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile, fileElement.getMd5checksum(),
				inputStream, null, isPortalUpload, null, false);
  }

  /**
   * Only the exact, case-sensitive value "Android" selects Android conversion, so "android" does
   * not. A null osType throws NullPointerException because equals is called on it.
   */
  protected String convertToServerPath(String fileCompletePath, String osType) {
    boolean isAndroid = osType.equals("Android") ? true : false;
    String convertedPath = PathConversionHelper.getServerCompatiblePath(fileCompletePath, isAndroid);
    return convertedPath;
  }

  /**
   * The folder is created, with parents, before the transfer because the transfer calls
   * createNewFile, which fails when the parent folder is missing. An existing folder is reused,
   * and a failed mkdirs raises ParacloudBackupException with code 500.
   */
  protected void readFileItemAndUploadToTempPath(String intermediateUploadCompleteFolderPath,
      File intermediateFile, String md5checksum, InputStream inputStream,
      InputStream searchInputStream, boolean isPortalUpload, String indexPath,
      boolean isCompressed) throws IOException, NoSuchAlgorithmException {
    File intermediateFolder = new File(intermediateUploadCompleteFolderPath);
    if (!intermediateFolder.exists()) {
      if (!intermediateFolder.mkdirs()) {
        throw new ParacloudBackupException(intermediateFolder + FOLDER_NOT_CREATED,
            500);
      }
    }
    tranferFileFromStream(inputStream, searchInputStream, intermediateFile, md5checksum,
        isPortalUpload, indexPath, isCompressed);
  }

  /**
   * Prepares the folder the same way as readFileItemAndUploadToTempPath, then hands off to the
   * portal transfer and returns its chunk checksum map as it is.
   */
  protected Map<String, String> readFileItemAndUploadToTempPathForPortal(int[] chunkDetails,
      String intermediateUploadCompleteFolderPath, File intermediateFile, String md5checksum,
      InputStream inputStream, String indexPath, String userName, String fileTmpPath)
      throws IOException, NoSuchAlgorithmException {
    File intermediateFolder = new File(intermediateUploadCompleteFolderPath);
    if (!intermediateFolder.exists()) {
      if (!intermediateFolder.mkdirs()) {
        throw new ParacloudBackupException(intermediateFolder + FOLDER_NOT_CREATED,
            500);
      }
    }
    Map<String, String> chunkFilesCheckSum = tranferFileFromStreamForPortal(chunkDetails,
        inputStream, intermediateFile, md5checksum, indexPath, userName, fileTmpPath);
    return chunkFilesCheckSum;
  }

  /**
   * Copies the stream to intermediateFile in reads of up to 4096 bytes until read returns -1, then
   * copies the finished file to indexPath when that is non-empty. FileNotFoundException has to be
   * caught before IOException because it is a subclass; both handlers delete the partial file and
   * raise code 500. Other exceptions are only logged and the method carries on. The finally block
   * closes the caller's input stream in every case, so callers cannot read from it afterwards.
   */
  @SuppressWarnings("resource")
  protected void tranferFileFromStream(InputStream inputStream, InputStream searchInputStream,
      File intermediateFile, String md5Checksum, boolean isPortalUpload, String indexPath,
      boolean isCompressed) throws NoSuchAlgorithmException, IOException {
    byte buffer[] = new byte[4096];
    MessageDigest digest = MessageDigest.getInstance("MD5");
    logger.debug(intermediateFile.getAbsolutePath() + TRANSFER_FILE_FROM_STREAM
        + intermediateFile.getPath());
    // createNewFile runs outside the try, so a failure here propagates as a plain IOException and
    // skips the partial-file cleanup below.
    intermediateFile.createNewFile();
    // try-with-resources closes the output file before any catch block runs, so the delete calls
    // in those blocks act on a closed file.
    try (FileOutputStream outstream = new FileOutputStream(intermediateFile)) {
      int bytesRead = -1;
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outstream.write(buffer, 0, bytesRead);
        digest.update(buffer, 0, bytesRead);
      }
      logger.debug(intermediateFile.getAbsolutePath()
          + "  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ "
          + getSizeinMb(intermediateFile.length()));
    } catch (FileNotFoundException e) {
      logger.debug("Exception", e);
      intermediateFile.delete();
      throw new ParacloudBackupException(IO_EXCEPTION_WHILE_CREATING_TEMPFILE + e,
          500);
    } catch (IOException e) {
      logger.debug("Exception", e);
      intermediateFile.delete();
      throw new ParacloudBackupException(IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT + e,
          500);
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception While Transfering File From Stream :" + e.getMessage());
    } finally {
      IOUtils.closeQuietly(inputStream);
    }

    // The index copy is best effort: parent folders are created as needed, and any failure is
    // logged without affecting the upload or the temp file.
    if (!StringUtils.isEmpty(indexPath)) {
      if (!StringUtils.isEmpty(indexPath)) {
        try {
          File indexFile = new File(indexPath);
          File indexFolder = indexFile.getParentFile();
          if (!indexFolder.exists()) {
            indexFolder.mkdirs();
          }
          logger.debug(" move file to search path" + indexPath);
          FileUtils.copyFile(intermediateFile, indexFile);
          logger.debug(" end of move file to search path");
        } catch (Exception e) {
          logger.trace("" + e);
          logger.error(" Error trying to create index file ....... " + e.getMessage());
        }
      }
    }
  }

  /**
   * Compresses the given data with GZIP and returns the compressed bytes together with the
   * updated running total of compressed size.
   */

  public Object[] writeOnStream(int bufferSize, byte[] temporaryData, long totalSizeReceived) {
    // Slot 0 receives the compressed byte[] and slot 1 the new running total as a Long. If
    // compression throws, both slots stay null, so callers must check them before casting.
    // Example: totalSizeReceived 1000 and 300 compressed bytes give result[1] = 1300.
    Object[] result = new Object[2];
    long totalSize = totalSizeReceived;
    try {
      logger.debug("Inside write On compressed Stream...." + totalSizeReceived);
      // bufferSize only sets the initial capacity; the array grows if the compressed output is
      // larger.
      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(bufferSize);
      OutputStream gzOutputStream = new GZIPOutputStream(byteOutputStream);
      gzOutputStream.write(temporaryData);
      // Closing the GZIP stream writes the remaining deflated data and the GZIP trailer, so it has
      // to happen before toByteArray or the returned bytes would be incomplete.
      gzOutputStream.close();
      byte[] actualData = byteOutputStream.toByteArray();
      totalSize = totalSize + actualData.length;
      result[0] = actualData;
      result[1] = totalSize;
      logger.debug("Inside write On compressed Stream compressed...." + totalSize);
    } catch (Exception e) {
      logger.debug("error while chunking" + e);
      logger.error("error while chunking" + e.getMessage());
    }
    return result;
  }

  /**
   * The bytes come from the file at fileTmpPath, and sourceFile supplies only the destination
   * folder through its parent. An optional index copy comes first, then FileUtils.splitAndWrite
   * from com.pg.util splits the file according to chunkDetails into destinationPath with a
   * trailing slash, and its checksum map is returned.
   */
  protected Map<String, String> tranferFileFromStreamForPortal(int[] chunkDetails,
      InputStream inputStream, File sourceFile, String md5Checksum, String indexPath,
      String userName, String fileTmpPath) throws NoSuchAlgorithmException, IOException {
    // copy the temp file to the index path and split it into chunks

    File intermediateFile = sourceFile;
    String destinationPath = intermediateFile.getParent();
    intermediateFile = new File(fileTmpPath);
    logger.debug(" Before call split and write ... " + intermediateFile.length());

    if (!StringUtils.isEmpty(indexPath)) {
      // The index copy is limited to files under 100,000,000 bytes, so a 150,000,000-byte file is
      // split without one. A missing file reports length 0, so the copy is still attempted and its
      // failure only logged.
      if (intermediateFile.length()<100000000) {
        try {
      	File indexFile = new File(indexPath);
          File indexFolder = indexFile.getParentFile();
          if (!indexFolder.exists()) {
            indexFolder.mkdirs();
          }
          logger.debug(" move file to search path");
          FileUtils.copyFile(intermediateFile, indexFile);
          logger.debug(" end of move file to search path");
        } catch (Exception e) {
          logger.trace("" + e);
          logger.error(" Error trying to create index file ....... " + e.getMessage());
        }
      }
    }

    Map<String, String> chunkFilesCheckSum = com.pg.util.FileUtils.splitAndWrite(chunkDetails,
        intermediateFile.getPath(), destinationPath + "/", userName);

    return chunkFilesCheckSum;
  }

  /**
   * Four-argument transfer with the same copy loop, cleanup and stream closing as the
   * seven-argument form, followed by a checksum comparison.
   */
  @SuppressWarnings("resource")
  protected void tranferFileFromStream(InputStream inputStream, File intermediateFile,
      String md5Checksum, boolean isPortalUpload) throws NoSuchAlgorithmException, IOException {
    byte buffer[] = new byte[4096];
    MessageDigest digest = MessageDigest.getInstance("MD5");
    logger.debug(intermediateFile.getAbsolutePath() + TRANSFER_FILE_FROM_STREAM
        + intermediateFile.getPath());
    intermediateFile.createNewFile();
    try (FileOutputStream outstream = new FileOutputStream(intermediateFile)) {
      int bytesRead = -1;
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outstream.write(buffer, 0, bytesRead);
        digest.update(buffer, 0, bytesRead);
      }
      logger.debug(intermediateFile.getAbsolutePath()
          + "  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ "
          + getSizeinMb(intermediateFile.length()));
    } catch (FileNotFoundException e) {
      logger.debug("Exception", e);
      intermediateFile.delete();
      throw new ParacloudBackupException(IO_EXCEPTION_WHILE_CREATING_TEMPFILE + e,
          500);
    } catch (IOException e) {
      logger.debug("Exception", e);
      intermediateFile.delete();
      throw new ParacloudBackupException(IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT + e,
          500);
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception While Transfering File From Stream :" + e.getMessage());
    } finally {
      IOUtils.closeQuietly(inputStream);
    }

    // The MD5 is recomputed from the stored file and compared by exact string equality. For
    // non-portal uploads a mismatch, including a null expected checksum, deletes the file and
    // raises code 500; portal uploads skip the comparison.
    String uploadedFileMd5Checksum = MD5Generator.generateMD5OfFile(intermediateFile);
    if (!isPortalUpload && !uploadedFileMd5Checksum.equals(md5Checksum)) {
      intermediateFile.delete();
      logger.error(uploadedFileMd5Checksum + " MD5CHECKSUMERROR ...... " + md5Checksum);
      throw new ParacloudBackupException(
          "File Upload Not Successful,due to MD5 mismatch", 500);
    }

  }

  /**
   * method to create Encrypted and chunk folders
   */
  public void createFoldersForUpload(String pathname) {
    // Uses mkdir rather than mkdirs, so pathname itself must already exist, otherwise neither
    // folder is created and nothing reports it. Existing folders are left as they are.
    File encryptedDir = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "encrypted");
    if (!encryptedDir.exists()) {
      encryptedDir.mkdir();
    }
    File chunkDir = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK);
    if (!chunkDir.exists()) {
      chunkDir.mkdir();
    }
  }

  /**
   * method to create decrypted and merge folders for Download.
   */
  public void createFoldersForDownload(String pathname) {
    // Like the upload variant, mkdir needs pathname to exist already; here the names are joined
    // with a literal "/".
    File decryptedDir = new File(pathname + "/decrypted");
    if (!decryptedDir.exists()) {
      decryptedDir.mkdir();
    }
    File mergeDir = new File(pathname + "/merge");
    if (!mergeDir.exists()) {
      mergeDir.mkdir();
    }

  }

  /**
   * Sends the backup file record with an HTTP PUT to the configured paracloud URL. The
   * RestTemplate gets only the Jackson converter, so the body is sent as JSON. Properties are
   * copied by name onto BluKryptBackupFileElement, then backupId is set from toString, so a null
   * backupId throws NullPointerException. The request factory is destroyed in finally even when
   * put throws; exceptions from put still reach the caller, while errors from destroy are only
   * logged.
   */
  public void saveSyncFileInfoInMainDB(BackupFile backupFile, String cloudName,
      String gatewayName) {

    HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
    RestTemplate restTemplate = new RestTemplate(reqFactory);
    List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
    messageConverters.add(new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter());
    restTemplate.setMessageConverters(messageConverters);
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    int cloudId = 1;
	String token = utilService.generateToken(cloudId, cloudName);
	// The token header is added only when the generated token is non-null and not blank; otherwise
	// the request goes out without it.
	if (token != null && !token.isBlank()) {
		headers.set("token", token);
	}
    BluKryptBackupFileElement element = new BluKryptBackupFileElement();
    BeanUtils.copyProperties(backupFile, element);
    element.setBackupId(backupFile.getBackupId().toString());
    HttpEntity<BluKryptBackupFileElement> entity = new HttpEntity<>(element, headers);
    String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/"
        + cloudName + "/save/syncfile/user/userName/";

    try {
      restTemplate.put(url, entity);
    } finally {
      try {
        reqFactory.destroy();
      } catch (Exception e) {
        logger.trace("" + e);
        logger.error("Exception While Saving Sync File Info In Main DB :" + e.getMessage());
      }
    }


  }

  /**
   * Parses "HH:mm" in GMT; with no date fields the parsed date falls on the epoch's first day, so
   * getTime gives milliseconds after midnight. Example: "01:30" gives 5,400,000. SimpleDateFormat
   * is lenient by default, so "25:00" gives 90,000,000. Unparseable input returns null, which
   * callers must check before unboxing.
   */
  public Long getmillisecondsForTime(String time) {
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    Date date = null;
    try {
      date = sdf.parse(time);
    } catch (ParseException e) {
      logger.trace("" + e);
      logger.error("Exception While Getting Milliseconds For Time :" + e.getMessage());
      return null;
    }
    return date.getTime();
  }

  /**
   * Decodes the Base64 text and reads the resulting bytes as UTF-8; the original string is
   * returned only when an UnsupportedEncodingException is caught.
   */
  protected String decodeBase64UTFString(String encodedString) {
    String decodedString = encodedString;
    try {
      decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      logger.debug("UnsupportedEncodingException", e);
    }
    return decodedString;
  }

/**
 * Records one more reference to the chunk identified by chunkFile's MD5. It looks up records by
 * exact user name first, then repeats the query with the last flag set, which the log text calls a
 * case-insensitive search. The first record with a positive refCount or clientDedupRefCount is
 * used. With no such record a new one starting at refCount 1 is fully populated and saved, and for
 * rebackup files an existing record is left unchanged.
 */
protected void updateRefChunks(ChunkFile chunkFile, FileInfo fileInfo,
    ExternalStorageBackupFileDao externalStorageBackupFileDao, String containerName,
    String dedupType, String userName, boolean isFullBackup, boolean isRebackupFile,
    String deviceUUID, Cloud cloud,long size,String gatewayName,String odbLoginId,String driveId) {
	  
    logger.debug(" update chunk refs ............" + chunkFile.getMd5());
    ChunkDetail chunkDetail = null;
    List<ChunkDetail> chunkDetailList = externalStorageBackupFileDao
        .getChunkDetailForMd5ToUpload(1, chunkFile.getMd5(), dedupType, userName, true, false);
    if (CollectionUtils.isEmpty(chunkDetailList)) {
      logger.debug("................chunk detail is empty for userName " + userName
          + " so search with userName case insesitive...........");
      chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1,
          chunkFile.getMd5(), dedupType, userName, true, true);
    }
    if (!CollectionUtils.isEmpty(chunkDetailList)) {
      for (ChunkDetail detailFromDB : chunkDetailList) {
        if (detailFromDB.getRefCount() > 0 || detailFromDB.getClientDedupRefCount() > 0) {
          chunkDetail = detailFromDB;
          break;
        }
      }
    }

    String cloudChunkName = chunkFile.getFileName();
    // Creating a new record runs outside the try below, so a lock conflict or other error here
    // reaches the caller instead of being retried.
    if (chunkDetail == null) {
      chunkDetail = new ChunkDetail();
      chunkDetail.setRefCount(1);
      createChunkDetailAndSave(chunkFile, externalStorageBackupFileDao, containerName, userName,
          deviceUUID, cloud, size, cloudChunkName, chunkDetail, gatewayName, odbLoginId, driveId);
    } 
    else {
      try {
        logger.debug(chunkDetail.getRefCount() + " Chunk updated   .........." + cloudChunkName);
        if (!isRebackupFile) {

          if (!chunkDetail.isPreEntry()) {
            // Pending client-side dedup references are folded into refCount and cleared. Example:
            // refCount 2 and clientDedupRefCount 3 give 5; when client dedup is disabled for this
            // file one more is added, giving 6, and clientDedupRefCount becomes 0.
            chunkDetail.setRefCount(chunkDetail.getClientDedupRefCount() + chunkDetail.getRefCount());
            if (!fileInfo.isClientDedupEnabled()) {
              int refCount = chunkDetail.getRefCount();
              refCount = refCount + 1;
              chunkDetail.setRefCount(refCount);
            }
            chunkDetail.setClientDedupRefCount(0);
            chunkDetail.setSize(size);
            chunkDetail.setOdbLoginId(odbLoginId);
            chunkDetail.setDriveId(driveId);
            externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
            logger
                .debug(chunkDetail.getRefCount() + " Chunk updated succcessfully  .........." + cloudChunkName);
          }
          else {
            // A pre-entry record is completed through createChunkDetailAndSave, so that name,
            // container, path and creation time are filled in along with the merged count. The
            // flag is cleared first, so a later call for the same MD5 takes the plain update
            // branch.
            chunkDetail.setPreEntry(false);
            chunkDetail.setRefCount(chunkDetail.getClientDedupRefCount() + chunkDetail.getRefCount());
            if (!fileInfo.isClientDedupEnabled()) {
              int refCount = chunkDetail.getRefCount();
              refCount = refCount + 1;
              chunkDetail.setRefCount(refCount);
            }
            chunkDetail.setClientDedupRefCount(0);
            chunkDetail.setOdbLoginId(odbLoginId);
            chunkDetail.setDriveId(driveId);
            createChunkDetailAndSave(chunkFile, externalStorageBackupFileDao, containerName, userName,
                deviceUUID, cloud, size, cloudChunkName, chunkDetail, gatewayName, odbLoginId, driveId);
          }
        }
        else {
          logger.debug(cloudChunkName + " is a rebackup file so skip updating refcount");
        }
      }
      catch(OptimisticLockingFailureException e)
      {
    	  logger.trace("" + e);
    	  logger.error("Exception while updating ref chunks :" + e);
          // After an optimistic lock conflict the records are read again and the same rules are
          // applied once more; any failure during this single retry is only logged.
          try 
          {
            logger.debug(" retry chunk update ..............." + chunkFile.getMd5());
            ChunkDetail chunkDetailObj = null;
            chunkDetailList = externalStorageBackupFileDao
                .getChunkDetailForMd5ToUpload(1, chunkFile.getMd5(), dedupType, userName, true, false);
            if (CollectionUtils.isEmpty(chunkDetailList)) {
              logger.debug("................chunk detail is empty for userName " + userName
                  + " so search with userName case insesitive...........");
              chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1,
                  chunkFile.getMd5(), dedupType, userName, true, true);
            }
            if (!CollectionUtils.isEmpty(chunkDetailList)) {
              for (ChunkDetail detailFromDB : chunkDetailList) {
                if (detailFromDB.getRefCount() > 0 || detailFromDB.getClientDedupRefCount() > 0) {
                  chunkDetailObj = detailFromDB;
                  break;
                }
              }
            }
            // If no record with live references is found on the retry, a new one with refCount 1
            // is created, as in the first attempt.
            if (chunkDetailObj == null) {
              chunkDetail = new ChunkDetail();
              chunkDetail.setRefCount(1);
              createChunkDetailAndSave(chunkFile, externalStorageBackupFileDao, containerName, userName,
            		  deviceUUID, cloud, size, cloudChunkName, chunkDetail, gatewayName, odbLoginId, driveId);
            }
            else if (!isRebackupFile) {

              if (!chunkDetailObj.isPreEntry()) {
                chunkDetailObj.setRefCount(chunkDetailObj.getClientDedupRefCount() + chunkDetailObj.getRefCount());
                int refCount = chunkDetailObj.getRefCount();
                if (!fileInfo.isClientDedupEnabled()) {
                  refCount = refCount + 1;
                }
                chunkDetailObj.setRefCount(refCount);
                chunkDetailObj.setClientDedupRefCount(0);
                chunkDetailObj.setSize(size);
                externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
                logger.debug(refCount + " Chunk updated succcessfully  .........." + cloudChunkName);
              }

              else {

                chunkDetailObj.setPreEntry(false);
                chunkDetailObj.setRefCount(chunkDetailObj.getClientDedupRefCount() + chunkDetailObj.getRefCount());
                int refCount = chunkDetailObj.getRefCount();
                if (!fileInfo.isClientDedupEnabled()) {
                  refCount = refCount + 1;
                }
                chunkDetailObj.setRefCount(refCount);
                chunkDetailObj.setClientDedupRefCount(0);
                createChunkDetailAndSave(chunkFile, externalStorageBackupFileDao, containerName, userName,
                    deviceUUID, cloud, size, cloudChunkName, chunkDetailObj, gatewayName, odbLoginId, driveId);
              }
            }
            else {
              logger.debug(cloudChunkName + " is a rebackup file so skip updating refcount");
            }
          }
          catch(Exception ex) 
          {
        	  logger.trace("" + ex);
        	  logger.error(" ex ..." + ex.getMessage());
          }
      }
    }
  }

/**
 * Fills every descriptive field of chunkDetail from chunkFile and the arguments, keeps whatever
 * refCount the caller set, and saves the record. The container name is set only when containerName
 * is non-empty, and it is the user name instead when the cloud has local-storage credentials.
 * chunkCreatedTime is set to the current time on every call, including when a pre-entry record is
 * completed.
 */
private void createChunkDetailAndSave(ChunkFile chunkFile,
    ExternalStorageBackupFileDao externalStorageBackupFileDao, String containerName, String userName,
    String deviceUUID, Cloud cloud, long size, String cloudChunkName, ChunkDetail chunkDetail,String gatewayName, String odbLoginId,String driveId) 
{
  chunkDetail.setCloudChunkName(cloudChunkName);
  if (!StringUtils.isEmpty(containerName)) {
    if (isLocalStorageEnabled(cloud))
      chunkDetail.setContainerName(userName);
    else
      chunkDetail.setContainerName(containerName);
  }
  if (!StringUtils.isEmpty(chunkFile.getEncodedName())) {
    chunkDetail.setEncodedName(chunkFile.getEncodedName());
  }
  chunkDetail.setMd5(chunkFile.getMd5());
  chunkDetail.setCloudStoragePath(chunkFile.getCloudStoragePath());
  chunkDetail.setProductType(chunkFile.getProductType());
  chunkDetail.setChunkCreatedTime(System.currentTimeMillis());
  chunkDetail.setUserName(userName);
  chunkDetail.setDeviceUUID(deviceUUID);
  chunkDetail.setSize(size);
  chunkDetail.setOdbLoginId(odbLoginId);
  chunkDetail.setDriveId(driveId);
  chunkDetail.setGatewayName(gatewayName);
  chunkDetail.setFileId(chunkFile.getFileId());
  
  // A non-empty odbLoginId on the chunk file replaces the one passed as an argument and set above.
  if(!StringUtils.isEmpty(chunkFile.getOdbLoginId())) 
	  chunkDetail.setOdbLoginId(chunkFile.getOdbLoginId());
  
  externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
  logger.debug(" Chunk save succcessfully  .........." + cloudChunkName);
}

  /**
   * Rounds bytes up to whole kilobytes, divides by 1024 and keeps two decimals. Example: 1,572,864
   * bytes is 1536 KB, giving 1.5; a single byte rounds up to 1 KB, about 0.00098 MB, and is
   * formatted as 0.00. Locale.ROOT keeps the decimal separator a dot, so parseDouble can read the
   * formatted text whatever the default locale is.
   */
  public static double getSizeinMb(long fileSizeInBytes) {
    long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);
    double sizeInMb = filesizeInKB / 1024.0;
    DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
    return Double.parseDouble(dec.format(sizeInMb));
  }

  /**
   * True when any non-null credential entry has the cloud name "localStorage", compared without
   * regard to case. A null credential list throws NullPointerException in the loop.
   */
  private boolean isLocalStorageEnabled(Cloud cloud) {
    boolean isLocalStorageEnabled = false;
    for (CloudCredentials cc : cloud.getCloudCredentials()) {
      if (cc != null && "localStorage".equalsIgnoreCase(cc.getCloudName())) {
        isLocalStorageEnabled = true;
        break;
      }
    }
    return isLocalStorageEnabled;
  }

  /**
   * Rejects with code 400 any target whose canonical path is not strictly inside baseFolder.
   * Canonical paths resolve .. segments, so base /data/tmp and target /data/tmp/dev/../../etc/x
   * resolve to /etc/x and fail. The added trailing separator keeps a sibling such as /data/tmp2/x
   * from passing a plain prefix test, and it also rejects the base folder itself. Canonicalisation
   * may itself throw IOException.
   */
  private void checkInsideFolder(File baseFolder, File target) throws IOException {
    String basePath = baseFolder.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    if (!target.getCanonicalPath().startsWith(basePath)) {
      throw new ParacloudBackupException("Invalid upload path " + target.getPath(), 400);
    }
  }


/**
 * Removes one reference from the chunk with chunkFile's MD5 after a failed upload. Unlike
 * updateRefChunks it uses the restore query and keeps the last record with a positive refCount
 * rather than the first. If that record has deletion in progress, it is replaced by the result of
 * getChunkForUpdateRefCount, exact user name first and then with the last flag set; when that
 * returns nothing, no count is changed.
 */
protected void updateChunksRefForFailedChunks(ChunkFile chunkFile,
    ExternalStorageBackupFileDao externalStorageBackupFileDao, String containerName, String dedupType,
    String userName, boolean isFullBackup, boolean isRebackupFile, String deviceUUID) {
	
    logger.debug(" update chunk refs for failed files............" + chunkFile.getMd5());
    ChunkDetail chunkDetail = null;
    List<ChunkDetail> chunkDetailList = externalStorageBackupFileDao
        .getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(), dedupType, userName, true, false);
    if (CollectionUtils.isEmpty(chunkDetailList)) {
      logger.debug("................chunk detail is empty for userName " + userName
          + " so search with userName case insesitive...........");
      chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1,
          chunkFile.getMd5(), dedupType, userName, true, true);
    }
    if (!CollectionUtils.isEmpty(chunkDetailList)) {
      for (ChunkDetail detailFromDB : chunkDetailList) {
        if (detailFromDB.getRefCount() > 0) {
          chunkDetail = detailFromDB;
        }
      }
    }
    if (chunkDetail != null && chunkDetail.isDeleteProcessStarted()) {
      logger.debug(
          "................chunk detail is not empty for and deleteProcessStarted is true");
      chunkDetail = externalStorageBackupFileDao.getChunkForUpdateRefCount(1, chunkFile.getMd5(),
          dedupType, userName, true, false);
      if (chunkDetail == null) {
        chunkDetail = externalStorageBackupFileDao.getChunkForUpdateRefCount(1, chunkFile.getMd5(),
            dedupType, userName, true, true);
      }
    }
    try {
      if (chunkFile != null && chunkDetail != null) {
        String cloudChunkName = chunkFile.getFileName();
        logger.debug(chunkDetail.getRefCount() + " Chunk updated for failed files .........." + cloudChunkName);
        // Example: a refCount of 3 is saved as 2.
        int refCount = chunkDetail.getRefCount();
        refCount = refCount - 1;
        chunkDetail.setRefCount(refCount);
        externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
        logger.debug(" Chunk updated succcessfully for failed files .........." + cloudChunkName);
      }
    }
    catch(OptimisticLockingFailureException e)
    {
    	logger.trace("" + e);
    	logger.error("Exception while updating ref chunks :" + e);
        // After a lock conflict, each attempt re-reads the records, decrements the chosen one and
        // saves it, and the loop ends after the first attempt that raises no exception. Failed
        // attempts are counted, and the loop gives up once the count reaches
        // getMaxRetryForChunkUpdate, so with a limit of 3 it ends after three failures.
        int count = 0;
        int maxTries = PCHelperConstant.getMaxRetryForChunkUpdate();
        while (true) {
          try {
              logger.debug(" retry chunk update ..............." + chunkFile.getMd5());
              ChunkDetail chunkDetailObj = null;
              chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1,
                  chunkFile.getMd5(), dedupType, userName, true, false);
              if (CollectionUtils.isEmpty(chunkDetailList)) {
                logger.debug("................chunk detail is empty for userName " + userName
                    + " so search with userName case insesitive...........");
                chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1,
                    chunkFile.getMd5(), dedupType, userName, true, true);
              }
              if (!CollectionUtils.isEmpty(chunkDetailList)) {
                for (ChunkDetail detailFromDB : chunkDetailList) {
                  if (detailFromDB.getRefCount() > 0) {
                    chunkDetailObj = detailFromDB;
                  }
                }
              }
              if (chunkDetailObj == null) {
                externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1,
                    chunkFile.getMd5(), dedupType, userName, true, true);
              }
              if (chunkDetailObj != null) {
                chunkDetailObj.setRefCount(chunkDetailObj.getRefCount() - 1);
                externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
              }
              break; 
          }
          catch(Exception ex) 
          {
        	  logger.trace("" + ex);
        	  logger.error(" ex ..." + ex.getMessage());
        	  if (++count == maxTries)
        		  break;	  	 
        	  }
    }
  }
  }

}
