package com.pg.controller;

import com.zallavia.pcbd.domain.Cloud;
import com.pg.service.BackupService;
import com.pg.service.ChunkableUploadService;
import com.pg.service.ComponentSettingService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class UploadController extends BaseController {

	private static final String IS_TOMCAT_RUNNING = "isTomcatRunning";
	public static final String HYPHEN_BOTH = "-Both";
	private static Logger logger = LogManager.getLogger(UploadController.class);

	@Autowired
	private UploadService uploadService;

	@Autowired
	private ChunkableUploadService chunkableUploadService;

	@Autowired
	private BackupService backupService;

	@Autowired
	private UtilService utilService;

	@Autowired
	private ComponentSettingService componentSettingService;

	private static final String USER_STORAGE_LIMIT_REACHED = " User Storage limit reached ..... ";

	private static final String DIRECT_CALL_STORAGE_LIMIT1 = " direct call .... storage limit .......";

	private static final String UPLOAD_COUNT = "uploadCount";

	private static final String DEVICEUUID_MAP_IN_MEMSTORE = "deviceUUIDMapInMemstore";

	private static final String HYPHEN_FULL = "-FULL";

	public static final String FILE_NOT_EXISTS = "File Not exists";

	private static final String HYPHEN_INCRE = "-INCRE";

	private static final String JOB_ID = "JobId";

	private static final String CHUNK = "chunk";

	private static final String UNABLE_TO_DELETE = " unable to delete ... ";

	private static final String PG_OVERLOAD_LIMIT_REACHED = " PG OVERLOAD limit reached ..... ";

	private static final String MSP_ENVIRONMENT_ENABLED = "MSP Environment Enabled";

	private static final String ALREADY_EXISTS = "ALREADY_EXISTS";

	private static final String BATCH_ID_LOG = "##batch id >>>>";

	private static final String IS_A_CHUNK_FILE = "isAChunkFile";

	private static final String PARACLOUD_CLOUD = "/paracloud/cloud/";

	private static final String BACKUP_ID = "backupId";

	private static final String FALSE = "false";

	private static final String IS_NORMAL_FILE = "isNormalFile";

	private static final String STOPPED_BACKUP_ERROR_CODE = "1207";

	private static final String STOPPED_BACKUP_ADMIN_ERROR_CODE = "1209";

	private static final String PAUSED_BACKUP_ERROR_CODE = "1992";

	private static final String PAUSED_BACKUP_ADMIN_ERROR_CODE = "1208";

	private TimerTask contentChunkWatchTask = null;

	private Timer contentChunkWatchTimer = null;

	private static final String AV_SCAN_ENABLED = "AV Scan Enabled";

	private static final int FILE_SIZE_4GB = 4000;

	static final String lineSeparator = System.getProperty("line.separator");

	private ExecutorService executor = null;

	private Timer systrayTimer = null;

	private Cloud cloud = null;

	/**
	 * For upload API calls where the cloud name is present in the url. Checks
	 * the auth token headers before uploading. Eg:
	 * POST /versions/{versionNumber}/cloud/{cloudName}/upload/files/all
	 * 
	 * @param request
	 * @param httpResponse
	 */
	@RequestMapping(value = "/versions/{versionNumber}/cloud/{cloudName}/upload/files/all", method = RequestMethod.POST)
	public void uploadMultiPartFilesNew(final HttpServletRequest request,
			final HttpServletResponse httpResponse) {

		Cloud cloud = utilService.getCloud(1);
		final int cloudId = cloud.getCloudId();
		final String cloudName = cloud.getCloudName();
		final String token = request.getHeader("token");
		final String userName = request.getHeader("userName");
		final String azrToken = request.getHeader("azuretToken");

		if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName,
				azrToken)) {
			return;
		}
		// Actual upload call
		upload(request, httpResponse, cloud, cloudId);
	}

	/**
	 * For upload API calls where the cloud name not present in the url. Eg:
	 * POST /upload/files/all
	 * 
	 * @param request
	 * @param httpResponse
	 */
	@RequestMapping(value = "/upload/files/all", method = RequestMethod.POST)
	public void uploadMultiPartFiles(HttpServletRequest request,
			HttpServletResponse httpResponse) {

		Cloud cloud = utilService.getCloud(1);
		int cloudId = cloud.getCloudId();
		upload(request, httpResponse, cloud, cloudId);
	}
}
