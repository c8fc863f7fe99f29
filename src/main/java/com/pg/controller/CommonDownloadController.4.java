package com.pg.controller;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.UtilService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
/*
 * API for download
 */
public class CommonDownloadController extends BaseController {

	private static Logger logger = LogManager.getLogger(CommonDownloadController.class);

	@Autowired
	private UtilService utilService;
	
	private static List<String> getExistingChildFolders(GraphServiceClient<Request> graphClient, String userId,
			String folderId) {
		List<String> childFolderName = new ArrayList<String>();

		// Request for first page of folders.
		MailFolderCollectionPage mailFolderCollectionPage = graphClient.users(userId).mailFolders(folderId)
				.childFolders().buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> mailcurrentPage = null;
		List<MailFolder> listFolderItems = new ArrayList<MailFolder>();
		// Collect the folders of every page.
		do {
			mailcurrentPage = mailFolderCollectionPage.getCurrentPage();

			listFolderItems.addAll(mailcurrentPage);
			if (mailFolderCollectionPage.getNextPage() == null) {
				break;
			}

			mailFolderCollectionPage = mailFolderCollectionPage.getNextPage().buildRequest().get();
			if (listFolderItems.size() <= 0) {
				break;
			}
			isNextPageExists = true;
		} while (isNextPageExists);

		for (MailFolder fol : listFolderItems) {
			String folderName = fol.displayName;
			logger.debug(fol.parentFolderId + "...all name... " + folderName);
			if (!folderName.contains("Contacts") && !folderName.contains("Calendar")
					&& !folderName.contains("Yammer Root") && !folderName.contains("Outbox")
					&& !folderName.contains("Journal") && !folderName.contains("Team Chat") && !folderName.contains("Files")
					&& !folderName.contains("Companies") && !folderName.contains("PersonMetadata") && !folderName.contains("Feeds")
					&& !folderName.contains("Inbound") && !folderName.contains("Outbound") && !folderName.contains("Recipient Cache") && !folderName.contains("Conversation History")) {
				childFolderName.add(fol.displayName);
			}
		}
		logger.debug(folderId + "...total folders.. " + childFolderName.size());
		MailFolder mailFolder = graphClient.users(userId).mailFolders(folderId).buildRequest().get();
		logger.debug("^^^^^^^^mail folders^^^^^^^^^" + mailFolder.displayName);
		return childFolderName;

	}

	static Map<String, String> getExistingFoldersID(GraphServiceClient<Request> graphClient, String userId) {
		UserRequestBuilder users = graphClient.users(userId);
		MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();

		// Request for first page of folders.
		MailFolderCollectionPage deltaPage = mailFolders.buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> currentPage = null;
		List<MailFolder> listItems = new ArrayList<MailFolder>();
		int i = 0;

		// Collect the folders of every page.
		do {
			currentPage = deltaPage.getCurrentPage();

			listItems.addAll(currentPage);
			if (deltaPage.getNextPage() == null) {
				break;
			}

			deltaPage = deltaPage.getNextPage().buildRequest().get();
			if (listItems.size() <= 0) {
				break;
			}
			isNextPageExists = true;
		} while (isNextPageExists);

		String rootId = getRootFolderId(userId);
		Map<String, String> folderPathMap = new HashMap<String, String>();
		Map<String, String> folderValueKeyMap = new HashMap<String, String>();
		List<MailFolder> sublistItems = new ArrayList<MailFolder>();
		listItems.forEach(fol -> {
			MailFolder folderval = mailFolders.byId(fol.parentFolderId).buildRequest().get();
			if (folderval.id.equalsIgnoreCase(rootId)) {
				folderPathMap.put(fol.displayName, fol.id);
				folderValueKeyMap.put(fol.id, fol.displayName);
			}
			if (fol.childFolderCount.intValue() > 0) {
				logger.debug(".....path...." + fol.displayName);
				addChildFolders(sublistItems, folderPathMap, folderValueKeyMap, fol, graphClient, userId);
			}
		});
		logger.debug("...total folders.. " + folderPathMap.size());
		return folderPathMap;
	}

