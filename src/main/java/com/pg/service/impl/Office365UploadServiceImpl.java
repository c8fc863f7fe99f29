/*
 * Uploads chunk files into a SharePoint-style REST document library, and also counts, locates,
 * deletes and scans the files and folders held there. An upload starts in uploadFileToODB, which
 * derives a hashed file name, and moves to write, which makes one POST and branches on the status
 * code. From there retryWrite makes up to three further attempts, and checkIfFileAlreadyExists
 * settles 400 responses. Users who fail are tracked in shared MemoryStore entries (a blacklist
 * set, a 429 counter and per-code user keys) and in BlackListUser records saved through
 * UtilService, while expired tokens are refreshed through Office365Dao and stored again. Deletion
 * first finds the file with getFilePathToDelete, which tries neighbouring numbered folders, and
 * then sends a DELETE override from deleteFileFromODB.
 */
package com.pg.service.impl;

import static org.apache.commons.io.IOUtils.closeQuietly;

import com.zallavia.pcbd.domain.BlackListUser;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.LocalFileSystemService;
import com.pg.service.Office365UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.apache.hc.core5.util.Timeout;
import org.apache.http.client.ClientProtocolException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class Office365UploadServiceImpl implements Office365UploadService {
	private static Logger logger = LogManager
			.getLogger(Office365UploadServiceImpl.class);

	/**
	 * Read only by getThreadSize.
	 */
	private FileDao fileDao;

	/**
	 * Supplies the library folder name, token refresh and library creation used by the upload,
	 * count, delete and folder-scan paths.
	 */
	private Office365Dao office365Dao;

	@Autowired
	private FileEncryptionService fileEncryptionService;

	@Autowired
	private LocalFileSystemService localFileSystemService;

	@Autowired
	private UtilService utilService;

	private static final String FOLDER_CREATION_FALSE_REFRESH_TOKEN = "Sucess for creating folder is false so refreshh the token";

	/**
	 * Prefix for the Authorization header in write and deleteFileFromODB; several other requests
	 * spell out "Bearer " inline, so a change here does not reach them.
	 */
	private static final String BEARER = "Bearer ";

	/**
	 * Path segment placed between the configured base URL and the cloud name in
	 * deleteEntryForBackup.
	 */
	private static final String PARACLOUD_CLOUD_PATH = "/paracloud/cloud/";

	/**
	 * MemoryStore key holding a Set<String> of lower-cased user names. write refuses uploads for
	 * any name in the set and adds a name after a failure whose first status was not 429 or 503.
	 */
	private static final String BLACK_LIST_USERS = "BlackListUsers";
	
	/**
	 * MemoryStore key for an int counter of 429 responses seen by write; a 200 on write's first
	 * request deletes it.
	 */
	private static final String COUNT_429 = "CountOf429";

	/**
	 * Setter method for fileDao
	 * 
	 * @param fileDao
	 */
	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * this method is used to decode the base 64 encoded value by using utf-8 mode
	 * 
	 * @param encodedString
	 * @return
	 */
	protected String decodeBase64UTFString(String encodedString) {
		// Starts from the input so the original text is returned if decoding throws; UTF-8 is a
		// charset every Java platform must support, so the catch is not expected to run.
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}
	
	/**
	 * Returns a bare FileStatusElement without contacting the server when pciTokenElement is null
	 * or accessToken is empty. Otherwise the status code always comes from write, and the login id
	 * is copied when non-empty. On failure encodedFileName is set to "", so an empty name tells
	 * the caller nothing was stored.
	 */
	@Override
	public FileStatusElement uploadFileToODB(String accessToken,
			PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
			String cloudStoragePath, String deviceUUID, String gateWayName,
			String uploadingFileName, FileStatusElement fileStatusElement, boolean isChunkDeleteProcessStarted, boolean isSync) {
		String encodedFileName = "";
		FileStatusElement element = new FileStatusElement();
		if (pciTokenElement != null) {
			String userName = pciTokenElement.getUserName();
			String accountId = pciTokenElement.getAccountId();
			if (!StringUtils.isEmpty(accessToken)){
				// Library folder name for cloud id 1, defaulting to "PB". getCountOfFilesInFolder
				// and getFilePathToDelete apply the same default, so uploads and later lookups
				// resolve to the same library.
				String pbFolderName = office365Dao.getOdbFolderName(1);
				if(StringUtils.isEmpty(pbFolderName)){
					pbFolderName = "PB";
				}
				
				// modify file name of the name.
				logger.debug("%^%^%^%^%^%^%^ AFTER...." + uploadingFileName);
				// md5Base64Name yields 22 Base64 characters. A '/' among them would act as a path
				// separator inside url='...', so it is replaced by '_'; a hash part such as "ab/c"
				// becomes "ab_c".
				encodedFileName = md5Base64Name(uploadingFileName).replaceAll("/", "_");
				// A copy uploaded while chunk deletion is under way gets "_1" appended, keeping it
				// apart from the original name, because uploads use overwrite=false.
				if(isChunkDeleteProcessStarted){
					encodedFileName = encodedFileName+"_1";
				}

				// uploadAdminAcc is passed as false, so write starts from an empty user folder
				// rather than the user name.
				FileStatusElement writeElement = write(
						pciTokenElement.getSharePointUrl(), accessToken,
						encryptedFile, accountId, userName, pciTokenElement,
						cloudStoragePath, encodedFileName, false,pbFolderName,deviceUUID,gateWayName,fileStatusElement, isSync);
				boolean uploadSuccess = writeElement.isUploadStatus();
				element.setUploadStatuscode(writeElement.getUploadStatuscode());
				if(!StringUtils.isEmpty(writeElement.getOdbLoginId())){
					logger.debug("..........."+writeElement.getOdbLoginId());
					element.setOdbLoginId(writeElement.getOdbLoginId());
				}
				if (!uploadSuccess) {
					encodedFileName = "";
				}
				element.setEncodedFileName(encodedFileName);
			}
		}
		return element;
	}

	/*
	 * remove the chunk number. from encrypted filename
	 * 
	 * @param encryptedFile
	 * 
	 * @return
	 */
	private String getEncodedName(File encryptedFile) {
		// Strips the last '_'-prefixed segment before the extension. For "abc_3.dat",
		// lastIndexOf("_") is 3 and lastIndexOf(".") is 5, so "_3" is removed and "abc.dat"
		// remains; with no '.', the segment runs to the end, so "abc_3" becomes "abc".
		String encryptedFileName = encryptedFile.getName();
		logger.debug("%^%^%^%^%^%^%^ BEFORE...." + encryptedFileName);
		try {
			if (encryptedFile.getName().contains("_")) {
				String charToRemove = "";
				if (encryptedFile.getName().contains(".")) {
					charToRemove = encryptedFile.getName().substring(
							encryptedFile.getName().lastIndexOf("_"),
							encryptedFile.getName().lastIndexOf("."));
				} else {
					charToRemove = encryptedFile.getName().substring(
							encryptedFile.getName().lastIndexOf("_"),
							encryptedFile.getName().length());
				}
				logger.debug("%^%^%^%^%^%^%^ REMOVING CHAR .... " + charToRemove);
				// String.replace removes every occurrence of the segment, not only the last: for
				// "x_1_1" the segment is "_1" and the result is "x".
				encryptedFileName = encryptedFileName.replace(charToRemove, "");
			}

		} catch (Exception e) {
			// A '.' that comes before the last '_', as in "a.b_c", makes the substring end smaller
			// than its start; the resulting StringIndexOutOfBoundsException lands here, and the
			// name is returned unchanged.
			logger.error("error in Encoding the chunk name " + encryptedFileName
					+ e.getMessage());
			logger.trace(""+e);
		}
		return encryptedFileName;
	}

	/*
	 * folder name derived from the first 8 bytes of the MD5 of the given id,
	 * written in base 36
	 */
	private static String getUniqueODUserFolder(String uniqueId) {
		// Returns "" for a null or empty id, and callers then use that as an empty user folder.
		String convertedString = "";
		if (!StringUtils.isEmpty(uniqueId)) {
			String md5Val = MD5Generator.generateMD5OfString(uniqueId);
			// getLong reads the first eight default-charset bytes of the hash string, not the raw
			// digest, as a big-endian signed long, so the result may be negative and then starts
			// with '-'. A string shorter than eight bytes raises BufferUnderflowException. Base 36
			// gives at most 13 digits and lower-case letters, plus the sign.
			long md5Prefix = ByteBuffer.wrap(md5Val.getBytes()).getLong();
			convertedString = Long.toString(md5Prefix, 36);
		}
		return convertedString;
	}

	/**
	 * 
	 * Uploads file to user onedrive
	 * 
	 * @param sharePointURL
	 * @param token
	 * @param file
	 * @param accountId
	 * @param userName
	 * @return
	 */
	private FileStatusElement write(String sharePointURL, String token, File file,
			String accountId, String userName,
			PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath,
			String encodedFileName, boolean uploadAdminAcc, String pbFolderName, String deviceUUID, String gateWayName,
			FileStatusElement fileStatusElement, boolean isSync) {
		// Makes one multipart POST of the file, then branches on the status: 401 refreshes and
		// saves the token, 403 and 404 try to create the target library, 400 probes for an
		// existing file, and 429 counts and waits. Any other code or any exception hands over to
		// retryWrite. The returned element carries the final success flag, the status code of this
		// first request only, and accountId as the login id.
		FileStatusElement element = new FileStatusElement();
		String userFolder = userName;
		boolean uploadSuccess = false;
		// The user name is kept as the folder only for admin uploads; the device or sync rule
		// below can still replace the empty value.
		if(!uploadAdminAcc){
			userFolder = "";
		}
		// Non-sync uploads are grouped under a folder hashed from the device id, and sync uploads
		// under one hashed from the user name. getCountOfFilesInFolder, deleteFileFromODB and
		// getFilePathToDelete repeat this rule, so changing it here alone would leave stored files
		// out of their reach.
		if(!StringUtils.isEmpty(deviceUUID) && !isSync){
			userFolder = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... "+userFolder);
		} else if (!StringUtils.isEmpty(userName) && isSync) {
			userFolder = getUniqueODUserFolder(userName);
			logger.debug("device unique id : " + userFolder);
		}
		// Fixed cloud id 1, used for every token, status, folder-name and blacklist call in this
		// class.
		int cloudId = 1;
		int responseCode = 0; 
		// Local copies let a 401 refresh replace the token for the retries below without changing
		// the caller's arguments.
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		String tokenTemp = token;
		element.setOdbLoginId(accountId);
		String uploadurl = PCHelperConstant.getZallaviaLibraryUrl(sharePointURL, accountId, userFolder, cloudStoragePath, pbFolderName);
		
		// overwrite=false keeps the library from replacing an existing file of the same name;
		// retryWrite builds this URL the same way.
		String fileUrl = uploadurl + "/Files/add(overwrite=false,url='"
				+ encodedFileName + "')";

		logger.debug(file.length() + "...url>>>>>>>>>>>" + fileUrl);
		HttpPost httpPost = new HttpPost(fileUrl);

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// The first attempt sends the file as a multipart part named "file", while retryWrite
		// sends it as a raw binary FileEntity body.
		builder.addBinaryBody("file", file);

		HttpEntity multipartEntity = builder.build();

		httpPost.setEntity(multipartEntity);
		httpPost.addHeader("Authorization", BEARER + tokenTemp);
		httpPost.addHeader("Accept", "application/json;odata=verbose");
		
		// The optional User-Agent value is sent only when configured; retryWrite,
		// getFilePathToDelete and checkOdbFolders add it the same way.
		if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())){
			httpPost.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
			logger.debug("..add THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
		}
		logger.debug("..check THROTTLE_DECOR...............");

		CloseableHttpResponse result = null;

		
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean isProxyEnabled = false;
		CloseableHttpClient proxyHttpClient = null;
		try {
			
			//check for user is blocked or not for write operations. 
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			// A user in the blacklist set is refused before any request: the element returns with
			// uploadStatus false and no status code set, and the blacklist update after the try is
			// skipped. Names are compared lower-cased, matching how they are added.
			if(obj != null){
				Set<String> blackUsersList = (Set<String>)obj;
				if(blackUsersList.contains(StringUtils.lowerCase(userName))){
					logger.debug("...user is blacklisted.... "+userName);
					element.setUploadStatus(false);
					return element;
				}
			}
			
			// A proxy is used only when user name, password, host and a positive port are all
			// configured. The client is closed in the finally block, and isProxyEnabled makes
			// retryWrite take the same route.
			if(!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) 
					&& !StringUtils.isEmpty(host) && port > 0 ){
				isProxyEnabled = true;
				BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
				Credentials credentials = 
				            new UsernamePasswordCredentials(proxyUserName, password.toCharArray());
			    credsProvider.setCredentials(
			            new AuthScope(host, port), 
			            credentials);
			    CloseableHttpClient httpclient = 
			            HttpClients.custom()
			                       .setDefaultCredentialsProvider(credsProvider)
			                       .build();
	            HttpHost proxy = new HttpHost(host, port);
	            // Ten seconds each for connect, connection-pool wait and response; the direct path
	            // keeps whatever HttpClientUtil configures.
	            int timeout = 10;
				RequestConfig config = RequestConfig.custom()
						.setConnectTimeout(Timeout.ofSeconds(timeout))
			   	        .setConnectionRequestTimeout(Timeout.ofSeconds(timeout))
			            .setResponseTimeout(Timeout.ofSeconds(timeout))
			   	     	.setProxy(proxy)
			   	     	.build();
				httpPost.setConfig(config);
				proxyHttpClient = httpclient;
				result = httpclient.execute(httpPost);
			}
			else{
				CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
				proxyHttpClient = httpclient;
				result = httpclient.execute(httpPost);
			}
			 // This first status stays in responseCode for the returned element and for the
			 // blacklist decision after the try, even when a retry later succeeds or fails with
			 // another code.
			 responseCode = result.getCode();
			logger.debug("...Response status code for user : "+userFolder+"....." + responseCode);
			
			// Folder path for library creation: "userFolder/cloudStoragePath", or only
			// cloudStoragePath when there is no user folder.
			String pathTobeCreated = cloudStoragePath;
			if(!StringUtils.isEmpty(userFolder)){
				pathTobeCreated = userFolder + "/" + cloudStoragePath;
			}
			// A refreshed token is saved under the service account or the user, depending on
			// isServiceAcct, before the retry. If getAccessToken returns null nothing is retried
			// and the upload stays failed.
			if (responseCode == 401) {
				uploadSuccess = false;
				pciTokenElementTemp = office365Dao.getAccessToken(pciTokenElementTemp);
				if (pciTokenElementTemp != null) {
					tokenTemp = pciTokenElementTemp.getAccessToken();
					if(pciTokenElementTemp.isServiceAcct()){
						office365Dao.updatePciAuthorizationTokensForServiceAcct(cloudId,
								pciTokenElementTemp.getAccessToken(),pciTokenElementTemp.getRefreshToken());
					} else {
						utilService.updatePciAuthorizationToken(pciTokenElementTemp, userName);
					}
					uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId,
							userFolder, pciTokenElementTemp, cloudStoragePath,
							encodedFileName,pbFolderName, isProxyEnabled,gateWayName,fileStatusElement,userName);
				}
			}else {
				
				// Looked up once, before branching, so the 403 and 404 branches can decide whether
				// to save a new BlackListUser record or only update its code.
				BlackListUser blackListUserObj = utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName, gateWayName); 
				if (responseCode == 403) {
					try{
							logger.debug("%%%%%%%%%%%%%%%%%%%%%%%%%%%INSIDE403..................\n" + 
									"\tprivate void closeResponse(HttpResponse result) {\n" + 
									"\t\tif(result != null) {\n" + 
									"\t\t\ttry {\n" + 
									"\t\t\t\tresult.close();\n" + 
									"\t\t\t} catch (IOException e) {\n" + 
									"\t\t\t\tlogger.error(\"error in closing http client:\"+e.getMessage());\n" + 
									"\t\t\t}\n" + 
									"\t\t}\n" + 
									"\t}."
									+ pathTobeCreated);
							
							// For 403 the library path is created if needed, and the upload is
							// retried with the current token only if creation reports success.
							boolean success = office365Dao.createLibraryIfNotExists(pciTokenElementTemp.getSharePointUrl(),
									pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getAccountId(), pbFolderName,
									pathTobeCreated);
							uploadSuccess = false;
							if (success) {
								uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId,
										userFolder, pciTokenElementTemp, cloudStoragePath,
										encodedFileName, pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName);
							} else {
									// When creation fails the user's backup target status becomes
									// 403, and a "403_"+userName MemoryStore entry is added with a
									// 30-minute (1,800,000 ms) period. A database record is
									// written only when that entry did not already exist and no
									// BlackListUser was found.
									utilService.updateUserBackupTargetStatus(cloudId, userName,
											403);
								//blocking user for write operation
								String userBlockedForWrite = "403_" + userName;
								obj = MemoryStore.get(userBlockedForWrite);
								if(obj == null){
									MemoryStore.add(userBlockedForWrite, userName, 30*60*1000);
									// save user in BlackListMapping
									if(blackListUserObj == null){
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("403");
										blackListUser.setUserName(userName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										utilService.saveBlackListUser(cloudId, blackListUser);
									}

								
								}
							}
						} catch(Exception e){
							logger.error("..responseCode 403..... "+e.getMessage());
							logger.error("..responseCode 403..... "+e);
						}
					} else if (responseCode == 404) {
						// For 404, creation is tried with the current token. If that fails, the
						// token is refreshed and creation tried once more before giving up. Here
						// the refreshed token is saved through utilService after the retry,
						// whatever isServiceAcct says.
						logger.debug("...before calling createLibraryIfNotExists... "+pathTobeCreated);
							boolean success = office365Dao.createLibraryIfNotExists(pciTokenElementTemp.getSharePointUrl(),
									pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getAccountId(), pbFolderName,
									pathTobeCreated);
							if (!success) {
	
								pciTokenElementTemp = office365Dao.getAccessToken(pciTokenElementTemp);
								if (pciTokenElementTemp != null) {
	
									tokenTemp = pciTokenElementTemp.getAccessToken();
									
									success = office365Dao.createLibraryIfNotExists(pciTokenElementTemp.getSharePointUrl(),
											pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getAccountId(),
											pbFolderName,
											pathTobeCreated);
	
									if (success) {
										uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId,
												userFolder, pciTokenElementTemp, cloudStoragePath,
												encodedFileName,pbFolderName, isProxyEnabled,gateWayName,fileStatusElement,userName);
										utilService.updatePciAuthorizationToken(pciTokenElementTemp, userName);
	
									} else {
										// A final 404 failure sets the target status, adds the
										// "404_" key if absent, and saves a record or switches an
										// existing record's code to "404". The switch happens both
										// when the key is new and when it already existed.
										utilService.updateUserBackupTargetStatus(cloudId, userName,
												404);
										logger.debug(" user not mapped .... "+userName);
										
										uploadSuccess = false;
										//blocking user for write operation
										String userBlockedForWrite = "404_" + userName;
										obj = MemoryStore.get(userBlockedForWrite);
										if(obj == null){
											MemoryStore.add(userBlockedForWrite, userName, 30*60*1000);
											// save user in BlackListMapping
											if(blackListUserObj == null){
												BlackListUser blackListUser = new BlackListUser();
												blackListUser.setResponseCode("404");
												blackListUser.setUserName(userName);
												blackListUser.setLocalHost(PCHelperConstant.getComponentName());
												utilService.saveBlackListUser(cloudId, blackListUser);
												
											} else if(!blackListUserObj.getResponseCode().equalsIgnoreCase("404")){
												utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName, "404");
											}
										}else if(blackListUserObj != null && !blackListUserObj.getResponseCode().equalsIgnoreCase("404")){
											utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName, "404");
										}
									}
								}
	
							} else {
	
								// Creation succeeded on the first try, so the upload is retried
								// with the token already held.
								uploadSuccess = false;
								uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId,
										userFolder, pciTokenElementTemp, cloudStoragePath,
										encodedFileName,pbFolderName, isProxyEnabled,gateWayName,fileStatusElement,userName);
							}
						} else if (responseCode == 400) {
							// A 400 is settled by probing for the named file; if found, the chunk
							// counts as uploaded and fileStatusElement is flagged. This path
							// always adds the slash, so an empty userFolder gives
							// "/cloudStoragePath".
							String chunkPath = userFolder + "/" + cloudStoragePath;
							uploadSuccess = checkIfFileAlreadyExists(chunkPath,encodedFileName,pbFolderName,
								pciTokenElementTemp,uploadSuccess, proxyUserName,password,host,port);
							fileStatusElement.setChunkAlreadyExist(uploadSuccess);
						} else if (responseCode == 200) {
							uploadSuccess = true; 
						} else if (responseCode == 429) {
							// Read the Retry-After header
							try {
								//Internal 429 count
								try {
									// The counter is read, incremented and stored again under the
									// same key with a 30-minute period, and a first 429 stores 1.
									// Errors here are logged and do not stop the wait below.
									Object countOf429 = MemoryStore.get(COUNT_429);
									logger.debug("....429 get count "+countOf429);
									if (countOf429 != null) {

										int count = ((int) countOf429) + 1;
										logger.debug("....429 adding count "+count);
										MemoryStore.add(COUNT_429, count++,
												TimeUnit.MINUTES.toMillis(30));

									} else {
										logger.debug("....429 user ading count 1");
										MemoryStore.add(COUNT_429, 1,
												TimeUnit.MINUTES.toMillis(30));
									}
								
								} catch (Exception e) {
									logger.trace(""+e);
									logger.error("Exception While adding in 429 count :"
											+ e.getMessage());
								}
								
								// Retry-After is read as whole seconds. A missing header or a
								// non-numeric value throws, is logged, and the retry below runs
								// without waiting.
								String value = result.getFirstHeader("Retry-After").getValue();
								logger.debug("*****************429head**************************"
										+ value);
								long waitTime = Long.parseLong(value);
								//wait for the Retry-After time multiplied by the configured multiplier
								long addn429wait = PCHelperConstant.getAddn429WaitMultiplier();
								// Wait = multiplier × Retry-After × 1000 ms; for example,
								// Retry-After 5 with multiplier 2 sleeps 10,000 ms before
								// retryWrite.
								long millis = addn429wait * waitTime * 1000;
								logger.debug("...Sleeping for " + waitTime + "..milli..." + millis
										+ "....for userName..." + userName);
								logger.debug("...PB429User..."+userName +"...resp code..."+responseCode +"..odbwait.."+ waitTime + "..pbwait.." + addn429wait + "..millis to wait.." + millis);
								sleepForGivenTime(millis);
								logger.debug("...sleep completed........for userName..." + userName);
							} catch (Exception e) {
								logger.trace(""+e);
								logger.error("Exception While Writting :" + e.getMessage());
							}
						
							uploadSuccess = false;
							uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId,
									userFolder, pciTokenElementTemp, cloudStoragePath,
									encodedFileName,pbFolderName, isProxyEnabled,gateWayName,fileStatusElement,userName);
						} else {
							// Any other code, such as 500 or 503, goes straight to retryWrite,
							// which decides whether more attempts follow.
							uploadSuccess = false;
							uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId,
									userFolder, pciTokenElementTemp, cloudStoragePath,
									encodedFileName,pbFolderName, isProxyEnabled,gateWayName,fileStatusElement,userName);
						}
					}
				// Only a 200 on this first request clears the 429 counter; a retry that succeeds
				// deletes the blacklist record inside retryWrite but leaves the counter.
				if (responseCode == 200) {
					remove429Count();
					uploadSuccess = true; 
					utilService.deleteBlackListUserByUserName(cloudId, userName);
				}
				
			} catch (Exception e) {
				// An exception thrown before the status is read leaves responseCode at 0 and falls
				// back to retryWrite. If the retries also fail, a code of 0 means the user is
				// blacklisted below.
				uploadSuccess = false;
				logger.trace(""+e);
				logger.error("Exception While Writting :" + e.getMessage());
				uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId,
						userFolder, pciTokenElementTemp, cloudStoragePath,
						encodedFileName,pbFolderName, isProxyEnabled,gateWayName,fileStatusElement,userName);
			} finally {
				// closeQuietly accepts null, so the early blacklist return and failures before
				// execute close without error.
				closeQuietly(result);
				closeQuietly(proxyHttpClient);
			}

		if(!uploadSuccess){
			logger.debug("Response code...:"+responseCode+" for the userName..."+userName);
		}
		
		if(!uploadSuccess){
			// Only failures whose first status was not 429 or 503 add the lower-cased user to the
			// shared set, which is stored again with a 30-minute period, so the check at the top
			// refuses that user's next uploads. A first 429 followed by a 403 in retryWrite
			// therefore does not blacklist here.
			if(responseCode != 429 && responseCode != 503){
				Object obj = MemoryStore.get(BLACK_LIST_USERS);
				Set<String> blackUsersList  = new HashSet<String>();
				if(obj != null){
					blackUsersList = (Set<String>)obj;
				}
				//blacklist the user for every failure except 429 and 503
				blackUsersList.add(userName.toLowerCase());
				logger.debug("......marking user as blacklisted ..code..."+responseCode);
				MemoryStore.add(BLACK_LIST_USERS, blackUsersList, TimeUnit.MINUTES.toMillis(30));
			}
			
		}
		element.setUploadStatus(uploadSuccess);
		element.setUploadStatuscode(responseCode);
		return element;
	}

	/**
	 * Deletes the counter only if it is present; errors are logged and never reach write.
	 */
	private void remove429Count() {
		try {
			logger.debug("....429 inside remove429Count");
			Object countOf429 = MemoryStore.get(COUNT_429);
			if(countOf429 != null){
				logger.debug("....429 get count for 200 case "+countOf429);
				MemoryStore.delete(COUNT_429);
			}else{
				logger.debug("....429 count is empty");
			}
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While adding in 429 count :"+e.getMessage());
		}
	}

	/**
	 * Returns initialResult unless the GET answers 200, so any other status or an exception keeps
	 * the caller's value; both write and retryWrite pass false.
	 */
	private boolean checkIfFileAlreadyExists(String cloudStoragePath, String encodedFileName, String pbFolderName, PciAuthorizationTokenElement tokenElement, boolean initialResult,String proxyUserName,String password,String host,int port) {
		boolean uploadSuccess = initialResult;
		// The user-folder argument is "" because callers already prefix cloudStoragePath with the
		// user folder.
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(tokenElement.getSharePointUrl(),encodedFileName,
				tokenElement.getAccountId(),"",cloudStoragePath, pbFolderName);
		HttpGet httpGet = new HttpGet(downloadurl);
		httpGet.addHeader("Authorization", "Bearer " + tokenElement.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type","*/*");

		CloseableHttpResponse result = null;
		CloseableHttpClient httpclient = null;
		try {
				
			// Proxy settings match write, but no timeouts are set on this request.
			if(!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) 
					&& !StringUtils.isEmpty(host) && port > 0 ){
				logger.debug(" using proxy ...");
				BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
				Credentials credentials = 
				            new UsernamePasswordCredentials(proxyUserName, password.toCharArray());
			    credsProvider.setCredentials(
			            new AuthScope(host, port), 
			            credentials);
			    httpclient = 
			            HttpClients.custom()
			                       .setDefaultCredentialsProvider(credsProvider)
			                       .build();
	            HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom()
			            .setProxy(proxy).build();
				httpGet.setConfig(config);
				result = httpclient.execute(httpGet);
			} else {
				logger.debug(" without proxy ...");
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			}

			int statusCode = result.getCode();
			logger.debug(" already exists check Response status code: " + statusCode);
			if (statusCode == 200) {
				uploadSuccess = true;
			}
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
		} finally {
			closeQuietly(result);
			closeQuietly(httpclient);
		}
		return uploadSuccess;
	}

	/**
	 * Repeats the raw-body upload while retry is set and retryCount stays below 3, so at most
	 * three attempts are made. 401 refreshes the token and tries again; 429 and any unexpected
	 * code record or wait and then end the loop; 403 and 404 record the user and stop. 400 probes
	 * for the file, and 200 succeeds.
	 */
	private boolean retryWrite(String sharePointURL, String token, File file,
			String accountId, String userFolder,
			PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath,
			String encodedFileName, String pbFolderName, boolean proxyEnabled, String gateWayName,
			FileStatusElement fileStatusElement, String retryUserName) {
		boolean retry;
		int retryCount = 0;
		int sleepMultiplier = 1;
		int cloudId = 1;
		// Starts at 60,000 ms; only the generic exception path sleeps on it, doubling each time:
		// 60 s, then 120 s.
		long sleepTime = 60000L * sleepMultiplier;
		String tokenTemp = token;
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		HttpPost httpPost = null;
		boolean uploadSuccess = false;
		
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		do {
			retry = false;
			// Reset to true on each pass, so every failing branch below must set it false; the 400
			// branch takes the probe's result.
			uploadSuccess = true;
			CloseableHttpResponse result = null;
			CloseableHttpClient proxyHttpClient = null;
			try {
				// The URL and request are rebuilt on every pass so a refreshed token goes into a
				// fresh Authorization header.
				String uploadurl = PCHelperConstant.getZallaviaLibraryUrl(sharePointURL, accountId, userFolder, cloudStoragePath, pbFolderName);
				String fileUrl = uploadurl + "/Files/add(overwrite=false,url='"
						+ encodedFileName + "')";

				httpPost = new HttpPost(fileUrl);

				httpPost.setEntity(new FileEntity(file, ContentType.DEFAULT_BINARY));
				httpPost.addHeader("Authorization", "Bearer " + tokenTemp);
				httpPost.addHeader("Accept", "application/json;odata=verbose");
				if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
					httpPost.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
					logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
				}
				logger.debug("..RETRY THROTTLE_DECOR...............");

				// The route follows the flag from write instead of checking the proxy settings
				// again, although the credentials are read again above.
				if (!proxyEnabled) {
					CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
					proxyHttpClient = httpclient;
					result = httpclient.execute(httpPost);
				}else {
					BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
					Credentials credentials = new UsernamePasswordCredentials(proxyUserName, password.toCharArray());
					credsProvider.setCredentials(new AuthScope(host, port), credentials);
					CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider)
							.build();
					proxyHttpClient = httpclient;
					HttpHost proxy = new HttpHost(host, port);
					int timeout = 10;
					RequestConfig config = RequestConfig.custom()
					               .setConnectTimeout(Timeout.ofSeconds(timeout))
					   	        .setConnectionRequestTimeout(Timeout.ofSeconds(timeout))
					               .setResponseTimeout(Timeout.ofSeconds(timeout)).setProxy(proxy).build();
					httpPost.setConfig(config);
					result = httpclient.execute(httpPost);
				}

				int responseCode = result.getCode();
				logger.debug("Response status code: " + responseCode + "result message");

				// Each 401 uses one of the three attempts: refresh, save under the service account
				// or the user, then loop again with the new token.
				if (responseCode == 401) {
					pciTokenElementTemp = office365Dao.getAccessToken(pciTokenElementTemp);
					tokenTemp = pciTokenElementTemp.getAccessToken();
					if(pciTokenElementTemp.isServiceAcct()){
						office365Dao.updatePciAuthorizationTokensForServiceAcct(cloudId,
								pciTokenElementTemp.getAccessToken(),pciTokenElementTemp.getRefreshToken());
						} else {
							utilService.updatePciAuthorizationToken(pciTokenElementTemp, retryUserName);
					}
				uploadSuccess = false;
				retry = true;
				retryCount++;
			} else if (responseCode == 429) {
					// Read the Retry-After header
					uploadSuccess = false;
					retry = true;
					// Setting retryCount to 3 ends the loop after this pass even though retry is
					// true, so a 429 here means one wait and no further attempt.
					retryCount = 3;
					try {
						String value = result.getFirstHeader("Retry-After").getValue();

						logger.debug("*****************429head**************************"
								+ value);
						long waitTime = Long.parseLong(value);
						
						// A "429_"+user key is kept for Retry-After seconds, and a record carrying
						// the wait time and gateway name is saved if none exists. For example,
						// Retry-After 120 stores the key with 120,000 ms and sleeps 120 s, with no
						// multiplier, unlike write.
						String userBlockedForWrite = "429_" + retryUserName;
						Object obj = MemoryStore.get(userBlockedForWrite);
						if(obj == null){
							MemoryStore.add(userBlockedForWrite, retryUserName, waitTime*1000); //WAIT TIME FOR 429 code
							// save user in BlackListMapping
							if(utilService.getBlackListUserbyNameAndLocalHost(cloudId, retryUserName, gateWayName) == null){
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("429");
								blackListUser.setUserName(retryUserName);
								blackListUser.setLocalHost(gateWayName);
								blackListUser.setWaitTime(waitTime);
								utilService.saveBlackListUser(cloudId, blackListUser);
							}
						}

						long millis = waitTime * 1000;
						logger.debug("...Sleeping for " + waitTime + "..milli..." + millis + "....for userName..." + retryUserName);
						sleepForGivenTime(millis);
					} catch (Exception e) {
						logger.debug("Exception while retry....."+e.getMessage());
						logger.debug("Exception while retry....."+e);
					}}else if (responseCode == 403) {
							// 403 and 404 leave retry false, so the loop ends after recording: the
							// target status is set, a 30-minute "403_" or "404_" key is added if
							// absent, and a record is saved when none exists for the user and
							// gateway.
							utilService.updateUserBackupTargetStatus(cloudId, retryUserName, 403);
							String userBlockedForWrite = "403_" + retryUserName;
							Object obj = MemoryStore.get(userBlockedForWrite);
							if(obj == null){
								MemoryStore.add(userBlockedForWrite, retryUserName, 30*60*1000);
								// save user in BlackListMapping
								if(utilService.getBlackListUserbyNameAndLocalHost(cloudId, retryUserName, gateWayName) == null){
									BlackListUser blackListUser = new BlackListUser();
									blackListUser.setResponseCode("403");
									blackListUser.setUserName(retryUserName);
									blackListUser.setLocalHost(gateWayName);
									utilService.saveBlackListUser(cloudId, blackListUser);
								}
							}
							uploadSuccess = false;
				} else if (responseCode == 404) {
						
						String userBlockedForWrite = "404_" + retryUserName;
						utilService.updateUserBackupTargetStatus(cloudId, retryUserName, 404);
						Object obj = MemoryStore.get(userBlockedForWrite);
						if(obj == null){
							MemoryStore.add(userBlockedForWrite, retryUserName, 30*60*1000);
							// save user in BlackListMapping
							if(utilService.getBlackListUserbyNameAndLocalHost(cloudId, retryUserName, gateWayName) == null){
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("404");
								blackListUser.setUserName(retryUserName);
								blackListUser.setLocalHost(PCHelperConstant.getComponentName());
								utilService.saveBlackListUser(cloudId, blackListUser);
							}
						}
						
						uploadSuccess = false;
					} else if (responseCode == 400) {
						// The same existence probe as write, always starting from false.
						String chunkPath = userFolder + "/" + cloudStoragePath;
						uploadSuccess = checkIfFileAlreadyExists(chunkPath,encodedFileName,pbFolderName,
								pciTokenElementTemp,false,proxyUserName,password,host,port);
						fileStatusElement.setChunkAlreadyExist(uploadSuccess);
					}
					else if (responseCode == 200) {
						uploadSuccess = true;
						utilService.deleteBlackListUserByUserName(cloudId,retryUserName);
						
					} else {
						// A 503 carrying Retry-After stores a "503_" key for that many seconds and
						// saves a record, but does not sleep; a non-numeric value is logged and
						// skipped. Every code reaching this else then ends the loop through
						// retryCount 3.
						if(responseCode == 503){
							
							if(result != null && result.getFirstHeader("Retry-After") != null){
								String value = result.getFirstHeader("Retry-After").getValue();
								try{
									logger.debug("*****************503 head**************************"
											+ value);
									long waitTime = Long.parseLong(value);
									String userBlockedForWrite = "503_" + retryUserName;
									//add to blacklist user
									Object obj = MemoryStore.get(userBlockedForWrite);
									if(obj == null){
										MemoryStore.add(userBlockedForWrite, retryUserName, waitTime*1000); //WAIT TIME FOR 503 code
										// save user in BlackListMapping
										if(utilService.getBlackListUserbyNameAndLocalHost(cloudId, retryUserName, gateWayName) == null){
											BlackListUser blackListUser = new BlackListUser();
											blackListUser.setResponseCode("503");
											blackListUser.setUserName(retryUserName);
											blackListUser.setLocalHost(PCHelperConstant.getComponentName());
											utilService.saveBlackListUser(cloudId, blackListUser);
											
										}
									}
									
								} catch(Exception e){
									logger.debug("Exception while retry....."+e.getMessage());
									logger.debug("Exception while retry....."+e);
								}
								logger.debug("......retry for 503...... "+value);
								
							}else{
								logger.debug("result is null and status code is 503....");
							}
						}
						
						uploadSuccess = false;
						retry = true;
						retryCount = 3;
					}
			} catch (UnknownHostException e) {

				// Network errors set retryCount to 2, so exactly one more attempt follows, with no
				// sleep.
				logger.error("unknown host exception .... " + e.getMessage());
				logger.error("unknown host exception .... " + e);
				uploadSuccess = false;
				retry = true;
				retryCount = 2;
			} catch (SocketException e) {
				logger.error("....SocketException exception .... " + e.getMessage());
				logger.error("....SocketException exception .... " + e);
				uploadSuccess = false;
				retry = true;
				retryCount = 2;
			}			catch (Exception e) {
				// Any other exception, including failures from the token or blacklist services,
				// uses up one attempt and sleeps first 60 s, then 120 s.
				uploadSuccess = false;
				retry = true;
				retryCount++;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace(""+e);
				logger.error("Exception While Retrying Writting :" + e.getMessage());
			} finally {
				// Each pass closes its own response and client because a new client is obtained
				// per attempt.
				closeQuietly(result);
				closeQuietly(proxyHttpClient);
			}
	} while (retry && retryCount < 3);
		return uploadSuccess;
	}

	/**
	 * Returns twice the requested time after sleeping so callers can chain backoff: 5000, then
	 * 10000, then 20000. If interrupted, the sleep ends early and the input is returned without
	 * doubling, and 0 stays 0.
	 */
	private long sleepForGivenTime(long pSleepTime) {
		long sleepTime = pSleepTime;
		try {
			logger.debug("SleepTime is" + sleepTime);
			Thread.sleep(sleepTime);
			int sleepMultiplier = 2;
			sleepTime = sleepTime * sleepMultiplier;
		} catch (InterruptedException e1) {
			logger.error("Thread interupted error");
		}
		
		return sleepTime;
	}

	@Override
	public PciAuthorizationTokenElement getAccessToken(
			PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		return office365Dao.getAccessToken(pciAuthorizationTokenElement);
	}

	@Override
	public long getThreadSize(String cloudName) {
		return fileDao.getThreadSize(cloudName);
	}

	public void setLocalFileSystemService(
			LocalFileSystemService localFileSystemService) {
		this.localFileSystemService = localFileSystemService;
	}

	/**
	 * Perform API call to delete the entry for deleted backup in BS
	 * 
	 * 
	 * 
	 * @param backupId
	 * @param cloudName
	 * @param userName
	 * @return
	 */
	protected String deleteEntryForBackup(String backupId, String cloudName, String userName, String dedupedBkId) {

		// Posts backupId and dedupedBkId as multipart text fields to the paracloud base URL
		// followed by /paracloud/cloud/<cloudName>/externalbackup/<userName>/delete/. It returns
		// backupId whatever the outcome, and failures are only logged.
		logger.debug("Delete entry for backup ..... ");

		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()
				+ PARACLOUD_CLOUD_PATH + cloudName + "/externalbackup/"
				+ userName + "/delete/";

		HttpPost httpPost = new HttpPost(url);
		int cloudId = 1;
		
		// The token header is added only when generateToken gives a non-blank value; otherwise the
		// request goes out without it.
		String token = utilService.generateToken(cloudId,cloudName);
		if (null != token && !token.isBlank()) {
			httpPost.setHeader("token", token);
		}

		// This request always uses the direct client; the proxy settings are not consulted.
		CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
		CloseableHttpResponse response = null;
		try {
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.addTextBody("backupId", backupId);
			entityBuilder.addTextBody("dedupedBkId", dedupedBkId);
			HttpEntity entity = entityBuilder.build();

			httpPost.setEntity(entity);

			response = httpclient.execute(httpPost);

			Header[] headerarr = response.getHeaders();

			// Only the presence of an isFileDeleted header is logged; its value is not read and
			// does not affect the return.
			for (Header header : headerarr) {
				if ("isFileDeleted".equals(header.getName())) {
					logger.debug("Deleted backup Id for file ..... "
							+ header.getName());
				}
			}
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Deleting Entry For Backup :" + e.getMessage());
		} finally {
			closeQuietly(response);
			closeQuietly(httpclient);
		}
		return backupId;
	}

	private String md5Base64Name(String name) {
		// Returns null for null input. MD5 of the UTF-8 bytes is 16 bytes, which Base64 writes as
		// 24 characters ending in "=="; dropping the last two leaves 22 characters of letters,
		// digits, '+' and '/'.
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);

			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0,
					base64EncodeString.length() - 2);
			logger.debug("ecncoded value for given string is " + base64EncodeString);
		}

		return base64EncodeString;
	}

	@Override
	public int getCountOfFilesInFolder(
			PciAuthorizationTokenElement ppciTokenElement,
			String cloudStoragePath, String deviceUUID, boolean isSync) {
		// The public entry starts with tokenRefreshed false, allowing one token refresh.
		return getCountOfFilesInFolder(ppciTokenElement, cloudStoragePath, deviceUUID, isSync, false);
	}

	private int getCountOfFilesInFolder(
			PciAuthorizationTokenElement ppciTokenElement,
			String cloudStoragePath, String deviceUUID, boolean isSync, boolean tokenRefreshed) {
		// The folder rule must match write so the count covers the place files were uploaded to.
		String userFolder = "";
		if(!StringUtils.isEmpty(deviceUUID) && !isSync){
				userFolder = getUniqueODUserFolder(deviceUUID);
				logger.debug("....device unique id ....... "+userFolder);
		} else if (!StringUtils.isEmpty(ppciTokenElement.getUserName()) && isSync) {
			userFolder = getUniqueODUserFolder(ppciTokenElement.getUserName());
			logger.debug("device unique id : " + userFolder);
		}
		
		PciAuthorizationTokenElement pciTokenElement = ppciTokenElement;
		String pbFolderName = office365Dao.getOdbFolderName(1);
		if(StringUtils.isEmpty(pbFolderName)){
			pbFolderName = "PB";
		}
		// append username/zallavia/cloudpath/itemcount to get the count of
		// numbre of files in folder
		String zallaViaFolderPath = PCHelperConstant.getZallaviaLibraryUrl(
				pciTokenElement.getSharePointUrl(), pciTokenElement.getAccountId(),
				userFolder, cloudStoragePath, pbFolderName);
		logger.debug(" latest PATH from onedrive ............ " + zallaViaFolderPath);
		int count = 0;
		String fileUrl = zallaViaFolderPath + "/itemcount";
		HttpGet httpGet = new HttpGet(fileUrl);
		httpGet.addHeader("Authorization","Bearer " + pciTokenElement.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		CloseableHttpResponse result = null;
		CloseableHttpClient httpclient = null;
		try {
			String proxyUserName = PCHelperConstant.getProxyUserName();
			String password = PCHelperConstant.getProxyPassword();
			String host = PCHelperConstant.getProxyHost();
			int port = PCHelperConstant.getProxyPort();
			if(!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) 
					&& !StringUtils.isEmpty(host) && port > 0 ){
				logger.debug(" #$##$@$ using proxy .getCountOfFilesInFolder.."+fileUrl);
				BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
				Credentials credentials = 
				            new UsernamePasswordCredentials(proxyUserName, password.toCharArray());
			    credsProvider.setCredentials(
			            new AuthScope(host, port), 
			            credentials);
			    httpclient = 
			            HttpClients.custom()
			                       .setDefaultCredentialsProvider(credsProvider)
			                       .build();
	            HttpHost proxy = new HttpHost(host, port);
	            // Five-second timeouts here, half of those used for uploads.
	            int timeout = 5;
				RequestConfig config = RequestConfig.custom()
						.setConnectTimeout(Timeout.ofSeconds(timeout))
			   	        .setConnectionRequestTimeout(Timeout.ofSeconds(timeout))
			            .setResponseTimeout(Timeout.ofSeconds(timeout))
			   	     	.setProxy(proxy)
			   	     	.build();
				httpGet.setConfig(config);
				result = httpclient.execute(httpGet);
			}
			else{
				logger.debug(" #$##$@$ without proxy .getCountOfFilesInFolder.."+fileUrl);
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			}
			
			int statusCode = result.getCode();
			// One refresh only: wait 10 s, fetch a new token and recurse with tokenRefreshed true,
			// returning that call's count. A null token or a second 401 falls through and yields
			// 0.
			if (statusCode == 401 && !tokenRefreshed) {
				logger.debug(" token expired ........... retry count .....");
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e1) {
				}
				pciTokenElement = office365Dao.getAccessToken(pciTokenElement);
				if (pciTokenElement != null) {
					return getCountOfFilesInFolder(pciTokenElement,
							cloudStoragePath, deviceUUID, isSync, true);
				}
			}
			if (statusCode == 200) {
				logger.debug(" status code ................ " + statusCode);
				String json = EntityUtils.toString(result.getEntity());

				JSONObject jsonObject = new JSONObject(json);
				// The count is nested: the body's "d" member holds an object whose "ItemCount" is
				// parsed as an int, so a d of {"ItemCount":"12"} gives 12. optString returns ""
				// rather than null when "d" is absent, so parsing then throws and the catch leaves
				// count at 0.
				String itemCount = jsonObject.optString("d");
				if (itemCount != null) {
					jsonObject = new JSONObject(new String(itemCount));
					itemCount = jsonObject.optString("ItemCount");
					count = Integer.parseInt(itemCount);
				}
				logger.debug(" item count ................ " + itemCount);
			} else {
				logger.error(" path doesnot exists ......... " + statusCode);
			}
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Getting Count of Files In Folder :"
					+ e.getMessage());
		} finally {
			closeQuietly(result);
			closeQuietly(httpclient);
		}

		return count;
	}

	@Override
	public FileStatusElement deleteFileFromODB(
			PciAuthorizationTokenElement pciTokenElement, String fileName,
			String cloudStoragePath, String deviceUUID, boolean isSync) {
		// deleteStatus is set true only on a 200. Not finding the file, an exception, or any other
		// code returns the element without it.
		FileStatusElement fileStatusElement = new FileStatusElement();
		PciAuthorizationTokenElement authorizationTokenElementTemp = pciTokenElement;
		String userNameInPath = "";
		if(!StringUtils.isEmpty(deviceUUID) && !isSync){
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... "+userNameInPath);
		} else if (!StringUtils.isEmpty(pciTokenElement.getUserName()) && isSync) {
			userNameInPath = getUniqueODUserFolder(pciTokenElement.getUserName());
			logger.debug("device unique id : " + userNameInPath);
		}
		
		logger.debug(".................." + fileName);
		String deleteurl = getFilePathToDelete(pciTokenElement, fileName, cloudStoragePath,deviceUUID,isSync);
		if (StringUtils.isEmpty(deleteurl)) {
			logger.debug("File not found on any path so return false ");
			return fileStatusElement;
		}
		// The located URL ends in "/$value"; trimming those seven characters leaves the file's own
		// resource URL, which the DELETE override targets.
		String deleteFileUrl = deleteurl.substring(0,
				deleteurl.length() - "/$value".length());
		int retryCount = 0;
		boolean retry;
		// At most two attempts: a 401 refreshes the token and loops once more, while any other
		// non-200 code ends the loop at once.
		do {
			retry = false;
			logger.debug(retryCount + "..retrycount...url>>>>>>>>>>>" + deleteFileUrl);
			HttpPost httpPost = new HttpPost(deleteFileUrl);

			httpPost.addHeader("Authorization", BEARER
					+ authorizationTokenElementTemp.getAccessToken());
			httpPost.addHeader("Accept", "application/json;odata=verbose");
			httpPost.addHeader("X-HTTP-Method", "DELETE");
			CloseableHttpResponse result = null;
			String proxyUserName = PCHelperConstant.getProxyUserName();
			String password = PCHelperConstant.getProxyPassword();
			String host = PCHelperConstant.getProxyHost();
			int port = PCHelperConstant.getProxyPort();
		
			try {
				 
				result = executeRequest(httpPost, proxyUserName, password, host, port);
				int responseCode = result.getCode();
				logger.debug("Response Code.." + responseCode);
				if (responseCode == 200) {
					fileStatusElement.setDeleteStatus(true);
					return fileStatusElement;
				} else if (responseCode == 401) {
					logger.debug("inside get access token...");
					retry=true;
					retryCount++;
					authorizationTokenElementTemp = office365Dao
							.getAccessToken(authorizationTokenElementTemp);

				}
				logger.debug("retry...."+retry+" count:"+retryCount);
			} catch (Exception e) {
				logger.error("error while trying to delete file...." + e.getMessage());
				logger.error("error while trying to delete file...." + e);
				return fileStatusElement;
			}

		} while (retry && retryCount < 2);
		return fileStatusElement;
	}

	/**
	 * Uses the proxy under the same four-setting rule as the other requests, with 10-second
	 * timeouts, and closes the client before returning.
	 */
	private CloseableHttpResponse executeRequest(HttpPost httpPost,
			String proxyUserName, String password, String host, int port)
			throws IOException, ClientProtocolException {
		CloseableHttpResponse result; 
		CloseableHttpClient httpclient;
		if(!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) 
				&& !StringUtils.isEmpty(host) && port > 0 ){
			BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
			Credentials credentials = 
			            new UsernamePasswordCredentials(proxyUserName, password.toCharArray());
		    credsProvider.setCredentials(
		            new AuthScope(host, port), 
		            credentials);
		    httpclient = 
		            HttpClients.custom()
		                       .setDefaultCredentialsProvider(credsProvider)
		                       .build();
            HttpHost proxy = new HttpHost(host, port);
            int timeout = 10;
			RequestConfig config = RequestConfig.custom()
					   .setConnectTimeout(Timeout.ofSeconds(timeout))
			   	        .setConnectionRequestTimeout(Timeout.ofSeconds(timeout))
			            .setResponseTimeout(Timeout.ofSeconds(timeout))
			   	     	.setProxy(proxy)
			   	     	.build();
			httpPost.setConfig(config);
		}
		else{
			httpclient = HttpClientUtil.getSSlConnection();
		}
		try {
			// only the status code of the response is read by the caller
			result = httpclient.execute(httpPost);
			result.close();
		} finally {
			closeQuietly(httpclient);
		}
		return result;
	}

	/**
	 * Probes candidate download URLs with GET and returns the first that answers 200, or null
	 * after eight attempts. A 401 refreshes the token, and other non-404 codes sleep and retry the
	 * same URL. Each 404 moves to the next untried candidate folder.
	 */
	public String getFilePathToDelete(PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, String chunkFilePath, String deviceUUID, boolean isSync) {
		logger.debug("Retrying file delete form ODB");
		String pbFolderName = office365Dao.getOdbFolderName(1);
		if(StringUtils.isEmpty(pbFolderName)){
			pbFolderName = "PB";
		}
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String userNameInPath = "";
		if(!StringUtils.isEmpty(deviceUUID) && !isSync){
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... "+userNameInPath);
		} else if (!StringUtils.isEmpty(authorizationTokenElement.getUserName()) && isSync) {
			userNameInPath = getUniqueODUserFolder(authorizationTokenElement.getUserName());
			logger.debug("device unique id : " + userNameInPath);
		}
		
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(
				authorizationTokenElementTemp.getSharePointUrl(), fileName,
				authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFilePath,pbFolderName);
		
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		
		boolean incrementPath = false;
		boolean decrementPath = false;
		boolean newPathCheck = false;
		boolean oldStylePath = false;
		boolean customOldStylePath = false;
		boolean increOldStylePath = false;
		boolean decreOldStylePath = false;
		int retryCount = 0;
		int sleepMultiplier = 1;
		// Backoff starts at 5,000 ms and doubles per wait. A 404 sets it to 0, and because 0
		// doubled stays 0, every later wait in this call is zero.
		long sleepTime = 5000L * sleepMultiplier;
		boolean retry;
		do {
			retry = false;
			HttpGet httpGet = null;
			String modifiedPath = chunkFilePath;
			CloseableHttpResponse result = null;
			CloseableHttpClient httpclient = null;
			try {
				logger.debug(downloadurl + "......download path........." + retryCount);
				httpGet = new HttpGet(downloadurl);
				httpGet.addHeader("Authorization", "Bearer " + authorizationTokenElementTemp.getAccessToken());
				httpGet.addHeader("Accept", "application/json;odata=verbose");
				httpGet.addHeader("Content-Type","*/*");
				if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
					httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
					logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
				}
					
				if(!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) 
						&& !StringUtils.isEmpty(host) && port > 0 ){
					logger.debug(" using proxy ...");
					BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
					Credentials credentials = 
					            new UsernamePasswordCredentials(proxyUserName, password.toCharArray());
				    credsProvider.setCredentials(
				            new AuthScope(host, port), 
				            credentials);
				    httpclient = 
				            HttpClients.custom()
				                       .setDefaultCredentialsProvider(credsProvider)
				                       .build();
		            HttpHost proxy = new HttpHost(host, port);
					RequestConfig config = RequestConfig.custom()
				            .setProxy(proxy).build();
					httpGet.setConfig(config);
					result = httpclient.execute(httpGet);
				}
				else{
					logger.debug(" without proxy ...");
					httpclient = HttpClientUtil.getSSlConnection();
					result = httpclient.execute(httpGet);
				}
					
				int responseCode = result.getCode();
				logger.debug(">>>>>>>>>>>>>>>>>Retry Response status code: " + responseCode);
				if (responseCode == 200) {
					logger.debug("File found so return path is "+downloadurl);
					return downloadurl;
				}
				if (responseCode == 401) {
					retry = true;
					retryCount++;
					sleepTime = sleepForGivenTime(sleepTime);
					authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElementTemp);
				} else if (responseCode != 200) {
					retry = true;
					retryCount++;
					if(responseCode !=404){
						sleepTime = sleepForGivenTime(sleepTime);
					}else{
						sleepTime=0l;
					}
					logger.debug("..retry attempt for response code ...."+responseCode+"...."+retryCount+"....."+authorizationTokenElementTemp.getEmailId());
					logger.debug("..retry url ...."+downloadurl);
					
					// Each candidate is derived from the numeric chunkFilePath, not from the last
					// one tried. With "7" and a retry folder value of 3, the initial user/7 is
					// followed by no-user 8, user 10, user 6, user 8, no-user 7, no-user 10 and
					// no-user 6, filling the eight attempts. With a value of 0 the two "+value"
					// steps are skipped, and the last URL repeats until attempts run out.
					if(responseCode == 404){
						//incre or decre based on old or new style
						if(!increOldStylePath){
							String cloudPath = chunkFilePath;
							if(StringUtils.isNotEmpty(cloudPath)){
								// A non-numeric chunkFilePath makes parseInt throw, and the catch
								// counts that as another attempt; an empty path stays empty.
								int path = Integer.parseInt(cloudPath);
								cloudPath = ""+(path+1);
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(),
									fileName, authorizationTokenElementTemp.getAccountId(),
									"", cloudPath, pbFolderName);
							
							modifiedPath = cloudPath;
							logger.debug("...increOldStylePath..."+modifiedPath);
							increOldStylePath = true;
						}else if(!newPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0){
								String cloudPath = chunkFilePath;
								if(StringUtils.isNotEmpty(cloudPath)){
									int path = Integer.parseInt(cloudPath);
									cloudPath = ""+(path+PCHelperConstant.getRetryOdbFolderValue());
								}
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(
										authorizationTokenElementTemp.getSharePointUrl(),
										fileName, authorizationTokenElementTemp.getAccountId(),
										userNameInPath, cloudPath, pbFolderName);
								newPathCheck = true;
								modifiedPath = cloudPath;
								logger.debug("...newPathCheck ..."+modifiedPath);
							} else if(!decrementPath){
							String cloudPath = chunkFilePath;
							if(StringUtils.isNotEmpty(cloudPath)){
								int path = Integer.parseInt(cloudPath);
								cloudPath = ""+(path-1);
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(),
									fileName, authorizationTokenElementTemp.getAccountId(),
									userNameInPath, cloudPath, pbFolderName);
							decrementPath = true;
							modifiedPath = cloudPath;
							logger.debug("...decre new path..."+modifiedPath);
						} else if(!incrementPath){
							String cloudPath = chunkFilePath;
							if(StringUtils.isNotEmpty(cloudPath)){
								int path = Integer.parseInt(cloudPath);
								cloudPath = ""+(path+1);
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(),
									fileName, authorizationTokenElementTemp.getAccountId(),
									userNameInPath, cloudPath, pbFolderName);
							
							modifiedPath = cloudPath;
							logger.debug("...incre new path..."+modifiedPath);
							incrementPath = true;
						} 
						else if(!oldStylePath ){
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(
										authorizationTokenElementTemp.getSharePointUrl(),
										fileName, authorizationTokenElementTemp.getAccountId(),
										"", chunkFilePath, pbFolderName);
								oldStylePath = true;
								logger.debug("...oldStylePath restore ...");
							}else if(!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue() > 0){
								String cloudPath = chunkFilePath;
								if(StringUtils.isNotEmpty(cloudPath)){
									int path = Integer.parseInt(cloudPath);
									cloudPath = ""+(path+PCHelperConstant.getRetryOdbFolderValue());
								}
								
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(
										authorizationTokenElementTemp.getSharePointUrl(),
										fileName, authorizationTokenElementTemp.getAccountId(),
										"", cloudPath, pbFolderName);
								
								customOldStylePath = true;
								modifiedPath = cloudPath;
								logger.debug("...customOldStylePath retryodbValue ..."+modifiedPath);
							}
							else if(!decreOldStylePath ) {
							String cloudPath = chunkFilePath;
							if(StringUtils.isNotEmpty(cloudPath)){
								int path = Integer.parseInt(cloudPath);
								cloudPath = ""+(path-1);
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(),
									fileName, authorizationTokenElementTemp.getAccountId(),
									"", cloudPath, pbFolderName);
							decreOldStylePath = true;
							modifiedPath = cloudPath;
							logger.debug("...decreOldStylePath..."+modifiedPath);
						}
					}
				 }

			} catch (Exception e) {
				// Exceptions also use up an attempt and wait on the current backoff.
				retry = true;
				retryCount++;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace(""+e);
				logger.error("Exception While Retying Download File From One Drive :"
						+ e.getMessage());
			} finally {
				closeQuietly(result);
				closeQuietly(httpclient);
			}
		} while (retry && retryCount < 8);
		return null;
	}

	@Override
	public String checkOdbFolders(
			PciAuthorizationTokenElement authorizationTokenElement,
			String folderUrl, Map<String, Long> foldersMap,
			StringBuilder response) {
		// The public entry allows one token refresh for this folder URL.
		return checkOdbFolders(authorizationTokenElement, folderUrl, foldersMap, response, false);
	}

	/**
	 * Walks the folder tree depth-first. Each subfolder in the "Folders" results is recorded in
	 * foldersMap under its Files URI, reported in response when over the limit, and then visited.
	 * foldersMap also serves as the visited set, so a URI already present is neither reported nor
	 * visited again; both collections are filled in place and shared by every level.
	 */
	private String checkOdbFolders(
			PciAuthorizationTokenElement authorizationTokenElement,
			String folderUrl, Map<String, Long> foldersMap,
			StringBuilder response, boolean tokenRefreshed) {
		
		logger.debug(".folderUrl.."+folderUrl);
		PciAuthorizationTokenElement pciTokenElement = authorizationTokenElement;
		
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		HttpGet httpGet = new HttpGet(folderUrl);
		CloseableHttpResponse result = null;
		CloseableHttpClient httpclient = null;
		try {
			httpGet.addHeader("Authorization","Bearer " + authorizationTokenElement.getAccessToken());
			httpGet.addHeader("Accept", "application/json;odata=verbose");
			httpGet.addHeader("Content-Type","*/*");
			

			if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
				httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
				logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
			}
			if(!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) 
					&& !StringUtils.isEmpty(host) && port > 0 ){
				logger.debug(" using proxy ...");
				BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
				Credentials credentials = 
				            new UsernamePasswordCredentials(proxyUserName, password.toCharArray());
			    credsProvider.setCredentials(
			            new AuthScope(host, port), 
			            credentials);
			    httpclient = 
			            HttpClients.custom()
			                       .setDefaultCredentialsProvider(credsProvider)
			                       .build();
	            HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom()
			            .setProxy(proxy).build();
				httpGet.setConfig(config);
				result = httpclient.execute(httpGet);
			}
			else{
				logger.debug(" without proxy ...");
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			}
				
	        	int statusCode = result.getCode();
				logger.debug("..........."+statusCode);
				// On the first 401 the token is refreshed and the same URL is scanned again with
				// tokenRefreshed true, filling the same map and builder. This call then carries
				// on, and since its own status is not 200 it just returns the builder's text.
				if (statusCode == 401 && !tokenRefreshed) {
					pciTokenElement = office365Dao.getAccessToken(pciTokenElement);
					checkOdbFolders(pciTokenElement,folderUrl,foldersMap,response,true);
				} 
				if (statusCode == 200) {
					logger.debug("  path doesnot exists ......... " + statusCode);
					String json = EntityUtils.toString(result.getEntity());
					logger.debug(json);
					JSONObject jsonObject = new JSONObject(json);
					String itemCount = jsonObject.optString("d");
					if (itemCount != null) {
						jsonObject = new JSONObject(new String(itemCount));
						String folders = jsonObject.optString("Folders");
						if(StringUtils.isNotEmpty(folders)){
							String reslut = new JSONObject(new String(folders)).get("results").toString();
							JSONArray jsonArray  = new JSONArray(new String(reslut));
							for(Object jsonObj : jsonArray){
								JSONObject folderJson =  (JSONObject)jsonObj;
								JSONObject files = folderJson.getJSONObject("Files");
								JSONObject __deferred = files.getJSONObject("__deferred");
								String folderName = __deferred.getString("uri").toString();
								if(!foldersMap.containsKey(folderName)){
									foldersMap.put(folderName, folderJson.getLong("ItemCount"));
									logger.debug(".....Path "+folderName.substring(folderName.lastIndexOf("("), folderName.lastIndexOf(")"))+
											" count "+ folderJson.getLong("ItemCount")+"\n" );
									// Items-per-folder limit from configuration, with 0 taken as
									// unset and replaced by 4500; a folder with 4501 items is
									// reported, one with exactly 4500 is not.
									int countOfFiles = PCHelperConstant.getCountOfODBFiles();
									if(countOfFiles == 0){
										countOfFiles = 4500;
									}
									logger.debug("checking odb folders "+countOfFiles);
									if(folderJson.getLong("ItemCount") > countOfFiles){
										// The path text runs from the last '(' inclusive to the
										// last ')' exclusive of the URI; each report line reads
										// "<accountId> Path <text> count <n>".
										String path = folderName.substring(folderName.lastIndexOf("("), folderName.lastIndexOf(")"));
										response.append(authorizationTokenElement.getAccountId()+
												" Path "+path+
												" count "+ folderJson.getLong("ItemCount")+"\n" );
									}
									logger.debug(folderName);
									// The child URL is the Files URI with every "Files" replaced
									// by the select/expand query. The recursion goes through the
									// public overload, so each child gets its own single refresh
									// allowance and uses the possibly refreshed token.
									checkOdbFolders(pciTokenElement,folderName.replace("Files", "?$select=StorageMetrics&$expand=Folders"),foldersMap,response);
								}
							}
							
						}
					}
					

				}
			
		} catch (Exception e) {
				logger.trace(""+e);
				logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
		} finally {
			closeQuietly(result);
			closeQuietly(httpclient);
		}
		// Returns the whole accumulated report, including lines added by other calls that share
		// the same builder.
		return response.toString();
	}

}
