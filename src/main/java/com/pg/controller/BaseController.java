/*
 * Gives controllers shared helpers for three jobs: building request objects (BluKryptElement,
 * ChunkFileElement, FileInfo) from servlet parameters, headers or parsed header maps; making
 * outbound calls to the paracloud service for a PCI authorization token and an encryption salt
 * key; and checking a caller's credentials. getAuthToken drives authorization: it decodes the user
 * name, asks utilService for a status through performAuthorization, and on any failure falls back
 * to validToken, which checks a JWT against an issuer, key set and audience built from the cloud's
 * gateway properties. generateToken supplies the outbound token that
 * getPciAuthorizationTokenElement sends in its "token" header. Subclasses share the injected
 * utilService and the static logger.
 */
package com.pg.controller;

import com.zallavia.auth.token.AzureJwtValidator;
import com.zallavia.auth.token.AzureTokenGenerator;
import com.zallavia.auth.token.CachedTokenGenerator;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.UtilService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public abstract class BaseController {
	private static Logger logger = LogManager.getLogger(BaseController.class);

	/**
	 * Path segment placed between the configured base URL and the cloud name, e.g. base +
	 * "/paracloud/cloud/" + "c1" + "/pcitoken".
	 */
	private static final String PARACLOUD_CLOUD = "/paracloud/cloud/";

	protected static final String XML_VIEW = "xmlview";
	protected static final String HTTP_ERROR_MESSAGE = "errorMessage";
	protected static final int BACKUP_USER = 0;
	protected static final int SYNC_USER = 1;
	/**
	 * Holds the same value as XML_VIEW, so both names resolve to the same view.
	 */
	protected static final String GZIP_VIEW = "xmlview";
	protected static final String JSON_VIEW = "jsonview";
	protected static final String APLLICATION_XML = "application/xml";
	/**
	 * ISSUER and JWKS_URI are filled with the tenant id and AUDIENCE with the client id through
	 * String.format in validToken.
	 */
	private static final String ISSUER = "https://sts.windows.net/%s/";
	private static final String JWKS_URI = "https://login.microsoftonline.com/%s/discovery/v2.0/keys";
	private static final String AUDIENCE = "api://%s";

	/**
	 * These values match the cases performAuthorization switches on; USER_SUSPENDED (5) has no
	 * case of its own and falls to the default, which gives 401.
	 */
	public static final int SUCCESS = 0;
	public static final int UNAUTHORIZED = 1;
	public static final int TOKEN_EXPIRED = 2;
	public static final int MULTIPLE_USER_LOGIN = 3;
	public static final int USER_BLOCKED = 4;
	public static final int USER_SUSPENDED = 5;
	
	@Autowired
	private UtilService utilService;
	@Autowired
	private CloudDao cloudDao;

	/**
	 * Method for closing input stream if it exists
	 * 
	 * @param request
	 */
	protected void closeInputStreamIfExists(HttpServletRequest request) {
		// A close failure is logged at debug and swallowed, so callers never see an IOException
		// from this cleanup.
		try {
			if (request.getInputStream() != null) {
				request.getInputStream().close();
			}
		} catch (IOException e) {
			logger.debug("Error trying to close inputstream .... ", e);
		}
	}

	protected PciAuthorizationTokenElement getPciAuthorizationTokenElement(String cloudName, String userName) {
		// A new factory and RestTemplate are built per call. Only the Jackson converter is
		// registered, so the response body is read as JSON into PciAuthorizationTokenElement.
		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		messageConverters.add(new MappingJackson2HttpMessageConverter());
		restTemplate.setMessageConverters(messageConverters);
		HttpHeaders headers = new HttpHeaders();
		/* adding auth token for the internal call */
		int cloudId = 1;
		String token = generateToken(cloudId,cloudName);
		// generateToken returns null when token validation is off or generation fails; the header
		// is then left out rather than sent empty.
		if (null != token && !token.isBlank()) {
			headers.set("token", token);
		}
		headers.add("userName", userName);
		// The string "parameters" is only the entity body paired with the headers; the call is a
		// GET.
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD
				+ cloudName + "/pcitoken";
		PciAuthorizationTokenElement pciAuthorizationTokenElement;
		// Errors from exchange are not caught here: they reach the caller after the finally block
		// destroys the factory, and only a failure of destroy itself is logged.
		try {
			ResponseEntity<PciAuthorizationTokenElement> result = restTemplate.exchange(url, HttpMethod.GET, entity,
					PciAuthorizationTokenElement.class);
			pciAuthorizationTokenElement = result.getBody();
			// Cloud and user names are copied onto the returned element so callers get them
			// alongside the token.
			pciAuthorizationTokenElement.setUserName(userName);
			pciAuthorizationTokenElement.setCloudName(cloudName);
		} finally {
			try {
				reqFactory.destroy();
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Getting Authorization Token Element :" + e.getMessage());
			}
		}
		return pciAuthorizationTokenElement;
	}

	protected String getEncryptedKey(String token, String cloudName) {
		logger.debug("INSIDE getEncryptedKey ..... ");

		// Posts a multipart form with one text field "token" and reads the salt key from a
		// response header matched exactly as "saltKey". If several such headers come back the last
		// one wins; if none, or if any exception occurs, null is returned.
		CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
		String saltKey = null;
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD
				+ cloudName + "/load/encryptionKey/";
		HttpPost httpPost = new HttpPost(url);
		CloseableHttpResponse response = null;
		try {
			MultipartEntityBuilder entity = MultipartEntityBuilder.create();
			entity.addTextBody("token", token);
			org.apache.hc.core5.http.HttpEntity entity1 = entity.build();
			httpPost.setEntity(entity1);
			response = httpclient.execute(httpPost);
			Header[] headerarr = response.getHeaders();
			for (Header header : headerarr) {
				if ("saltKey".equals(header.getName())) {
					saltKey = header.getValue();
					logger.debug("Recieved salt key for file ..... ");
				}
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Getting Encryption Key :" + e.getMessage());
		} finally {
			// Response and client are closed quietly whether or not the call succeeded, so cleanup
			// never hides the result.
			IOUtils.closeQuietly(response);
			IOUtils.closeQuietly(httpclient);
		}
		return saltKey;
	}

	protected ChunkFileElement getChunkFileElementFromRequestHeader(HttpServletRequest request) {
		ChunkFileElement chunkFileElement = new ChunkFileElement();
		String deviceUUID = request.getParameter("deviceUUID");
		String fileChunkNames = request.getParameter("fileChunkNames");
		String fileName = request.getParameter("fileName");
		String fileCompletePath = request.getParameter("fileCompletePath");
		String checkSum = request.getParameter("checkSum");
		// The comma list is copied into an ArrayList so the stored list can be changed, e.g.
		// "a,b,c" gives [a, b, c]; a missing fileChunkNames parameter makes split throw
		// NullPointerException.
		List<String> list = new ArrayList<>(Arrays.asList(fileChunkNames.split(",")));
		chunkFileElement.setFileChunks(list);
		chunkFileElement.setFileCompletePath(fileCompletePath);
		chunkFileElement.setFileName(fileName);
		chunkFileElement.setMd5checksum(checkSum);
		chunkFileElement.setDeviceUUID(deviceUUID);

		return chunkFileElement;
	}

	/**
	 * returns list of fileChunkNames
	 */
	protected static List<String> getExistingChunkFileNames(String chunkPath) {
		List<String> namesList = new ArrayList<>();
		File folder = new File(chunkPath);
		// listFiles returns null when the path is not a readable directory, which yields an empty
		// list. Sorting File objects orders them by pathname as text, so "chunk10" comes before
		// "chunk2".
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles != null) {
			Arrays.sort(listOfFiles);
			for (File file : listOfFiles) {
				namesList.add(file.getName());
			}
		}
		return namesList;
	}

	protected FileInfo updateDedupifiedBackup(String fileName, String fileCompletePath, String dedupifiedBackupId,
			FileInfo fileInfo) {
		// Name and path come from the arguments, the chunk names, device, md5, OS type and size
		// are copied from the given FileInfo, and the dedup backup id is recorded; id and user
		// name are not carried over.
		FileInfo newFileInfo = new FileInfo();
		newFileInfo.setFileName(fileName);
		newFileInfo.setFilePath(fileCompletePath);
		newFileInfo.getChunkFiles().addAll(fileInfo.getChunkFiles());
		newFileInfo.setDeviceUUID(fileInfo.getDeviceUUID());
		newFileInfo.setMd5(fileInfo.getMd5());
		newFileInfo.setOsType(fileInfo.getOsType());
		newFileInfo.setSize(fileInfo.getSize());
		newFileInfo.setDedupBackupId(dedupifiedBackupId);
		return newFileInfo;
	}

	/**
	 * gives Milliseconds for the given time
	 */
	protected Long getmillisecondsForTime(String time) {
		// Parsing "HH:mm" in GMT gives milliseconds from midnight of the epoch day, e.g. "01:30"
		// gives 5,400,000. Parsing is lenient by default, so "25:00" gives 90,000,000. A parse
		// error is logged and null returned.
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

	protected FileInfo getFileInfo(BluKryptElement bluKryptElement, String backupId, List<String> list) {
		FileInfo fileInfo = new FileInfo();
		// The chunk list is a fresh ArrayList filled from list, so later changes to the caller's
		// list do not affect this FileInfo.
		fileInfo.setChunkFiles(new ArrayList<String>());
		fileInfo.setFileName(bluKryptElement.getFileName());
		fileInfo.setId(backupId);
		fileInfo.setFilePath(bluKryptElement.getFilePath());
		fileInfo.setDeviceUUID(bluKryptElement.getDeviceUUID());
		fileInfo.setOsType(bluKryptElement.getOsType());
		fileInfo.setUserName(bluKryptElement.getUserName());
		fileInfo.setSize(bluKryptElement.getFileSize());
		fileInfo.getChunkFiles().addAll(list);
		return fileInfo;
	}
	/**
	 * Same as the element-based overload but from plain arguments; size is not set here.
	 */
	protected FileInfo getFileInfo(String fileName,String backupId,String sourceFilePath,String deviceUUID,
			String osType,List<String> list,String userName) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setChunkFiles(new ArrayList<String>());
		fileInfo.setFileName(fileName);
		fileInfo.setId(backupId);
		fileInfo.setFilePath(sourceFilePath);
		fileInfo.setDeviceUUID(deviceUUID);
		fileInfo.setOsType(osType);
		fileInfo.setUserName(userName);
		fileInfo.getChunkFiles().addAll(list);
		return fileInfo;
	}
	

	protected BluKryptElement getBluKryptElementValues(HttpServletRequest request) {
		BluKryptElement bluKryptElement = new BluKryptElement();
		// getValue prefers a non-empty request parameter and falls back to the header of the same
		// name.
		bluKryptElement.setCloudName(getValue(request, "cloudName"));
		bluKryptElement.setUserName(getValue(request, "userName"));
		String gatewayName = getValue(request, "gatewayName");
		String prevGatewayName = getValue(request, "prevGatewayName");

		// When both gateway names are present and differ, the previous gateway is kept, e.g. "g2"
		// with previous "g1" gives "g1".
		if (!StringUtils.isEmpty(gatewayName) && !StringUtils.isEmpty(prevGatewayName)
				&& !gatewayName.equals(prevGatewayName)) {
			gatewayName = prevGatewayName;
		}

		// A configured load balancer value overrides both gateway names, trimmed, so " lb1 "
		// becomes "lb1".
		if (StringUtils.isNotEmpty(PCHelperConstant.getPropertyFileValueLoadBalancerIp())) {
			gatewayName = PCHelperConstant.getPropertyFileValueLoadBalancerIp().trim();
		}

		bluKryptElement.setGatewayName(gatewayName);
		bluKryptElement.setDeviceUUID(getValue(request, "deviceUUID"));
		bluKryptElement.setFileName(getValue(request, "file-name"));
		bluKryptElement.setFileCompletePath(getValue(request, "file-path"));
		bluKryptElement.setVersionsToKeep(getValue(request, "maxVersions"));
		String fileSize = getValue(request, "file-size");
		// Missing or empty size gives 0; the value is not trimmed here, so surrounding spaces or
		// non-digits make Long.valueOf throw NumberFormatException.
		bluKryptElement.setFileSize(StringUtils.isEmpty(fileSize) ? 0L : Long.valueOf(fileSize));
		bluKryptElement.setFilePath(getValue(request, "file-path"));
		bluKryptElement.setOsType(getValue(request, "osType"));
		return bluKryptElement;
	}

	
	/**
	 * Same rules as the request-based version, with values read from a map and cast to String, so
	 * a non-String value throws ClassCastException.
	 */
	protected BluKryptElement getBluKryptElementValues(Map<String, Object> headerMap) {
		BluKryptElement bluKryptElement = new BluKryptElement();
		bluKryptElement.setCloudName((String) headerMap.get("cloudName"));
		bluKryptElement.setUserName((String) headerMap.get("userName"));
		String gatewayName = (String) headerMap.get("gatewayName");
		String prevGatewayName = (String) headerMap.get("prevGatewayName");
		if (!StringUtils.isEmpty(gatewayName) && !StringUtils.isEmpty(prevGatewayName)
				&& !gatewayName.equals(prevGatewayName)) {
			gatewayName = prevGatewayName;
		}
		if (StringUtils.isNotEmpty(PCHelperConstant.getPropertyFileValueLoadBalancerIp())) {
			gatewayName = PCHelperConstant.getPropertyFileValueLoadBalancerIp().trim();
		}
		bluKryptElement.setGatewayName(gatewayName);
		bluKryptElement.setDeviceUUID((String) headerMap.get("deviceUUID"));
		bluKryptElement.setFileName((String) headerMap.get("file-name"));
		bluKryptElement.setFileCompletePath((String) headerMap.get("file-path"));
		bluKryptElement.setVersionsToKeep((String) headerMap.get("maxVersions"));
		logger.debug(headerMap.get("deviceUUID") + " $$$$File size .......&&&&"
				+ headerMap.get("file-size") + "^^");
		String size = (String) headerMap.get("file-size");
		// The size is trimmed before parsing, e.g. " 1024 " gives 1024; empty or missing gives 0.
		if (!StringUtils.isEmpty(size)) {
			size = size.trim();
			logger.debug(" $$$$File size .after trim......&*" + size + "**");
			bluKryptElement.setFileSize(Long.valueOf(size));
		} else {
			bluKryptElement.setFileSize(0L);
		}

		bluKryptElement.setFilePath((String) headerMap.get("file-path"));
		bluKryptElement.setOsType((String) headerMap.get("osType"));

		// Container name and type are set only when non-empty, so otherwise the element keeps its
		// own defaults.
		if (!StringUtils.isEmpty((String) headerMap.get("containerName"))) {
			bluKryptElement.setContainerName((String) headerMap.get("containerName"));
		}

		if (!StringUtils.isEmpty((String) headerMap.get("containerType"))) {
			bluKryptElement.setContainerType((String) headerMap.get("containerType"));
		}

		return bluKryptElement;
	}

	
	/**
	 * String-typed variant of the map version with the same gateway, size and container rules,
	 * plus the isSync flag.
	 */
	protected BluKryptElement getBluKryptElementValuesStr(Map<String, String> headerMap) {
		BluKryptElement bluKryptElement = new BluKryptElement();
		bluKryptElement.setCloudName(headerMap.get("cloudName"));
		bluKryptElement.setUserName(headerMap.get("userName"));
		String gatewayName = headerMap.get("gatewayName");
		String prevGatewayName = headerMap.get("prevGatewayName");
		if (!StringUtils.isEmpty(gatewayName) && !StringUtils.isEmpty(prevGatewayName)
				&& !gatewayName.equals(prevGatewayName)) {
			gatewayName = prevGatewayName;
		}
		if (StringUtils.isNotEmpty(PCHelperConstant.getPropertyFileValueLoadBalancerIp())) {
			gatewayName = PCHelperConstant.getPropertyFileValueLoadBalancerIp().trim();
		}
		bluKryptElement.setGatewayName(gatewayName);
		bluKryptElement.setDeviceUUID(headerMap.get("deviceUUID"));
		bluKryptElement.setFileName(headerMap.get("file-name"));
		bluKryptElement.setFileCompletePath(headerMap.get("file-path"));
		bluKryptElement.setVersionsToKeep(headerMap.get("maxVersions"));
		logger.debug(headerMap.get("deviceUUID") + " $$$$File size .......&&&&"
				+ headerMap.get("file-size") + "^^");
		String size = headerMap.get("file-size");
		if (!StringUtils.isEmpty(size)) {
			size = size.trim();
			bluKryptElement.setFileSize(Long.valueOf(size));
		} else {
			bluKryptElement.setFileSize(0L);
		}
		bluKryptElement.setFilePath(headerMap.get("file-path"));
		bluKryptElement.setOsType(headerMap.get("osType"));

		if (!StringUtils.isEmpty(headerMap.get("containerName"))) {
			bluKryptElement.setContainerName(headerMap.get("containerName"));
		}

		if (!StringUtils.isEmpty(headerMap.get("containerType"))) {
			bluKryptElement.setContainerType(headerMap.get("containerType"));
		}

		// Boolean.parseBoolean gives true only for "true" in any letter case; any other non-empty
		// value sets false, and a missing value leaves the element's default.
		if (!StringUtils.isEmpty(headerMap.get("isSync"))) {
			bluKryptElement.setIsSync(Boolean.parseBoolean(headerMap.get("isSync")));
		}

		return bluKryptElement;
	}
	
	
	
	/**
	 * An empty parameter counts as absent, so the header is used even when the parameter exists
	 * with an empty value.
	 */
	private static String getValue(HttpServletRequest request, String paramValue) {
		if (!StringUtils.isEmpty(request.getParameter(paramValue))) {
			return request.getParameter(paramValue);
		}
		return request.getHeader(paramValue);
	}

	/**
	 * Each line is split at its first colon only, so values may hold colons: "time: 10:30" gives
	 * key "time" and value "10:30". Lines without a colon are skipped, stray carriage returns from
	 * CRLF endings are removed before trimming, and a repeated key keeps its last value. A null
	 * header throws NullPointerException.
	 */
	protected static Map<String, String> parseHeader(String header) {
		Map<String, String> headerMap = new HashMap<>();
		String[] headers = header.split("\n");
		logger.debug("Before Parse headers>>>>>>>>>>");
		for (String s : headers) {
			String[] keyValues = s.split(":", 2);
			if (keyValues.length > 1) {
				String key = keyValues[0].replaceAll("[\n\r]", "");
				String value = ((keyValues[1])).replaceAll("[\n\r]", "");
				key = key.trim();
				value = value.trim();
				headerMap.put(key, value);
			}
		}
		return headerMap;
	}

	/**
	 * Logs at debug level only when brevity logging is off.
	 */
	public static void printLogs(String log, boolean isBrevityLogging) {
		if (!isBrevityLogging) {
			logger.debug(log);
		}
	}

	/**
	 * A validator is built per call from the cloud's tenant and client ids. Any exception, whether
	 * a rejected token or a failure to load properties or keys, sets 401 on the response and
	 * returns false.
	 */
	public boolean validToken(String token, int cloudId, HttpServletResponse response) {
		try {
			ApiGateWayProperties apiGateWayProperties = utilService.getApiGateWayProperties(cloudId);
			String issuer = String.format(ISSUER, apiGateWayProperties.getTenantId());
			String jwks_uri = String.format(JWKS_URI, apiGateWayProperties.getTenantId());
			String audience = String.format(AUDIENCE, apiGateWayProperties.getClientId());
			AzureJwtValidator validator = new AzureJwtValidator(jwks_uri, issuer, audience);
			validator.validate(token);
			return true;
		} catch (Exception e) {
			response.setStatus(401);
			e.printStackTrace();
			logger.debug("Failed to validate token....", e);
			return false;
		}
	}

	/**
	 * Generates an authentication token for the given cloud.
	 *
	 * @param cloudId
	 * @param cloudName the name of the cloud for which to generate the token
	 * @return the generated authentication token, or null if token validation is disabled or generation fails
	 */
	protected String generateToken(int cloudId,String cloudName) {
		logger.debug("generateToken for cloudName: " + cloudName);
		try {
			// Client id, secret, scope and tenant for the token all come from the gateway
			// properties of cloudId. An exception also returns null, so callers cannot tell a
			// failure from validation being turned off.
			if (PCHelperConstant.isValidateAuthToken()) {
				AzureTokenGenerator tokenGenerator = new AzureTokenGenerator();
				CachedTokenGenerator cachedTokenGenerator = new CachedTokenGenerator(tokenGenerator);
				ApiGateWayProperties apiGateWayProperties = utilService.getApiGateWayProperties(cloudId);
				String token = cachedTokenGenerator.getToken(apiGateWayProperties.getClientId(),
						apiGateWayProperties.getClientSecret(), apiGateWayProperties.getScope(),
						apiGateWayProperties.getTenantId());
				logger.debug("Token generated successfully for cloudName: " + cloudName);
				return token;
			} else {
				logger.debug("Token validation not enabled for cloudName: " + cloudName);
				return null;
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while generating auth token: " + e.getMessage());
			return null;
		}
	}

	protected boolean performAuthorization(int cloudId, String cloudName, String token, HttpServletResponse response,
			String userName) {
		// Only failures write a status: 1 gives 401, 2 gives 421, 3 gives 424, 4 gives 420, and
		// any other non-zero value gives 401. Status 0 leaves the response untouched and returns
		// true.
		int status = utilService.validateToken(cloudId, cloudName, token, userName);
		switch (status) {
		case 0:
			return true;
		case 1:
			logger.debug("  Validate ######  UNAUTHORIZED ");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED); // user is unauthorized
			return false;
		case 2:
			logger.debug("  Validate ######  TOKEN_EXPIRED ");
			response.setStatus(421); // token expired is unauthorized
			return false;
		case 3:
			logger.debug("  Validate ######  MULTIPLE_USER_LOGIN ");
			response.setStatus(424); // user logged in from two places is unauthorized
			return false;
		case 4: 
			logger.debug("  Validate ######  USER_BLOCKED ");
			response.setStatus(420); /// user blocked is unauthorized
			return false;
		default:
			logger.debug("  Validate ######  HTTP_UNAUTHORIZED ");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED); // user is unauthorized
			return false;
		}
	}

	public boolean getAuthToken(String cloudName, int cloudId, String token, HttpServletResponse response,
			String userName, String azureToken) {
		// With token validation turned off this stays true and no check runs.
		boolean tokenAuthSuccess = true;

		if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
			// The user name arrives Base64-encoded, e.g. "dXNlcjE=" becomes "user1", before being
			// passed to utilService.
			userName = decodeBase64UTFString(userName);
		}

		if (PCHelperConstant.isValidateAuthToken()) {
			// The status is saved before performAuthorization, which writes a failure code. If the
			// fallback JWT is valid, the saved status is restored, e.g. 200 is set to 421 for an
			// expired token and then back to 200 with true returned. If the JWT also fails,
			// validToken overwrites 421 with 401.
			int status = response.getStatus();
			 if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				 tokenAuthSuccess = false; }
			 
			if (!tokenAuthSuccess) {
				if (!validToken(azureToken, cloudId, response)) {
					tokenAuthSuccess = false;
				} else {
					response.setStatus(status);
					tokenAuthSuccess = true;
				}
			}
		}
		return tokenAuthSuccess;
	}

	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			// UTF-8 is a charset every Java platform must support, so in practice the catch is not
			// reached. If it were, the encoded input would be returned unchanged.
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");

		} catch (UnsupportedEncodingException e) {

			logger.debug("UnsupportedEncodingException", e);
		}

		return decodedString;

	}

	/** Refuses a path that a request names unless it lies inside the given folder. */
	protected static void checkWithin(File base, File target) throws IOException {
		// The separator is appended so a sibling folder sharing a prefix is refused: base
		// "/data/up" becomes "/data/up/", and "/data/upload/x" does not start with it. Canonical
		// paths resolve "..", and symbolic links are followed before the comparison, and a target
		// equal to the base itself is refused because it lacks the trailing separator.
		String basePath = base.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Path is outside of folder " + base.getName());
		}
	}

}
