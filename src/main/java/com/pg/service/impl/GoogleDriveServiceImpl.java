/*
 * Stores, counts, downloads and deletes files in a user's Google Drive through the Drive client
 * library, keeping uploads in a three-level folder tree: a root folder named PB_FOLDER, a
 * per-device or per-user folder whose title is derived from a hash, and a storage-path folder.
 * getOrCreateZallaViaFolder resolves that tree level by level, creating any level it cannot find.
 * Each public method builds a new Drive client from the refresh token and client credentials held
 * in the token element. When a call fails, several paths fetch a new access token from Google's
 * OAuth token endpoint, write it into that same element and persist it through UtilService.
 * Downloads fetch metadata first and then pull the bytes over Apache HttpClient, with size checks
 * and retries.
 */
package com.pg.service.impl;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.pg.dao.Office365Dao;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.GoogleDriveService;
import com.pg.service.UtilService;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Google Drive Service Implementation.
 * 
 */
public class GoogleDriveServiceImpl implements GoogleDriveService {
	
	/**
	 * Title of the top-level folder that every per-user folder is placed under; it is also the
	 * exact title searched for by getOrCreatePBFolder.
	 */
	public static final String PB_FOLDER = "PBGDrive";
	/**
	 * Content type sent on the token refresh request so that the body is encoded as form fields.
	 */
	public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

	private static Logger logger = LogManager.getLogger(GoogleDriveServiceImpl.class);

	/**
	 * Buffer size in bytes for the BufferedInputStream wrappers built during download; the copy
	 * loop itself reads through its own 8192-byte array.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;

	private Office365Dao office365Dao;

	/**
	 * Persists refreshed tokens, the resolved parent folder id and the storage path, and generates
	 * the token header for the backup delete call.
	 */
	@Autowired
	private UtilService utilService;

	private static final String FOLDER_CREATION_FALSE_REFRESH_TOKEN = "Success for creating folder is false so refresh the token";

	/**
	 * Path segment placed between the configured base URL and the cloud name when building the
	 * backup delete URL.
	 */
	private static final String PARACLOUD_CLOUD_PATH = "/paracloud/cloud/";

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Decodes Base64 into a UTF-8 string; if the charset lookup throws, the exception is logged
	 * and the original encoded input is returned unchanged.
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
	 * 
	 * @param refreshToken
	 * @param clientId
	 * @param clientSecret
	 * @return
	 */
	private static Drive getDrive(String refreshToken, String clientId, String clientSecret) {
		// No access token is set on the credential, only the refresh token and client secrets, so
		// the credential obtains an access token from the refresh token when it first authorizes a
		// request.
		HttpTransport httpTransport = new NetHttpTransport();
		JacksonFactory jsonFactory = new JacksonFactory();
		GoogleCredential credential = new GoogleCredential.Builder().setJsonFactory(jsonFactory)
				.setTransport(httpTransport).setClientSecrets(clientId, clientSecret).build();
		credential.setRefreshToken(refreshToken);
		return new Drive.Builder(httpTransport, jsonFactory, credential).build();
	}

	/**
	 * 
	 * @param uniqueId
	 * @return
	 */
	private static String getUniqueODUserFolder(String uniqueId) {
		// Empty or null input gives an empty folder name, which the callers then use as the title
		// of the user-level folder.
		String convertedString = "";
		if (!StringUtils.isEmpty(uniqueId)) {
			String md5Val = MD5Generator.generateMD5OfString(uniqueId);
			// Reads the first eight bytes of the hash string, in the platform charset, as one
			// big-endian long. Only the start of the hash affects the result.
			Long l = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			// Renders the long in base 36, so the folder title is at most 13 digits, plus a
			// leading minus sign when the long is negative.
			convertedString = Long.toString(l, 36);
		}

		return convertedString;
	}

