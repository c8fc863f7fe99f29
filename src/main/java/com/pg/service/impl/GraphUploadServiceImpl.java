/*
 * Uploads chunk files and other files to Graph drives and site-list drives, and also finds,
 * deletes and counts items there and audits folder sizes. Uploads split on size: files over
 * 4000000 bytes go through a Graph upload session in 3276800-byte chunks, and smaller ones are
 * sent as one PUT of the whole body through an OkHttp client. Failures are sorted by HTTP status.
 * A 401 waits a minute, 403 and 404 try to create the target folder, 400 checks whether the item
 * is already there, and 429 and 503 follow Retry-After, while the write paths fall back to bounded
 * retry loops and uploadToOneDriveUsingGraph uses a Failsafe policy. A user whose upload fails
 * with any code other than 429, 503 or 409 is put in a MemoryStore set, and write and writeToSP
 * refuse that user with code 555 while the set is held; persistent blacklist rows go through
 * UtilService. Chunk folders are mostly named by a base-36 hash of the device UUID or user name,
 * and chunk names by a shortened Base64 MD5 of the original name.
 */
package com.pg.service.impl;

import com.google.gson.JsonPrimitive;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.microsoft.graph.models.DriveSearchParameterSet;
import com.microsoft.graph.models.Folder;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.models.User;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.DriveSearchCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ListRequestBuilder;
import com.microsoft.graph.requests.SiteGetAllSitesCollectionPage;
import com.microsoft.graph.requests.SiteGetAllSitesCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.serializer.AdditionalDataManager;
import com.microsoft.graph.serializer.DefaultSerializer;
import com.microsoft.graph.tasks.IProgressCallback;
import com.microsoft.graph.tasks.LargeFileUploadResult;
import com.microsoft.graph.tasks.LargeFileUploadTask;
import com.zallavia.microsoft.graph.models.extensions.PBDriveItemUploadableProperties;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.pg.controller.C2CGraphClient;
import com.pg.controller.Graph;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.GraphUploadService;
import com.pg.service.RetryService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.function.CheckedSupplier;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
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
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.util.Timeout;
import org.apache.http.client.ClientProtocolException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Besides the injected collaborators, an instance keeps one piece of state, policyTable, which
 * uploadToOneDriveUsingGraph loads on first use; the blacklist set and the 429 counter live in
 * MemoryStore and are shared beyond this instance.
 */
public class GraphUploadServiceImpl implements GraphUploadService {

	private static Logger logger = LogManager.getLogger(GraphUploadServiceImpl.class);
	private FileDao fileDao;
	private Office365Dao office365Dao;
	@Autowired
	private UtilService utilService;
	@Autowired
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;
	@Autowired
	private RetryService retryService;

	/**
	 * Prefix for the Authorization header value; the access token is appended straight after the
	 * trailing space.
	 */
	private static final String BEARER = "Bearer ";

	/**
	 * Joins the paracloud base URL from PCHelperConstant to the cloud name when
	 * deleteEntryForBackup builds its request URL.
	 */
	private static final String PARACLOUD_CLOUD_PATH = "/paracloud/cloud/";
	/**
	 * MemoryStore key for the set of lower-cased user names whose last upload failed; write and
	 * writeToSP answer 555 at once for any name in it.
	 */
	private static final String BLACK_LIST_USERS = "BlackListUsers";
	/**
	 * MemoryStore key for a running count of 429 responses seen by write and writeToSP;
	 * remove429Count deletes it after a successful upload.
	 */
	private static final String COUNT_429 = "CountOf429";

	public static DefaultSerializer serializer;
	/**
	 * Retry settings for uploadToOneDriveUsingGraph, read from retryService under the name UPLOAD
	 * on the first call and reused by every later call on this instance.
	 */
	public RetryPolicyTable policyTable;

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	/**
	 * @param utilService the utilService to set
	 */
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Decodes a Base64 encoded string as UTF-8 text.
	 * 
	 * @param encodedString
	 * @return decoded string, or the input if UTF-8 is not supported
	 */
	protected String decodeBase64UTFString(String encodedString) {
		// Starts as the input, so a failed decode hands the encoded text back unchanged.
		String decodedString = encodedString;
		try {
			// Only UnsupportedEncodingException is caught, and Java guarantees the UTF-8 charset,
			// so in practice the decoded text is what comes back.
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

	@Override
	public FileStatusElement uploadFileToODB(PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
			String cloudStoragePath, String deviceUUID, String gateWayName, String uploadingFileName,
			FileStatusElement fileStatusElement, String driveId, GraphServiceClient<okhttp3.Request> graphClient,
			OkHttpClient okHttpClient, boolean isSync) {

		String encodedFileName = "";
		// A fresh element is returned to the caller; the caller's fileStatusElement is only passed
		// down, and write and upload set the file id and the chunk-exists flag on it.
		FileStatusElement element = new FileStatusElement();
		logger.debug("...inside uploade..." + pciTokenElement.getUserName());
		// With a null token element nothing is uploaded and the fresh element comes back
		// untouched.
		if (pciTokenElement != null) {
			String userName = pciTokenElement.getUserName();
			String accountId = pciTokenElement.getAccountId();
			// Folder name configured for cloud 1, defaulting to PB; it is passed down through
			// write and retryWrite to checkIfFileAlreadyExists.
			String pbFolderName = office365Dao.getOdbFolderName(1);
			if (StringUtils.isEmpty(pbFolderName)) {
				pbFolderName = "PB";
			}
			logger.debug("%^%^%^%^%^%^%^ AFTER...." + uploadingFileName);
			// The chunk is stored under a 22-character Base64 MD5 of uploadingFileName, not under
			// the name itself, with '/' turned into '_' so the name cannot split the drive path.
			encodedFileName = md5Base64Name(uploadingFileName).replaceAll("/", "_");
			if (encodedFileName.contains("_vti_")) { // strip the _vti_ marker from the name
				// The contains test is case-sensitive, so only a lower-case _vti_ triggers this,
				// but once it runs the regex removes every case variant.
				encodedFileName = encodedFileName.replaceAll("(?i)_vti_", "");
			}
			// write gets uploadAdminAcc false, so the user folder is the hash of deviceUUID for
			// non-sync uploads or of userName for sync ones, or empty if neither applies.
			FileStatusElement writeElement = write(pciTokenElement.getSharePointUrl(), encryptedFile, accountId,
					userName, pciTokenElement, cloudStoragePath, encodedFileName, false, pbFolderName, deviceUUID,
					gateWayName, fileStatusElement, driveId, graphClient, okHttpClient, isSync);
			boolean uploadSuccess = writeElement.isUploadStatus();
			element.setUploadStatuscode(writeElement.getUploadStatuscode());

			// An empty name is the failure signal callers read; the status code is still copied,
			// so they can tell a blacklist refusal (555) from an HTTP error.
			if (!uploadSuccess) {
				encodedFileName = "";
			}
			element.setEncodedFileName(encodedFileName);
		}

		return element;
	}

	/**
	 * Turns a device UUID or user name into a short folder name. The MD5 string from MD5Generator
	 * is turned into bytes, the first eight bytes are read as one long, and that long is written
	 * in base 36. An empty or null input gives an empty string, and the caller's path then has no
	 * user segment.
	 */
	private static String getUniqueODUserFolder(String uniqueId) {

		String convertedString = "";
		if (!StringUtils.isEmpty(uniqueId)) {
			String md5Val = MD5Generator.generateMD5OfString(uniqueId);
			// ByteBuffer reads big-endian by default and getLong needs at least eight bytes. A
			// negative long gives a name that starts with '-', because Long.toString keeps the
			// sign.
			Long l = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			convertedString = Long.toString(l, 36);
		}
		return convertedString;

	}

	/**
	 * Finds the user whose userPrincipalName or mail equals userName and fetches that user's
	 * default drive. It uses the SIEM client, the C2C client or the shared Graph client, in that
	 * order of preference. It returns null when the lookup fails; cloudId is only passed along on
	 * the 401 retry.
	 */
	private Drive getDriveForUser(int cloudId, String userName, boolean isSIEMClient, boolean c2cRestore) {
		Drive drive = null;
		GraphServiceClient<okhttp3.Request> graphClient = null;
		try {
			if (isSIEMClient) {
				graphClient = OneDriveUtil.getSIEMGraphClient();
			} else if (c2cRestore) {
				graphClient = OneDriveUtil.getC2CGraphClient();
			} else {
				graphClient = Graph.getInstance().getGraphClient();
			}

			logger.debug("....error check...." + userName);
			List<Option> requestOptions = new ArrayList<Option>();
			// Single quotes are doubled, which is how OData escapes a quote inside a string
			// literal, so a quote in the name cannot end the literal early.
			String safeEmail = userName.replace("'", "''");
			String query = "userPrincipalName eq '" + safeEmail + "' or mail eq '" + safeEmail + "'";
			requestOptions.add(new QueryOption("$filter", query));
			UserCollectionPage iUserCollectionPage;
			// top(1) asks for a single match. If none comes back, userId stays empty and the drive
			// request below is made with an empty id.
			iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

			logger.debug(safeEmail + "....error check...." + userName);
			String userId = "";
			for (User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}
			logger.debug(userId + ".. get drive1 for user given name.... " + userName);
			drive = graphClient.users(userId).drive().buildRequest().get();
			if (drive != null) {
				logger.debug(userName + "....drive id for user ... " + drive.id);
			}
		} catch (GraphServiceException e) {
			logger.error(" ... error trying to get token ..." + e.getResponseCode());
			// Each 401 waits 90 seconds and calls this method again with the same arguments, which
			// also repeats the client selection; an interrupt during the wait leaves drive null.
			if (e.getResponseCode() == 401) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					drive = getDriveForUser(cloudId, userName, isSIEMClient, c2cRestore);
				} catch (InterruptedException e1) {

				}
			} else if (e.getResponseCode() == 404) {
				// A 404 is only logged. The method returns null, and uploadToOneDriveUsingGraph
				// takes that as no drive and deletes the local file.
				logger.error("... not able to access resource check right user token is mapped .... " + userName);
			}
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
		}

		return drive;
	}

