/*
 * Builds by hand the beans whose classes take their collaborators through setters, and copies
 * settings into static holders. Spring resolves each @Bean method's parameters from the context,
 * the method wires them in, and the finished object becomes the bean. The two @Autowired methods
 * run once, when this configuration object itself is injected. One writes static fields of
 * OneDriveUtil and PCHelperConstant. The other fills the UtilServiceImpl bean that already exists
 * with its DAOs and template. View resolution is handed to one resolver that answers every view
 * name with the same JSON view.
 */
package com.pg;

import java.util.Locale;

import org.springframework.beans.DirectFieldAccessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

import com.pg.dao.BackupFileDao;
import com.pg.dao.BackupLogsDao;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.listener.InitiateSettings;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.ComponentSettingService;
import com.pg.service.JobConfigService;
import com.pg.service.UtilService;
import com.pg.service.impl.GoogleDriveServiceImpl;
import com.pg.service.impl.GraphUploadServiceImpl;
import com.pg.service.impl.LocalFileSystemServiceImpl;
import com.pg.service.impl.Office365UploadServiceImpl;
import com.pg.service.impl.UtilServiceImpl;
import com.pg.sync.service.impl.SyncCloudUploadServiceImpl;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.dao.BlobFuseDao;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.dao.DailyUserBackupOverviewDao;
import com.zallavia.pcbd.dao.DeleteExternalStorageDao;
import com.zallavia.pcbd.dao.DeletedUserDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.dao.NetworkThrottlingDao;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.dao.SharedFileImageDao;
import com.zallavia.pcbd.dao.SyncPolicyDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;

/**
 * Joins the classes that take their collaborators by plain setters (and one field with no injection path)
 * to the Spring beans, and declares the view that renders every ModelAndView as JSON.
 */
@Configuration
public class GatewayConfiguration {

	/**
	 * One MappingJackson2JsonView, created once and shared by every request that the resolver
	 * below serves; it writes the model attributes as the JSON response body.
	 */
	@Bean
	public View jsonview() {
		return new MappingJackson2JsonView();
	}

	/** Handlers return "jsonview" or no view name at all: both render the model as JSON. */
	@Bean
	public ViewResolver jsonViewResolver(View jsonview) {
		// The resolver holds this single view, so any change to the JSON output belongs on the
		// view bean, not on the resolver.
		return new JsonViewResolver(jsonview);
	}

	/**
	 * All three services are set before the bean is returned. BackgroundJobs calls
	 * initiateComponentProperty on it in its lifecycle start, which comes after the context has
	 * created its singletons, so the services are in place by then.
	 */
	@Bean
	public InitiateSettings initiateSettings(ComponentSettingService componentSettingService,
			JobConfigService jobConfigService, UtilService utilService) {
		InitiateSettings settings = new InitiateSettings();
		settings.setComponentSettingService(componentSettingService);
		settings.setJobConfigService(jobConfigService);
		settings.setUtilService(utilService);
		return settings;
	}

	/**
	 * Only the Office365Dao is given here; no other collaborator of GoogleDriveServiceImpl is set
	 * in this method.
	 */
	@Bean
	public GoogleDriveServiceImpl googleDriveService(Office365Dao office365Dao) {
		GoogleDriveServiceImpl service = new GoogleDriveServiceImpl();
		service.setOffice365Dao(office365Dao);
		return service;
	}

	/**
	 * Gets the same FileDao and Office365Dao beans as office365UploadService below, though the two
	 * services are separate instances.
	 */
	@Bean
	public GraphUploadServiceImpl graphUploadService(FileDao fileDao, Office365Dao office365Dao) {
		GraphUploadServiceImpl service = new GraphUploadServiceImpl();
		service.setFileDao(fileDao);
		service.setOffice365Dao(office365Dao);
		return service;
	}

	/**
	 * Wired exactly like graphUploadService: the file DAO first, then the Office 365 DAO.
	 */
	@Bean
	public Office365UploadServiceImpl office365UploadService(FileDao fileDao, Office365Dao office365Dao) {
		Office365UploadServiceImpl service = new Office365UploadServiceImpl();
		service.setFileDao(fileDao);
		service.setOffice365Dao(office365Dao);
		return service;
	}

	/**
	 * Created with no collaborators set here.
	 */
	@Bean
	public LocalFileSystemServiceImpl localFileSystemService() {
		return new LocalFileSystemServiceImpl();
	}

	/**
	 * The file, external-storage backup-file and file-revision DAOs are all set before the bean is
	 * handed out.
	 */
	@Bean
	public SyncCloudUploadServiceImpl syncCloudUploadService(FileDao fileDao,
			ExternalStorageBackupFileDao externalStorageBackupFileDao, FileRevisionDao fileRevisionDao) {
		SyncCloudUploadServiceImpl service = new SyncCloudUploadServiceImpl();
		service.setFileDao(fileDao);
		service.setExternalStorageBackupFileDao(externalStorageBackupFileDao);
		service.setFileRevisionDao(fileRevisionDao);
		return service;
	}