	/**
	 * 
	 * @param accessToken
	 * @param pciTokenElement
	 * @param encryptedFile
	 * @param cloudStoragePath
	 * @param cloudChunkName
	 * @param deviceUUID
	 * @param gdParentFolderId
	 * @param isSync
	 * @return
	 */
	@Override
	public String uploadFileToGD(String accessToken, PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
			String cloudStoragePath, String cloudChunkName, String deviceUUID, String gdParentFolderId,
			boolean isSync) {
		// Stays empty and is returned as is when accessToken is empty or no folder id can be
		// resolved; otherwise it receives the Drive file id of the uploaded chunk.
		String encodedFileName = "";
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		String userName = pciTokenElementTemp.getUserName();
		// The access token is only tested for emptiness here; the Drive client built next
		// authorizes through the refresh token instead.
		if (!StringUtils.isEmpty(accessToken)) {
			String pbFolderName = PB_FOLDER;
			Drive drive = getDrive(pciTokenElementTemp.getRefreshToken(), pciTokenElementTemp.getClientId(),
					pciTokenElementTemp.getClientSecret());
			String userFolder = "";
			// The folder seed is the device id for non-sync uploads and the user name for sync
			// uploads; if the matching value is empty, userFolder stays empty.
			if (!StringUtils.isEmpty(deviceUUID) && !isSync) {
				userFolder = getUniqueODUserFolder(deviceUUID);
				logger.debug("....device unique id ....... " + userFolder);
			} else if (!StringUtils.isEmpty(userName) && isSync) {
				userFolder = getUniqueODUserFolder(userName);
				logger.debug("device unique id : " + userFolder);
			}

			pbFolderName = pbFolderName + "/" + userFolder + "/" + cloudStoragePath;
			logger.debug("...endstoragepath.." + pbFolderName);
			String zallaviaFolderId = gdParentFolderId;
			logger.debug(cloudStoragePath + " **Zallavia folder id *** " + zallaviaFolderId);
			// Without a cached parent folder id, the token is refreshed and persisted before the
			// folder tree is walked, and the Drive client is rebuilt from the refreshed element.
			if (StringUtils.isEmpty(zallaviaFolderId)) {
				logger.debug(FOLDER_CREATION_FALSE_REFRESH_TOKEN);
				pciTokenElementTemp = getGoogleDriveAccessToken(pciTokenElementTemp);
				logger.debug("token.... " + pciTokenElementTemp);
				if (pciTokenElementTemp != null) {
					logger.debug(pciTokenElementTemp.getCloudName() + ".....before update...." + userName);
					utilService.updatePciAuthorizationToken(pciTokenElementTemp, userName);
					logger.debug("after update....");
					drive = getDrive(pciTokenElementTemp.getRefreshToken(), pciTokenElementTemp.getClientId(),
							pciTokenElementTemp.getClientSecret());
					logger.debug("after update. getDrive...");
					// The resolved id is used for this upload only; unlike
					// getCountOfFilesInFolder, this path does not store it through utilService.
					zallaviaFolderId = getOrCreateZallaViaFolder(drive, PB_FOLDER, userFolder, cloudStoragePath);
					logger.debug(" **Zallavia folder created after refresh token *** " + zallaviaFolderId);
				}
			}
			// The upload runs only with a non-empty target folder id, whether that id was passed
			// in or resolved above.
			if (pciTokenElementTemp != null && !StringUtils.isEmpty(zallaviaFolderId)) {
				encodedFileName = uploadFileToGoogleDrive(encryptedFile, drive, zallaviaFolderId, cloudChunkName,
						cloudStoragePath);
			}
		}
		return encodedFileName;
	}

	/**
	 * 
	 * @param encryptedFile
	 * @param drive
	 * @param folderId
	 * @param cloudChunkName
	 * @param cloudStoragePath
	 * @return
	 */
	private static String uploadFileToGoogleDrive(File encryptedFile, Drive drive, String folderId,
			String cloudChunkName, String cloudStoragePath) {
		// Returns the new Drive file id, or an empty string when the upload and any retry both
		// fail.
		String fileId = "";
		try {
			// The MIME type is taken from the file name's extension through the activation type
			// map, with its default type when the extension is unknown.
			String mimetype = new MimetypesFileTypeMap().getContentType(encryptedFile);
			com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
			fileMetadata.setParents(Arrays.asList(new ParentReference().setId(folderId)));
			fileMetadata.setTitle(cloudChunkName);
			FileContent mediaContent = new FileContent(mimetype, encryptedFile);
			Drive.Files.Insert insert = drive.files().insert(fileMetadata, mediaContent);
			MediaHttpUploader uploader = insert.getMediaHttpUploader();
			// Sends the whole file in one request instead of a resumable multi-request upload.
			uploader.setDirectUploadEnabled(true);
			com.google.api.services.drive.model.File uploadedFile = insert.execute();
			logger.debug(uploadedFile.getId() + " @@@@@@@@@  uploadFile   ...." + uploadedFile.getTitle());
			fileId = uploadedFile.getId();
		} catch (GoogleJsonResponseException ex) {
			// On 403 the storage-path folder name is treated as a number and incremented, so ""
			// becomes "1" and "3" becomes "4"; a non-numeric name throws NumberFormatException,
			// which is caught below and leaves fileId empty.
			if (ex.getStatusCode() == 403) {
				try {
					cloudStoragePath = cloudStoragePath.trim();
					if (StringUtils.isEmpty(cloudStoragePath)) {
						cloudStoragePath = "1";
					} else {
						cloudStoragePath = cloudStoragePath.trim();
						int cloudPath = Integer.parseInt(cloudStoragePath);
						cloudStoragePath = "" + (cloudPath + 1);
					}
					// Only the full-folder reason triggers a retry; other 403 reasons fall through
					// with fileId still empty.
					if ("numChildrenInParentExceeded".equals(ex.getDetails().getErrors().get(0).getReason())) {
						// The first parent of the full folder is taken as the user folder, and the
						// next-numbered sibling is found or created under it. The recursive call
						// repeats this while each following folder is also full, so "4" leads to
						// "5", and so on.
						String userFolderId = drive.files().get(folderId).execute().getParents().get(0).getId();
						fileId = uploadFileToGoogleDrive(encryptedFile, drive,
								getOrCreateUserPathFolder(drive, cloudStoragePath, userFolderId), cloudChunkName,
								cloudStoragePath);
					}
				} catch (Exception e) {
					logger.error("...exception.... " + e.getMessage());
				}
			}
		} catch (Exception ex) {
			logger.trace("" + ex);
			logger.error(" error uploadFileToGoogleDrive ... " + ex.getMessage());
		}
		return fileId;
	}

