package com.pg.controller;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class UploadController extends BaseController {

	private static Logger logger = LogManager.getLogger(UploadController.class);

	@Autowired
	private UploadService uploadService;

	@Autowired
	private UtilService utilService;

	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/checkODBFolders", method = RequestMethod.POST)
	public void checkODBFolders(@PathVariable("cloudName") String cloudName1,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug(".....$$$$$$$$$$........Called new api checkODBFolders");
		try {
			File tempFilePath = new File("/zallavia/reports/odbCheck.log");
			if (tempFilePath.exists()) {
				tempFilePath.delete();
			}
			tempFilePath.createNewFile();

			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			boolean isAuthenticated = getAuthToken(cloudName, cloudId, token,
					response, userName, azrToken);
			if (!isAuthenticated) {
				return;
			}

			StringBuilder checkOdbFolders = uploadService.checkOdbFolders(
					cloud, new StringBuilder());
			logger.debug("Final..." + checkOdbFolders);

			if (StringUtils.isEmpty(checkOdbFolders.toString())) {
				checkOdbFolders = new StringBuilder("No counterfeit found");
			}
			appendStrToFile(tempFilePath.getAbsolutePath(),
					checkOdbFolders.toString());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}
	}

	public static void appendStrToFile(String fileName, String text) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName,
					true));
			out.write(text);
			out.close();
		} catch (IOException e) {
			logger.error("Exception :", e.getMessage());
		}
	}

	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/updateProperties", method = RequestMethod.POST)
	public void updateProperties(@PathVariable("cloudName") String cloudName1,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug(".....$$$$$$$$$$........Called new api updateProperties");
		try {

			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			boolean isAuthenticated = getAuthToken(cloudName, cloudId, token,
					response, userName, azrToken);
			if (!isAuthenticated) {
				return;
			}


			logger.debug("...existing pgoverload limit value.... "
					+ PCHelperConstant.getPGOverloadLimit());
			utilService.initiateCloudProperties(1);
			logger.debug("...modified pgoverload limit value.... "
					+ PCHelperConstant.getPGOverloadLimit());
			MemoryStore.delete("threadsCountModified");
			MemoryStore.add("threadsCountModified", Long.valueOf(System.currentTimeMillis()));
			response.setStatus(200);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception :", e);
			response.setStatus(500);
		}
	}

	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null) {
				if ("ODB Enabled".equalsIgnoreCase(license.getName())) {
					isODBEnabled = true;
					break;
				}
			}
		}
		return isODBEnabled;
	}


	private static String getMd5FromFileName(String fileName, int occurance) {

		String md5 = "";

		if (occurance == 1 && !(fileName.startsWith("part"))) {
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		} else if (occurance == 1 && fileName.startsWith("part")) {
			md5 = fileName.substring(fileName.lastIndexOf('.') + 1);

		} else if (occurance == 0) {
			md5 = fileName;
		} else if (occurance > 1) {
			md5 = fileName.substring(fileName.indexOf('.') + 1,
					fileName.lastIndexOf('.'));
		}

		if (StringUtils.isNotEmpty(md5) && md5.contains("_")) {
			md5 = md5.substring(0, md5.lastIndexOf("_"));
		}

		return md5;
	}

	private File getAvgEntropy(List<String> entropyOp, String fileName) {

		List<List<String>> entropyList = new ArrayList<>();
		for (String entropy : entropyOp) {
			List<String> entropy1 = Arrays.<String> asList(entropy
					.split("\\s*,\\s*"));
			entropyList.add(entropy1);
		}
		float c1 = 0f, c2 = 0f, c3 = 0f, c4 = 0f, c5 = 0f, c6 = 0f, c7 = 0f;
		for (List<String> ep : entropyList) {

			c1 = (getFloatValue(ep.get(0)) + c1);
			c2 = (getFloatValue(ep.get(1)) + c2);
			c3 = (getFloatValue(ep.get(2)) + c3);
			c4 = (getFloatValue(ep.get(3)) + c4);
			c5 = (getFloatValue(ep.get(4)) + c5);
			c6 = (getFloatValue(ep.get(5)) + c6);
			c7 = (getFloatValue(ep.get(6)) + c7);
		}
		c1 = c1 / entropyList.size();
		c2 = c2 / entropyList.size();
		c3 = c3 / entropyList.size();
		c4 = c4 / entropyList.size();
		c5 = c5 / entropyList.size();
		c6 = c6 / entropyList.size();
		c7 = c7 / entropyList.size();
		List<String> finalEP = new ArrayList<>();
		finalEP.add(String.valueOf(c1));
		finalEP.add(String.valueOf(c2));
		finalEP.add(String.valueOf(c3));
		finalEP.add(String.valueOf(c4));
		finalEP.add(String.valueOf(c5));
		finalEP.add(String.valueOf(c6));
		finalEP.add(String.valueOf(c7));

		String string = String.join(", ", finalEP);

		File file = new File(
				"/zallavia/RWdetection/source_oct/inputFile.txt");

		writeUsingFileWriter(string, file, fileName);

		return file;

	}

	private float getFloatValue(String value) {
		try {
			return Float.valueOf(value);
		} catch (Exception e) {
			logger.error("error to getFloatValue....", e);
			return 0f;
		}

	}

	public List<String> validateRwDetection1(List<String> entropyOp,
			String inputFile, String exePath) {
		try {
			long begin = System.currentTimeMillis();
			File file = new File(inputFile);
			logger.debug("file.length() is" + file.getAbsolutePath()
					+ file.exists());

			List<String> command = new ArrayList<>();
			command.add(exePath);
			command.add("-t");
			command.add(file.getAbsolutePath());
			ProcessBuilder pb = new ProcessBuilder(command);

			try {
				Process process = pb.start();

				try (BufferedReader in = new BufferedReader(
						new InputStreamReader(process.getInputStream()));) {
					BufferedReader error = new BufferedReader(
							new InputStreamReader(process.getErrorStream()));
					String line;
					while ((line = error.readLine()) != null) {
						logger.debug(".......entropy........" + line);
						if (!line.startsWith("0,File-bytes,Entropy")) {
							entropyOp.add(line);
						}
					}
					while ((line = in.readLine()) != null) {
						logger.debug("......entropy..33......" + line);
						if (!line.startsWith("0,File-bytes,Entropy")) {
							entropyOp.add(line);
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				logger.debug(e.getMessage());
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e.getMessage());
		}
		return entropyOp;
	}

	private static void writeUsingFileWriter(String data, File file,
			String fileName) {
		FileWriter fr = null;
		try {
			fr = new FileWriter(file);
			fr.write(fileName + "::");
			fr.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@RequestMapping(value = "/healthcheck/", method = RequestMethod.GET)
	public void pingCloudNew(HttpServletRequest request,
			HttpServletResponse response) {

		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		boolean isAuthenticated = getAuthToken(cloudName, cloudId, token,
				response, userName, azrToken);
		if (!isAuthenticated) {
			return;
		}

		logger.debug("Entering uploadController healthcheck...");
		try {
			long count = utilService.countOfPresentUsers(1, "Dummy");
			logger.debug(".....count........" + count);
			response.setStatus(200);
		} catch (Exception e) {
			logger.trace("EXCEPTION" + e);
			logger.error("error in healthcheck ...", e);
			response.setStatus(500);
		}
	}

	private boolean isLicenseEnabled(Cloud cl, String licenseName) {
		boolean isLicenseScanEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails == null) {
					continue;
				}
				if (!StringUtils.isEmpty(cloudPluginDetails.getName())
						&& licenseName.equalsIgnoreCase(cloudPluginDetails
								.getName())) {
					isLicenseScanEnabled = true;
					break;
				}
			}
		}
		logger.debug(licenseName + isLicenseScanEnabled);
		return isLicenseScanEnabled;
	}

	private void getallCloudsPeriodically() {
		if (systrayTimer != null)
			systrayTimer.cancel();

		systrayTimer = new Timer();
		systrayTimer.schedule(new SystrayNotificationTask(), 500L, 2 * 1000L);
	}

	public class SystrayNotificationTask extends TimerTask {

		@Override
		public void run() {

			try {
				logger.debug("@PVN Getting cloud details....");
				cloud = utilService.getCloud(1);
				logger.debug("@PVN After cloud details...." + cloud);
			} catch (Exception ex) {
				logger.error("Error in getting the cloud details.....", ex);
			}

		}
	};

	@RequestMapping(value = "/save/serverLogs/", method = RequestMethod.POST)
	public void saveServerLogs(HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("Entering saveServerLogs ..... ");

		try {



			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			boolean isAuthenticated = getAuthToken(cloudName, cloudId, token,
					response, userName, azrToken);
			if (!isAuthenticated) {
				return;
			}

			String id = request.getHeader("id");
			uploadService.uploadServerLogsToCloud(cloud, id);
			response.setStatus(200);

		} catch (Exception exception) {
			logger.debug("exception trying to saveServerLogs ... ", exception);
			response.setStatus(500);
		}
		logger.debug("end of saveODBFolderInfo ..... ");
	}

	@Override
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

	private Timer systrayTimer = null;	
	private Cloud cloud = null;
}