	/**
	 * Uploads through a Graph upload session to userFolder/path/encodedFileName with conflict
	 * behavior fail. It returns 201 on success, 409 when the name is already taken, and 500 for
	 * any other handled failure. On success the new item's id is stored in fileStatusElement.
	 */
	public static int upload(String emailId, File file, String userFolder, String path, String encodedFileName,
			String driveId, GraphServiceClient<okhttp3.Request> graphClient, FileStatusElement fileStatusElement) {
		int responseCode = 500;

		InputStream inputStream = null;
		try {
			DriveRequestBuilder driveRequest = graphClient.drives(driveId);
			PBDriveItemUploadableProperties driveItemUploadableProperties = new PBDriveItemUploadableProperties();

			inputStream = new FileInputStream(file);
			// available() on a freshly opened FileInputStream reports the bytes left in the file,
			// so it serves as the total size here; it is an int, unlike the file.length() used in
			// uploadGraph.
			int fileSize = inputStream.available();
			// Create a callback used by the upload provider
			IProgressCallback callback = new IProgressCallback() {

				@Override
				public void progress(final long current, final long max) {
					logger.debug(String.format("Uploaded %d bytes of %d total bytes", current, max));
				}
			};
			driveItemUploadableProperties.name = encodedFileName;
			// With conflict behavior fail, an existing item at the path makes the upload fail, and
			// the catches below turn that into 409.
			driveItemUploadableProperties.conflictBehavior = "fail";
			AdditionalDataManager additionalDataManager = driveItemUploadableProperties.additionalDataManager();
			additionalDataManager.put("name", new JsonPrimitive(encodedFileName));
			additionalDataManager.put("@microsoft.graph.conflictBehavior", new JsonPrimitive("fail"));

			logger.debug("...graph api file upload started fail if conflict happens... " + encodedFileName);
			DriveItemCreateUploadSessionParameterSet createUploadSessionParameterSet = new DriveItemCreateUploadSessionParameterSet();

			createUploadSessionParameterSet.item = driveItemUploadableProperties;
			UploadSession uploadSession = driveRequest.root()
					.itemWithPath(userFolder + "/" + path + "/" + encodedFileName).createUploadSession(createUploadSessionParameterSet)
					.buildRequest().post();
			final int smallerChunksSize = 327680;
			// Chunks of 3276800 bytes: a 10000000-byte file goes up in four requests, three full
			// chunks and a last one of 169600 bytes.
			final int chunkSize = 3276800;
			LargeFileUploadTask<DriveItem> largeFileUploadTask =
					new LargeFileUploadTask<DriveItem>(uploadSession,
							graphClient, inputStream, fileSize,
							DriveItem.class);
			// Do the upload
			LargeFileUploadResult<DriveItem> driveItem = largeFileUploadTask.upload(chunkSize, null, callback);

			logger.debug("graph api file upload ended ... and item id is:" + driveItem.responseBody.id);
			fileStatusElement.setFileId(driveItem.responseBody.id);
			responseCode = 201;
		} catch (IOException e) {
			logger.error(".... exception......" + e.getMessage());
		} catch (GraphServiceException e) {
			logger.error("Grpagh service exception:" + e.getResponseCode());
			logger.error("Grpagh service exception:", e);
			// The stream is closed here and again in finally, and closeQuietly tolerates the
			// second close.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// Only 409 changes the result; every other Graph status leaves 500.
			if (e.getResponseCode() == 409) {
				logger.error("Graph api file conflict so return:");
				responseCode = 409;
			}

		} catch (ClientException e) {
			// Every ClientException waits 30 seconds first, before its message is looked at.
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e1) {

			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			logger.error("....cli-exception...." + e.getMessage());
			// A transport failure runs the whole upload again with the shared Graph client in
			// place of the one passed in, and returns that attempt's code. Each repeat of this
			// message brings another wait and another attempt.
			if (e.getMessage().contains("Error while executing the request")) {
				graphClient = Graph.getInstance().getGraphClient();
				return upload(emailId, file, userFolder, path, encodedFileName, driveId, graphClient, fileStatusElement);

			} else if (e.getMessage().contains("Name already exists") || e.getMessage().contains("nameAlreadyExists")) {
				// A conflict can also arrive as ClientException text instead of a 409 status, so
				// both spellings map to 409.
				logger.error("Graph api file conflict so return:");
				responseCode = 409;
			}
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return responseCode;
	}

	public static void main(String[] args) {
	}

	/**
	 * Uploads to path/encodedFileName in a new upload session, replacing any existing item, and
	 * writes the result code to element as well as returning it. Only IOException is caught here.
	 * Graph and client exceptions reach the caller, which for executeUploadWithFailSafe is the
	 * retry policy, and they skip the status write.
	 */
	public static int uploadGraph(FileStatusElement element, String emailId, File file, String path, String encodedFileName,
			String driveId, boolean isSIEMClient, boolean c2cRestore) {
		int responseCode = 500;
		InputStream inputStream = null;

		try {
			GraphServiceClient<okhttp3.Request> graphClient;
			// SIEM wins over C2C when both flags are set; otherwise the client comes from
			// Graph.getGraphClientFromGraph.
			if (isSIEMClient) {
				graphClient = OneDriveUtil.getSIEMGraphClient();
			}
			else if (c2cRestore) {
				graphClient = OneDriveUtil.getC2CGraphClient();
			}
			else {
				graphClient = Graph.getGraphClientFromGraph();
			}

			DriveRequestBuilder driveRequest = graphClient.drives(driveId);
			PBDriveItemUploadableProperties driveItemUploadableProperties = new PBDriveItemUploadableProperties();

			inputStream = new FileInputStream(file);
			// file.length() gives a long, so sizes beyond Integer.MAX_VALUE stay correct here.
			long fileSize = file.length();

			// Create a callback used by the upload provider
			IProgressCallback callback = new IProgressCallback() {

				@Override
				public void progress(final long current, final long max) {
					logger.debug(String.format("Uploaded %d bytes of %d total bytes", current, max));
				}
			};
			AdditionalDataManager additionalDataManager = driveItemUploadableProperties.additionalDataManager();
			// replace makes a rerun by the retry policy overwrite an item left by an earlier
			// attempt instead of failing on a conflict.
			additionalDataManager.put("@microsoft.graph.conflictBehavior", new JsonPrimitive("replace"));

			logger.debug(path + "...@@PN graph api file upload started fail if conflict happens... " + fileSize);
			DriveItemCreateUploadSessionParameterSet createUploadSessionParameterSet = new DriveItemCreateUploadSessionParameterSet();

			createUploadSessionParameterSet.item = driveItemUploadableProperties;
			UploadSession uploadSession = driveRequest.root()
					.itemWithPath(path + "/" + encodedFileName).createUploadSession(createUploadSessionParameterSet)
					.buildRequest().post();

			LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<DriveItem>(uploadSession,
					graphClient, inputStream, fileSize, DriveItem.class);
			// Do the upload
			largeFileUploadTask.upload(3276800, null, callback);

			logger.debug("graph api file upload ended ... ");
			responseCode = 201;
		} catch (IOException e) {
			logger.error(".... exception......" + e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		// Reached after success (201) and after an IOException (500); a thrown Graph or client
		// exception skips it, and element keeps whatever code it held before.
		element.setUploadStatuscode(responseCode);
		return responseCode;

	}

	/**
	 * Writes one chunk to the drive and sorts the outcome. It picks the user folder, refuses
	 * blacklisted users with 555, and uploads by size. On 200, 201 or 409 it records success; on
	 * 401 it reloads the token element and retries; on 403 or 404 it tries to create the folder;
	 * on 400 it checks for an existing item; on any other code it waits out a 429 and hands over
	 * to retryWrite. A failure with any code other than 429, 503 or 409 adds the user to the
	 * in-memory blacklist.
	 */
	private FileStatusElement write(String sharePointURL, File file, String accountId, String userName,
			PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath, String encodedFileName,
			boolean uploadAdminAcc, String pbFolderName, String deviceUUID, String gateWayName,
			FileStatusElement fileStatusElement, String driveId, GraphServiceClient<okhttp3.Request> graphClient,
			OkHttpClient okHttpClient, boolean isSync) {
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		FileStatusElement element = new FileStatusElement();

		String userFolder = userName;
		int cloudId = 1;
		CloseableHttpResponse result = null;
		CloseableHttpClient httpclient = null;
		boolean uploadSuccess = false;
		// uploadFileToODB always passes false, so the folder starts empty rather than as the user
		// name.
		if (!uploadAdminAcc) {
			userFolder = "";
		}

		// Non-sync uploads are grouped by device and sync uploads by user; with neither value the
		// chunk goes straight under cloudStoragePath.
		if (!StringUtils.isEmpty(deviceUUID) && !isSync) {
			userFolder = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userFolder);
		} else if (!StringUtils.isEmpty(userName) && isSync) {
			userFolder = getUniqueODUserFolder(userName);
			logger.debug("device unique id : " + userFolder);
		}

		// An empty drive id returns before the blacklist check or any request, with only the
		// status flag set.
		if (StringUtils.isEmpty(driveId)) {
			element.setUploadStatus(uploadSuccess);
			return element;
		}
		// The PUT target addresses the item by path and writes its content. Example: drive d,
		// folder f, path 12 and name n give .../drives/d/root:/f/12/n:/content.
		String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId
				+ "/root:/" + userFolder + "/" + cloudStoragePath + "/" + encodedFileName + ":/content";
		logger.debug(file.length() + "...graph url>>>>>>>>>>>" + fileUrl);
		logger.debug("..check THROTTLE_DECOR..............." + driveId + "...use.." + userFolder + "..path.."
				+ cloudStoragePath + "..enc.." + encodedFileName);

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean isProxyEnabled = false;
		int responseCode = 0;
		String responseString ="";
		String retryAfter = null;
		try {
			// Same key as BLACK_LIST_USERS. A listed user gets code 555 and no request at all
			// while MemoryStore holds the set.
			Object obj = MemoryStore.get("BlackListUsers");
			if (obj != null) {
				Set<String> blackUsersList = (Set) obj;
				if (blackUsersList.contains(StringUtils.lowerCase(userName))) {
					logger.debug("...user is blacklisted.... " + userName);
					element.setUploadStatus(uploadSuccess);
					element.setUploadStatuscode(555);
					return element;
				}
			}
			if (!StringUtils.isEmpty(driveId)) {
				// Both branches carry out the same steps, so the proxy settings do not change how
				// this upload is sent.
				if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
						|| port <= 0) {
					// This Apache client sends no request; it is only closed before a 429 wait and
					// in finally.
					httpclient = HttpClients.createDefault();
					logger.debug(" filelengths ...." + file.length());
					// Above 4000000 bytes the chunked session upload is used; at or below it the
					// whole file is read into memory and sent in one PUT.
					if (file.length() > 4000000) {
						try {
							responseCode = upload(accountId, file, userFolder, cloudStoragePath, encodedFileName,
									driveId, graphClient, fileStatusElement);
						} catch (GraphServiceException e) {
							// On a GraphServiceException it waits 60 seconds, reloads the token
							// element for the branches below, and repeats the upload once with the
							// same graphClient.
							try {
								Thread.sleep(60000);
							} catch (InterruptedException e1) {

							}
							pciTokenElementTemp = office365Dao.getMSGTokenElement(1, pciTokenElementTemp.getUserName());
							responseCode = upload(accountId, file, userFolder, cloudStoragePath, encodedFileName,
									driveId, graphClient, fileStatusElement);
						}
						logger.debug("... large fileuploaded usinggraph...." + responseCode);
					} else {
						logger.debug("..uploading small file... ");

						// RequestBody.create with a byte array sends the bytes with no content
						// type.
						RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
						Request request = new Request.Builder().url(fileUrl).put(body).build();
						Call call = okHttpClient.newCall(request);
						Response response = call.execute();
						responseCode = response.code();
						// The body and the Retry-After header are read before close, because a
						// closed OkHttp response can no longer be read. The body gives the item id
						// below and the header gives the 429 wait.
						responseString = response.body().string();
						retryAfter = response.header("Retry-After");
						response.close(); //To release the connection
						logger.debug("...fileuploaded usinggraph...." + responseCode);
					}
				} else {
					httpclient = HttpClients.createDefault();
					logger.debug(" filelengths ...." + file.length());
					if (file.length() > 4000000) {
						try {
							responseCode = upload(accountId, file, userFolder, cloudStoragePath, encodedFileName,
									driveId, graphClient, fileStatusElement);
						} catch (GraphServiceException e) {
							try {
								Thread.sleep(60000);
							} catch (InterruptedException e1) {

							}
							pciTokenElementTemp = office365Dao.getMSGTokenElement(1, pciTokenElementTemp.getUserName());
							responseCode = upload(accountId, file, userFolder, cloudStoragePath, encodedFileName,
									driveId, graphClient, fileStatusElement);
						}
						logger.debug("... large fileuploaded usinggraph...." + responseCode);
					} else {

						logger.debug("..uploading small file... ");

						RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
						Request request = new Request.Builder().url(fileUrl).put(body).build();
						Call call = okHttpClient.newCall(request);
						Response response = call.execute();
						responseCode = response.code();
						responseString = response.body().string();
						retryAfter = response.header("Retry-After");
						response.close(); //To release the connection
						logger.debug("...fileuploaded usinggraph...." + responseCode);
					}
				}
			} else {
				logger.error("..driveid is empty.... so return 403");
				responseCode = 403;
			}
			// pathTobeCreated only appears in log lines; folder creation takes userFolder and
			// cloudStoragePath separately.
			String pathTobeCreated = cloudStoragePath;
			if (!StringUtils.isEmpty(userFolder)) {
				pathTobeCreated = userFolder + "/" + cloudStoragePath;
			}
			// 409 counts as stored: names come from a hash of uploadingFileName, so an item
			// already under that name is taken as this chunk. Success also clears the 429 counter
			// and the user's persistent blacklist row.
			if (responseCode == 200 || responseCode == 201 || responseCode == 409) {
				logger.debug("..graph success writing..." + responseCode);
				remove429Count();
				uploadSuccess = true;
				// Only a 200, not a 201, is read as the chunk having been there before the PUT.
				if (responseCode == 200) {
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);
				}
				utilService.deleteBlackListUserByUserName(cloudId, userName);
				// responseString is filled only by the small-file PUT. The session upload sets the
				// file id inside upload and leaves this empty.
				if (StringUtils.isNotEmpty(responseString)) {
					JSONObject jsonObj = new JSONObject(responseString);
					String itemId = jsonObj.getString("id");
					logger.debug("item id of the file is:" + itemId);
					fileStatusElement.setFileId(itemId);
				}
			} else if (responseCode == 401) {
				// A 401 is handled once here: wait 60 seconds, reload the token element for cloud
				// 1, and let retryWrite make up to three attempts of its own. If the reload
				// returns null, uploadSuccess stays false.
				uploadSuccess = false;
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {

				}
				pciTokenElementTemp = office365Dao.getMSGTokenElement(1, pciTokenElementTemp.getUserName());
				if (pciTokenElementTemp != null) {
					uploadSuccess = retryWrite(sharePointURL, file, accountId, userFolder, pciTokenElementTemp,
							cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled, gateWayName,
							fileStatusElement, userName, driveId, graphClient, okHttpClient);
				}
			} else {

				// Looked up once for the 403 and 404 branches, which use it to avoid saving a
				// second blacklist row.
				BlackListUser blackListUserObj = utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName,
						gateWayName);
				if (responseCode == 403) {
					try {
						logger.debug("%%%%%%%%%%%%%%%%%%%%%%%%%%%INSIDE403..................." + pathTobeCreated);
						// The upload is retried through retryWrite only if the folder could be
						// created under the drive root.
						boolean success = createLibraryIfNotExistsUsingGraph(driveId, userFolder, cloudStoragePath);
						uploadSuccess = false;
						if (success) {
							uploadSuccess = retryWrite(sharePointURL, file, accountId, userFolder,
									pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName,
									isProxyEnabled, gateWayName, fileStatusElement, userName, driveId, graphClient,
									okHttpClient);
						} else {


							// When the folder cannot be created, the user's backup target is
							// marked 403 on every such failure.
							utilService.updateUserBackupTargetStatus(cloudId, userName, 403);


							String userBlockedForWrite = "403_" + userName;
							obj = MemoryStore.get(userBlockedForWrite);
							// The 403_ key keeps repeated failures from writing blacklist rows
							// while it is held; a row is saved only if the lookup for this user
							// and gateWayName found none.
							if (obj == null) {
								MemoryStore.add(userBlockedForWrite, userName, 1800000);
								if (blackListUserObj == null) {
									BlackListUser blackListUser = new BlackListUser();
									blackListUser.setResponseCode("403");
									blackListUser.setUserName(userName);
									blackListUser.setLocalHost(PCHelperConstant.getComponentName());
									utilService.saveBlackListUser(cloudId, blackListUser);
								}
							}
						}
					} catch (Exception e) {
						logger.error("..responseCode 403..... " + e.getMessage());
						logger.error("..responseCode 403..... " + e);
					}
				} else if (responseCode == 404) {
					logger.debug("...before calling createLibraryIfNotExistsUsingGraph... " + pathTobeCreated);
					// If the first creation succeeds the upload is retried at once; if it fails,
					// the token element is reloaded and creation is tried one more time.
					boolean success = createLibraryIfNotExistsUsingGraph(driveId, userFolder, cloudStoragePath);

					if (!success) {
						pciTokenElementTemp = office365Dao.getMSGTokenElement(1, pciTokenElementTemp.getUserName());
						// A null reload skips the second attempt and leaves uploadSuccess false.
						if (pciTokenElementTemp != null) {
							success = createLibraryIfNotExistsUsingGraph(driveId, userFolder, cloudStoragePath);
							if (success) {
								uploadSuccess = retryWrite(sharePointURL, file, accountId, userFolder,
										pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName,
										isProxyEnabled, gateWayName, fileStatusElement, userName, driveId, graphClient,
										okHttpClient);
							} else {

								// After the second failure the target status becomes 404, and the
								// 404_ key and blacklist row follow the 403 pattern, except that
								// an existing row with another code is rewritten to 404.
								utilService.updateUserBackupTargetStatus(cloudId, userName, 404);

								logger.debug(" user not mapped .... " + userName);
								uploadSuccess = false;


								String userBlockedForWrite = "404_" + userName;
								obj = MemoryStore.get(userBlockedForWrite);
								if (obj == null) {
									MemoryStore.add(userBlockedForWrite, userName, 1800000);


									if (blackListUserObj == null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("404");
										blackListUser.setUserName(userName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										utilService.saveBlackListUser(cloudId, blackListUser);
									} else if (!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
										utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName, "404");
									}
								} else if (blackListUserObj != null) {
									// Even while the 404_ key is held, an existing row that
									// records another code is switched to 404.
									if (!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
										utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName, "404");
									}
								}
							}
						}
					} else {
						logger.debug("...why failed ..." + responseCode);
						uploadSuccess = false;
						uploadSuccess = retryWrite(sharePointURL, file, accountId, userFolder, pciTokenElementTemp,
								cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled, gateWayName,
								fileStatusElement, userName, driveId, graphClient, okHttpClient);
					}
				} else if (responseCode == 400) {
					// A 400 is answered by probing for the item under userFolder/cloudStoragePath;
					// if the download returns 200, the chunk counts as stored and is flagged as
					// already existing.
					String chunkPath = userFolder + "/" + cloudStoragePath;
					uploadSuccess = checkIfFileAlreadyExists(userFolder, chunkPath, encodedFileName, pbFolderName,
							proxyUserName, password, host, port, driveId);
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);
				} else if (responseCode != 200 || responseCode != 201 || responseCode != 409) {
					// This branch takes every status not handled above, such as 429, 500 or 503,
					// and always ends with retryWrite.
					logger.debug("... why failed ..." + responseCode + "..");
					if (responseCode == 429) {
						try {
							try {
								// COUNT_429 counts 429s across users and is cleared only by a
								// success. Example: a stored 2 is read, raised to 3, and 3 is
								// stored, since count++ passes the value before its own increment.
								Object countOf429 = MemoryStore.get(COUNT_429);
								logger.debug("....429 get count " + countOf429);
								if (countOf429 != null) {
									int count = (int) countOf429;
									count += 1;
									logger.debug("....429 adding count " + count);
									MemoryStore.add(COUNT_429, count++, 1800000);
								} else {
									logger.debug("....429 user ading count 1");
									MemoryStore.add(COUNT_429, 1, 1800000);
								}
							} catch (Exception e) {
								logger.trace("" + e);
								logger.error("Exception While adding in 429 count :" + e.getMessage());
							}
							String value = retryAfter;
							logger.debug("*****************429head**************************" + value);
							// With no Retry-After captured, as on the session upload path, parsing
							// throws; the catch below logs it, the wait is skipped, and retryWrite
							// still runs.
							long waitTime = Long.parseLong(value);
							long addn429wait = PCHelperConstant.getAddn429WaitMultiplier();
							// The server's wait is stretched by a configured multiplier:
							// Retry-After 5 with a multiplier of 3 sleeps 15000 ms. The doubled
							// value that sleepForGivenTime returns is dropped.
							long millis = addn429wait * waitTime * 1000;
							// The idle Apache client is closed before the long sleep, and the
							// finally block comes back to it afterwards.
							closeResponse(result);
							closeHttpClient(httpclient);

							logger.debug("...Sleeping for " + waitTime + "..milli..." + millis + "....for userName..."
									+ userName);
							logger.debug("...PB429User..." + userName + "...resp code..." + responseCode + "..odbwait.."
									+ waitTime + "..pbwait.." + addn429wait + "..millis to wait.." + millis);
							sleepForGivenTime(millis);
							logger.debug("...sleep completed........for userName..." + userName);

						} catch (Exception e) {
							logger.trace("" + e);
							logger.error("Exception While Writting :" + e.getMessage());
						}
					}
					// After any of these codes retryWrite makes its own attempts, and its answer
					// becomes the result.
					uploadSuccess = false;
					uploadSuccess = retryWrite(sharePointURL, file, accountId, userFolder, pciTokenElementTemp,
							cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled, gateWayName,
							fileStatusElement, userName, driveId, graphClient, okHttpClient);
				}
			}
		} catch (GraphServiceException ee) {
			// A GraphServiceException ends the write without a retry, unlike the other exceptions
			// below.
			uploadSuccess = false;
			logger.error("......graph exception ..." + ee.getMessage());
		} catch (Exception e) {
			uploadSuccess = false;
			logger.trace("" + e);
			logger.error("Exception While Writting :", e);
			// Other exceptions, such as an IOException from the PUT or a JSONException when the
			// body has no id, are retried through retryWrite.
			uploadSuccess = retryWrite(sharePointURL, file, accountId, userFolder, pciTokenElementTemp,
					cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled, gateWayName, fileStatusElement,
					userName, driveId, graphClient, okHttpClient);
		} finally {
			closeResponse(result);
			closeHttpClient(httpclient);
		}
		if (!uploadSuccess) {
			logger.debug("Response code...:" + responseCode + " for the userName..." + userName);
		}
		// Failures other than 429, 503 and 409 block the user in memory, so later writes for this
		// user return 555 without a request. A responseCode still at 0, as after an exception
		// before any response, also blocks.
		if (!uploadSuccess && responseCode != 429 && responseCode != 503 && responseCode != 409) {
			Set<String> blackUsersList = new HashSet<>();
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				blackUsersList = (Set) obj;
			}
			// Names are lower-cased here and checked lower-cased above, so the match ignores case.
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......marking user as blacklisted ..code..." + responseCode);
			// The set read from MemoryStore is changed in place and stored again under the same
			// key with 1800000.
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 1800000);
		}
		element.setUploadStatus(uploadSuccess);
		element.setUploadStatuscode(responseCode);
		return element;
	}

	/**
	 * Null-tolerant close for paths that may end without an Apache client; an IOException is
	 * logged and not thrown.
	 */
	private void closeHttpClient(CloseableHttpClient httpclient) {
		if (httpclient != null) {
			try {
				httpclient.close();
			} catch (IOException e) {
				logger.error("error in closing http client:" + e.getMessage());
			}
		}
	}

	/**
	 * Null-tolerant close for an Apache response; an IOException is logged and not thrown.
	 */
	private void closeResponse(CloseableHttpResponse result) {
		if (result != null) {
			try {
				result.close();
			} catch (IOException e) {
				logger.error("error in closing http client:" + e.getMessage());
			}
		}
	}

	/**
	 * Deleting the counter after a success makes the next run of 429s count again from 1.
	 */
	private void remove429Count() {
		try {
			logger.debug("....429 inside remove429Count");
			Object countOf429 = MemoryStore.get(COUNT_429);
			if (countOf429 != null) {
				logger.debug("....429 get count for 200 case " + countOf429);
				MemoryStore.delete(COUNT_429);
			} else {
				logger.debug("....429 count is empty");
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While adding in 429 count :" + e.getMessage());
		}
	}

	/**
	 * Reports whether a download of the item answers 200; any other status or an exception gives
	 * false.
	 */
	private boolean checkIfFileAlreadyExists(String userFolder, String cloudStoragePath, String encodedFileName,
			String pbFolderName, String proxyUserName, String password, String host, int port, String driveId) {
		boolean uploadSuccess = false;
		// PCHelperConstant builds the URL from the drive id, the folder parts and the encoded
		// name; callers pass userFolder/cloudStoragePath as the path argument.
		String downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userFolder, cloudStoragePath,
				encodedFileName);
		logger.debug(" .........graph api new download url from helper................." + downloadurl);
		try {
			Response result = executeDownload(proxyUserName, password, host, port, downloadurl);
			int responseCode = result.code();
			// Only the status matters, so the response is closed before the code is checked, which
			// releases the connection without reading the body.
			result.close(); //To release the connection
			logger.debug(" Response status code: " + responseCode);
			if (responseCode == 200) {
				uploadSuccess = true;
				logger.debug(" ... already exists ..." + responseCode);
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
		}
		return uploadSuccess;
	}

	/**
	 * Both branches send the same request through the shared Graph OkHttp client; the proxy fields
	 * only pick the log message. The caller must close the returned response.
	 */
	private Response executeDownload(String proxyUserName, String password, String host, int port,
			String downloadurl) throws IOException, ClientProtocolException {	
		Response result;
		if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
				|| port <= 0) {

			logger.debug(" without proxy ....");
			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
			Request request = new Request.Builder()
					.url(downloadurl)
					.addHeader("Accept", "application/json;odata=verbose")
					.addHeader("Content-Type", "*/*").build();
			result = okHttpClient.newCall(request).execute();
		} else {
			logger.debug(" using proxy ....");
			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
			Request request = new Request.Builder()
					.url(downloadurl)
					.addHeader("Accept", "application/json;odata=verbose")
					.addHeader("Content-Type", "*/*").build();
			result = okHttpClient.newCall(request).execute();
		}

		logger.debug("...Inside execute..." + result.code());
		return result;

	}

	/**
	 * Repeats the write of one chunk for at most three passes and returns whether it ended stored.
	 * A 401 retries after 60 seconds. A 429 and other unhandled codes wait as told, or not at all,
	 * and stop. A 403 or 404 stops with blacklist updates, a 409 counts as stored and flagged as
	 * existing, and a 400 probes for the item. Unknown-host and socket errors set the count to 2,
	 * while other exceptions add one and back off.
	 */
	private boolean retryWrite(String sharePointURL, File file, String accountId, String userFolder,
			PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath, String encodedFileName,
			String pbFolderName, boolean proxyEnabled, String gateWayName, FileStatusElement fileStatusElement,
			String userNameForRetry, String driveId, GraphServiceClient<okhttp3.Request> graphClient, OkHttpClient okHttpClient) {
		int retryCount = 0;
		int sleepMultiplier = 1;
		int cloudId = 1;
		// Back-off for unexpected exceptions: 60000 ms, then 120000, then 240000, since
		// sleepForGivenTime returns each value doubled.
		long sleepTime = (1000 * 60) * sleepMultiplier;
		Response response = null;
		boolean uploadSuccess = false;

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean retry;
		String itemId = "";
		do {
			retry = false;
			// Set to true at the top of each pass, so the 409 branch can flag the chunk as
			// existing with this value; every failing branch sets it back to false.
			uploadSuccess = true;
			try {
				String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId +
						"/root:/" + userFolder + "/" + cloudStoragePath + "/" + encodedFileName + ":/content";
				logger.debug("..RETRY THROTTLE_DECOR...............");
				int responseCode = 0;
				// write passes isProxyEnabled, which it never sets to true, so calls from write
				// take this first branch.
				if (!proxyEnabled) {
					// Large files go through upload, whose result is 201, 409 or 500 and which
					// leaves response null; small files go as one PUT.
					if (file.length() > 4000000) {
						responseCode = upload(accountId, file, userFolder, cloudStoragePath, encodedFileName, driveId, graphClient, fileStatusElement);
					} else {
						RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
						Request request = new Request.Builder().url(fileUrl).put(body).build();
						Call call = okHttpClient.newCall(request);
						response = call.execute();
						responseCode = response.code();
					}
				} else {
					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);
					response = call.execute();
					responseCode = response.code();
					logger.debug("...less than 4 mb with proxy success...." + responseCode);
				}
				logger.debug("Response status code: " + responseCode);
				// Each 401 uses one of the three passes: three 401s in a row give three 60-second
				// waits and a false result. No token is reloaded, so every pass uses the same
				// clients.
				if (responseCode == 401) {
					logger.error(" ... token expired so try after 1 min ... ");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {

					}

					uploadSuccess = false;
					retry = true;
					retryCount += 1;
				} else if (responseCode == 429) {
					uploadSuccess = false;
					retry = true;
					// Setting the count to 3 ends the loop after this pass, so a 429 waits once
					// and returns false, and the next write tries again.
					retryCount = 3;
					try {
						Headers headers = response.headers();
						String value = headers.get("Retry-After");
						logger.debug("*****************429head**************************" + value);

						// Retry-After is taken as whole seconds; a missing value or an HTTP date
						// makes parsing throw, the catch logs it, and the wait is skipped.
						long waitTime = Long.parseLong(value);
						String userBlockedForWrite = "429_" + userNameForRetry;
						Object obj = MemoryStore.get(userBlockedForWrite);
						if (obj == null) {
							// The 429_ key is held for the same figure as the sleep, and a
							// blacklist row carrying the wait time is saved only if none exists
							// for this user and gateway.
							MemoryStore.add(userBlockedForWrite, userNameForRetry, waitTime * 1000);
							if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userNameForRetry,
									gateWayName) == null) {
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("429");
								blackListUser.setUserName(userNameForRetry);
								blackListUser.setLocalHost(gateWayName);
								blackListUser.setWaitTime(waitTime);
								utilService.saveBlackListUser(cloudId, blackListUser);
							}
						}
						long millis = (waitTime) * 1000;
						logger.debug("...Sleeping for " + waitTime + "..milli..." + millis + "....for userName..."
								+ userNameForRetry);

						sleepForGivenTime(millis);

					} catch (Exception e) {
						logger.debug("Exception while retry....." + e.getMessage());
						logger.debug("Exception while retry....." + e);
					}

				} else if (responseCode == 403) {
					// 403 and 404 end the loop with no further attempt, because retry stays false.
					// The target status is updated every time, but a blacklist row is written only
					// on the first failure while the key is held.
					String userBlockedForWrite = "403_" + userNameForRetry;


					utilService.updateUserBackupTargetStatus(cloudId, userNameForRetry, 403);


					Object obj = MemoryStore.get(userBlockedForWrite);
					if (obj == null) {
						MemoryStore.add(userBlockedForWrite, userNameForRetry, 1800000);

						if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userNameForRetry,
								gateWayName) == null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("403");
							blackListUser.setUserName(userNameForRetry);
							blackListUser.setLocalHost(gateWayName);
							utilService.saveBlackListUser(cloudId, blackListUser);
						}
					}
					uploadSuccess = false;

				} else if (responseCode == 404) {

					String userBlockedForWrite = "404_" + userNameForRetry;


					utilService.updateUserBackupTargetStatus(cloudId, userNameForRetry, 404);

					Object obj = MemoryStore.get(userBlockedForWrite);
					if (obj == null) {
						MemoryStore.add(userBlockedForWrite, userNameForRetry, 1800000);
						if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userNameForRetry,
								gateWayName) == null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("404");
							blackListUser.setUserName(userNameForRetry);
							blackListUser.setLocalHost(PCHelperConstant.getComponentName());
							utilService.saveBlackListUser(cloudId, blackListUser);
						}
					}
					uploadSuccess = false;

				} else if (responseCode == 409) {
					logger.debug("....file already exists....");
					// uploadSuccess is still the true set at the top of the pass, so the chunk is
					// flagged as already existing and the pass counts as stored.
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);
					uploadSuccess = true;
				} else if (responseCode == 400) {
					// Same probe as in write: a 200 on download makes the chunk count as stored.
					String chunkPath = userFolder + "/" + cloudStoragePath;
					uploadSuccess = checkIfFileAlreadyExists(userFolder, chunkPath, encodedFileName, pbFolderName,
							proxyUserName, password, host, port, driveId);
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);

				} else if (responseCode != 200 || responseCode != 201) {
					// Takes every status not handled above, including 500 from upload; each one
					// ends the loop as a failure after this pass.
					if (responseCode == 503) {
						// A 503 with Retry-After records a 503_ key held for the wait, plus a
						// blacklist row, but does not sleep; without the header it is only logged.
						if (response != null && response.headers().get("Retry-After") != null) {
							Headers headers = response.headers();
							String value = headers.get("Retry-After");
							try {
								logger.debug("*****************503 head**************************" + value);
								long waitTime = Long.parseLong(value);
								String userBlockedForWrite = "503_" + userNameForRetry;

								Object obj = MemoryStore.get(userBlockedForWrite);
								if (obj == null) {
									MemoryStore.add(userBlockedForWrite, userNameForRetry, waitTime * 1000);

									if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userNameForRetry,
											gateWayName) == null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("503");
										blackListUser.setUserName(userNameForRetry);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										utilService.saveBlackListUser(cloudId, blackListUser);
									}
								}
							} catch (Exception e) {
								logger.debug("Exception while retry....." + e.getMessage());
								logger.debug("Exception while retry....." + e);
							}
							logger.debug("......retry for 503...... " + value);
						} else {
							logger.debug("result is null and status code is 503....");
						}
					}
					uploadSuccess = false;
					retry = true;
					retryCount = 3;

				}
				// Success removes the persistent blacklist row; the 429 counter is left as it is.
				if (responseCode == 200 || responseCode == 201) {
					uploadSuccess = true;
					utilService.deleteBlackListUserByUserName(cloudId, userNameForRetry);
					// large files are uploaded through the graph client, which sets the file id itself
					if (response != null) {
						JSONObject obj = new JSONObject(response.body().string());
						itemId = obj.getString("id");
						logger.debug("item id of the file is:" + itemId);
						fileStatusElement.setFileId(itemId);
					}
				}
			} catch (UnknownHostException e) {
				logger.error("unknown host exception .... " + e.getMessage());
				logger.error("unknown host exception .... " + e);
				uploadSuccess = false;
				retry = true;
				// The count is set to 2 rather than raised, so each such error leads to another
				// pass without a back-off sleep.
				retryCount = 2;
			} catch (SocketException e) {
				logger.error("....SocketException exception .... " + e.getMessage());
				logger.error("....SocketException exception .... " + e);
				uploadSuccess = false;
				retry = true;
				retryCount = 2;
			} catch (Exception e) {
				uploadSuccess = false;
				retry = true;
				// Unexpected errors use up one pass and sleep the current back-off; three in a row
				// sleep 60000, 120000 and 240000 ms before returning false.
				retryCount += 1;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retrying Writting :" + e.getMessage());
			} finally {
				// The response is closed at the end of every pass, whether or not its body was
				// read.
				if (response != null) {
					response.close();
				}
			}
		} while (retry == true && retryCount < 3);
		return uploadSuccess;
	}

	/**
	 * Sleeps sleepTime milliseconds and returns twice that value for the next back-off; an
	 * interrupt returns the value unchanged. Example: 5000 sleeps five seconds and returns 10000.
	 */
	private long sleepForGivenTime(long sleepTime) {
		long sleepTimeTemp = sleepTime;
		try {
			logger.debug("SleepTime is" + sleepTimeTemp);
			Thread.sleep(sleepTimeTemp);
			int sleepMultiplier = 2;
			sleepTimeTemp = sleepTimeTemp * sleepMultiplier;

		} catch (InterruptedException e1) {
			logger.error("Thread interupted error");
		}
		return sleepTimeTemp;
	}

	@Override
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		return office365Dao.getAccessToken(pciAuthorizationTokenElement);
	}

	@Override
	public long getThreadSize(String cloudName) {
		return this.fileDao.getThreadSize(cloudName);
	}

	/**
	 * Asks the paracloud service to remove an external backup entry by posting backupId and
	 * dedupedBkId as a multipart form to .../cloud/{cloudName}/externalbackup/{userName}/delete/.
	 * The outcome is only logged, and backupId is returned in every case.
	 */
	protected String deleteEntryForBackup(String backupId, String cloudName, String userName, String dedupedBkId) {
		logger.debug("Delete entry for backup ..... ");
		CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
		CloseableHttpResponse response = null;
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_PATH + cloudName
				+ "/externalbackup/" + userName + "/" + "delete/";

		HttpPost httpPost = new HttpPost(url);
		int cloudId = 1;
		// The service token for cloud 1 goes in a token header only when it is non-blank;
		// otherwise the request is sent without that header.
		String token = utilService.generateToken(cloudId, cloudName);
		if (token != null && !token.isBlank()) {
			httpPost.setHeader("token", token);
		}

		try {
			// Create the multi part entry and execute request.
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.addTextBody("backupId", backupId);
			entityBuilder.addTextBody("dedupedBkId", dedupedBkId);

			// Executing post request.
			HttpEntity entity = entityBuilder.build();
			httpPost.setEntity(entity);
			response = httpclient.execute(httpPost);
			Header[] headerarr = response.getHeaders();

			// Only the presence of an isFileDeleted header is logged; its value is not read.
			for (Header header : headerarr) {
				if ("isFileDeleted".equals(header.getName()))
					logger.debug("Deleted backup Id for file ..... " + header.getName());
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Deleting Entry For Backup :" + e.getMessage());
		} finally {
			closeResponse(response);
			closeHttpClient(httpclient);
		}

		// The input id comes back whether the request succeeded or failed.
		return backupId;
	}

	/**
	 * Returns the Base64 form of the name's MD5 digest without its padding, or null for a null
	 * name. The 16-byte digest encodes to 24 characters ending in '==', and dropping the last two
	 * leaves 22, which may still hold '+' and '/'.
	 */
	private String md5Base64Name(String name) {
		String base64EncodeString = null;
		if (name != null) {
			// DigestUtils hashes the UTF-8 bytes of the name.
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
			logger.debug("ecncoded value for given string is " + base64EncodeString);
		}
		return base64EncodeString;
	}

	/**
	 * Public entry that allows one token refresh on a 401.
	 */
	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement ppciTokenElement, String cloudStoragePath,
			String deviceUUID, boolean isSync) {
		return getCountOfFilesInFolder(ppciTokenElement, cloudStoragePath, deviceUUID, isSync, false);
	}

	/**
	 * Counts the items in the user's folder through the item-count endpoint and returns 0 on any
	 * failure or unexpected status. tokenRefreshed limits 401 handling to one refresh and one
	 * repeat.
	 */
	private int getCountOfFilesInFolder(PciAuthorizationTokenElement ppciTokenElement, String cloudStoragePath,
			String deviceUUID, boolean isSync, boolean tokenRefreshed) {

		String userFolder = "";
		// Same folder rule as write: the device hash for non-sync calls, the user-name hash for
		// sync ones, and otherwise none.
		if (!StringUtils.isEmpty(deviceUUID) && !isSync) {
			userFolder = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userFolder);
		} else if (!StringUtils.isEmpty(ppciTokenElement.getUserName()) && isSync) {
			userFolder = getUniqueODUserFolder(ppciTokenElement.getUserName());
			logger.debug("device unique id : " + userFolder);
		}

		PciAuthorizationTokenElement pciTokenElement = ppciTokenElement;
		String pbFolderName = office365Dao.getOdbFolderName(1);
		if (StringUtils.isEmpty(pbFolderName)) {
			pbFolderName = "PB";
		}
		// The folder URL comes from PCHelperConstant, built from the token element's site URL and
		// account id, the hashed folder, the storage path and the folder name.
		String zallaViaFolderPath = PCHelperConstant.getZallaviaLibraryUrl(pciTokenElement.getSharePointUrl(),
				pciTokenElement.getAccountId(), userFolder, cloudStoragePath, pbFolderName);

		logger.debug(" latest PATH from onedrive ............ " + zallaViaFolderPath);
		int count = 0;
		String fileUrl = zallaViaFolderPath + "/itemcount";
		HttpGet httpGet = new HttpGet(fileUrl);
		httpGet.addHeader("Authorization", BEARER + pciTokenElement.getAccessToken());
		CloseableHttpResponse result = null;
		CloseableHttpClient httpclient = null;
		try {

			String proxyUserName = PCHelperConstant.getProxyUserName();
			String password = PCHelperConstant.getProxyPassword();
			String host = PCHelperConstant.getProxyHost();
			int port = PCHelperConstant.getProxyPort();
			if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
					|| port <= 0) {

				logger.debug(" #$##$@$ without proxy .getCountOfFilesInFolder.." + fileUrl);
				httpclient = HttpClientUtil.getSSlConnection();

				result = httpclient.execute(httpGet);

			} else {
				logger.debug(" #$##$@$ using proxy .getCountOfFilesInFolder.." + fileUrl);
				BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
				Credentials credentials = new UsernamePasswordCredentials(proxyUserName, password.toCharArray());
				credsProvider.setCredentials(new AuthScope(host, port), credentials);
				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
				HttpHost proxy = new HttpHost(host, port);
				// Behind a proxy, the connect, connection-request and response waits are each
				// capped at 5 seconds; the direct path keeps HttpClientUtil's settings.
				int timeout = 5;
				RequestConfig config = RequestConfig.custom().setConnectTimeout(Timeout.ofSeconds(timeout))
						.setConnectionRequestTimeout(Timeout.ofSeconds(timeout))
						.setResponseTimeout(Timeout.ofSeconds(timeout)).setProxy(proxy).build();

				httpGet.setConfig(config);
				result = httpclient.execute(httpGet);
			}
			int statusCode = result.getCode();
			if (statusCode == 401 && !tokenRefreshed) {
				logger.debug(" token expired ........... retry count .....");
				if (pciTokenElement != null) {
					String userNameTemp = pciTokenElement.getUserName();
					// A 401 rebuilds the token element from the stored MSGTokens for cloud 1,
					// restores the user name the new element lacks, and recurses once with
					// tokenRefreshed true. A second 401 falls to the error log and returns 0.
					MSGTokens msgTokens = pciAuthorizationTokensDao.getMSGTokens(1);
					pciTokenElement = getMSGTokenElement(msgTokens, null);
					pciTokenElement.setUserName(userNameTemp);
					return getCountOfFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID, isSync, true);
				}
			} else if (statusCode == 200) {
				logger.debug(" status code ................ " + statusCode);
				String json = EntityUtils.toString(result.getEntity());
				JSONObject jsonObject = new JSONObject(json);
				// The count sits under d as a nested object; optString gives it back as JSON text,
				// which is parsed again. Example: {"d":{"ItemCount":12}} yields 12.
				String itemCount = jsonObject.optString("d");
				if (itemCount != null) {
					jsonObject = new JSONObject(new String(itemCount));
					itemCount = jsonObject.optString("ItemCount");
					// A missing or non-numeric ItemCount throws here, and the catch leaves the
					// count at 0.
					count = Integer.parseInt(itemCount);

				}
				logger.debug(" item count ................ " + itemCount);
			} else {
				logger.error(" path doesnot exists ......... " + statusCode);
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Getting Count of Files In Folder :" + e.getMessage());
		} finally {
			closeResponse(result);
			closeHttpClient(httpclient);
		}
		return count;
	}

	/**
	 * Copies the stored tokens and site fields into a new token element. A null msgTokens gives an
	 * empty element. When a user is given, the account id becomes the getOdbLoginId value, or the
	 * e-mail id if that is empty, and the user name is set.
	 */
	private PciAuthorizationTokenElement getMSGTokenElement(MSGTokens msgTokens, com.zallavia.pcbd.domain.User user) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		if (msgTokens == null) {
			return tokenElement;
		}
		tokenElement.setAccessToken(msgTokens.getAccessToken());
		tokenElement.setClientId(msgTokens.getClientId());
		tokenElement.setClientSecret(msgTokens.getClientSecret());
		tokenElement.setRedirectUri(msgTokens.getRedirectUri());
		tokenElement.setRefreshToken(msgTokens.getRefreshToken());
		tokenElement.setAccountId(msgTokens.getAccountId());
		tokenElement.setSharePointUrl(msgTokens.getSharePointUrl());
		tokenElement.setCloudName(msgTokens.getCloudName());

		if (user != null) {
			if (StringUtils.isEmpty(user.getOdbLoginId())) {
				tokenElement.setAccountId(user.getEmailId());
			} else {
				tokenElement.setAccountId(user.getOdbLoginId());
			}
			tokenElement.setUserName(user.getUserName());
		}
		return tokenElement;
	}

	/**
	 * Deletes a chunk from the drive, first by orgFileId when one is given. If there is none, or
	 * that delete does not answer 204, it searches the drive for the file name and deletes the
	 * first hit. deleteStatus is set to true only on a 204.
	 */
	@Override
	public FileStatusElement deleteFileFromODB(String fileName, String cloudStoragePath, String deviceUUID,
			String driveId, String orgFileId) {
		String fileNameTemp = fileName;
		FileStatusElement fileStatusElement = new FileStatusElement();
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}
		logger.debug("..........before calling getFileId........" + fileNameTemp);
		// Names with more than one dot lose their last extension before the search: abc.part.enc
		// becomes abc.part, while abc.enc stays as it is.
		int occurance = org.springframework.util.StringUtils.countOccurrencesOf(fileNameTemp, ".");
		if (occurance > 1) {
			int lastDotIndex = fileNameTemp.lastIndexOf(".");
			if (lastDotIndex != -1) {
				fileNameTemp = fileNameTemp.substring(0, lastDotIndex);
				logger.debug("...delete file....." + fileNameTemp);
			}
		}
		GraphServiceClient<okhttp3.Request> graphClient = Graph.getInstance().getGraphClient();
		int responseCode = 0;
		// A known item id is tried first because it needs no search; any answer other than 204
		// falls through to the name search.
		if (!StringUtils.isEmpty(orgFileId)) {
			responseCode = deleteFile(driveId, orgFileId);
			if (responseCode == 204) {
				logger.debug("....chunk deleted orgfileID....." + fileNameTemp);
				fileStatusElement.setDeleteStatus(true);
				return fileStatusElement;
			}
		}
		// An empty id means the search found nothing or failed, and the element is returned with
		// deleteStatus unset.
		String fileId = getFileId(graphClient, driveId, fileNameTemp);
		if (StringUtils.isEmpty(fileId)) {
			logger.debug("File not found on any path so return false ");
			return fileStatusElement;
		}
		responseCode = deleteFile(driveId, fileId);
		logger.debug("...response code after delete...." + responseCode);
		if (responseCode == 204) {
			logger.debug("....chunk deleted....." + fileNameTemp);
			fileStatusElement.setDeleteStatus(true);
		}
		return fileStatusElement;


	}

	/**
	 * Sends a DELETE for the item through the shared OkHttp client and returns the HTTP status, or
	 * 0 when the call throws; callers read 204 as deleted.
	 */
	private static int deleteFile(String driveId, String fileId) {
		String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId
				+ "/items/" + fileId;
		logger.debug("...delete url...." + fileUrl);
		int responseCode = 0;
		Response response = null;
		try {

			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
			Request request = new Request.Builder().url(fileUrl).delete().build();
			Call call = okHttpClient.newCall(request);
			response = call.execute();
			responseCode = response.code();
			response.close(); //To release the connection
			logger.debug("...deleted usinggraph...." + responseCode);
		} catch (GraphServiceException e) {

			logger.error("GraphServiceException...." + e.getMessage());
			if (e.getResponseCode() == 429) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					return deleteFile(driveId, fileId);
				} catch (InterruptedException e1) {

				}
			}
		} catch (Exception e) {
			logger.error("graph exception to delete:", e.getMessage());
		}
		return responseCode;
	}

	/**
	 * Returns the id of the first item on the first page of a drive search for fileName, or an
	 * empty string. A 429 waits 90 seconds and searches again; an interrupt returns the empty id.
	 */
	private static String getFileId(GraphServiceClient<okhttp3.Request> graphClient, String driveId, String fileName) {
		String fileId = "";
		try {
			DriveSearchParameterSet searchset = new DriveSearchParameterSet();
			searchset.q = fileName;
			DriveSearchCollectionPage search = graphClient.drives(driveId).search(searchset).buildRequest().get();
			Iterator iterator = search.getCurrentPage().iterator();
			if (iterator.hasNext()) {
				DriveItem driveItem = (DriveItem) iterator.next();
				logger.debug(driveItem.id + ".. found search file." + driveItem.name);
				fileId = driveItem.id;
			}
		} catch (GraphServiceException e) {
			logger.error("GraphServiceException...." + e.getMessage());
			if (e.getResponseCode() == 429) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					return getFileId(graphClient, driveId, fileName);
				} catch (InterruptedException e1) {

				}
			}
		} catch (Exception e) {
			logger.error("graph exception to get id:", e);
		}
		return fileId;
	}

	/**
	 * Looks up an item by its exact path under the drive root and returns its id. A 404 falls back
	 * to a name search, other Graph errors give an empty string, and non-Graph exceptions are not
	 * caught here.
	 */
	public String getItemIdForPathToDeleteLatest(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
			String chunkFilePath, String deviceUUID, String driveId, boolean isSync) {
		String itemId = "";

		logger.debug(" file delete from ODB latest ");
		try {

			String userNameInPath = "";
			if (!StringUtils.isEmpty(deviceUUID) && !isSync) {
				userNameInPath = getUniqueODUserFolder(deviceUUID);
				logger.debug("....device unique id ....... " + userNameInPath);
			} else if (!StringUtils.isEmpty(authorizationTokenElement.getUserName()) && isSync) {
				userNameInPath = getUniqueODUserFolder(authorizationTokenElement.getUserName());
				logger.debug("device unique id : " + userNameInPath);
			}
			// The path is folder/chunkFilePath/fileName; with no folder it begins with '/'.
			String filePath = userNameInPath + "/" + chunkFilePath + "/" + fileName;
			logger.debug(driveId + "...deletefilepath .... " + filePath);
			GraphServiceClient<okhttp3.Request> graphClient = Graph.getInstance().getGraphClient();
			DriveItem item = graphClient.customRequest("/drives/" + driveId + "/root:/" + filePath, DriveItem.class)
					.buildRequest().get();
			if (item != null) {
				itemId = item.id;
			}
			logger.debug("...deletefilepath itemid .... " + itemId);

		} catch (GraphServiceException e) {
			logger.error("... failed graph exception ... " + e.getResponseCode());
			if (e.getResponseCode() == 404) {
				itemId = searchFileItemInOneDrive(fileName, driveId);
				logger.debug("...got file after search ..." + itemId);
			}
		}
		return itemId;
	}

	/**
	 * Searches the drive for fileName and returns the id of the last item on the first result
	 * page. It returns "404" when the search result is null and "401" on a Graph 401. It returns
	 * an empty string when nothing matches or another error occurs.
	 */
	protected String searchFileItemInOneDrive(String fileName, String driveId) {
		String fileItemId = "";
		try {
			GraphServiceClient<okhttp3.Request> graphClient = Graph.getInstance().getGraphClient();
			DriveSearchParameterSet searchset = new DriveSearchParameterSet();
			searchset.q = fileName;
			logger.debug("...filesearch......" + fileName + "....driveid..." + driveId);
			DriveSearchCollectionPage search = graphClient.drives(driveId).search(searchset).buildRequest().get();
			if (search == null) {
				logger.debug("search not found.....");
				return "404";
			}
			for (DriveItem driveItem : search.getCurrentPage()) {
				logger.debug(driveItem.id + "..itemid and name....." + driveItem.name);
				fileItemId = driveItem.id;
			}
		} catch (GraphServiceException e) {
			logger.error("GraphServiceException", e);
			if (e.getResponseCode() == 401) {
				fileItemId = "401";
			}
		} catch (Exception e) {
			logger.error("graph exception to get id:", e);
		}
		logger.debug("search result exis:" + fileItemId);
		return fileItemId;
	}

	/**
	 * Finds an item id by a GET on its path, first in the stored folder number and then in nearby
	 * numbers when the item is not there. Up to eight passes are made, and null comes back if none
	 * answers 200. A 401 waits 60 seconds and reloads the token, and other errors back off from
	 * 5000 ms, doubling each time.
	 */
	public String getItemIdForPathToDelete(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
			String chunkFilePath, String deviceUUID, String driveId, boolean isSync) {
		logger.debug(" file delete from ODB");
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID) && !isSync) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		} else if (!StringUtils.isEmpty(authorizationTokenElement.getUserName()) && isSync) {
			userNameInPath = getUniqueODUserFolder(authorizationTokenElement.getUserName());
			logger.debug("device unique id : " + userNameInPath);
		}

		HttpGet httpGet = null;
		CloseableHttpClient httpclient = null;

		String downloadurl = "";
		String graphBaseUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/root:/";
		String pathVal = userNameInPath + "/" + chunkFilePath + "/" + fileName;
		logger.debug("..... graph path ...." + pathVal);

		CloseableHttpResponse result = null;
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
		// Back-off for non-404 failures and exceptions: 5000, 10000, 20000 ms and so on. A 404
		// sets it to 0, and doubling 0 keeps later waits at 0.
		long sleepTime = (1000 * 5) * sleepMultiplier;
		boolean retry;
		// modifiedPath is the folder tried on the next pass; the 404 branches below choose it by
		// offsets from chunkFilePath, never from the previous try.
		String modifiedPath = chunkFilePath;
		do {
			retry = false;
			try {
				// The URL is rebuilt at the top of each pass from modifiedPath, so the downloadurl
				// values assigned in the 404 branches are replaced before use.
				downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
				logger.debug(downloadurl + "......download path........." + retryCount);
				httpGet = new HttpGet(downloadurl);
				httpGet.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());
				// A configured decoration value is sent as the User-Agent on this request.
				if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
					httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
					logger.debug("..add retry THROTTLE_DECOR..............."
							+ PCHelperConstant.getODBDecorationValue());
				}

				if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
						|| port <= 0) {
					logger.debug(" without proxy ...");
					httpclient = HttpClientUtil.getSSlConnection();
					result = httpclient.execute(httpGet);
				} else {
					logger.debug(" using proxy ...");
					BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
					Credentials credentials = new UsernamePasswordCredentials(proxyUserName, password.toCharArray());
					credsProvider.setCredentials(new AuthScope(host, port), credentials);
					httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
					HttpHost proxy = new HttpHost(host, port);
					RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
					httpGet.setConfig(config);
					result = httpclient.execute(httpGet);
				}

				int responseCode = result.getCode();
				logger.debug(">>>>>>>>>>>>>>>>>Retry Response status code: " + responseCode);
				// A 401 uses up a pass, waits 60 seconds and reloads the token element, and the
				// next pass sends the new access token.
				if (responseCode == 401) {
					retry = true;
					retryCount += 1;
					logger.error(" ... token expired so try after 1 min ... ");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {

					}
					authorizationTokenElementTemp = office365Dao.getMSGTokenElement(1,
							authorizationTokenElementTemp.getUserName());
				} else if (responseCode == 200) {
					// A 200 returns the id from the item JSON at once; the finally block still
					// closes the response and the client.
					logger.debug("File found so return id is " + downloadurl);
					String json = EntityUtils.toString(result.getEntity());
					JSONObject jsonObject = new JSONObject(json);
					String id = jsonObject.optString("id");
					logger.debug("...objectid .... " + id);
					return id;
				} else {
					// Every status other than 401 and 200 uses up a pass; only non-404 statuses
					// sleep.
					retry = true;
					retryCount += 1;
					if (responseCode != 404) {

						sleepTime = sleepForGivenTime(sleepTime);

					} else {
						sleepTime = 0;
					}
					logger.debug("..retry attempt for response code ...." + responseCode + "...." + retryCount + "....."
							+ authorizationTokenElementTemp.getEmailId());
					logger.debug("..retry url ...." + downloadurl);
					// Each 404 moves to the next untried folder variant in the fixed order below.
					// Example, with chunkFilePath 7 and a retry value of 3: the passes try 7, 8,
					// 10, 6, 8, 8, 10, 6, and after the eighth 404 the loop ends and null is
					// returned. With a retry value of 0 or less the +value variants are skipped,
					// and a non-numeric chunkFilePath makes parseInt throw into the catch.
					if (responseCode == 404) {
						if (!increOldStylePath) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + 1);
							}
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							modifiedPath = cloudPath;
							logger.debug("...increOldStylePath..." + modifiedPath);
							increOldStylePath = true;
						} else if (!newPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
							}
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							newPathCheck = true;
							modifiedPath = cloudPath;
							logger.debug("...newPathCheck ..." + modifiedPath);
						} else if (!decrementPath) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path - 1);
							}
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							decrementPath = true;
							modifiedPath = cloudPath;
							logger.debug("...decre new path..." + modifiedPath);
						} else if (!incrementPath) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + 1);
							}
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							modifiedPath = cloudPath;
							logger.debug("...incre new path..." + modifiedPath);
							incrementPath = true;
						} else if (!oldStylePath) {

							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							// This step tries again the folder just tried, changing only its flag.
							oldStylePath = true;
							logger.debug("...oldStylePath restore ...");
						} else if (!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
							}
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							customOldStylePath = true;
							modifiedPath = cloudPath;
							logger.debug("...customOldStylePath retryodbValue ..." + modifiedPath);
						} else if (!decreOldStylePath) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = "" + (path - 1);
							}
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							decreOldStylePath = true;
							modifiedPath = cloudPath;
							logger.debug("...decreOldStylePath..." + modifiedPath);
						}
					}
				}
			} catch (Exception e) {
				// An exception uses up a pass and waits the current back-off before the next try.
				retry = true;
				retryCount += 1;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
			} finally {
				closeResponse(result);
				closeHttpClient(httpclient);
			}
		} while (retry == true && retryCount < 8);
		// null, not an empty string, marks that no pass found the item.
		return null;
	}

	/**
	 * Public entry that allows one token refresh on a 401 at the top level.
	 */
	@Override
	public String checkOdbFolders(PciAuthorizationTokenElement authorizationTokenElement, String folderUrl,
			Map<String, Long> foldersMap, StringBuilder response) {
		return checkOdbFolders(authorizationTokenElement, folderUrl, foldersMap, response, false);
	}

	/**
	 * Walks a folder tree from folderUrl through the REST Folders expansion. It records each
	 * subfolder's ItemCount in foldersMap and appends a line to response for every folder whose
	 * count is above the limit. foldersMap is shared by the recursion and keeps a folder from
	 * being visited twice, and the built-up response text is returned.
	 */
	private String checkOdbFolders(PciAuthorizationTokenElement authorizationTokenElement, String folderUrl,
			Map<String, Long> foldersMap, StringBuilder response, boolean tokenRefreshed) {
		logger.debug(".folderUrl.." + folderUrl);
		PciAuthorizationTokenElement pciTokenElement = authorizationTokenElement;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();

		CloseableHttpClient httpclient = null;
		CloseableHttpResponse result = null;
		HttpGet httpGet = new HttpGet(folderUrl);
		try {
			httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
			httpGet.addHeader("Accept", "application/json;odata=verbose");
			httpGet.addHeader("Content-Type", "*/*");
			if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
				httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
				logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
			}
			if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
					|| port <= 0) {
				logger.debug(" without proxy ...");
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			} else {
				logger.debug(" using proxy ...");
				BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
				Credentials credentials = new UsernamePasswordCredentials(proxyUserName, password.toCharArray());
				credsProvider.setCredentials(new AuthScope(host, port), credentials);
				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
				HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
				httpGet.setConfig(config);
				result = httpclient.execute(httpGet);
			}
			int statusCode = result.getCode();
			logger.debug("..........." + statusCode);

			// A first 401 waits 60 seconds, reloads the token and walks the same URL again into
			// the shared map and builder. The status here stays 401, so the 200 block below is
			// skipped for this response.
			if (statusCode == 401 && !tokenRefreshed) {
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {

				}
				pciTokenElement = office365Dao.getMSGTokenElement(1, pciTokenElement.getUserName());
				checkOdbFolders(pciTokenElement, folderUrl, foldersMap, response, true);
			}
			if (statusCode == 200) {
				logger.debug("  path doesnot exists ......... " + statusCode);
				String json = EntityUtils.toString(result.getEntity());
				logger.debug(json);

				JSONObject jsonObject = new JSONObject(json);
				// Expected shape: d holds Folders, whose results array lists subfolders with
				// ItemCount and Files.__deferred.uri. Each nested part is parsed again from its
				// JSON text.
				String itemCount = jsonObject.optString("d");
				if (itemCount != null) {
					jsonObject = new JSONObject(new String(itemCount));
					String folders = jsonObject.optString("Folders");
					if (StringUtils.isNotEmpty(folders)) {
						String reslut = new JSONObject(new String(folders)).get("results").toString();
						JSONArray jsonArray = new JSONArray(new String(reslut));
						for (Object jsonObj : jsonArray) {
							JSONObject folderJson = (JSONObject) jsonObj;
							JSONObject files = folderJson.getJSONObject("Files");
							JSONObject __deferred = files.getJSONObject("__deferred");
							// The deferred Files URI identifies the folder, both as the map key
							// and as the base for the next request.
							String folderName = __deferred.getString("uri").toString();
							if (!foldersMap.containsKey(folderName)) {
								foldersMap.put(folderName, folderJson.getLong("ItemCount"));
								logger.debug(".....Path "
										+ folderName.substring(folderName.lastIndexOf("("), folderName.lastIndexOf(")"))
										+ " count " + folderJson.getLong("ItemCount") + "\n");
								// A configured count of 0 means the default limit of 4500 items.
								int countOfFiles = PCHelperConstant.getCountOfODBFiles();
								if (countOfFiles == 0) {
									countOfFiles = 4500;
								}
								logger.debug("checking odb folders " + countOfFiles);
								if (folderJson.getLong("ItemCount") > countOfFiles) {
									// The reported path runs from the last '(' up to, but not
									// including, the last ')': a URI a(b)c gives (b.
									String path = folderName.substring(folderName.lastIndexOf("("),
											folderName.lastIndexOf(")"));
									response.append(authorizationTokenElement.getAccountId() + " Path " + path
											+ " count " + folderJson.getLong("ItemCount") + "\n");
								}
								logger.debug(folderName);
								// Every occurrence of Files in the URI is replaced so the request
								// asks for the subfolder with its Folders expanded. The recursion
								// goes through the public overload, so each level may refresh the
								// token once.
								checkOdbFolders(pciTokenElement,
										folderName.replace("Files", "?$select=StorageMetrics&$expand=Folders"),
										foldersMap,
										response);

							}

						}

					}

				}
			}

		} catch (Exception e) {

			logger.trace("" + e);
			logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
		} finally {
			closeResponse(result);
			closeHttpClient(httpclient);
		}
		return response.toString();
	}

	/**
	 * Returns false at once for an empty drive id; otherwise it returns the result of creating
	 * userNameFold and then folderPath under the drive root.
	 */
	public boolean createLibraryIfNotExistsUsingGraph(String driveId, String userNameFold, String folderPath) {
		logger.debug(" URL for  createLibraryIfNotExistsUsingGraph ........... ");
		boolean isLibraryExists = isLibraryExistsUsingGraph(driveId);
		logger.debug(isLibraryExists + "  .....isLibraryExistsUsingGraph URL ........... ");

		if (!isLibraryExists) {
			return false;
		} else {

			return createFolderInsideLibraryUsingGraph(driveId, userNameFold, folderPath);
		}

	}

	/**
	 * Makes sure root/userFolder exists, creating it when the lookup fails, then posts folderPath
	 * as a child of it. It returns true once the child post goes through; a GraphServiceException
	 * from the creation or the refetch gives false.
	 */
	private boolean createFolderInsideLibraryUsingGraph(String driveId, String userFolder, String folderPath) {

		boolean success = false;
		try {
			GraphServiceClient<okhttp3.Request> graphClient = Graph.getInstance().getGraphClient();
			DriveItem driveItemParent = null;
			try {
				// Any Graph error on the lookup, not only a 404, is taken as a missing folder.
				driveItemParent = graphClient.customRequest("/drives/" + driveId + "/root:/" + userFolder, DriveItem.class)
						.buildRequest().get();
			} catch (GraphServiceException e) {

			}
			if (driveItemParent == null) {
				DriveItem driveItem = new DriveItem();
				driveItem.name = userFolder;
				Folder folder = new Folder();
				driveItem.folder = folder;
				graphClient.drives(driveId).root().children().buildRequest().post(driveItem);
				driveItemParent = graphClient.customRequest("/drives/" + driveId + "/root:/" + userFolder, DriveItem.class).buildRequest()
						.get();
			}
			DriveItem driveItem = new DriveItem();
			driveItem.name = folderPath;
			Folder folder = new Folder();
			driveItem.folder = folder;
			// The child is created under the parent's id, whether the parent was found or just
			// created.
			graphClient.drives(driveId).items(driveItemParent.id).children().buildRequest().post(driveItem);

			success = true;

		} catch (GraphServiceException ee) {
			logger.error("....error trying to create folder ..." + ee.getMessage());
		}
		return success;
	}

	/**
	 * Treats any non-empty drive id as an existing library; no request is made.
	 */
	private boolean isLibraryExistsUsingGraph(String driveId) {

		boolean success = false;
		if (!StringUtils.isEmpty(driveId)) {
			success = true;
		}
		return success;
	}

	/**
	 * Uploads a file to cloudStoragePath on a drive, resolving the drive from accountId when
	 * driveId is empty. Without a proxy, large files go through uploadGraph under a Failsafe
	 * policy and small files get one plain PUT; with a proxy, every file is PUT under the policy.
	 * Success is 200 or 201, and other failures except 429, 503 and 409 block the user in memory.
	 */
	@Override
	public FileStatusElement uploadToOneDriveUsingGraph(PciAuthorizationTokenElement pciTokenElement, File file,
			String uploadingFileName, String accountId, String userName, String cloudStoragePath, String driveId,
			boolean encodeFileName, boolean isSIEMClient, boolean c2cRestore) {
		FileStatusElement element = new FileStatusElement();
		int cloudId = 1;
		boolean uploadSuccess = false;
		// Without a drive, the local file is deleted and an element with no status set is
		// returned.
		if (StringUtils.isEmpty(driveId)) {
			Drive driveForUser = this.getDriveForUser(1, accountId, isSIEMClient, c2cRestore);
			if (driveForUser == null) {
				logger.error("...user drive does not exist so delete the file downloaded locally...." + accountId);
				if (file.exists()) {
					file.delete();
				}
				return element;
			}
			driveId = driveForUser.id;
		}
		String encodedFileName = "";
		// Both routes end with the decoded, HTML-unescaped name. With encoding on, URLEncoder
		// followed by URLDecoder gives the name back unchanged; with it off, URLDecoder still
		// runs, so a+b%20c.txt becomes a b c.txt.
		if(encodeFileName) {
			try {
				encodedFileName = URLEncoder.encode(uploadingFileName,"UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e1) {			
			}
		}
		else {
			encodedFileName = uploadingFileName;
		}
		encodedFileName = URLDecoder.decode(encodedFileName);
		// HTML 3 entities are unescaped next: Q&amp;A.txt becomes Q&A.txt.
		encodedFileName = StringEscapeUtils.unescapeHtml3(encodedFileName);

		// the name stays decoded for the SDK's upload session (itemWithPath encodes it), the URL takes it encoded
		String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId
				+ "/root:/" + cloudStoragePath + "/"
				+ (encodeFileName ? URLEncoder.encode(encodedFileName, StandardCharsets.UTF_8).replace("+", "%20") : encodedFileName) + ":/content";
		logger.debug(file.length() + "...graph url>>>>>>>>>>>" + fileUrl);
		logger.debug(userName + "..check THROTTLE_DECOR..............." + driveId);

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		int responseCode = 0;
		try {
			// Loaded on the first call and reused by later calls on this instance.
			if (policyTable == null) {
				policyTable = retryService.getRetryPolicyTable(1, "UPLOAD");
			}
			RetryPolicy<Integer> retryPolicy = retryService.valueOf(policyTable);

			// Adds the retry log and the result rule to the policy before it is used.
			setRetriesToExecuteUpload(retryPolicy);
			logger.debug("policyTable:"+policyTable.getDelayInSecs());
			// Without a complete proxy setting, size decides the route; with one, every file goes
			// through the small-file PUT under the policy.
			if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
					|| port <= 0) {
				logger.debug(driveId + " filelengths  ss...." + file.length());

				if (file.length() > 4000000) {
					try {
						// The outcome is read back from element, because uploadGraph writes its
						// code there; attempts that throw leave no code of their own, and a
						// failure that outlasts the policy is caught and logged below.
						executeUploadWithFailSafe(element, retryPolicy, accountId, file, cloudStoragePath, encodedFileName, driveId, isSIEMClient, c2cRestore);
						responseCode = element.getUploadStatuscode();
					} catch (GraphServiceException e) {
						logger.error(".... exception......" + e.getMessage());
						logger.error(".... graph excecption while uploading large file before retry:" + uploadingFileName
								+ "..filePath:" + cloudStoragePath + "..complete url:" + fileUrl);
					} catch (Exception e) {
						e.printStackTrace();
						logger.error(".... exception......" + e.getMessage());
						logger.error(".... graph excecption while uploading large file before retry:" + uploadingFileName
								+ "..filePath:" + cloudStoragePath + "..complete url:" + fileUrl);
					}
				} else {
					// This PUT is sent once, with no retry policy.
					OkHttpClient okHttpClient = null;
					if (isSIEMClient) {
						okHttpClient = Graph.getInstance().getSIEMOkHttpClient();
					}
					else if (c2cRestore) {
						okHttpClient = C2CGraphClient.getInstance().getOkHttpClient();
					}
					else {
						okHttpClient = Graph.getOkHttpClientFromGraph();
					}
					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);
					Response response = call.execute();
					responseCode = response.code();
					response.close(); //To release the connection
				}
			} else {
				try {
					executeSmallFileUploadWithFailSafe(retryPolicy, file, isSIEMClient, c2cRestore, fileUrl, element);
					responseCode = element.getUploadStatuscode();
				} catch (GraphServiceException e) {
					logger.error(".... exception......" + e.getMessage());
					logger.error(".... graph excecption while uploading small file before retry:" + uploadingFileName
							+ "..filePath:" + cloudStoragePath + "..complete url:" + fileUrl);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(".... exception......" + e.getMessage());
					logger.error(".... graph excecption while uploading small file before retry:" + uploadingFileName
							+ "..filePath:" + cloudStoragePath + "..complete url:" + fileUrl);
				}
			}
			logger.debug("... success...." + responseCode);
			// 409 is not success here, but it is still kept out of the in-memory blacklist below.
			if (responseCode == 200 || responseCode == 201) {
				remove429Count();
				uploadSuccess = true;
				utilService.deleteBlackListUserByUserName(cloudId, userName);
			}
		} catch (Error ee) {
			// Errors are caught and logged too; the result is then false, with responseCode as
			// last set.
			logger.error("... error found trying to upload ... " + ee.getMessage());
		} catch (GraphServiceException ee) {
			uploadSuccess = false;
			logger.error("......graph exception ..." + ee.getMessage());
		} catch (Exception e) {
			logger.error(".... graph excecption while uploading large file after retry:" + uploadingFileName
					+ "..filePath:" + cloudStoragePath + "..complete url:" + fileUrl);
			uploadSuccess = false;
			logger.trace("" + e);
			logger.error("Exception While Writting :" + e.getMessage());
		}

		if (!uploadSuccess) {
			logger.debug("Response code...:" + responseCode + " for the userName..." + userName);
		}
		if (!uploadSuccess && responseCode != 429 && responseCode != 503 && responseCode != 409) {
			Set<String> blackUsersList = new HashSet<>();
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				blackUsersList = (Set) obj;
			}
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......marking user as blacklisted ..code..." + responseCode);
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 1800000);
		}

		element.setUploadStatus(uploadSuccess);
		element.setUploadStatuscode(responseCode);
		return element;

	}

	/**
	 * Runs uploadGraph under the policy, so each retry opens the file and creates a new upload
	 * session. The returned code is dropped because uploadGraph has already written it to element.
	 */
	private void executeUploadWithFailSafe(FileStatusElement element, RetryPolicy<Integer> retryPolicy, String accId,
			File file, String cloudStoragePath, String encodedFileName, String driveId, boolean isSIEMClient, boolean c2cRestore) {
		CheckedSupplier<Integer> checkedSupplier = new CheckedSupplier<Integer>() {
			@Override
			public Integer get() throws Throwable {
				return uploadGraph(element, accId, file, cloudStoragePath, encodedFileName, driveId, isSIEMClient, c2cRestore);
			}
		};
		// Failsafe runs the supplier again while the policy's rules ask for it and attempts
		// remain.
		Failsafe.with(retryPolicy).get(checkedSupplier);

	}

	/**
	 * Adds a retry log and a result rule: a null result or any code other than 200 and 201 is
	 * retried. Example: an IOException in uploadGraph returns 500 and brings another attempt,
	 * while 201 ends the retries.
	 */
	private void setRetriesToExecuteUpload(RetryPolicy<Integer> retryPolicy) {
		retryPolicy.onRetry((event) -> {
			Throwable failure = event.getLastFailure();
			logger.debug("Connection error encountered {}", failure.getMessage(), failure);
			logger.debug("Retrying Count:", event.getAttemptCount());
		});
		retryPolicy.handleResultIf((res) -> {
			logger.debug("inside retry handleResultIf...........");
			if (res == null) {
				logger.debug("Result is null so retry...........");
				return true;
			}
			if (res instanceof Integer) {
				int statusCode = (int) res;
				if (statusCode != 200 && statusCode != 201) {
					logger.debug(
							"the status code is neither 200 nor 404 nor 429 401 503 so retry : " + statusCode);
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * Uploads through an upload session on a site list's drive, into path/encodedFileName, with
	 * conflict behavior fail. It returns 201 on success and 500 on an IOException; Graph
	 * exceptions, a 409 conflict among them, reach the caller.
	 */
	public static int uploadToSiteGraph(String emailId, File file, String path, String encodedFileName, String siteId, String listId) {
		int responseCode = 500;
		InputStream inputStream = null;

		try {
			GraphServiceClient<okhttp3.Request> graphClient = Graph.getInstance().getGraphClient();
			ListRequestBuilder listRequest = graphClient.sites(siteId).lists(listId);
			PBDriveItemUploadableProperties driveItemUploadableProperties = new PBDriveItemUploadableProperties();

			inputStream = new FileInputStream(file);
			long fileSize = file.length();

			// Create a callback used by the upload provider
			IProgressCallback callback = new IProgressCallback() {

				@Override
				public void progress(final long current, final long max) {
					logger.debug(String.format("Uploaded %d bytes of %d total bytes", current, max));
				}
			};
			AdditionalDataManager additionalDataManager = driveItemUploadableProperties.additionalDataManager();
			additionalDataManager.put("@microsoft.graph.conflictBehavior", new JsonPrimitive("fail"));

			logger.debug(path + "...graph api file upload started fail if conflict happens... " + encodedFileName);
			DriveItemCreateUploadSessionParameterSet createUploadSessionParameterSet = new DriveItemCreateUploadSessionParameterSet();

			createUploadSessionParameterSet.item = driveItemUploadableProperties;
			UploadSession uploadSession = listRequest.drive().root()
					.itemWithPath(path + "/" + encodedFileName).createUploadSession(createUploadSessionParameterSet)
					.buildRequest().post();
			final int chunkSize = 3276800;
			LargeFileUploadTask<DriveItem> largeFileUploadTask =
					new LargeFileUploadTask<DriveItem>(uploadSession,
							graphClient, inputStream, fileSize,
							DriveItem.class);
			// Do the upload
			largeFileUploadTask.upload(chunkSize, null, callback);

			logger.debug("graph api file upload ended ... ");
			responseCode = 201;
		} catch (IOException e) {
			logger.error(".... exception......" + e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		return responseCode;

	}

	/**
	 * Uploads a file to a site list's drive. With a proxy setting the whole file is PUT; otherwise
	 * large files go through uploadToSiteGraph and small ones through one PUT. A 404 makes it look
	 * up the site by userName, store the new id and try again, and a 409 counts as success.
	 */
	@Override
	public FileStatusElement uploadToSPUsingGraph(PciAuthorizationTokenElement pciTokenElement, File file,
			String uploadingFileName, String accountId, String userName, String cloudStoragePath, String siteId,
			String listId) {
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		FileStatusElement element = new FileStatusElement();

		String userNameToGetUrl = userName;
		int cloudId = 1;
		Response result = null;
		CloseableHttpClient httpclient = null;
		boolean uploadSuccess = false;
		String encodedFileName = "";
		try {
			// As in uploadToOneDriveUsingGraph, the encode and decode cancel out, leaving the
			// HTML-unescaped name, and the URL gets it encoded again with spaces as %20.
			encodedFileName = URLEncoder.encode(uploadingFileName,"UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {			
		}
		encodedFileName = URLDecoder.decode(encodedFileName);
		logger.debug("...encodedname..." + encodedFileName);
		encodedFileName = StringEscapeUtils.unescapeHtml3(encodedFileName);
		logger.debug("...afterencodedname..." + encodedFileName);
		String fileUrl = "https://graph.microsoft.com/v1.0/sites/" + siteId
				+ "/lists/" + listId + "/drive/root:/" + cloudStoragePath + "/"
				+ URLEncoder.encode(encodedFileName, StandardCharsets.UTF_8).replace("+", "%20") + ":/content";
		logger.debug(file.length() + "...graph url>>>>>>>>>>>" + fileUrl);
		logger.debug(userName + "..check THROTTLE_DECOR..............." + siteId);

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean isProxyEnabled = false;

		int responseCode = 0;
		try {
			// With a full proxy setting the whole file goes in one PUT, whatever its size.
			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
					&& port > 0) {
				isProxyEnabled = true;
				OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
				RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
				Request request = new Request.Builder().url(fileUrl).put(body).build();
				Call call = okHttpClient.newCall(request);
				Response response = call.execute();
				responseCode = response.code();
				logger.debug("...less than 4 mb with proxy success...." + responseCode);
				response.close(); //To release the connection
			} else {
				logger.debug(siteId + " filelengths  ss...." + file.length());
				if (file.length() > 4000000) {
					try {
						responseCode = uploadToSiteGraph(accountId, file, cloudStoragePath, encodedFileName, siteId, listId);
					}
					catch (GraphServiceException e) {
						logger.error(".... exception......" + e.getMessage());
						responseCode = e.getResponseCode();
						// A 404 from the session upload looks up the site id by userName among all
						// sites; when one is found it is stored and the upload runs once more with
						// it.
						if (responseCode == 404) {
							logger.debug(".....username site id....." + userName);
							siteId = getSitedId(userName);
							if (StringUtils.isNotEmpty(siteId)) {
								utilService.updateSiteId(cloudId, userName, siteId);
								responseCode = uploadToSiteGraph(accountId, file, cloudStoragePath, encodedFileName, siteId, listId);
							}
						}
						else if(e.getResponseCode() == 409){
							// A conflict means the item is already in place, and it is reported as
							// 200.
							responseCode = 200;
						}
						else {
							// Other Graph errors wait 60 seconds and keep the Graph status as the
							// result, with no new attempt.
							try {
								Thread.sleep(60000);
							} catch (InterruptedException e1) {

							}
						}

					}
				}
				else {
					OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);
					Response response = call.execute();
					responseCode = response.code();
					response.close(); //To release the connection
				}
			}
			// 409 from the PUT counts as created.
			if (responseCode == 409) {
				responseCode = 201;
			}
			// A 404 on either route looks the site up again and, when an id is found, restarts
			// this whole method with it and returns that result; each further 404 repeats this.
			if(responseCode == 404) {
				logger.debug(".....username site id....." + userName);
				siteId = getSitedId(userName);
				if (StringUtils.isNotEmpty(siteId)) {
					utilService.updateSiteId(cloudId, userName, siteId);
					return uploadToSPUsingGraph(pciTokenElementTemp, file, uploadingFileName, accountId, userName, cloudStoragePath, siteId, listId);
				}
			}

			logger.debug("... success...." + responseCode);
			if (responseCode == 200 || responseCode == 201) {
				remove429Count();
				uploadSuccess = true;
				utilService.deleteBlackListUserByUserName(cloudId, userName);
			}
		} catch (Error ee) {
			logger.error("... error found trying to upload ... " + ee.getMessage());
		} catch (GraphServiceException ee) {
			uploadSuccess = false;
			logger.error("......graph exception ..." + ee.getMessage());
		} catch (Exception e) {
			uploadSuccess = false;
			logger.trace("" + e);
			logger.error("Exception While Writting :" + e.getMessage());
		}

		if (!uploadSuccess) {
			logger.debug("Response code...:" + responseCode + " for the userName..." + userName);
		}
		if (!uploadSuccess && responseCode != 429 && responseCode != 503 && responseCode != 409) {
			Set<String> blackUsersList = new HashSet<>();
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				blackUsersList = (Set) obj;
			}
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......marking user as blacklisted ..code..." + responseCode);
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 1800000);
		}
		element.setUploadStatus(uploadSuccess);
		element.setUploadStatuscode(responseCode);
		return element;

	}

	/**
	 * Pages through all sites and returns the id of one whose name equals siteName and whose
	 * webUrl contains sites/, or an empty string. The search stops after the page where a match is
	 * found, when the page just read was empty, or when there is no next page; the last match on
	 * that page wins.
	 */
	private String getSitedId(String siteName) {
		String siteId = "";
		Graph graph = Graph.getInstance();
		GraphServiceClient<okhttp3.Request> graphClient = graph.getGraphClient();
		SiteGetAllSitesCollectionPage siteCollectionPage = graphClient.sites().getAllSites().buildRequest().get();
		List<Site> currentPageVal = null;
		SiteGetAllSitesCollectionRequestBuilder nextPage = siteCollectionPage.getNextPage();
		do {
			currentPageVal = siteCollectionPage.getCurrentPage();
			for (Site site : siteCollectionPage.getCurrentPage()) {
				// siteName is compared with equals, so the case must match exactly.
				if (site.webUrl.contains("sites/")) {
					if (siteName.equals(site.name)) {
						logger.debug(site.name + "....insidennn..." + site.displayName + "..." + "s" + site.description);
						siteId = site.id;
						logger.debug(site.webUrl + "..foundsite..." + siteId);
					}
				}
			}
			nextPage = siteCollectionPage.getNextPage();
			if (nextPage != null) {
				siteCollectionPage = nextPage.buildRequest().get();

			}
		} while (StringUtils.isEmpty(siteId) && currentPageVal.size() > 0 && nextPage != null
				&& siteCollectionPage != null && nextPage != null);

		return siteId;

	}

	/**
	 * Deletes the device's folder under the drive root. A missing folder, whether a null item or a
	 * 404, counts as deleted; other failures return false.
	 */
	@Override
	public boolean deleteUserFolderInsidePBData(ChunkDetail chunkDetail) {
		boolean isUserDataDeleted = false;
		GraphServiceClient<okhttp3.Request> graphClient = Graph.getInstance().getGraphClient();
		String path = "";
		try {
			if (!StringUtils.isEmpty(chunkDetail.getDeviceUUID())) {
				path = getUniqueODUserFolder(chunkDetail.getDeviceUUID());
				logger.debug("....device unique id ....... " + path);
			}
			String driveId = chunkDetail.getDriveId();
			// With no deviceUUID the path is empty, and the request path ends at root:/.
			DriveItem item = graphClient.customRequest("/drives/" + driveId + "/root:/" + path, DriveItem.class)
					.buildRequest().get();
			if(item == null) {
				logger.debug("...user data doesn't exists...." + chunkDetail.getUserName());
				return true;
			}
			logger.debug(item.folder + "....item.,..." + item.name);
			logger.debug("...folder..count..." + item.folder.childCount);
			DriveItem userFolderItem = graphClient.drives(driveId).items(item.id).buildRequest().get();
			logger.debug(userFolderItem.id + "...fold...." + userFolderItem.folder.childCount);
			// The delete addresses the folder by the same path that was just read.
			graphClient.customRequest("/drives/" + driveId + "/root:/" + path, DriveItem.class)
					.buildRequest().delete();
			isUserDataDeleted = true;
			logger.debug("...deleted...");
		}

		catch (GraphServiceException e) {
			if (e.getResponseCode() == 404) {
				isUserDataDeleted = true;
				logger.debug(chunkDetail.getUserName() + "...folder not found...." + path);
			} else {
				logger.debug(chunkDetail.getUserName() + "...GraphServiceException...." + e);
			}
		} catch (ClientException ee) {
			ee.printStackTrace();
			logger.debug("...client exception ...." + ee.getMessage());
		} catch (Exception e) {
			logger.debug("....graph exception to delete:" + e.getMessage());
		}
		logger.debug("...trying to delete user data ..." + isUserDataDeleted);

		return isUserDataDeleted;
	}

	/**
	 * Same steps as uploadFileToODB for the site-pool target, through writeToSP. The name is the
	 * shortened Base64 MD5 of uploadingFileName with '/' as '_', without the _vti_ strip and
	 * without a token element.
	 */
	@Override
	public FileStatusElement uploadFileToSP(String driveId, File encryptedFile, String userStoragepath,
			String deviceUUID, String gateWayName, String uploadingFileName, FileStatusElement fileStatusElement,
			GraphServiceClient<okhttp3.Request> graphClient, OkHttpClient okHttpClient, String storagePooldestination,
			String userName) {
		String encodedFileName = "";
		FileStatusElement element = new FileStatusElement();
		logger.debug("...inside uploade...");

		String pbFolderName = office365Dao.getOdbFolderName(1);
		if (StringUtils.isEmpty(pbFolderName)) {
			pbFolderName = "PB";
		}
		logger.debug("%^%^%^%^%^%^%^ AFTER...." + uploadingFileName);
		encodedFileName = md5Base64Name(uploadingFileName).replaceAll("/", "_");
		FileStatusElement writeElement = writeToSP(driveId, encryptedFile, userName, userStoragepath, encodedFileName,
				pbFolderName, deviceUUID, gateWayName, fileStatusElement, graphClient, okHttpClient,
				storagePooldestination);
		boolean uploadSuccess = writeElement.isUploadStatus();
		element.setUploadStatuscode(writeElement.getUploadStatuscode());

		if (!uploadSuccess) {
			encodedFileName = "";
		}
		element.setEncodedFileName(encodedFileName);
		return element;
	}
	
	/**
	 * Session upload into userFolder/path/encodedFileName through the shared Graph client,
	 * replacing any existing item. It returns 201 on success, 409 on a conflict and 500 on an
	 * IOException; any other Graph error is thrown again after the stream is closed.
	 */
	public static int uploadPBGraph(File file, String userFolder, String path, String encodedFileName,
			String driveId) {
		int responseCode = 500;

		GraphServiceClient<okhttp3.Request> graphClient = null;
		InputStream inputStream = null;
		try {
			graphClient = Graph.getInstance().getGraphClient();

			DriveRequestBuilder driveRequest = graphClient.drives(driveId);
			PBDriveItemUploadableProperties driveItemUploadableProperties = new PBDriveItemUploadableProperties();

			inputStream = new FileInputStream(file);
			// available() supplies the size as an int, as in upload.
			int fileSize = inputStream.available();

			// Create a callback used by the upload provider
			IProgressCallback callback = new IProgressCallback() {

				@Override
				public void progress(final long current, final long max) {
					logger.debug(String.format("Uploaded %d bytes of %d total bytes", current, max));
				}
			};
			AdditionalDataManager additionalDataManager = driveItemUploadableProperties.additionalDataManager();
			additionalDataManager.put("@microsoft.graph.conflictBehavior", new JsonPrimitive("replace"));

			logger.debug(path + "...graph api file upload started fail if conflict happens... " + encodedFileName);
			DriveItemCreateUploadSessionParameterSet createUploadSessionParameterSet = new DriveItemCreateUploadSessionParameterSet();

			createUploadSessionParameterSet.item = driveItemUploadableProperties;
			UploadSession uploadSession = driveRequest.root()
					.itemWithPath(userFolder + "/" + path + "/" + encodedFileName).createUploadSession(createUploadSessionParameterSet)
					.buildRequest().post();
			final int chunkSize = 3276800;
			LargeFileUploadTask<DriveItem> largeFileUploadTask =
					new LargeFileUploadTask<DriveItem>(uploadSession,
							graphClient, inputStream, fileSize,
							DriveItem.class);
			// Do the upload
			largeFileUploadTask.upload(chunkSize, null, callback);

			logger.debug("graph api file upload ended ... ");
			responseCode = 201;
		} catch (GraphServiceException e) {
			graphClient = null;
			logger.error("Graph excecption:", e.getMessage());
			if (e.getResponseCode() == 409) {
				responseCode = 409;
				logger.error("inside conflict exception so return.");
			} else {
				throw e;
			}

		} catch (IOException e) {
			logger.error(".... exception......" + e.getMessage());
		}finally {
			graphClient = null;
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return responseCode;

	}

	/**
	 * Chunk write for the site pool with the same outline as write, with these differences. The
	 * folder is the hashed device UUID, or the user name when there is none. Only 200 and 201
	 * count as stored, and a 401 waits and retries without reloading any token. The 404 path tries
	 * folder creation again without a token reload, and large files use uploadPBGraph with one
	 * retry after 60 seconds.
	 */
	private FileStatusElement writeToSP(String driveId, File file, String userName, String cloudStoragePath,
			String encodedFileName, String pbFolderName, String deviceUUID, String gateWayName,
			FileStatusElement fileStatusElement, GraphServiceClient<okhttp3.Request> graphClient, OkHttpClient okHttpClient,
			String siteName) {
		FileStatusElement element = new FileStatusElement();
		String userFolder = userName;
		int cloudId = 1;
		CloseableHttpResponse result = null;
		CloseableHttpClient httpclient = null;
		boolean uploadSuccess = false;
		if (!StringUtils.isEmpty(deviceUUID)) {
			userFolder = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userFolder);
		}

		if(StringUtils.isEmpty(driveId)) {
			element.setUploadStatus(uploadSuccess);
			return element;
		}
		String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId
				+ "/root:/" + userFolder + "/" + cloudStoragePath + "/" + encodedFileName + ":/content";

		logger.debug(file.length() + "...graph url>>>>>>>>>>>" + fileUrl);
		logger.debug("..check THROTTLE_DECOR..............." + driveId + "...use.." + userFolder + "..path.."
				+ cloudStoragePath + "..enc.." + encodedFileName);

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean isProxyEnabled = false;
		int responseCode = 0;
		String retryAfter = null;
		try {
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				Set<String> blackUsersList = (Set) obj;
				if (blackUsersList.contains(StringUtils.lowerCase(userName))) {
					logger.debug("...user is blacklisted.... " + userName);
					element.setUploadStatus(uploadSuccess);
					element.setUploadStatuscode(555);
					return element;
				}
			}
			if (!StringUtils.isEmpty(driveId)) {
				// As in write, both branches carry out the same steps.
				if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
						|| port <= 0) {
					httpclient = HttpClients.createDefault();
					logger.debug(" filelengths ...." + file.length());
					// uploadPBGraph throws Graph errors other than 409 again, so this retry can
					// run: wait 60 seconds and try once more, and a second error goes to the outer
					// catch.
					if (file.length() > 4000000) {
						try {
							responseCode = uploadPBGraph(file, userFolder, cloudStoragePath, encodedFileName, driveId);
						} catch (GraphServiceException e) {
							logger.error(".... exception......" + e.getMessage());
							try {
								Thread.sleep(60000);
							} catch (InterruptedException e1) {

							}
							responseCode = uploadPBGraph(file, userFolder, cloudStoragePath, encodedFileName, driveId);
						}
						logger.debug("... large fileuploaded usinggraph...." + responseCode);

					} else {
						logger.debug("..uploading small file... ");
						RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
						Request request = new Request.Builder().url(fileUrl).put(body).build();

						Call call = okHttpClient.newCall(request);
						Response response = call.execute();
						responseCode = response.code();
						retryAfter = response.header("Retry-After");
						logger.debug("...fileuploaded usinggraph...." + responseCode);
						response.close(); //To release the connection
					}
				} else {
					httpclient = HttpClients.createDefault();
					logger.debug(" filelengths ...." + file.length());
					if (file.length() > 4000000) {
						try {
							responseCode = uploadPBGraph(file, userFolder, cloudStoragePath, encodedFileName, driveId);
						} catch (GraphServiceException e) {
							logger.error(".... exception......" + e.getMessage());
							try {
								Thread.sleep(60000);
							} catch (InterruptedException e1) {

							}
							responseCode = uploadPBGraph(file, userFolder, cloudStoragePath, encodedFileName, driveId);
						}
						logger.debug("... large fileuploaded usinggraph...." + responseCode);

					} else {
						logger.debug("..uploading small file... ");
						RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
						Request request = new Request.Builder().url(fileUrl).put(body).build();

						Call call = okHttpClient.newCall(request);
						Response response = call.execute();
						responseCode = response.code();
						retryAfter = response.header("Retry-After");
						logger.debug("...fileuploaded usinggraph...." + responseCode);
						response.close(); //To release the connection
					}

				}
			} else {
				logger.error("..driveid is empty.... so return 403");
				responseCode = 403;
			}

			String pathTobeCreated = cloudStoragePath;
			if (!StringUtils.isEmpty(userFolder)) {
				pathTobeCreated = userFolder + "/" + cloudStoragePath;
			}
			// Unlike write, a 409 is not counted as stored here; it falls to the retry branch
			// below, yet it is still kept out of the in-memory blacklist.
			if (responseCode == 200 || responseCode == 201) {
				logger.debug("..graph success writing..." + responseCode);
				remove429Count();
				uploadSuccess = true;
				if (responseCode == 200) {
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);
				}
				utilService.deleteBlackListUserByUserName(cloudId, userName);
			} else if (responseCode == 401) {
				// No token is reloaded here; retryWrite runs with the same clients after the
				// 60-second wait.
				uploadSuccess = false;
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {

				}
				uploadSuccess = retryWrite(file, userFolder, cloudStoragePath, encodedFileName, pbFolderName,
						isProxyEnabled, gateWayName, fileStatusElement, userName, driveId, graphClient, okHttpClient);
			} else {

				BlackListUser blackListUserObj = utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName,
						gateWayName);
				if (responseCode == 403) {
					try {
						logger.debug("%%%%%%%%%%%%%%%%%%%%%%%%%%%INSIDE403..................." + pathTobeCreated);
						boolean success = createLibraryIfNotExistsUsingGraph(driveId, userFolder, cloudStoragePath);
						uploadSuccess = false;
						if (success) {
							uploadSuccess = retryWrite(file, userFolder, cloudStoragePath, encodedFileName,
									pbFolderName, isProxyEnabled, gateWayName, fileStatusElement, userName, driveId,
									graphClient, okHttpClient);
						} else {


							utilService.updateUserBackupTargetStatus(cloudId, userName, 403);


							String userBlockedForWrite = "403_" + userName;
							obj = MemoryStore.get(userBlockedForWrite);
							if (obj == null) {
								MemoryStore.add(userBlockedForWrite, userName, 1800000);
								if (blackListUserObj == null) {
									BlackListUser blackListUser = new BlackListUser();
									blackListUser.setResponseCode("403");
									blackListUser.setUserName(userName);
									blackListUser.setLocalHost(PCHelperConstant.getComponentName());
									utilService.saveBlackListUser(cloudId, blackListUser);
								}
							}
						}
					} catch (Exception e) {
						logger.error("..responseCode 403..... " + e.getMessage());
						logger.error("..responseCode 403..... " + e);
					}
				} else if (responseCode == 404) {
					logger.debug("...before calling createLibraryIfNotExistsUsingGraph... " + pathTobeCreated);
					boolean success = createLibraryIfNotExistsUsingGraph(driveId, userFolder, cloudStoragePath);

					if (!success) {


						// The second creation attempt is made with nothing changed in between.
						success = createLibraryIfNotExistsUsingGraph(driveId, userFolder, cloudStoragePath);
						if (success) {
							uploadSuccess = retryWrite(file, userFolder, cloudStoragePath, encodedFileName,
									pbFolderName, isProxyEnabled, gateWayName, fileStatusElement, userName, driveId,
									graphClient, okHttpClient);
						} else {


							utilService.updateUserBackupTargetStatus(cloudId, userName, 404);


							logger.debug(" user not mapped .... " + userName);
							uploadSuccess = false;


							String userBlockedForWrite = "404_" + userName;
							obj = MemoryStore.get(userBlockedForWrite);
							if (obj == null) {
								MemoryStore.add(userBlockedForWrite, userName, 1800000);


								if (blackListUserObj == null) {
									BlackListUser blackListUser = new BlackListUser();
									blackListUser.setResponseCode("404");
									blackListUser.setUserName(userName);
									blackListUser.setLocalHost(PCHelperConstant.getComponentName());
									utilService.saveBlackListUser(cloudId, blackListUser);
								} else if (!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
									utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName, "404");
								}

							} else if (blackListUserObj != null) {

								if (!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
									utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName, "404");
								}
							}
						}
					} else {
						logger.debug("...why failed ..." + responseCode);
						uploadSuccess = false;
						uploadSuccess = retryWrite(file, userFolder, cloudStoragePath, encodedFileName,
								pbFolderName, isProxyEnabled, gateWayName, fileStatusElement, userName, driveId,
								graphClient, okHttpClient);
					}
				} else if (responseCode == 400) {
					String chunkPath = userFolder + "/" + cloudStoragePath;
					uploadSuccess = checkIfFileAlreadyExists(userFolder, chunkPath, encodedFileName, pbFolderName,
							proxyUserName, password, host, port, driveId);
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);
				} else if (responseCode != 200 || responseCode != 201) {
					// Takes every remaining status, 409 and 429 among them; a 429 is counted and
					// waited out as in write before retryWrite.
					logger.debug("... why failed ..." + responseCode);
					if (responseCode == 429) {
						try {
							try {
								Object countOf429 = MemoryStore.get(COUNT_429);
								logger.debug("....429 get count " + countOf429);
								if (countOf429 != null) {
									int count = (int) countOf429;
									count += 1;
									logger.debug("....429 adding count " + count);
									MemoryStore.add(COUNT_429, count++, 1800000);
								} else {
									logger.debug("....429 user ading count 1");
									MemoryStore.add(COUNT_429, 1, 1800000);
								}
							} catch (Exception e) {
								logger.trace("" + e);
								logger.error("Exception While adding in 429 count :" + e.getMessage());
							}
							String value = retryAfter;
							logger.debug("*****************429head**************************" + value);
							long waitTime = Long.parseLong(value);
							long addn429wait = PCHelperConstant.getAddn429WaitMultiplier();
							long millis = addn429wait * waitTime * 1000;
							closeResponse(result);
							closeHttpClient(httpclient);

							logger.debug("...Sleeping for " + waitTime + "..milli..." + millis + "....for userName..."
									+ userName);
							logger.debug("...PB429User..." + userName + "...resp code..." + responseCode + "..odbwait.."
									+ waitTime + "..pbwait.." + addn429wait + "..millis to wait.." + millis);
							sleepForGivenTime(millis);
							logger.debug("...sleep completed........for userName..." + userName);

						} catch (Exception e) {
							logger.trace("" + e);
							logger.error("Exception While Writting :" + e.getMessage());
						}
					}
					uploadSuccess = false;
					uploadSuccess = retryWrite(file, userFolder, cloudStoragePath, encodedFileName, pbFolderName,
							isProxyEnabled, gateWayName, fileStatusElement, userName, driveId, graphClient, okHttpClient);
				}
			}
		} catch (GraphServiceException ee) {
			uploadSuccess = false;
			logger.error("......graph exception ..." + ee.getMessage());
		} catch (Exception e) {
			uploadSuccess = false;
			logger.trace("" + e);
			logger.error("Exception While Writting :" + e.getMessage());
			uploadSuccess = retryWrite(file, userFolder, cloudStoragePath, encodedFileName, pbFolderName,
					isProxyEnabled, gateWayName, fileStatusElement, userName, driveId, graphClient, okHttpClient);
		} finally {
			closeResponse(result);
			closeHttpClient(httpclient);
		}

		if (!uploadSuccess) {
			logger.debug("Response code...:" + responseCode + " for the userName..." + userName);
		}
		if (!uploadSuccess && responseCode != 429 && responseCode != 503 && responseCode != 409) {
			Set<String> blackUsersList = new HashSet<>();
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				blackUsersList = (Set) obj;
			}
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......marking user as blacklisted ..code..." + responseCode);
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 1800000);
		}
		element.setUploadStatus(uploadSuccess);
		element.setUploadStatuscode(responseCode);
		return element;

	}

	/**
	 * Retry loop for writeToSP, with at most three passes and the same status handling as the
	 * other retryWrite, with three exceptions. Large files use uploadPBGraph, retried once after
	 * 60 seconds on a Graph error. There is no 409 branch, so a conflict ends as a failure. No
	 * item id is recorded.
	 */
	private boolean retryWrite(File file, String userFolder, String cloudStoragePath,
			String encodedFileName, String pbFolderName, boolean proxyEnabled, String gateWayName,
			FileStatusElement fileStatusElement, String userNameForRetry, String driveId, GraphServiceClient<okhttp3.Request> graphClient,
			OkHttpClient okHttpClient) {
		int retryCount = 0;
		int sleepMultiplier = 1;
		int cloudId = 1;
		long sleepTime = (1000 * 60) * sleepMultiplier;
		Response response = null;
		boolean uploadSuccess = false;

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean retry;
		do {
			retry = false;
			uploadSuccess = true;
			try {
				String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId +
						"/root:/" + userFolder + "/" + cloudStoragePath + "/" + encodedFileName + ":/content";
				logger.debug("..RETRY THROTTLE_DECOR...............");
				int responseCode = 0;
				if (!proxyEnabled) {
					if (file.length() > 4000000) {
						try {
							responseCode = uploadPBGraph(file, userFolder, cloudStoragePath, encodedFileName, driveId);
						} catch (GraphServiceException e) {
							logger.error(".... exception......" + e.getMessage());
							try {
								Thread.sleep(60000);
							} catch (InterruptedException e1) {

							}
							// A second Graph error goes to the generic catch, which uses up a pass
							// and backs off.
							responseCode = uploadPBGraph(file, userFolder, cloudStoragePath, encodedFileName, driveId);
						}

					} else {
						RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
						Request request = new Request.Builder().url(fileUrl).put(body).build();
						Call call = okHttpClient.newCall(request);
						response = call.execute();
						responseCode = response.code();
					}
				} else {
					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);
					response = call.execute();
					responseCode = response.code();
					logger.debug("...less than 4 mb with proxy success...." + responseCode);
				}
				logger.debug("Response status code: " + responseCode);
				if (responseCode == 401) {
					logger.error(" ... token expired so try after 1 min ... ");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {

					}

					uploadSuccess = false;
					retry = true;
					retryCount += 1;
				} else if (responseCode == 429) {
					uploadSuccess = false;
					retry = true;
					retryCount = 3;
					try {
						Headers headers = response.headers();
						String value = headers.get("Retry-After");
						logger.debug("*****************429head**************************" + value);

						long waitTime = Long.parseLong(value);
						String userBlockedForWrite = "429_" + userNameForRetry;
						Object obj = MemoryStore.get(userBlockedForWrite);
						if (obj == null) {
							MemoryStore.add(userBlockedForWrite, userNameForRetry, waitTime * 1000);
							if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userNameForRetry,
									gateWayName) == null) {
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("429");
								blackListUser.setUserName(userNameForRetry);
								blackListUser.setLocalHost(gateWayName);
								blackListUser.setWaitTime(waitTime);
								utilService.saveBlackListUser(cloudId, blackListUser);
							}
						}
						long millis = (waitTime) * 1000;
						logger.debug("...Sleeping for " + waitTime + "..milli..." + millis + "....for userName..."
								+ userNameForRetry);

						sleepForGivenTime(millis);

					} catch (Exception e) {
						logger.debug("Exception while retry....." + e.getMessage());
						logger.debug("Exception while retry....." + e);
					}

				} else if (responseCode == 403) {
					String userBlockedForWrite = "403_" + userNameForRetry;


					utilService.updateUserBackupTargetStatus(cloudId, userNameForRetry, 403);


					Object obj = MemoryStore.get(userBlockedForWrite);
					if (obj == null) {
						MemoryStore.add(userBlockedForWrite, userNameForRetry, 1800000);

						if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userNameForRetry,
								gateWayName) == null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("403");
							blackListUser.setUserName(userNameForRetry);
							blackListUser.setLocalHost(gateWayName);
							utilService.saveBlackListUser(cloudId, blackListUser);
						}
					}
					uploadSuccess = false;

				} else if (responseCode == 404) {

					String userBlockedForWrite = "404_" + userNameForRetry;


					utilService.updateUserBackupTargetStatus(cloudId, userNameForRetry, 404);

					Object obj = MemoryStore.get(userBlockedForWrite);
					if (obj == null) {
						MemoryStore.add(userBlockedForWrite, userNameForRetry, 1800000);
						if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userNameForRetry,
								gateWayName) == null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("404");
							blackListUser.setUserName(userNameForRetry);
							blackListUser.setLocalHost(PCHelperConstant.getComponentName());
							utilService.saveBlackListUser(cloudId, blackListUser);
						}
					}
					uploadSuccess = false;

				} else if (responseCode == 400) {
					String chunkPath = userFolder + "/" + cloudStoragePath;
					uploadSuccess = checkIfFileAlreadyExists(userFolder, chunkPath, encodedFileName, pbFolderName,
							proxyUserName, password, host, port, driveId);
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);

				} else if (responseCode != 200 || responseCode != 201) {
					// Takes every remaining status, 409 and 500 among them, and ends the loop as a
					// failure.
					if (responseCode == 503) {
						if (response != null && response.headers().get("Retry-After") != null) {
							Headers headers = response.headers();
							String value = headers.get("Retry-After");
							try {
								logger.debug("*****************503 head**************************" + value);
								long waitTime = Long.parseLong(value);
								String userBlockedForWrite = "503_" + userNameForRetry;

								Object obj = MemoryStore.get(userBlockedForWrite);
								if (obj == null) {
									MemoryStore.add(userBlockedForWrite, userNameForRetry, waitTime * 1000);

									if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userNameForRetry,
											gateWayName) == null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("503");
										blackListUser.setUserName(userNameForRetry);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										utilService.saveBlackListUser(cloudId, blackListUser);
									}
								}
							} catch (Exception e) {
								logger.debug("Exception while retry....." + e.getMessage());
								logger.debug("Exception while retry....." + e);
							}
							logger.debug("......retry for 503...... " + value);
						} else {
							logger.debug("result is null and status code is 503....");
						}
					}
					uploadSuccess = false;
					retry = true;
					retryCount = 3;

				}
				// Success clears the persistent blacklist row; no file id is read from the
				// response.
				if (responseCode == 200 || responseCode == 201) {
					uploadSuccess = true;
					utilService.deleteBlackListUserByUserName(cloudId, userNameForRetry);
				}
			} catch (UnknownHostException e) {
				logger.error("unknown host exception .... " + e.getMessage());
				logger.error("unknown host exception .... " + e);
				uploadSuccess = false;
				retry = true;
				// The count is set rather than raised, so each such error brings another pass.
				retryCount = 2;
			} catch (SocketException e) {
				logger.error("....SocketException exception .... " + e.getMessage());
				logger.error("....SocketException exception .... " + e);
				uploadSuccess = false;
				retry = true;
				retryCount = 2;
			} catch (Exception e) {
				uploadSuccess = false;
				retry = true;
				// Unexpected errors use up a pass and sleep 60000 ms, then 120000, then 240000.
				retryCount += 1;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retrying Writting :" + e.getMessage());
			} finally {
				if (response != null) {
					response.close();
				}
			}
		} while (retry == true && retryCount < 3);
		return uploadSuccess;
	}

	public RetryService getRetryService() {
		return retryService;
	}

	public void setRetryService(RetryService retryService) {
		this.retryService = retryService;
	}

	/**
	 * Runs executeSmallFileUpload under the policy. The returned code is dropped because each
	 * attempt writes its own to element, which keeps the last completed attempt's code.
	 */
	private void executeSmallFileUploadWithFailSafe(RetryPolicy<Integer> retryPolicy, File file, boolean isSIEMClient,
			boolean c2cRestore, String fileUrl, FileStatusElement element) {
		CheckedSupplier<Integer> checkedSupplier = new CheckedSupplier<Integer>() {
			@Override
			public Integer get() throws Throwable {
				return executeSmallFileUpload(file, isSIEMClient, c2cRestore, fileUrl, element);
			}
		};
		Failsafe.with(retryPolicy).get(checkedSupplier);

	}

	/**
	 * Sends the whole file in one PUT through the SIEM, C2C or shared OkHttp client, in that order
	 * of preference, then records the status on element and returns it. An IOException is thrown
	 * to the policy, so a failed send leaves element holding the code from an earlier attempt.
	 */
	private int executeSmallFileUpload(File file, boolean isSIEMClient,
			boolean c2cRestore, String fileUrl, FileStatusElement element) throws IOException {
		OkHttpClient okHttpClient = null;
		if (isSIEMClient) {
			okHttpClient = Graph.getInstance().getSIEMOkHttpClient();
		}
		else if (c2cRestore) {
			okHttpClient = C2CGraphClient.getInstance().getOkHttpClient();
		}
		else {
			okHttpClient = Graph.getInstance().getOkHttpClient();
		}
		RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
		Request request = new Request.Builder().url(fileUrl).put(body).build();
		Call call = okHttpClient.newCall(request);
		Response response = call.execute();
		int responseCode = response.code();
		response.close(); //To release the connection
		element.setUploadStatuscode(responseCode);
		return responseCode;

	}
}