	protected String deleteEntryForBackup(String backupId, String cloudName, String userName, String dedupedBkId) {
		logger.debug("Delete entry for backup ..... ");
		// Posts a multipart form to the backup service's delete endpoint for this cloud and user.
		// The response is only examined for an isFileDeleted header, which is logged, and backupId
		// is returned whether or not the call succeeds.
		PoolingHttpClientConnectionManager connManager = null;
		// try-with-resources closes the HTTP client after the request or after an exception.
		try (CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection()) {
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_PATH + cloudName
					+ "/externalbackup/" + userName + "/delete/";
			HttpPost httpPost = new HttpPost(url);
			// The cloud id passed to token generation is fixed at 1; the token header is added
			// only when the generated token is not blank.
			int cloudId = 1;
			String token = utilService.generateToken(cloudId, cloudName);
			if (token != null && !token.isBlank()) {
				httpPost.setHeader("token", token);
			}
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.addTextBody("backupId", backupId);
			entityBuilder.addTextBody("dedupedBkId", dedupedBkId);
			HttpEntity entity = entityBuilder.build();
			httpPost.setEntity(entity);
			try (CloseableHttpResponse response = httpclient.execute(httpPost)) {
				// Response headers are only logged; none of them changes the value returned.
				Header[] headerarr = response.getHeaders();
				for (Header header : headerarr) {
					if ("isFileDeleted".equals(header.getName())) {
						logger.debug("Deleted backup Id for file ..... " + header.getName());
					}
				}
			}
		} catch (Exception ex) {
			logger.trace("" + ex);
			logger.error("Exception While Deleting Entry For Backup :" + ex.getMessage());
		}

		return backupId;
	}

	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath, String deviceUUID, String userName,
			String gdParentFolderId, boolean isSync) {
		// Starts at 1, so any failure before the count is taken makes the method return 1 instead
		// of 0.
		long count = 1;
		try {
			Drive drive = getDrive(pciTokenElement.getRefreshToken(), pciTokenElement.getClientId(),
			pciTokenElement.getClientSecret());
			String userFolder = "";
			// Chooses the user-folder seed the same way as uploadFileToGD, so both methods resolve
			// the same folder for the same inputs.
			if (!StringUtils.isEmpty(deviceUUID) && !isSync) {
				userFolder = getUniqueODUserFolder(deviceUUID);
				logger.debug("....device unique id ....... " + userFolder);
			} else if (!StringUtils.isEmpty(userName) && isSync) {
				userFolder = getUniqueODUserFolder(userName);
				logger.debug("device unique id : " + userFolder);
			}

			String zallaviaFolderId = gdParentFolderId;

			// Without a cached parent id, the tree is resolved and both the folder id and the
			// storage path are saved through utilService under the fixed id 1.
			if (StringUtils.isEmpty(zallaviaFolderId)) {
				zallaviaFolderId = getOrCreateZallaViaFolder(drive, PB_FOLDER, userFolder, cloudStoragePath);
				utilService.updateGDParentFolderId(1, userName, zallaviaFolderId);
				utilService.updateUserStoragePath(1, userName, cloudStoragePath, false);
			}

			count = getCountOfZallaViaFolder(drive, zallaviaFolderId);

			logger.debug("...count of folder ...." + cloudStoragePath + "...count..." + count);
		} catch (Exception ex) {
			logger.error("....error trying to get count of files in folder ....");
		}

		// The long count is narrowed to int for the interface.
		return (int) count;
	}


	/**
	 * 
	 * @param drive
	 * @param folderId
	 * @return
	 */
	private static long getCountOfZallaViaFolder(Drive drive, String folderId) {
		// Counts every child item of the folder, with no type or trashed filter, by paging through
		// up to 1000 items per request.
		long count = 0;
		try {
			Drive.Children.List request = drive.children().list(folderId).setMaxResults(1000);
			System.out.println("...chiuld fold id... " + folderId);
			do {
				try {
					// Each page adds its item count and passes its next-page token on; for
					// example, 2500 children come back as pages of 1000, 1000 and 500, for a count
					// of 2500.
					ChildList children = request.execute();
					count = count + children.getItems().size();
					request.setPageToken(children.getNextPageToken());
					System.out.println(count + "..... " + children.getNextPageToken());
				} catch (IOException e) {
					System.out.println("An error occurred: " + e);
					// An I/O error on a page clears the token, which ends the loop with the count
					// of the pages read so far.
					request.setPageToken(null);
				}
			} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		} catch (Exception e) {
			logger.error(".... exception......" + e.getMessage());
		}
		return count;
	}

	/**
	 * 
	 * @param drive
	 * @param existingPath
	 * @param file
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
	private static StringBuilder getParentsPath(Drive drive, StringBuilder existingPath,
			com.google.api.services.drive.model.File file, String expectedPath) throws IOException {
		List<ParentReference> parents = file.getParents();
		logger.debug(".... before parents.....");
		for (ParentReference parent : parents) {
			logger.debug(".. pareee... " + parent.getId());
			com.google.api.services.drive.model.File folder = null;
			try {
				do {
					folder = drive.files().get(parent.getId()).execute();
					logger.debug(existingPath.toString() + "...try... ");
					if (folder != null) {
						existingPath.insert(0, folder.getTitle() + "/");
						existingPath = getParentsPath(drive, existingPath, folder, expectedPath);
					}
					if (existingPath.toString().length() > expectedPath.length()
							|| expectedPath.equalsIgnoreCase(existingPath.toString())) {
						logger.debug("....." + existingPath.toString());
						return existingPath;
					}
				} while (folder != null && folder.getParents() != null && folder.getParents().size() > 0);
			} catch (Exception e) {

			}
		}
		return existingPath;
	}

	/**
	 * 
	 * @param dir
	 * @return
	 */
	private static List<String> getFolderPaths(String dir) {
		String[] arrSplit = dir.split("/");
		List<String> folderList = new ArrayList<String>();
		String path = "";
		for (int i = 0; i < arrSplit.length; i++) {
			if (StringUtils.isEmpty(path)) {
				path = arrSplit[i];
			} else {
				path = path + "/" + arrSplit[i];
			}
			logger.debug("folders for creationg ...." + arrSplit[i]);
			folderList.add(path);
		}
		return folderList;
	}

	/**
	 * 
	 * @param drive
	 * @param pbFolderName
	 * @param userPath
	 * @param storagePath
	 * @return
	 */
	private static synchronized String getOrCreateZallaViaFolder(Drive drive, String pbFolderName, String userPath,
			String storagePath) {
		// Holds the class lock for the whole walk, so concurrent callers in the same JVM resolve
		// the levels one after another and do not both create the same missing folder. Each level
		// returns an empty id on failure, and a level whose parent id is empty is created with no
		// parent, which places it in the Drive root. Any exception leaves the result empty.
		String folderId = "";
		try {
			String pbFolderID = getOrCreatePBFolder(drive);
			logger.debug(userPath + "...pb folder id ... " + pbFolderID);
			String userFolderID = getOrCreateUserFolder(drive, userPath, pbFolderID);
			logger.debug(storagePath + "...userid.... " + userFolderID);
			folderId = getOrCreateUserPathFolder(drive, storagePath, userFolderID);
		} catch (Exception ex) {
			logger.debug("Error trying to get ZallaVia folder Id for Google Drive " + ex.getMessage());
		}

		return folderId;
	}

	/**
	 * 
	 * @param drive
	 * @param userName
	 * @param pbFolderId
	 * @return
	 */
	private static synchronized String getOrCreateUserFolder(Drive drive, String userName, String pbFolderId) {
		// Children listings return only ids, so each child folder's metadata is fetched to compare
		// its title with userName, ignoring case.
		String folderId = "";
		try {
			Drive.Children.List request = drive.children().list(pbFolderId)
					.setQ("mimeType='application/vnd.google-apps.folder' and trashed=false");
			do {
				ChildList children = request.execute();
				List<ChildReference> items = children.getItems();
				for (ChildReference item : items) {
					logger.debug("..getOrCreateUserFolder.." + item.getId());
					com.google.api.services.drive.model.File file = drive.files().get(item.getId()).execute();
					if (file != null && userName.equalsIgnoreCase(file.getTitle())) {
						folderId = file.getId();
						// The break only leaves the for loop; the do-while then stops because
						// folderId is no longer empty, and without a match it follows the
						// next-page token until none remains.
						break;
					}
				}
				request.setPageToken(children.getNextPageToken());
			} while (StringUtils.isEmpty(folderId) && !StringUtils.isEmpty(request.getPageToken()));
		} catch (GoogleJsonResponseException ee) {
			logger.debug("....folder does not exists ..... " + pbFolderId);
		} catch (Exception ee) {
			logger.debug("....folder does not exists ..... " + pbFolderId);
		}
		try {
			// When no matching folder was found, a new folder titled userName is created under
			// pbFolderId, or in the Drive root if that id is empty.
			if (StringUtils.isEmpty(folderId)) {
				com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
				if (!StringUtils.isEmpty(pbFolderId)) {
					body.setParents(Arrays.asList(new ParentReference().setId(pbFolderId)));
				}
				body.setTitle(userName);
				body.setMimeType("application/vnd.google-apps.folder");
				com.google.api.services.drive.model.File file = drive.files().insert(body).execute();
				folderId = file.getId();
				logger.debug("....user folder created.." + folderId);
			}
		} catch (Exception ex) {
			logger.debug("Error trying to get ZallaVia folder Id for Google Drive " + ex.getMessage());
		}

		return folderId;
	}

	/**
	 * 
	 * @param drive
	 * @param storagePath
	 * @param userFolderId
	 * @return
	 */
	private static synchronized String getOrCreateUserPathFolder(Drive drive, String storagePath, String userFolderId) {
		// Looks for a child folder whose title matches storagePath, ignoring case, and creates one
		// when none matches. Only a single page of the listing is read.
		String folderId = "";
		try {
			try {
				List<ChildReference> items = drive.children().list(userFolderId)
						.setQ("mimeType='application/vnd.google-apps.folder' and trashed=false").execute().getItems();
				for (ChildReference item : items) {
					logger.debug("...." + item.getId());
					com.google.api.services.drive.model.File file = drive.files().get(item.getId()).execute();
					if (file != null && storagePath.equalsIgnoreCase(file.getTitle())) {
						folderId = file.getId();
						break;
					}
				}
			} catch (GoogleJsonResponseException ee) {
				logger.debug("....folder does not exists ..... " + userFolderId);
			}

			if (StringUtils.isEmpty(folderId)) {
				com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
				if (!StringUtils.isEmpty(userFolderId)) {
					body.setParents(Arrays.asList(new ParentReference().setId(userFolderId)));
				}
				body.setTitle(storagePath);
				body.setMimeType("application/vnd.google-apps.folder");
				com.google.api.services.drive.model.File file = drive.files().insert(body).execute();
				folderId = file.getId();
			}
		} catch (Exception ex) {
			logger.debug("Error trying to get ZallaVia folder Id for Google Drive " + ex.getMessage());
		}

		return folderId;
	}

	/**
	 * 
	 * @param drive
	 * @return
	 */
	private static String getOrCreatePBFolder(Drive drive) {
		// Searches the whole Drive for a non-trashed folder with this exact title, keeps the first
		// result whose title matches exactly (case-sensitive), and creates the folder in the Drive
		// root if there is none. It has no lock of its own; it is reached only through
		// getOrCreateZallaViaFolder, which holds the class lock.
		String folderId = "";
		try {
			List<com.google.api.services.drive.model.File> files = drive.files().list()
					.setQ("mimeType='application/vnd.google-apps.folder' and trashed=false  and title='" + PB_FOLDER
							+ "'")
					.execute().getItems();
			for (com.google.api.services.drive.model.File file : files) {
				logger.debug(".....PB folder title...." + file.getTitle());
				if (PB_FOLDER.equals(file.getTitle())) {
					folderId = file.getId();
					logger.debug(file.getTitle() + "...folder and itemss..." + file.size());
					break;
				}
			}
			if (StringUtils.isEmpty(folderId)) {
				com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
				body.setTitle(PB_FOLDER);
				body.setMimeType("application/vnd.google-apps.folder");
				com.google.api.services.drive.model.File file = drive.files().insert(body).execute();
				folderId = file.getId();
			}
		} catch (IOException ex) {
			logger.debug("Error trying to get ZallaVia folder Id for Google Drive " + ex.getMessage());
		}

		return folderId;
	}

	/**
	 * 
	 * @param drive
	 * @param pbFolderName
	 * @return
	 */
	@SuppressWarnings("unused")
	private static String getFolderId(Drive drive, String pbFolderName) {
		String folderId = "";
		try {
			List<com.google.api.services.drive.model.File> files = drive.files().list().setQ(
					"mimeType='application/vnd.google-apps.folder' and trashed=false and title='" + pbFolderName + "'")
					.execute().getItems();
			for (com.google.api.services.drive.model.File file : files) {
				logger.debug(".....folder title...." + file.getTitle());
				if (pbFolderName.equals(file.getTitle())) {
					folderId = file.getId();
					logger.debug(file.getTitle() + "...folder and itemss..." + file.size());
					break;
				}
			}
		} catch (IOException ex) {
			logger.debug("Error trying to get ZallaVia folder Id for Google Drive " + ex.getMessage());
		}

		return folderId;
	}

	/**
	 * 
	 * @param elementParam
	 * @return
	 */
	private static PciAuthorizationTokenElement getGoogleDriveAccessToken(PciAuthorizationTokenElement elementParam) {
		// Performs a refresh_token grant with the element's client id, secret and refresh token,
		// then writes the returned access token into that same element and returns it. Callers
		// that pass pciTokenElement therefore see the new token on their original object.
		PciAuthorizationTokenElement element = elementParam;
		Client client = Client.create();
		WebResource webResource = client.resource("https://accounts.google.com/o/oauth2/token");
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("client_id", element.getClientId());
		queryParams.add("client_secret", element.getClientSecret());
		queryParams.add("refresh_token", element.getRefreshToken());
		queryParams.add("grant_type", "refresh_token");
		webResource.queryParams(queryParams);
		webResource.accept(APPLICATION_X_WWW_FORM_URLENCODED);
		webResource.type(APPLICATION_X_WWW_FORM_URLENCODED);
		String output;
		try {
			// The form fields go in the POST body; the Jersey client is destroyed in the finally
			// block even when the post throws, and that exception is not caught here.
			output = webResource.type(APPLICATION_X_WWW_FORM_URLENCODED).accept("application/xml").post(String.class,
					queryParams);
		} finally {
			client.destroy();
		}
		JSONObject json;
		String accessToken = "";
		try {
			json = new JSONObject(output);
			// A response that is not JSON, or has no access_token field, leaves the token as an
			// empty string, which is still written into the element.
			accessToken = json.get("access_token").toString();
		} catch (JSONException ex) {
			logger.trace("" + ex);
			logger.error(" ERROR fetching access token for Google drive account :" + ex.getMessage());
		}
		element.setAccessToken(accessToken);

		return element;
	}

	/**
	 * Downloads a file from Google Drive, refreshing the access token when the
	 * first attempt fails.
	 * 
	 * @param pciTokenElement
	 * @param fileNameToDownload
	 * @param isGDServiceAcctEnabled
	 * @return
	 */
	@Override
	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciTokenElement, String fileNameToDownload,
			boolean isGDServiceAcctEnabled) {
		// Resolves the file's metadata, recovering from some failures, then hands it to the
		// overload that fetches the bytes. Returns null when metadata cannot be found or any step
		// throws.
		BufferedInputStream bufferedInputStream = null;
		com.google.api.services.drive.model.File serviceFile = null;
		Drive drive = null;
		try {
			logger.debug(" file to download .....gd latest..token.... " + fileNameToDownload + "....."
					+ pciTokenElement.getUserName());
			String accessToken = pciTokenElement.getAccessToken();
			try {
				drive = getDrive(pciTokenElement.getRefreshToken(), pciTokenElement.getClientId(),
						pciTokenElement.getClientSecret());
				serviceFile = drive.files().get(fileNameToDownload).execute();
			} catch (GoogleJsonResponseException ee) {
				// On 404 the id is treated as a title fragment; every matching file's metadata is
				// fetched in turn, so the last match in the listing is the one kept.
				if (ee.getStatusCode() == 404) {
					logger.error("error 404 trying to get file... so retry .... " + ee.getMessage());
					FileList result = null;
					try {
					result = drive.files().list().setQ("title contains '" + fileNameToDownload + "'").execute();
					}catch(IOException e) {
						logger.error(".... unable to get fileusing name .... " + e.getMessage());
					}
					if (result != null) {
						for (com.google.api.services.drive.model.File file : result.getItems()) {
							System.out.println(".... " + file.getId());
							serviceFile = drive.files().get(file.getId()).execute();
						}
					}

				}
				// On 401 or 400 the token is refreshed, the client is rebuilt and the metadata
				// fetch is tried once more. The new token is persisted to the service-account
				// store or the user store depending on isGDServiceAcctEnabled.
				if (ee.getStatusCode() == 401) {
					logger.error("error 401 trying to get file... so retry .... " + ee.getMessage());
					logger.trace("" + ee);
					PciAuthorizationTokenElement element = getGoogleDriveAccessToken(pciTokenElement);
					drive = getDrive(element.getRefreshToken(), pciTokenElement.getClientId(),
							pciTokenElement.getClientSecret());
					serviceFile = drive.files().get(fileNameToDownload).execute();
					accessToken = element.getAccessToken();
					if (isGDServiceAcctEnabled) {
						utilService.updateServiceAcctPciAuthorizationToken(element);
					} else {
						utilService.updatePciAuthorizationToken(element, element.getUserName());
					}
					logger.debug("..token updated successfully....");
				}
				if (ee.getStatusCode() == 400) {
					logger.error("error 400 trying to get file... so retry .... " + ee.getMessage());
					logger.trace("" + ee);
					PciAuthorizationTokenElement element = getGoogleDriveAccessToken(pciTokenElement);
					drive = getDrive(element.getRefreshToken(), pciTokenElement.getClientId(),
							pciTokenElement.getClientSecret());
					serviceFile = drive.files().get(fileNameToDownload).execute();
					accessToken = element.getAccessToken();
					if (isGDServiceAcctEnabled) {
						utilService.updateServiceAcctPciAuthorizationToken(element);
					} else {
						utilService.updatePciAuthorizationToken(element, element.getUserName());
					}
					logger.debug("..token updated successfully....");
				}
			} catch (Exception e) {
				logger.error("error trying to get file... so retry .... " + e.getMessage());
				logger.trace("" + e);
				PciAuthorizationTokenElement element = getGoogleDriveAccessToken(pciTokenElement);
				drive = getDrive(element.getRefreshToken(), pciTokenElement.getClientId(),
						pciTokenElement.getClientSecret());
				serviceFile = drive.files().get(fileNameToDownload).execute();
				accessToken = element.getAccessToken();
				if (isGDServiceAcctEnabled) {
					utilService.updateServiceAcctPciAuthorizationToken(element);
				} else {
					utilService.updatePciAuthorizationToken(element, element.getUserName());
				}
				logger.debug("..token updated successfully....");
			}

			// pciTokenElement holds the refreshed access token when a refresh happened, because
			// the refresh writes into the same object; otherwise the caller's original access
			// token is sent.
			bufferedInputStream = downloadFileFromGD(pciTokenElement, fileNameToDownload, isGDServiceAcctEnabled,
					serviceFile);
		} catch (GoogleJsonResponseException ee) {
			if (ee.getStatusCode() == 400) {
				logger.error("...error trying to get file..... " + ee.getMessage());
			}
		} catch (IOException ee) {
				logger.error("...error trying to get file..... " + ee.getMessage());
				logger.trace("" + ee);
			
		} catch (Exception ex) {
			logger.error(" Download File failed old token..... " + ex.getMessage());
			logger.trace("" + ex);
		}

		return bufferedInputStream;
	}

	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciTokenElement,
			String fileNameToDownload, boolean isGDServiceAcctEnabled,
			com.google.api.services.drive.model.File serviceFile) {


    	// Tries up to three times and doubles the wait after each failure, 5, 10 and then 20
    	// seconds, so three failed attempts take about 35 seconds of sleeping before null is
    	// returned.
    	int maxRetries = 3;
        int retryCount = 0;
        if (serviceFile == null) {
            logger.error("No file metadata found to download: " + fileNameToDownload);
            return null;
        }
        // -1 marks the size as unknown, which turns off both size comparisons below.
        long expectedSize = serviceFile.getFileSize() != null ? serviceFile.getFileSize() : -1; // Expected size from Google Drive metadata
        long waitTime = 5000; // 5 seconds

        while (retryCount < maxRetries) {
            HttpGet get = new HttpGet(serviceFile.getDownloadUrl());
            get.addHeader("Authorization", "Bearer " + pciTokenElement.getAccessToken());

            try (CloseableHttpClient httpclient = HttpClientUtil.getSSlConnection();
                 CloseableHttpResponse response = httpclient.execute(get)) {

                HttpEntity entity = response.getEntity();
                // A missing entity counts as a failed attempt; continue leaves the try block, so
                // the client and response are closed before the next attempt.
                if (entity == null) {
                    logger.error("Empty response entity, retrying...");
                    retryCount++;
                    Thread.sleep(waitTime);
                    waitTime *= 2; // Exponential backoff
                    continue;
                }

                InputStream inputStream = entity.getContent();
                long contentLength = entity.getContentLength();  // Get expected content length

                logger.debug("Size Check | Expected: " + expectedSize + " | Content-Length: " + contentLength);

                // Validate the content length before downloading
                if (contentLength != -1 && expectedSize != -1 && expectedSize != contentLength) {
                    logger.warn("Size mismatch, retrying...");
                    retryCount++;
                    Thread.sleep(waitTime);
                    waitTime *= 2;
                    continue;
                }

                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);

                // Read file with buffering
                long totalBytesRead = 0;
                int bytesRead;
                byte[] buffer = new byte[8192];

                // The whole body is copied into memory before the response is closed, so the
                // returned stream does not depend on the HTTP connection.
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                    }

                    // Verify downloaded size again
                    if (expectedSize != -1 && totalBytesRead != expectedSize) {
                        logger.warn("WARNING: Downloaded file size (" + totalBytesRead + ") does not match expected (" + expectedSize + "), retrying...");
                        retryCount++;
                        Thread.sleep(waitTime);
                        waitTime *= 2;
                        continue;
                    }

                    logger.debug("File downloaded successfully. Size: " + totalBytesRead);
                    return new BufferedInputStream(new ByteArrayInputStream(baos.toByteArray()), BUFFER_CHUNK_SIZE);
                }

            } catch (IOException | InterruptedException e) {
                logger.error("Download failed: " + serviceFile.getDownloadUrl(), e);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                retryCount++;
                try {
                    Thread.sleep(waitTime);
                    waitTime *= 2; // Exponential backoff
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }

        logger.error("Failed to download file after " + maxRetries + " attempts: " + serviceFile.getDownloadUrl());
        return null;
	}
    

	@Override
	public boolean deleteFromGD(PciAuthorizationTokenElement pciTokenElement, String fileId, boolean isGDServiceAcctEnabled) {
		// Returns true when the delete succeeds or the file is already gone, and false otherwise.
		boolean isDeleted = false;
		logger.debug("... %%%%%%%file to delete... " + fileId + "....." + pciTokenElement.getUserName());
		Drive drive;
		try {
			drive = getDrive(pciTokenElement.getRefreshToken(), pciTokenElement.getClientId(),
							pciTokenElement.getClientSecret());
			Drive.Files.Delete delete = drive.files().delete(fileId);
			delete.execute();
			isDeleted = true;
			logger.debug("chunk successfully deleted............");
		} catch (GoogleJsonResponseException ee) {
			logger.debug("error trying to get file... so retry .... " + ee.getStatusCode() + "...");
			// 404 counts as success, since the file is no longer in the Drive; any other Drive
			// JSON error returns false without a retry.
			if (ee.getStatusCode() == 404) {
				logger.debug("File " + fileId + " not not present in GD so return true");
				isDeleted = true;
				return isDeleted;
			}
		} 
		catch (Exception ex) {
			logger.debug("error trying to get file... so retry .... " + ex.getCause() + "..." + ex.getLocalizedMessage());
			logger.trace("" + ex);
			PciAuthorizationTokenElement element = getGoogleDriveAccessToken(pciTokenElement);
			drive = getDrive(element.getRefreshToken(), pciTokenElement.getClientId(),
					pciTokenElement.getClientSecret());
			try {
				Drive.Files.Delete delete = drive.files().delete(fileId);
				delete.execute();
				logger.debug(" file deleted successfully............");
				isDeleted = true;
				if (isGDServiceAcctEnabled) {
					utilService.updateServiceAcctPciAuthorizationToken(element);
				} else {
					utilService.updatePciAuthorizationToken(element, element.getUserName());
				}
				logger.debug("..token updated successfully....");
			} catch (Exception ex2) {
				logger.error("error trying to get file... so retry .... " + ex.getMessage());
				logger.trace("" + ex);
				isDeleted = false;
			}
		}


		return isDeleted;
	}

}