	private static void addChildFolders(List<MailFolder> sublistItems, Map<String, String> folderPathMap,
			Map<String, String> folderValueKeyMap, MailFolder fol, GraphServiceClient<Request> graphClient,
			String userPrincId) {
		MailFolderCollectionPage mailFolderCollectionPage = graphClient.users(userPrincId).mailFolders().byId(fol.id)
				.childFolders().buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> mailcurrentPage = null;
		List<MailFolder> listFolderItems = new ArrayList<MailFolder>();
		do {
			mailcurrentPage = mailFolderCollectionPage.getCurrentPage();

			listFolderItems.addAll(mailcurrentPage);
			if (mailFolderCollectionPage.getNextPage() == null) {
				break;
			}

			mailFolderCollectionPage = mailFolderCollectionPage.getNextPage().buildRequest().get();
			if (listFolderItems.size() <= 0) {
				break;
			}
			isNextPageExists = true;
		} while (isNextPageExists);

		String existingPath = folderValueKeyMap.get(fol.id);
		if (StringUtils.isEmpty(existingPath)) {
			String folderPath = fol.displayName;
			if (!StringUtils.isEmpty(existingPath)) {
				folderPath = existingPath + "/" + fol.displayName;
			}
			logger.debug("..chi path.." + folderPath);
			folderPathMap.put(folderPath, fol.id);
			folderValueKeyMap.put(fol.id, folderPath);
		}
		for (MailFolder chfol : listFolderItems) {
			String parentPath = folderValueKeyMap.get(fol.id);
			logger.debug("...parentPAth.." + chfol.displayName + "..." + parentPath);
			String path = getPath(fol, chfol, parentPath);
			logger.debug("..childpath.. " + chfol.displayName + "..." + path);
			folderPathMap.put(path, chfol.id);
			folderValueKeyMap.put(chfol.id, path);
			if (chfol.childFolderCount.intValue() > 0) {
				addChildFolders(sublistItems, folderPathMap, folderValueKeyMap, chfol, graphClient, userPrincId);
				sublistItems.addAll(listFolderItems);
			}
		}
		sublistItems.addAll(listFolderItems);
	}
	
	public static String getRootFolderId(String userId) {
		String rootFolderId = "";
		String siteUrl = "https://graph.microsoft.com/v1.0/users/"+userId+"/mailFolders/msgfolderroot";
		try {
			Request request1 = new Request.Builder().url(siteUrl).build();
			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
			Call call1 = okHttpClient.newCall(request1);
			Response response1 = call1.execute();
			int responseCode1 = response1.code();
			System.out.println("...response code..." + responseCode1);
			String bodyStr = response1.body().string();
			System.out.println("...." + bodyStr);
			JSONObject jsonObject = new JSONObject(bodyStr);
			rootFolderId = (String) jsonObject.get("id");
		} catch (GraphServiceException e) {
			if (e.getResponseCode() == 429) {
				logger.error(" ...inside GraphServiceException and 429 case... ");
				try {
					Thread.sleep(2 * 60 * 1000L);
				} catch (InterruptedException e1) {
				}

				boolean success = true;
				do {
					try {
						Request request1 = new Request.Builder().url(siteUrl).build();
						OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
						Call call1 = okHttpClient.newCall(request1);
						Response response1 = call1.execute();
						int responseCode1 = response1.code();
						System.out.println("...response code..." + responseCode1);
						String bodyStr = response1.body().string();
						System.out.println("...." + bodyStr);
						JSONObject jsonObject = new JSONObject(bodyStr);
						rootFolderId = (String) jsonObject.get("id");
						success = false;
					} catch (GraphServiceException ew) {
						if (ew.getResponseCode() == 429) {
							success = true;
							try {
								Thread.sleep(2 * 60 * 1000L);
							} catch (InterruptedException e1) {
							}
						}
					} catch (Exception eee) {
						logger.error("...error trying to get ee..." + eee.getMessage());
					}
				} while (success);
				logger.error("GraphServiceException....", e);
			}

		} catch (Exception e) {
			logger.error("graph exception to delete:", e);
		}
		return rootFolderId;
	}

