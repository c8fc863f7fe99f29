/*
 * Loads this component's runtime settings once and publishes them as static values on
 * PCHelperConstant, which the rest of the program reads as shared global state. The component name
 * comes from a classpath properties file. The component record, cloud property element, two
 * app-setting records and a job config then come from the services, each looked up with the fixed
 * argument 1. componentSettingService and jobConfigService must be set through their setters, and
 * utilService injected or set, before initiateComponentProperty is called. Any uncaught failure
 * stops the remaining assignments, and values already published stay in place.
 */
package com.pg.listener;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.C2CAppSettings;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ComponentSettingService;
import com.pg.service.JobConfigService;
import com.pg.service.UtilService;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Holds the three services it reads from. None of them is checked for null, so each must be
 * present before the load runs.
 */
public class InitiateSettings {
  private static Logger logger = LogManager.getLogger(InitiateSettings.class);

  private ComponentSettingService componentSettingService;

  private JobConfigService jobConfigService;

  /**
   * Only this service carries field injection; the other two rely solely on their setters being
   * called by whoever builds this object.
   */
  @Autowired
  private UtilService utilService;

  /**
   * @return the componentSettingService
   */
  public ComponentSettingService getComponentSettingService() {
    return componentSettingService;
  }

  /**
   * @param componentSettingService the componentSettingService to set
   */
  public void setComponentSettingService(ComponentSettingService componentSettingService) {
    this.componentSettingService = componentSettingService;
  }

  /**
   * @param jobConfigService the jobConfigService to set
   */
  public void setJobConfigService(JobConfigService jobConfigService) {
    this.jobConfigService = jobConfigService;
  }

  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  /**
   * Public entry point that runs the whole database-backed load. It never throws, because
   * initiatePropertiesFromDB catches every exception itself.
   */
  public void initiateComponentProperty() {
    initiatePropertiesFromDB();
  }

