/*
 * Bridges this gateway to the remote cloud server over HTTP and to local DAO and Mongo data. The
 * backup and sync file lookups each build a RestTemplate with a Jackson converter, send userName
 * and id headers plus an optional token from generateToken, GET a URL built from the cloud name,
 * and map the response into domain BackupFile and ChunkFile objects. getBackupFileIfExists falls
 * back to getBackupFileInfo, which checks the stored pg file record and then a local collection
 * whose name is derived from the cloud name. findDeviceUUIdsForCP walks from policies to users to
 * devices for one provider, and validateToken turns a stored token's state into a numeric status.
 * Most remote calls log failures instead of throwing them.
 */
package com.pg.service.impl;
import com.zallavia.auth.token.AzureTokenGenerator;
import com.zallavia.auth.token.CachedTokenGenerator;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.dao.SharedFileImageDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptBackupFileElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.UtilService;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class UtilServiceImpl extends BaseUploadService implements UtilService {

	private static Logger logger = LogManager.getLogger(UtilServiceImpl.class);

	/**
	 * Takes actionBy from the cloud's "spadmin" user and POSTs a JSON body with action, actionOn
	 * and both toUser and toAdmins set to true. The isInternalCall header marks the call as
	 * internal. The response is never read, and an IOException is only logged, so the caller
	 * cannot tell whether the mail was sent.
	 */
	public void sendEmailForBlobfuseUnmount(String action, String actionOn,
			String cloudName, int cloudId) {
		// Posts the unmount notification to the paracloud mail endpoint
		try {
			User spadmin = getUserInfoByName(cloudId, "spadmin");
			String actionBy = spadmin.getUserName();
			spadmin.getEmailId();
			// The URL is the trimmed base URL property, then "/paracloud/cloud/", the cloud name
			// as given, then "/mail". For cloudName "acme" it ends in
			// "/paracloud/cloud/acme/mail". The name is not encoded, so spaces or slashes in it go
			// straight into the path.
			String email_url = PCHelperConstant
					.getPropertyFileValueForParacloudUrl().trim()
					+ "/paracloud/cloud/" + cloudName + "/mail";
			logger.debug("email url with dev details........" + email_url);
			HttpClient httpclient = HttpClientUtil.getSSlConnection();

			HttpPost httpPost = new HttpPost(email_url);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("isInternalCall", "true");
			JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy", actionBy);
			emailDetails.put("actionOn", actionOn);
			emailDetails.put("action", action);
			emailDetails.put("toUser", true);
			emailDetails.put("toAdmins", true);
			StringEntity params = new StringEntity(emailDetails.toString());
			httpPost.setEntity(params);
			httpclient.execute(httpPost);
		} catch (IOException e1) {
			logger.trace("" + e1);
			logger.error("Exception :", e1.getMessage());
		}
	}

	/**
	 * Spring injects this field. It handles the batch updates for the restore session id and the
	 * site URL.
	 */
	@Autowired
	private UtilDao utilDao;

	/**
	 * getFileInforFromLocal reads from this template, looking up collections by name.
	 */
	private MongoOperations blukrypytMongoTemplate;

	private UserDao userDao;

	private MSUtilDao msUtilDao;

	private DeviceDao deviceDao;

	private SharedFileImageDao sharedFileImageDao;

	/**
	 * Passes the batch and session id straight to utilDao and does no checks of its own.
	 */
	@Override
	public void updaterestoreSessionIdForBatch(int cloudId,
			BackupBatch backupBatch, String restoreSessionId) {
		utilDao.updaterestoreSessionIdForBatch(cloudId, backupBatch,
				restoreSessionId);

	}

	@Override
	public Device getDeviceForUserNameAndType(int cloudId, String userName,
			String social) {
		return deviceDao.getDeviceForUserNameAndType(cloudId, userName, social);
	}

	@Override
	public void updateSiteUrl(int cloudId, BackupBatch batchJob,
			String webUrl) {
		utilDao.updateSiteUrl(cloudId, batchJob, webUrl);

	}

	/**
	 * Returns the UUIDs of unblocked devices that belong to users of policies with linking enabled
	 * for this provider. The provider is trimmed and upper-cased first, so " onedrive" becomes
	 * "ONEDRIVE" and null becomes "". The DAO is still queried for an unknown provider, but the
	 * filter below then rejects every policy, so the result is an empty list.
	 */
	@Override
	public List<String> findDeviceUUIdsForCP(int cloudId, String cloudProvider) {
		String normalizedType = cloudProvider == null ? "" : cloudProvider.trim().toUpperCase();
		List<OfficeBackupPolicy> officePolicies = msUtilDao
				.getAllOfficeBackupPolicies(cloudId, normalizedType);

		if (officePolicies == null || officePolicies.isEmpty()) {
			return Collections.emptyList();
		}

		// Null policies are dropped. OUTLOOK keeps a policy only if mail links are enabled.
		// ONEDRIVE and SHAREPOINT both use the general link flag. Every other value is rejected.
		List<OfficeBackupPolicy> relevantPolicies = officePolicies.stream()
				.filter(Objects::nonNull).filter(officePolicy -> {
					switch (normalizedType) {
					case "OUTLOOK":
						return officePolicy.isCreateMailLinkEnabled();
					case "ONEDRIVE":
					case "SHAREPOINT":
						return officePolicy.isCreateLinkEnabled();
					default:
						return false;
					}
				}).collect(Collectors.toList());

		if (relevantPolicies.isEmpty()) {
			return Collections.emptyList();
		}

		List<String> deviceUUIDs = new ArrayList<>();

		for (OfficeBackupPolicy policy : relevantPolicies) {
			String userCategory;
			// Maps the provider to the user category that the user DAO expects. The default branch
			// cannot be reached after the filter above, but it keeps userCategory definitely
			// assigned.
			switch (normalizedType) {
			case "OUTLOOK":
				userCategory = "Exchange";
				break;
			case "ONEDRIVE":
				userCategory = "ODB";
				break;
			case "SHAREPOINT":
				userCategory = "Sharepoint";
				break;
			default:
				continue;
			}

			List<User> usersForPolicy = userDao
					.getAllUsersForOfficeBackupPolicy(cloudId,
							policy.getPolicyName(), userCategory);

			if (usersForPolicy == null || usersForPolicy.isEmpty()) {
				continue;
			}

			// Users that are null or have no name are skipped. Device UUIDs are not de-duplicated,
			// so a user listed under two matching policies adds the same device twice.
			for (User user : usersForPolicy) {
				if ((user == null) || (user.getUserName() == null)) {
					continue;
				}

				Device device = null;
				switch (normalizedType) {
				case "OUTLOOK":
					device = deviceDao.getOutlookDeviceForUserName(cloudId,
							user.getUserName());
					break;
				case "ONEDRIVE":
					device = deviceDao.getODDeviceForUserName(cloudId,
							user.getUserName());
					break;
				case "SHAREPOINT":
					device = deviceDao.getSharePointDeviceForUserName(cloudId,
							user.getUserName());
					break;
				}

				// A user with no device of this kind, or with a blocked device, adds nothing. The
				// order of the result follows policy order and then user order.
				if ((device != null) && !device.isBlocked()) {
					deviceUUIDs.add(device.getDeviceUUID());
				}
			}
		}

		return deviceUUIDs;
	}

	@Override
	public ApiGateWayProperties getApiGateWayProperties(int cloudId) {
		return userDao.getApiGateWayProperties(cloudId);
	}

	/**
	 * Returns a token only when PCHelperConstant.isValidateAuthToken() is false. It then builds a
	 * new token generator for this call and uses the client id, secret, scope and tenant from the
	 * gateway properties. When the flag is true, or any exception occurs, it returns null. The
	 * HTTP methods below treat null or blank as "send no token header".
	 */
	@Override
	public String generateToken(int cloudId, String cloudName) {
		logger.debug("generateToken for cloudName: " + cloudName);
		try {
			if (!PCHelperConstant.isValidateAuthToken()) {
				AzureTokenGenerator azureTokenGenerator = new AzureTokenGenerator();
				CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(
						azureTokenGenerator);
				// This goes through the utilService reference rather than calling this object's
				// method directly. Null properties cause an exception here, which the catch turns
				// into a null token.
				ApiGateWayProperties apiGateWayProperties = utilService
						.getApiGateWayProperties(cloudId);
				String generatedToken = cachedTokenGenerator.getToken(
						apiGateWayProperties.getClientId(),
						apiGateWayProperties.getClientSecret(),
						apiGateWayProperties.getScope(),
						apiGateWayProperties.getTenantId());
				logger.debug("Token generated successfully for cloudName: "
						+ cloudName);
				return generatedToken;
			} else {
				logger.debug("Token validation not enabled for cloudName: "
						+ cloudName);
				return null;
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while generating auth token: "
					+ e.getMessage());
			return null;
		}
	}

	/**
	 * Fetches sync-revision metadata and returns one of three outcomes. It returns null when the
	 * server reports no backup id. It returns a fully mapped BackupFile on success. On any
	 * exception, including a null response body, it returns the still-empty BackupFile created
	 * below.
	 */
	@Override
	public BackupFile getSyncFile(String userName, String cloudName, String id,
			String sourceName) {

		BackupFile bkupfileResp = new BackupFile();
		try {
			logger.debug("Getting backup file info from rest api******************");
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
					.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			// The token is always requested for cloud id 1, whatever the cloud name.
			int cloudId = 1;
			String accessToken = utilService.generateToken(cloudId, cloudName);
            // The token header is sent only when the token is non-blank. When token generation is
            // off, the request goes out with just the user and id headers.
            if (accessToken != null && !accessToken.isBlank()) {
                headers.set("token", accessToken);
            }
			headers.add("userName", userName);
		    headers.add("sync-revision-id", id);
			// The string "parameters" is attached as the entity body even though the request is a
			// GET. The headers are what carry the identifying data.
			HttpEntity<String> entity = new HttpEntity<String>("parameters",
					headers);
			String syncfileUrl = PCHelperConstant
					.getPropertyFileValueForParacloudUrl()
					+ "/paracloud/cloud/"
					+ cloudName
					+ "/get/syncfile/";

			ResponseEntity<BluKryptBackupFileElement> result = restTemplate
					.exchange(syncfileUrl, HttpMethod.GET, entity,
							BluKryptBackupFileElement.class);

			BluKryptBackupFileElement backupfile = result.getBody();
			// An empty or null backup id means the file is not on the server. This is the only
			// path that returns null.
			if (StringUtils.isEmpty(backupfile.getBackupId())) {
				logger.debug("File not available ........ for user  "
						+ userName + " Backup id " + id);
				return null;
			}
			// The element and domain ChunkFile are separate classes, so each chunk is copied field
			// by field. Only properties with matching names and types are carried over.
			List<com.pg.domain.ChunkFile> chunkfileList = new ArrayList<com.pg.domain.ChunkFile>();
			for (com.pg.element.ChunkFile chunk : backupfile.getChunkFiles()) {
				com.pg.domain.ChunkFile chunkFile = new com.pg.domain.ChunkFile();
				BeanUtils.copyProperties(chunk, chunkFile);
				chunkfileList.add(chunkFile);
			}
			// Matching fields are copied first. Then backupId is overwritten with an ObjectId
			// parsed from the response string, because the types differ. The chunk list is emptied
			// and refilled with the converted chunks. A backupId that is not a valid ObjectId
			// string throws, and the caller then gets the object with only the copied fields
			// filled in.
			BeanUtils.copyProperties(backupfile, bkupfileResp);
			bkupfileResp.setBackupId(new ObjectId(backupfile.getBackupId()));
			bkupfileResp.getChunkFiles().clear();
			bkupfileResp.getChunkFiles().addAll(chunkfileList);
			reqFactory.destroy();
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO getSyncFile ...." + e);
		}
		return bkupfileResp;
	}

	/**
	 * Works the same way as getSyncFile but sends the backup-file-id header to the backupfile
	 * endpoint. It has the same three outcomes: null when there is no backup id, a mapped file on
	 * success, and an empty BackupFile on any exception.
	 */
	@Override
	public BackupFile getBackupFile(String userName, String cloudName, String id,
			String sourceName) {

		BackupFile bkupfileResp = new BackupFile();
		try {
			logger.debug("Getting backup file info from rest api******************");
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
					.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.add("userName", userName);
			headers.add("backup-file-id", id);
			int cloudId = 1;
			String accessToken = utilService.generateToken(cloudId, cloudName);
            if (accessToken != null && !accessToken.isBlank()) {
                headers.set("token", accessToken);
            }
			HttpEntity<String> entity = new HttpEntity<String>("parameters",
					headers);
			String backupfileUrl = PCHelperConstant
					.getPropertyFileValueForParacloudUrl()
					+ "/paracloud/cloud/"
					+ cloudName
					+ "/get/backupfile/";

			ResponseEntity<BluKryptBackupFileElement> result = restTemplate
					.exchange(backupfileUrl, HttpMethod.GET, entity,
							BluKryptBackupFileElement.class);

			BluKryptBackupFileElement backupfile = result.getBody();
			if (StringUtils.isEmpty(backupfile.getBackupId())) {
				logger.debug("BACKUP File not available ........ for user  "
						+ userName + " Backup id " + id);
				return null;
			}
			List<com.pg.domain.ChunkFile> chunkfileList = new ArrayList<com.pg.domain.ChunkFile>();
			for (com.pg.element.ChunkFile chunk : backupfile.getChunkFiles()) {
				com.pg.domain.ChunkFile chunkFile = new com.pg.domain.ChunkFile();
				BeanUtils.copyProperties(chunk, chunkFile);
				chunkfileList.add(chunkFile);
			}
			BeanUtils.copyProperties(backupfile, bkupfileResp);
			bkupfileResp.setBackupId(new ObjectId(backupfile.getBackupId()));
			bkupfileResp.getChunkFiles().clear();
			bkupfileResp.getChunkFiles().addAll(chunkfileList);
			reqFactory.destroy();
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO getBackupFile rest...." + e);
		}
		return bkupfileResp;
	}

	/**
	 * Cloud and user names are lower-cased before use. This lookup sends no token header. The
	 * backup file is read directly as BackupFile, and every chunk's fileId is then deleted with
	 * the given access token. Every failure, including a null name argument, is only logged.
	 */
	@Override
	public void deleteBackupFile(String userNameParam,
			String cloudNameParam, String id, String accessToken) {

		BackupFile bckUpFile = null;
		try {
			String cloudName = cloudNameParam.toLowerCase();
			String userName = userNameParam.toLowerCase();
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
					.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.add("userName", userName);
			headers.add("backup-file-id", id);
			HttpEntity<String> entity = new HttpEntity<String>("parameters",
					headers);
			String backupfileUrl = PCHelperConstant
					.getPropertyFileValueForParacloudUrl()
					+ "/paracloud/cloud/"
					+ cloudName + "/get/backupfile/";

			ResponseEntity<BackupFile> result = restTemplate.exchange(
					backupfileUrl, HttpMethod.GET, entity, BackupFile.class);

			bckUpFile = result.getBody();
			if (bckUpFile != null) {
				// Chunks are deleted in list order. The first delete that throws leaves the loop,
				// so the chunks after it stay in place.
				for (com.pg.domain.ChunkFile chunk : bckUpFile.getChunkFiles()) {
					deleteFile(chunk.getFileId(), accessToken);
					logger.debug("@@@@@DELETED CHUNK FROM ONE DRIVE......"
							+ chunk.getFileId());
				}
			}
			reqFactory.destroy();
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO delete file ...." + e);
		}
	}

	/**
	 * Sends an HTTP DELETE using the chunk id as the path and the access token as a query
	 * parameter. Each call uses a new request factory. Exceptions reach the caller, where they end
	 * that caller's loop.
	 */
	private void deleteFile(String fileName, String accessToken)
			throws Exception {
		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
				.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		String onedriverUrl = "https://apis.live.net/v5.0/" + fileName
				+ "?access_token=" + accessToken;
		restTemplate.delete(onedriverUrl);
		reqFactory.destroy();
	}

	/**
	 * Unlike the lookups above, the request and the mapping are not inside a try block. HTTP
	 * errors and a null response body therefore reach the caller, and only a failure to destroy
	 * the factory is caught. The FileInfo keeps only the name, path, device UUID, md5 and the
	 * chunk file names.
	 */
	@Override
	public FileInfo getFilesInfo(String cloudName, String userName,
			String sourceName, String dedupifiedBackupId) {

		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
				.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		messageConverters.add(new MappingJackson2HttpMessageConverter());
		restTemplate.setMessageConverters(messageConverters);
		HttpHeaders headers = new HttpHeaders();
		headers.add("userName", userName);
		headers.add("backup-file-id", dedupifiedBackupId);
		int cloudId = 1;
		String accessToken = utilService.generateToken(cloudId, cloudName);
        if (accessToken != null && !accessToken.isBlank()) {
            headers.set("token", accessToken);
        }
		HttpEntity<String> entity = new HttpEntity<String>("parameters",
				headers);
		String backupfileUrl = PCHelperConstant
				.getPropertyFileValueForParacloudUrl()
				+ "/paracloud/cloud/"
				+ cloudName + "/get/backupfile/";

		ResponseEntity<BackupFile> result = restTemplate.exchange(
				backupfileUrl, HttpMethod.GET, entity, BackupFile.class);

		BackupFile backupfile = result.getBody();
		FileInfo fileInfo = new FileInfo();
		fileInfo.setFileName(backupfile.getFileName());
		fileInfo.setFilePath(backupfile.getFilePath());
		// Only each chunk's file name is kept, in response order. Ids and md5s of the chunks are
		// dropped.
		for (com.pg.domain.ChunkFile chunkFile : backupfile.getChunkFiles()) {
			fileInfo.getChunkFiles().add(chunkFile.getFileName());
		}
		fileInfo.setDeviceUUID(backupfile.getDeviceUUID());
		fileInfo.setMd5(backupfile.getMd5());

		try {
			reqFactory.destroy();
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while getting fileinfo:" + e.getMessage());
		}
		return fileInfo;

	}

	/**
	 * First asks the server for the backup file and returns its chunk list as-is. On any exception
	 * it rebuilds chunks from getBackupFileInfo, which returns a FileInfo whose chunk entries are
	 * plain strings. If that FileInfo is null, or the fallback fails in any way, the result is an
	 * empty list.
	 */
	@Override
	public List<com.pg.domain.ChunkFile> getBackupFileIfExists(String userName,
			String cloudName, String dedupifiedBackupId, String sourceName) {
		BackupFile backupfile = null;
		try {
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
					.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.add("userName", userName);
			headers.add("backup-file-id", dedupifiedBackupId);
			int cloudId = 1;
			String accessToken = utilService.generateToken(cloudId, cloudName);
            if (accessToken != null && !accessToken.isBlank()) {
                headers.set("token", accessToken);
            }
			HttpEntity<String> entity = new HttpEntity<String>("parameters",
					headers);
			String backupfileUrl = PCHelperConstant
					.getPropertyFileValueForParacloudUrl()
					+ "/paracloud/cloud/"
					+ cloudName + "/get/backupfile/";

			ResponseEntity<BackupFile> result = restTemplate.exchange(
					backupfileUrl, HttpMethod.GET, entity, BackupFile.class);

			backupfile = result.getBody();
			// The factory is destroyed before the return, on the success path only.
			reqFactory.destroy();
			return backupfile.getChunkFiles();
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO getBackupFileIfExists ...."
					+ e);
			try {
				FileInfo fileInfo = getBackupFileInfo(cloudName, userName,
						sourceName, dedupifiedBackupId);
				logger.debug(" !!!!! Got dedupified file from fileinfo ...."
						+ dedupifiedBackupId);
				List<com.pg.domain.ChunkFile> chunkFileInfoList = new ArrayList<com.pg.domain.ChunkFile>();
				// Each chunk string fills fileName, md5, fileId and fileSource alike, and fSPath
				// is the literal "fSPath". For example, the entry "c1" becomes a ChunkFile whose
				// four fields all read "c1".
				for (String chunkInfoString : fileInfo.getChunkFiles()) {
					com.pg.domain.ChunkFile chunkFileInfo = new com.pg.domain.ChunkFile();
					chunkFileInfo.setFileName(chunkInfoString);
					chunkFileInfo.setMd5(chunkInfoString);
					chunkFileInfo.setFileId(chunkInfoString);
					chunkFileInfo.setFileSource(chunkInfoString);
					chunkFileInfo.setfSPath("fSPath");
					chunkFileInfoList.add(chunkFileInfo);
				}
				return chunkFileInfoList;
			} catch (Exception e1) {
				logger.error(" !!!!! @@@ERROR TRYING TO getPGBackupFile ...."
						+ e1);
				return Collections.emptyList();
			}

		}

	}

	/**
	 * Looks in two places in turn. The first is the pg file record, with cloud id 1 and the flag
	 * set to true. If that is null, it tries the local collection derived from the cloud name. It
	 * returns null when neither finds the file or when either step throws.
	 */
	@Override
	public FileInfo getBackupFileInfo(String cloudName, String userName,
			String sourceName, String dedupifiedBackupId) {
		logger.debug("###Before, inside getBackupFileInfo### ");
		FileInfo pgFileInfo = null;
		String cloudDetailsDBName = "privacy_gateway_backup_"+ cloudName;
		try {
			cloudDetailsDBName = getConvertDBCharacters(cloudDetailsDBName);
			pgFileInfo = getPgFileFromMongo(1, cloudName, dedupifiedBackupId,
					true);
			if (pgFileInfo != null) {
				logger.debug(" file from db...");
				return pgFileInfo;
			} else {
				// For cloudName "my.cloud", the database name becomes
				// "privacy_gateway_backup_my_cloud" and the collection name
				// "privacy_gateway_backup_my_cloud_bkp". getFileInforFromLocal then turns that
				// into "PRIVACY_GATEWAY_BACKUP_MY_CLOUD_BKP_LOCAL".
				String collectionName = cloudDetailsDBName + "_bkp";
				collectionName = getConvertDBCharacters(collectionName);
				pgFileInfo = getFileInforFromLocal(collectionName,
						dedupifiedBackupId);

			}
		} catch (Exception e) {
			logger.debug(" Parent File not in pg...... " + e);
			logger.error(" Parent File not in pg...... " + e.getMessage());
		}
		return pgFileInfo;
	}

	/**
	 * Adds "_local" and upper-cases the whole name, so callers pass the name without that suffix.
	 * The query matches the "id" field exactly, and findOne returns null when no document matches.
	 */
	protected FileInfo getFileInforFromLocal(String collectionName,
			String fileId) {
		collectionName = collectionName + "_local";
		collectionName = collectionName.toUpperCase();
		Query query = new Query(Criteria.where("id").is(fileId));

		return blukrypytMongoTemplate.findOne(query, FileInfo.class,
				collectionName);

	}

	/**
	 * Replaces "." and "@" with "_", replaces spaces with "_", and removes "/". For example,
	 * "a.b@c d/e" becomes "a_b_c_de". replaceAll takes a regex, but a space and "/" are literal in
	 * a regex, so the result is the same as a plain replace.
	 */
	private static String getConvertDBCharacters(String dbName) {

		String convertedValue = dbName.replace(".", "_");
		convertedValue = convertedValue.replace("@", "_");
		convertedValue = convertedValue.replaceAll(" ", "_");
		convertedValue = convertedValue.replaceAll("/", "");
		return convertedValue;

	}

	/**
	 * API to validate authorization token
	 * @param token - authorization token
	 * @param userName - username of the user that initiated the request.
	 *                   The token and user are validated against the database
	 *                   using AuthorizationTokens collection.
	 * @return 0 - token and username/cloudName are valid.
	 *         1 - invalid token.
	 *         2 - token expired
	 *         3 - multiple token
	 *         4 - user is inactive
	 */
	@Override
	public int validateToken(int cloudId, String cloudName, String token, String userName) {
		// The checks run in a fixed order and the first failure decides the code. For example, an
		// expired token of an inactive non-super-admin returns 4, not 2. The current time is read
		// before any lookup.
		long currentTime = System.currentTimeMillis();
		AuthorizationTokens aToken = userDao
				.getAuthorizationTokenDetailsForToken(cloudId, cloudName, token);
		if (aToken == null) {
			return 1;
		}

		// Except for client type 1, only the latest token of the user and
		// client type is accepted
		AuthorizationTokens latestAuthorizationTokens = userDao
				.getLatestAuthorizationTokenByUserAndType(cloudId, cloudName,
						aToken.getUser(), aToken.getClientType());
		// A token of client type 1 is accepted even when a newer one exists. For any other client
		// type, a token that is not the latest returns 3.
		if ((latestAuthorizationTokens.getClientType() != 1)
				&& (!(latestAuthorizationTokens.getToken().equals(token)))) {
			return 3;
		}
		// Inactive users are rejected unless they are super admins
		if (!aToken.getUser().isActive() && !aToken.getUser().isSuperAdmin()) {

			return 4;
		}
		// The user check runs only when a userName is given. Admins, read-only admins and
		// delegated admins may act for any user. Everyone else must match the token's user name,
		// ignoring case, or gets 1.
		if (StringUtils.isNotEmpty(userName) && !aToken.getUser().isAdmin()
				&& !aToken.getUser().isReadOnlyAdmin()
				&& !aToken.getUser().isDelegatedAdmin()
				&& !aToken.getUser().getUserName().equalsIgnoreCase(userName)) {
			return 1;
		}
		// Tokens with validity period -10 never expire

		if ((aToken.getValiditoryPeriod() <= currentTime)
				&& (aToken.getValiditoryPeriod() != -10)) {
			return 2;
		}

		return 0;
	}

	/**
	 * Passes all five keys straight to the shared file image DAO.
	 */
	@Override
	public SharedFileImage getSharedFileImage(String sharedGroupId,
			String group, String key, String fileName, String dedupId) {
		return sharedFileImageDao.getSharedFileImage(sharedGroupId, group, key,
				fileName, dedupId);
	}
}
