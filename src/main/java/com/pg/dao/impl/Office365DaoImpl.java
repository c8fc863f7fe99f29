/*
 * Reads Microsoft 365 settings and tokens from MongoDB and calls Azure AD and SharePoint REST to
 * prepare OneDrive uploads. getMSGTokenElement builds a token element from the stored Graph tokens
 * and the user's record. getAccessToken fills that element's access token through a
 * client-credentials request. createLibraryIfNotExists then uses such a token to create the backup
 * folder path one level at a time through addFolder. Settings collections are read with an empty
 * query, so whichever document is found first is used.
 */
package com.pg.dao.impl;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;
import org.springframework.web.util.UriUtils;

import com.pg.dao.Office365Dao;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.zallavia.auth.token.AzureTokenGenerator;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;

@Repository
public class Office365DaoImpl implements Office365Dao {

	private static final Logger logger = LogManager.getLogger(Office365DaoImpl.class);

	/**
	 * Splits the library URL into the REST base and the folder path. For a URL ending in
	 * "_api/web/GetFolderByServerRelativeUrl('Documents/Backup')", the base ends at "_api/web/"
	 * and the folder is "Documents/Backup".
	 */
	private static final String FOLDER_BY_URL = "GetFolderByServerRelativeUrl('";

	private final MongoTemplate mongoTemplate;

	public Office365DaoImpl(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/** The OneDrive folder the backups go to, from the cloud properties (callers default it). */
	@Override
	public String getOdbFolderName(int cloudId) {
		CloudProperties properties = mongoTemplate.findOne(new Query(), CloudProperties.class);
		// Null when no properties document exists.
		return properties == null ? null : properties.getOdbFolderName();
	}

	/**
	 * A fresh access token for the element's SharePoint, by a client-credentials request to Azure
	 * AD with the element's app (or the gateway's MS app settings). Null when no token comes back.
	 */
	@Override
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement element) {
		if (element == null) {
			return null;
		}
		MSAppSetting app = mongoTemplate.findOne(new Query(), MSAppSetting.class);
		// The tenant comes only from the app settings or the constant; unlike the client id and
		// secret, the element gives none.
		String tenantId = app != null && StringUtils.isNotEmpty(app.getTenantId()) ? app.getTenantId()
				: PCHelperConstant.getMSTenantId();
		// firstNonEmpty takes the element's value, then the app setting's, then the constant's,
		// and returns null when all three are empty.
		String clientId = StringUtils.firstNonEmpty(element.getClientId(), app == null ? null : app.getClientId(),
				PCHelperConstant.getMSClientId());
		String clientSecret = StringUtils.firstNonEmpty(element.getClientSecret(),
				app == null ? null : app.getClientSecretKey(), PCHelperConstant.getMSClientSecret());
		String scope = "https://graph.microsoft.com/.default";
		if (StringUtils.isNotEmpty(element.getSharePointUrl())) {
			URI site = URI.create(element.getSharePointUrl());
			scope = site.getScheme() + "://" + site.getHost() + "/.default";
		}
		try {
			// The response is parsed as JSON. A missing "access_token" gives null, and an
			// unparsable response is caught below; either way the result is null.
			String token = new JSONObject(new AzureTokenGenerator().generateToken(clientId, clientSecret, scope, tenantId))
					.optString("access_token", null);
			if (StringUtils.isEmpty(token)) {
				return null;
			}
			// The element passed in is changed and returned, not copied.
			element.setAccessToken(token);
			return element;
		} catch (Exception e) {
			logger.error("token request failed: " + e.getMessage());
			return null;
		}
	}

	/** The element for the cloud's Graph tokens, on behalf of the user's OneDrive account. */
	@Override
	public PciAuthorizationTokenElement getMSGTokenElement(int cloudId, String userName) {
		// A new element is always returned. With no tokens document and no user, only the user
		// name is set on it.
		PciAuthorizationTokenElement element = new PciAuthorizationTokenElement();
		MSGTokens tokens = mongoTemplate.findOne(new Query(), MSGTokens.class);
		if (tokens != null) {
			element.setAccessToken(tokens.getAccessToken());
			element.setRefreshToken(tokens.getRefreshToken());
			element.setClientId(tokens.getClientId());
			element.setClientSecret(tokens.getClientSecret());
			element.setRedirectUri(tokens.getRedirectUri());
			element.setAccountId(tokens.getAccountId());
			element.setSharePointUrl(tokens.getSharePointUrl());
			element.setCloudName(tokens.getCloudName());
		}
		element.setUserName(userName);
		User user = mongoTemplate.findOne(UtilDaoImpl.where("userName", userName), User.class);
		if (user != null) {
			// The user's OneDrive login id, or else the email, replaces any account id taken from
			// the stored tokens.
			element.setAccountId(StringUtils.isEmpty(user.getOdbLoginId()) ? user.getEmailId() : user.getOdbLoginId());
		}
		return element;
	}

