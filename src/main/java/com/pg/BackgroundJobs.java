package com.pg;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

import com.pg.dao.BackupFileDao;
import com.pg.helper.utils.MemoryStore;
import com.pg.listener.InitiateSettings;
import com.pg.service.ComponentSettingService;
import com.pg.service.DownloadService;
import com.pg.service.JobConfigService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.cloudbackup.OfficeRestoreService;
import com.zallavia.cloudbackup.StorageService;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;

/**
 * What nothing else starts: the settings from the database (InitiateSettings), the "isTomcatRunning"
 * flag the loops and uploads read (true while the program runs, false from shutdown on), and the two
 * enum services, given their collaborators (Spring injects no enum constant) and run on threads of their
 * own. gateway.background-jobs.enabled=false leaves the two loops unstarted (tests).
 */
@Component
public class BackgroundJobs implements SmartLifecycle {

	private static final Logger logger = LogManager.getLogger(BackgroundJobs.class);
	private static final String IS_TOMCAT_RUNNING = "isTomcatRunning";

	@Autowired
	private InitiateSettings initiateSettings;
	@Autowired
	private UtilService utilService;
	@Autowired
	private CloudBackupStorageBridge cloudBackupStorageBridge;
	@Autowired
	private ComponentSettingService componentSettingService;
	@Autowired
	private JobConfigService jobConfigService;
	@Autowired
	private SyncDownloadService syncDownloadService;
	@Autowired
	private DownloadService downloadService;
	@Autowired
	private BackupFileDao backupFileDao;
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	@Autowired
	private AutowireCapableBeanFactory beanFactory;

	@Value("${gateway.background-jobs.enabled:true}")
	private boolean loopsEnabled;

	private volatile boolean running;

	@Override
	public void start() {
		initiateSettings.initiateComponentProperty();
		MemoryStore.add(IS_TOMCAT_RUNNING, Boolean.TRUE);
		beanFactory.autowireBean(OfficeRestoreService.GETINST);
		beanFactory.autowireBean(StorageService.GETINST);
		OfficeRestoreService.GETINST.initialize(cloudBackupStorageBridge, utilService, syncDownloadService,
				downloadService, backupFileDao, externalStorageBackupFileDao);
		StorageService.GETINST.initialize(cloudBackupStorageBridge, utilService, componentSettingService,
				jobConfigService);
		running = true;
		if (loopsEnabled) {
			startLoops();
		}
	}

	/** Runs each enum service's loop on a daemon thread of its own. */
	private void startLoops() {
		startDaemon("office-restore-service", OfficeRestoreService.GETINST::run);
		startDaemon("storage-service", StorageService.GETINST::run);
	}

	private static void startDaemon(String name, Runnable loop) {
		Thread thread = new Thread(loop, name);
		thread.setDaemon(true);
		thread.start();
		logger.info(name + " started");
	}

	@Override
	public void stop() {
		MemoryStore.add(IS_TOMCAT_RUNNING, Boolean.FALSE);
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}
}