  /**
   * Reads the component name from the classpath properties file and loads the
   * component, cloud and app settings from the database
   */
  private void initiatePropertiesFromDB() {
    logger.debug("Inside InitiateSettings");
    Properties props = null;
    try {
      // If the file is not on the classpath, loadProperties throws and the outer catch logs it, so
      // nothing at all is published.
      Resource resource = new ClassPathResource("privacygateway.properties");

      props = PropertiesLoaderUtils.loadProperties(resource);
      // A missing componentName key makes getProperty return null, which is passed on as is. If
      // the returned Components is null, the next line throws and the outer catch abandons every
      // later step.
      Components components = componentSettingService.getComponents(props.getProperty("componentName"), 1);
      logger.debug("getting components properties from db of" + components.getComponentName());
      // This map drives most later setters. Each key is tested with containsKey, so an absent key
      // leaves the existing PCHelperConstant value untouched instead of clearing it.
      Map<String, String> componentProperties = components.getComponentsProperties();
      CloudPropertyElement cloudPropertyElement = componentSettingService.getCloudPropertyElement(1);
      // With no stored element, a fresh one receives the few defaults below. All other fields keep
      // the new object's initial values, which are then published exactly like stored ones.
      if (cloudPropertyElement == null) {
        logger.debug("cloud property element is null at the first time so setting default values");
        cloudPropertyElement = new CloudPropertyElement();
        setDefaultValuesToCloudPropertyElement(cloudPropertyElement);
        logger.debug("Cloud property element vlaue adfsurl>>" + cloudPropertyElement.getAdfsUrl());
      }

      // Both app-setting lookups use the argument 1 and may return null. The two branches below
      // decide which of them supplies each group of values.
      MSAppSetting msAppSetting = utilService.getMSAppSettingsDetails(1);
      C2CAppSettings c2cAppSettings = utilService.geC2CAppSettingsDetails(1);
      // When no record is found, the client id, secret, tenant id and token URL published by
      // PCHelperConstant keep whatever they held before.
      if (msAppSetting != null) {
        PCHelperConstant.setMSClientId(msAppSetting.getClientId());
        PCHelperConstant.setMSClientSecret(msAppSetting.getClientSecretKey());
        PCHelperConstant.setMSTenantId(msAppSetting.getTenantId());
        PCHelperConstant.setMSSharePointUrl(msAppSetting.getClientTokenURL());
      }
      /*
       * Use the C2C app settings if they exist, else fall back to the MS app settings
       */
      if (c2cAppSettings != null) {
        PCHelperConstant.setC2cGraphClientId(c2cAppSettings.getClientId());
        PCHelperConstant.setC2cGraphClientSecret(c2cAppSettings.getClientSecretKey());
        PCHelperConstant.setC2cGraphTenantId(c2cAppSettings.getTenantId());
      } else if (msAppSetting != null) {
        PCHelperConstant.setC2cGraphClientId(msAppSetting.getClientId());
        PCHelperConstant.setC2cGraphClientSecret(msAppSetting.getClientSecretKey());
        PCHelperConstant.setC2cGraphTenantId(msAppSetting.getTenantId());
      }
      // parseInt throws on a null (absent key) or a non-numeric value such as "abc". This local
      // catch swallows that error so the rest of the load still runs, unlike the unguarded parses
      // further down.
      try {
        PCHelperConstant.setSkipOverLoadCount(
            Integer.parseInt(componentProperties.get("skipOverLoadCount")));
      } catch (Exception e) {
        // missing or not a number: keep the current value
      }
      try {
        PCHelperConstant.setUploadLocalChunkLimit(
            Integer.parseInt(componentProperties.get("uploadLocalChunkLimit")));
      } catch (Exception e) {
        // missing or not a number: keep the current value
      }
      // These cloud flags are copied without condition, so a stored false always overrides any
      // earlier true.
      PCHelperConstant.setHttpEnabled(cloudPropertyElement.isHttpEnabled());
      PCHelperConstant.setMuxedEnabled(cloudPropertyElement.isMuxedEnabled());
      // A 0 is treated as unset and replaced by 10. For example, a stored 0 publishes 10, while a
      // stored 25 publishes 25; negative values pass through unchanged.
      PCHelperConstant.setNumOfChunksToCheckPgOverloadLimit(
          cloudPropertyElement.getNumOfChunksToCheckPgOverloadLimit() == 0 ? 10 : cloudPropertyElement.getNumOfChunksToCheckPgOverloadLimit());
      PCHelperConstant.setNumOfHitsToDBForContentChunkCheck(
          cloudPropertyElement.getNumOfHitsToDBForContentChunkCheck() == 0 ? 10 : cloudPropertyElement.getNumOfHitsToDBForContentChunkCheck());
      PCHelperConstant.setBrevityLogging(cloudPropertyElement.isBrevityLogging());
      PCHelperConstant.setGlobalCheckForLocalStorage(cloudPropertyElement.isGlobalCheckForLocalStorage());
      // The component name is published from the properties file, not from the database record
      // read above.
      PCHelperConstant.setComponentName(props.getProperty("componentName"));
      PCHelperConstant.setPropertyFileValueParacloudMountPoint(cloudPropertyElement.getMntParacloudPath());
      // The value is published as its String.valueOf text, so readers of this setting compare
      // strings rather than booleans.
      PCHelperConstant.setPropertyFileValueSslAuthEnabled(String.valueOf(cloudPropertyElement.getSslAuthEnabled()));
      PCHelperConstant.setSearchExclusionExtName(cloudPropertyElement.getSearchExclusionExtName());
      PCHelperConstant.setMigratedTenant(cloudPropertyElement.isMigratedTenant());
      PCHelperConstant.setBlobFuseEnabled(cloudPropertyElement.isBlobFuseEnabled());
      PCHelperConstant.setValidateAuthToken(cloudPropertyElement.isValidateAuthToken());
      logger.debug(PCHelperConstant.isMigratedTenant() + "...getNumOfChunksToCheckPgOverloadLimit----"
          + PCHelperConstant.getNumOfChunksToCheckPgOverloadLimit());
      logger.debug("getNumOfChunksToCheckPgOverloadLimit----" + PCHelperConstant.getNumOfHitsToDBForContentChunkCheck());
      PCHelperConstant.setOneDriveBackupType(cloudPropertyElement.getOneDriveBackupType());
      PCHelperConstant.setClamAvScanDelayInSec(cloudPropertyElement.getClamAvScanDelayInSec());
      // Same zero-means-default rule as above: a stored 0 becomes a 10-second wait.
      PCHelperConstant.setNumOfSecsToWaitBeforeSEndDummyContentToAgent(
          cloudPropertyElement.getNumOfSecsToWaitBeforeSEndDummyContentToAgent() == 0 ? 10
              : cloudPropertyElement.getNumOfSecsToWaitBeforeSEndDummyContentToAgent());
      // From here on, most values are handed over as raw strings without parsing, so any
      // conversion is left to the setters or their readers.
      if (componentProperties.containsKey("encryptionEnabled")) {
        PCHelperConstant.setPropertyFileValueEncryptionEnabled(
            componentProperties.get("encryptionEnabled"));
      }
      if (componentProperties.containsKey("ftpHost")) {
        PCHelperConstant.setSyncFtpHostProperty(componentProperties.get("ftpHost"));
      }
      if (componentProperties.containsKey("syncUploadPath")) {
        PCHelperConstant.setPropertyFileValueSyncUploadPath(
            componentProperties.get("syncUploadPath"));
      }
      if (componentProperties.containsKey("syncFtpEnabled")) {
        PCHelperConstant.setPropertyFileValueSyncFtpEnabled(
            componentProperties.get("syncFtpEnabled"));
      }
      if (componentProperties.containsKey("localStorageEnabled")) {
        PCHelperConstant.setPropertyFileValueLocalStorageEnabled(
            componentProperties.get("localStorageEnabled"));
      }
      if (componentProperties.containsKey("ftpUser")) {
        PCHelperConstant.setSyncFtpUserProperty(componentProperties.get("ftpUser"));
      }
      if (componentProperties.containsKey("ftpPwd")) {
        PCHelperConstant.setSyncFtpPwdProperty(componentProperties.get("ftpPwd"));
      }
      if (componentProperties.containsKey("odbFrequencyCallValue")) {
        PCHelperConstant.setODBCallFrequency(componentProperties.get("odbFrequencyCallValue"));
      }
      if (componentProperties.containsKey("queryLimit")) {
        PCHelperConstant.setQueryLimit(componentProperties.get("queryLimit"));
      }
      if (componentProperties.containsKey("uploadFileSizeLimitInMB")) {
        PCHelperConstant.setUploadFileSizeLimitInMB(
            componentProperties.get("uploadFileSizeLimitInMB"));
      }

      if (componentProperties.containsKey("proxyPassword")) {
        PCHelperConstant.setProxyPassword(componentProperties.get("proxyPassword"));
      }

      if (componentProperties.containsKey("paracloudUrl")) {
        PCHelperConstant.setPropertyFileValueParacloudUrl(
            componentProperties.get("paracloudUrl"));
      }
      // This setter runs whether or not either key exists. proxyParacloudUrl wins when present;
      // otherwise paracloudUrl's value is used. If neither key exists, get returns null and null
      // is published.
      if (componentProperties.containsKey("proxyParacloudUrl")) {
        PCHelperConstant.setProxyParacloudUrl(
            componentProperties.get("proxyParacloudUrl"));
      } else {
        PCHelperConstant.setProxyParacloudUrl(componentProperties.get("paracloudUrl"));
      }
      if (componentProperties.containsKey("gatewayName")) {
        PCHelperConstant.setPropertyFileValueGatewayname(
            componentProperties.get("gatewayName"));
      }

      if (componentProperties.containsKey("odbUserAgentVal")) {
        PCHelperConstant
            .setODBDecorationValue(componentProperties.get("odbUserAgentVal"));
      }

      if (componentProperties.containsKey("odbRetryFolderVal")) {
        PCHelperConstant
            .setRetryOdbFolderValue(componentProperties.get("odbRetryFolderVal"));
      }
      if (componentProperties.containsKey("bkpColQueryRequired")) {
        PCHelperConstant.setBackupCollectionQueryRequired(
            componentProperties.get("bkpColQueryRequired"));
      }

      if (componentProperties.containsKey("chunkColQueryRequired")) {
        PCHelperConstant.setChunkCollectionQueryRequired(
            componentProperties.get("chunkColQueryRequired"));
      }

      if (componentProperties.containsKey("chunkTotalBuckets")) {
        PCHelperConstant
            .setChunkTotalBuckets(componentProperties.get("chunkTotalBuckets"));
      }

      if (componentProperties.containsKey("updateGatewayWhenChunkNotFound")) {
        PCHelperConstant.setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(
            componentProperties.get("updateGatewayWhenChunkNotFound"));
      }

      if (componentProperties.containsKey("deleteBkpTblWhenChnkNotFound")) {
        PCHelperConstant.setPropertyFileValueDeleteBkptblWhenChunksNotFound(
            componentProperties.get("deleteBkpTblWhenChnkNotFound"));
      }

      if (componentProperties.containsKey("noOfJobThreads")) {
        PCHelperConstant.setJobThreadLimit(componentProperties.get("noOfJobThreads"));
      }

      if (componentProperties.containsKey("chunkUpdateMaxRetry")) {
        PCHelperConstant.setMaxRetryForChunkUpdate(componentProperties.get("chunkUpdateMaxRetry"));
      }

      if (componentProperties.containsKey("proxyHost")) {
        PCHelperConstant.setProxyHost(componentProperties.get("proxyHost"));
      }

      if (componentProperties.containsKey("proxyPort")) {
        PCHelperConstant.setProxyPort(componentProperties.get("proxyPort"));
      }

      if (componentProperties.containsKey("proxyUserName")) {
        PCHelperConstant.setProxyUserName(componentProperties.get("proxyUserName"));
      }
      if (componentProperties.containsKey("officeDownloadThreads")) {
        PCHelperConstant.setOfficeThreadsValue(componentProperties.get("officeDownloadThreads"));
      }

      if (componentProperties.containsKey("pgOverloadLimit")) {
        PCHelperConstant.setPGOverloadLimit(componentProperties.get("pgOverloadLimit"));
      }

      if (componentProperties.containsKey("o365BkpThreadsLimit")) {
        PCHelperConstant.setNoOfO365BkpThreads(componentProperties.get("o365BkpThreadsLimit"));
      }

      if (componentProperties.containsKey("crawlThreadsLimit")) {
        PCHelperConstant.setCrawlThreadsLimit(componentProperties.get("crawlThreadsLimit"));
      }

      if (componentProperties.containsKey("graphTimeoutInMins")) {
        PCHelperConstant.setGraphTimeoutInMins(componentProperties.get("graphTimeoutInMins"));
      }

      if (componentProperties.containsKey("pgOverLoadInactivityPeriod")) {
        PCHelperConstant.setPGOverLoadInactivityPeriod(
            componentProperties.get("pgOverLoadInactivityPeriod"));
      }

      if (componentProperties.containsKey("resoreQueryLimit")) {
        PCHelperConstant.setRestoreQueryLimit(componentProperties.get("resoreQueryLimit"));
      }

      if (componentProperties.containsKey("stopJobsEnabled")) {
        PCHelperConstant.setJobsStopEnabled(componentProperties.get("stopJobsEnabled"));
      }
      if (componentProperties.containsKey("noOfThreads")) {
        PCHelperConstant.setThreadLimit(componentProperties.get("noOfThreads"));
      }

      if (componentProperties.containsKey("delayInUploadInSec")) {
        PCHelperConstant.setDelayInUploadInSec(
            componentProperties.get("delayInUploadInSec"));
      }

      if (componentProperties.containsKey("delayIn429CaseInSec")) {
        PCHelperConstant.setDelayIn429CaseInSec(
            componentProperties.get("delayIn429CaseInSec"));
      }

      if (componentProperties.containsKey("countOfContinuous429")) {
        PCHelperConstant.setCountOfContinuous429(
            componentProperties.get("countOfContinuous429"));
      }

      if (componentProperties.containsKey("countOfODBFiles")) {
        PCHelperConstant.setCountOfODBFiles(componentProperties.get("countOfODBFiles"));
      }

      // The value is logged before it is stored, so the log shows the raw database string even if
      // the setter rejects it.
      if (componentProperties.containsKey("addn429WaitMultiplier")) {
        logger.debug(".... additional wait for 429 like 1x of sleep... "
            + componentProperties.get("addn429WaitMultiplier"));
        PCHelperConstant.setAddn429WaitMultiplier(
            componentProperties.get("addn429WaitMultiplier"));
      }

      if (componentProperties.containsKey("numOfThreadsToUseForContentChunkFile")) {
        logger.debug(".... NO_OF_THREADS_CONTENTCHUNK... " + componentProperties
            .get("numOfThreadsToUseForContentChunkFile"));
        PCHelperConstant.setNumOfThreadsToUseForContentChunkFile(
            componentProperties.get("numOfThreadsToUseForContentChunkFile"));
      }
      // The job config is looked up by the name on the database record, not by the file's
      // componentName. It is published only when non-null, and the value stored comes from the
      // second of the two lookups.
      if (jobConfigService.getJobConfigByServerName(1, components.getComponentName()) != null) {
        PCHelperConstant.setJobConfig(
            jobConfigService.getJobConfigByServerName(1, components.getComponentName()));
      }
      if (componentProperties.containsKey("ODBDownloadPriorityTimeStamp")) {
        logger.debug(".... ODBDownloadPriorityTimeStamp... "
            + componentProperties.get("ODBDownloadPriorityTimeStamp"));
        PCHelperConstant.setODBDownloadPriorityTimeStamp(
            componentProperties.get("ODBDownloadPriorityTimeStamp"));
      }

      // Only the exact, case-sensitive text "true" yields true. "TRUE", "yes" or an empty string
      // all publish false, and an absent key leaves the flag as it was.
      if (componentProperties.containsKey("paracloud")) {
        logger.debug(".... checking if it is a paracloud machine rob... "
            + componentProperties.get("paracloud"));
        if (StringUtils.isNotEmpty(componentProperties.get("paracloud"))) {
          PCHelperConstant.setParacloud(componentProperties.get("paracloud").equals("true"));
        } else {
          PCHelperConstant.setParacloud(false);
        }
      }

      // The value is logged twice, once as read and once through the getter after storing, which
      // shows what the setter actually kept.
      if (componentProperties.containsKey("moveFileFromBkpToLocalInterval")) {
        logger.debug(".... MOVE_FILES_FROM_BKP_TO_LOCAL_INTERVAL... "
            + componentProperties.get("moveFileFromBkpToLocalInterval"));
        PCHelperConstant.setMoveFileFromBkpToLocalInterval(
            componentProperties.get("moveFileFromBkpToLocalInterval"));
        logger.debug(".... PCHELPER_MOVE_FILES_FROM_BKP_TO_LOCAL_INTERVAL... "
            + PCHelperConstant.getMoveFileFromBkpToLocalInterval());
      }
      // Integer.valueOf here has no local catch. A non-numeric value throws NumberFormatException
      // to the outer catch, which skips everything after it, including the Graph app name.
      if (componentProperties.containsKey("numOfThreadsToUseForPSTCreation")) {
        PCHelperConstant.setNumOfThreadsToUseForPSTCreation(
            Integer.valueOf(componentProperties.get("numOfThreadsToUseForPSTCreation")));
      }
      // Same unguarded parse as the thread count: for example, "7" publishes 7, while "7d" ends
      // the whole load at this point.
      if (componentProperties.containsKey("numOfDaysOldEmptyFolderToDelete")) {
        PCHelperConstant.setNumOfDaysOldEmptyFolderToDelete(Integer
            .valueOf(componentProperties.get("numOfDaysOldEmptyFolderToDelete")));
      }
      // The Graph app name is copied without condition from the cloud element. Because it comes
      // last, it is published only if every earlier step finished without an exception.
      PCHelperConstant.setGraphAppName(cloudPropertyElement.getGraphAppName());
      logger.debug(PCHelperConstant.isParacloud() + "..rob.getNumOfDaysOldEmptyFolderToDelete"
          + PCHelperConstant.getNumOfDaysOldEmptyFolderToDelete());
    } catch (Exception e) {
      // Any exception in the steps above lands here. It is logged and the method returns normally,
      // so callers cannot tell a partial load from a complete one.
      e.printStackTrace();
      logger.error("  ********************EXCEPTION while trying to load " + e);
    }
  }

  
  /**
   * Sets default values on a new cloud property element, used when none is
   * stored yet.
   * 
   * @param cloudPropertyElement
   */
  private void setDefaultValuesToCloudPropertyElement(CloudPropertyElement cloudPropertyElement) {
    // Only these five fields get defaults. The other counts read later, such as the content-chunk
    // DB hit count and the dummy-content wait, fall back to 10 in initiatePropertiesFromDB when
    // they read as 0.
    cloudPropertyElement.setMntParacloudPath("/mnt/");
    cloudPropertyElement.setSslAuthEnabled(false);
    cloudPropertyElement.setBrevityLogging(true);
    cloudPropertyElement.setGlobalCheckForLocalStorage(false);
    // The 10 set here matches the fallback in initiatePropertiesFromDB, so a new element and a
    // stored element holding 0 publish the same limit.
    cloudPropertyElement.setNumOfChunksToCheckPgOverloadLimit(10);
  }
}