	@Override
	public void updatePciAuthorizationTokensForServiceAcct(int cloudId, String accessToken, String refreshToken) {
		// Every service-account token record is updated, narrowed to the cloud's name only when
		// the cloud is found and has a name.
		Query query = UtilDaoImpl.where("serviceAcct", true);
		Cloud cloud = mongoTemplate.findOne(UtilDaoImpl.where("cloudId", cloudId), Cloud.class);
		if (cloud != null && StringUtils.isNotEmpty(cloud.getCloudName())) {
			query.addCriteria(Criteria.where("cloudName").is(cloud.getCloudName()));
		}
		mongoTemplate.updateMulti(query,
				new Update().set("accessToken", accessToken).set("refreshToken", refreshToken),
				PciAuthorizationTokens.class);
	}

	/**
	 * Makes sure the backup folder and each folder of the path exist in the account's OneDrive
	 * documents, creating them one level at a time over SharePoint REST. False when one cannot be
	 * created (for example 401 or 403).
	 */
	@Override
	public boolean createLibraryIfNotExists(String sharePointUrl, String accessToken, String accountId,
			String pbFolderName, String pathToBeCreated) {
		// The two empty strings leave those parts of the library URL blank, so it names the backup
		// folder itself.
		String libraryUrl = PCHelperConstant.getZallaviaLibraryUrl(sharePointUrl, accountId, "", "", pbFolderName);
		int at = libraryUrl.indexOf(FOLDER_BY_URL);
		String restBase = libraryUrl.substring(0, at);
		// Takes the text between the marker and the last "')" and turns doubled quotes back into
		// single ones. If the marker is missing, substring throws and the catch below returns
		// false.
		String folder = StringUtils.replace(
				libraryUrl.substring(at + FOLDER_BY_URL.length(), libraryUrl.lastIndexOf("')")), "''", "'");
		// The client is closed by try-with-resources on every path.
		try (CloseableHttpClient client = HttpClientUtil.getSSlConnection()) {
			if (!addFolder(client, restBase, accessToken, folder)) {
				return false;
			}
			// split drops empty tokens, so a null path creates only the backup folder, and "a//b/"
			// creates folder/a and then folder/a/b.
			for (String part : StringUtils.split(StringUtils.defaultString(pathToBeCreated), '/')) {
				folder = folder + "/" + part;
				if (!addFolder(client, restBase, accessToken, folder)) {
					return false;
				}
			}
			return true;
		} catch (IOException | RuntimeException e) {
			logger.error("folders not created for " + accountId + ": " + e.getMessage());
			return false;
		}
	}

	private boolean addFolder(CloseableHttpClient client, String restBase, String accessToken, String folder)
			throws IOException {
		// Quotes are doubled again for the OData string literal, then the path is percent-encoded.
		// For example, "O'Neil Docs" is sent as "O''Neil%20Docs", with '/' kept.
		String path = UriUtils.encodePath(folder.replace("'", "''"), StandardCharsets.UTF_8);
		HttpPost post = new HttpPost(restBase + "folders/add('" + path + "')");
		post.addHeader("Authorization", "Bearer " + accessToken);
		post.addHeader("Accept", "application/json;odata=verbose");
		if (StringUtils.isNotEmpty(PCHelperConstant.getODBDecorationValue())) {
			post.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
		}
		// The entity is consumed so the connection is released for the next level's request.
		int code = client.execute(post, response -> {
			EntityUtils.consume(response.getEntity());
			return response.getCode();
		});
		// Any status other than 200 or 201 stops creation of the deeper levels.
		if (code != 200 && code != 201) {
			logger.error("folder " + folder + " not created: " + code);
			return false;
		}
		return true;
	}
}