	/**
	 * Runs once, while this configuration is being injected. The values land in static fields, so
	 * code that reads OneDriveUtil or PCHelperConstant before this call sees them unset.
	 * clamav.host and clamav.port have no default: a missing property stops startup, and a port
	 * that is not an integer fails the int conversion.
	 */
	@Autowired
	public void wireSettings(BackupOverViewDao backupOverViewDao, @Value("${clamav.host}") String clamAvHost,
			@Value("${clamav.port}") int clamAvPort) {
		OneDriveUtil.setBackupOverViewDao(backupOverViewDao);
		PCHelperConstant.setClamAvHost(clamAvHost);
		PCHelperConstant.setClamAvPort(clamAvPort);
	}

	/**
	 * Takes the UtilServiceImpl bean already in the context and sets its collaborators afterwards,
	 * so code that uses it before this method has run finds them unset. Each parameter is resolved
	 * from the context, so every DAO type listed needs a matching bean.
	 */
	@Autowired
	public void wireUtilService(UtilServiceImpl utilService, MongoTemplate mongoTemplate, UtilDao utilDao,
			ComponentDao componentDao, Office365Dao office365Dao, DailyUserBackupOverviewDao dailyUserBackupOverviewDao,
			UserSyncOverViewDao userSyncOverViewDao, BackupLogsDao backupLogsDao, FileRevisionDao fileRevisionDao,
			BackupFileDao backupFileDao, SearchIndexDao searchIndexDao,
			ExternalStorageBackupFileDao externalStorageBackupFileDao, BackUpImageDao backUpImageDao,
			BackupPolicyDao backupPolicyDao, CloudDao cloudDao, UserDao userDao, DeviceDao deviceDao, FileDao fileDao,
			MSUtilDao msUtilDao, NetworkThrottlingDao networkThrottlingDao,
			PciAuthorizationTokensDao pciAuthorizationTokensDao, BlackListUserDao blackListUserDao,
			SharedFileImageDao sharedFileImageDao, SyncPolicyDao syncPolicyDao,
			DeleteExternalStorageDao deleteExternalStorageDao, DeletedUserDao deletedUserDao, BlobFuseDao blobFuseDao) {
		// The template is written straight into the field named blukrypytMongoTemplate, bypassing
		// any setter and private access. If that field is renamed, DirectFieldAccessor throws here
		// and startup fails.
		new DirectFieldAccessor(utilService).setPropertyValue("blukrypytMongoTemplate", mongoTemplate);
		utilService.setComponentDao(componentDao);
		utilService.setOffice365Dao(office365Dao);
		utilService.setDailyUserBackupOverviewDao(dailyUserBackupOverviewDao);
		utilService.setUserSyncOverViewDao(userSyncOverViewDao);
		utilService.setBackupLogsDao(backupLogsDao);
		utilService.setFileRevisionDao(fileRevisionDao);
		utilService.setUtilDao(utilDao);
		utilService.setBackupFileDao(backupFileDao);
		utilService.setSearchIndexDao(searchIndexDao);
		utilService.setExternalStorageBackupFileDao(externalStorageBackupFileDao);
		utilService.setBackUpImageDao(backUpImageDao);
		utilService.setBackupPolicyDao(backupPolicyDao);
		utilService.setCloudDao(cloudDao);
		utilService.setUserDao(userDao);
		utilService.setDeviceDao(deviceDao);
		utilService.setFileDao(fileDao);
		utilService.setMsUtilDao(msUtilDao);
		utilService.setNetworkThrottlingDao(networkThrottlingDao);
		utilService.setPciAuthorizationTokensDao(pciAuthorizationTokensDao);
		utilService.setBlackListUserDao(blackListUserDao);
		utilService.setSharedFileImageDao(sharedFileImageDao);
		utilService.setSyncPolicyDao(syncPolicyDao);
		utilService.setDeleteExternalStorageDao(deleteExternalStorageDao);
		utilService.setDeletedUserDao(deletedUserDao);
		utilService.setBlobFuseDao(blobFuseDao);
	}

	/**
	 * Ignores the view name and the locale and answers with the one view. With HIGHEST_PRECEDENCE
	 * it is asked before any other resolver, and since it returns the injected view rather than
	 * null, resolvers ordered after it are not reached.
	 */
	private static final class JsonViewResolver implements ViewResolver, Ordered {
		private final View view;

		private JsonViewResolver(View view) {
			this.view = view;
		}

		@Override
		public View resolveViewName(String viewName, Locale locale) {
			// Any name gives the same view, so "jsonview", "home" and a generated default name all
			// render the model as JSON.
			return view;
		}

		@Override
		public int getOrder() {
			return Ordered.HIGHEST_PRECEDENCE;
		}
	}
}