	private static String getPath(MailFolder fol, MailFolder chfol, String parentPath) {
		String path = fol.displayName + "/" + chfol.displayName;
		if (!StringUtils.isEmpty(parentPath))
			path = parentPath + "/" + chfol.displayName;
		return path;
	}

	private static List<String> getParentMailFolders(GraphServiceClient<Request> graphClient, String userId) {
		Set<String> parentPaths = new HashSet<>();
		MailFolderCollectionPage mailFolderPage = graphClient.users(userId).mailFolders().buildRequest()
				.select("id,displayName,parentFolderId").get();

		while (mailFolderPage != null) {
			List<MailFolder> mailFolders = mailFolderPage.getCurrentPage();

			for (MailFolder folder : mailFolders) {
				parentPaths.add(folder.displayName);
			}

			MailFolderCollectionRequestBuilder nextPageRequestBuilder = mailFolderPage.getNextPage();
			mailFolderPage = nextPageRequestBuilder != null ? nextPageRequestBuilder.buildRequest().get() : null;
		}

		// List of specific folder names that need to be ignored in listing
		List<String> foldersToCheck = Arrays.asList("Contacts", "Calendar", "Yammer Root", "Outbox", "Journal", "Team Chat", "Files",
				"Companies", "PersonMetadata", "Feeds", "Inbound", "Outbound", "Recipient Cache", "Conversation History");

		List<String> folderNames = parentPaths.stream()
				.filter(folderName -> foldersToCheck.stream().noneMatch(folderName::contains))
				.collect(Collectors.toList());

		logger.debug("...total folders.. " + folderNames.size());

		Collections.sort(folderNames);
		for (String entry : folderNames) {
			logger.debug("...all paths....." + entry);
		}

		return folderNames;
	}
	
	/*
	 * API for get One Drive Folder For DeviceUUID
	 */
	@RequestMapping(value = { "versions/{versionNumber}/clouds/{cloudName}/onedrive/folders/{deviceUUID}" }, method = RequestMethod.GET)
	public ModelAndView getOneDriveFolders(@PathVariable("cloudName") String cloudNamePath,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");

		String folderpath = request.getHeader("folderpath");
		logger.debug(folderpath
				+ " head calling versions/{versionNumber}/clouds/{cloudName}/onedrive/folders/{deviceUUID}...  to get child folders of "
				+ deviceUUID);
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");

			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return null;
			}

			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			GraphServiceClient<Request> graphClient = Graph.getInstance().getGraphClient();
			
			User user = utilService.getUserInfoByName(cloudId, device.getUserName());
			String emailId = user.getEmailId();
			
			List<String> folders = getFoldersForOneDrivePath(cloudId, emailId, folderpath, graphClient);
			
			modelAndView.addObject(folders);
			response.setStatus(200);
			return modelAndView;

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("...unable to get folders...." + e.getMessage());
			response.setStatus(500);
			return null;
		}
	}
	
	
	/*
	 * API for get Site Folders For DeviceUUID
	 */
	@RequestMapping(value = { "versions/{versionNumber}/clouds/{cloudName}/site/folders/{deviceUUID}" }, method = RequestMethod.GET)
	public ModelAndView getSiteFolders(@PathVariable("cloudName") String cloudNamePath,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		String folderpath = request.getHeader("folderpath");
		logger.debug(folderpath
				+ " head calling versions/{versionNumber}/clouds/{cloudName}/site/folders/{deviceUUID}...  to get child folders of "
				+ deviceUUID);
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return null;
			}
			User user = null;
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				String deviceName = decodeBase64UTFString(deviceUUID);
				logger.debug("...device name check...." + deviceName);
				if (!StringUtils.isEmpty(deviceName)) {
					user = utilService.getUserSite(cloudId, deviceName);
				}
			}
			if (device == null && user == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			GraphServiceClient<Request> graphClient = Graph.getInstance().getGraphClient();
			
			if (user == null)
				user = utilService.getUserInfoByName(cloudId, device.getUserName());
			String siteId = user.getSiteId();
			logger.debug("...calling siteId...." + user.getSiteId());

			List<String> folders = new ArrayList<String>();

			List<String> listIds = new ArrayList<String>();
			Map<String, String> listMap = new HashMap<String, String>();
			String listId = "";
			String listName = "";
			try {
				logger.debug(cloud.getGraphApiEnabled() + "... before site..." + siteId);
				ListCollectionPage listCollectionPage = Graph.getInstance().getGraphClient().sites(siteId).lists()
						.buildRequest().get();
				List<com.microsoft.graph.models.List> currentListPageVal = null;
				ListCollectionRequestBuilder nextListPage = listCollectionPage.getNextPage();
				do {
					currentListPageVal = listCollectionPage.getCurrentPage();

					for (com.microsoft.graph.models.List list : listCollectionPage.getCurrentPage()) {

						if (!"documentLibrary".equals(list.list.template)) {
							continue;
						}
						listIds.add(list.id);
						listMap.put(list.id, list.name);
						logger.debug(list.name + "....list.." + list.displayName + ".." + list.id);

						if (!StringUtils.isEmpty(folderpath)) {
							if (folderpath.startsWith("/" + list.name) || folderpath.startsWith(list.name)) {
								listId = list.id;
								listName = "/" + list.name;
							}
						} else {
							folders.add(list.name);
						}

					}

					nextListPage = listCollectionPage.getNextPage();
					if (nextListPage != null) {
						listCollectionPage = nextListPage.buildRequest().get();
					}

				} while (currentListPageVal.size() > 0 && nextListPage != null && listCollectionPage != null
						&& nextListPage != null);

			} catch (Exception e) {
				e.printStackTrace();
				logger.debug("..error..." + e.getMessage());
			}
			if (!StringUtils.isEmpty(folderpath))
				folders = getFoldersForSitePathLatest(cloudId, siteId, listId, folderpath, graphClient, listName);
			
			modelAndView.addObject(folders);
			response.setStatus(200);
			return modelAndView;

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("...unable to get folders...." + e.getMessage());
			response.setStatus(500);
			return null;
		}
	}

	/*
	 * API to get folders for OneDrive
	 */
	@Deprecated
	@RequestMapping(value = { "versions/{versionNumber}/clouds/{cloudName}/onedrive/folders" }, method = RequestMethod.GET)
	public ModelAndView getOneDriveFoldersForUserName(@PathVariable("cloudName") String cloudNamePath,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");

		String folderpath = request.getHeader("folderpath");
		String userName = decodeBase64UTFString(request.getHeader("userName"));
		String c2cRestore = request.getHeader("c2cRestore");
		boolean c2cRestoreBool = false;
		if (!StringUtils.isEmpty(request.getHeader("folderpath")))
			folderpath = decodeBase64UTFString(request.getHeader("folderpath"));
		if (!StringUtils.isEmpty(c2cRestore) && "true".equalsIgnoreCase(c2cRestore)) {
			c2cRestoreBool = true;
		}
		logger.debug(folderpath
				+ " head calling versions/{versionNumber}/clouds/{cloudName}/onedrive/folders...  to get child folders of "
				+ userName);
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();

			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return null;
			}

			GraphServiceClient<Request> graphClient = null;
			if (cloud.getGraphApiEnabled() == 1) {
				if (c2cRestoreBool)
					graphClient = OneDriveUtil.getC2CGraphClient();
				else
					graphClient = Graph.getInstance().getGraphClient();
			}
			User user = utilService.getUserInfoByName(cloudId, userName);
			String emailId = user.getEmailId();
			
			List<String> folders = getFoldersForOneDrivePath(cloudId, emailId, folderpath, graphClient);
			
			modelAndView.addObject(folders);
			response.setStatus(200);
			return modelAndView;

		} catch (Exception e) {
			logger.error("...unable to get folders....", e);
			response.setStatus(500);
			return null;
		}
	}

}
