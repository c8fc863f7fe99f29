/*
 * Handles two POST endpoints that read request headers, check the caller against the cloud record
 * with id 1, and then act through UtilService. One saves a storage mapping built from header flags
 * and, for a local cloud type, a local-storage credential entry. The other creates a
 * capacity-savings backup batch for a product and records an audit entry. Each handler calls
 * getAuthToken before any write and returns at once if it reports false. The status is set to 200
 * only after the service calls complete.
 */
package com.pg.controller;

import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class BluKryptController extends BaseController {

  private static Logger logger = LogManager.getLogger(BluKryptController.class);

  /**
   * Matched case-insensitively against credential cloud names, and written into the mapping's
   * credential list when it matches.
   */
  public static final String LOCAL_STORAGE = "localStorage";

  @Autowired
  private UtilService utilService;

  @Deprecated
  @RequestMapping(value = "/save/bluKryptStorageMapping/", method = RequestMethod.POST)
  public void saveBluKryptStorageMapping(final HttpServletRequest request,
      final HttpServletResponse httpResponse) {
    String blukryptName = PCHelperConstant.getComponentName();
    // Boolean.valueOf gives true only for a header equal to "true", ignoring case. A missing
    // header or any other text gives false.
    boolean isGDEnabled = Boolean.valueOf(request.getHeader("isGDEnabled"));
    boolean isODBEnabled = Boolean.valueOf(request.getHeader("isODBEnabled"));
    String cloudType = request.getHeader("cloudType");
    logger.debug(blukryptName + "..comp and productype..." + cloudType);
    BluKryptStorageMapping bluKryptStorageMapping = new BluKryptStorageMapping();
    // The cloud id is fixed at 1, and its id and name feed the authentication check below.
    Cloud cloud = utilService.getCloud(1);
    int cloudId = cloud.getCloudId();
    String cloudName = cloud.getCloudName();
    String token = request.getHeader("token");
    String userName = request.getHeader("userName");
    String azrToken = request.getHeader("azuretToken");
    // Authentication runs before anything is saved, so a rejected request leaves stored data
    // untouched.
    if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
      return;
    }
    List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
    CloudCredentials cloudCredentials = null;
    // for local cloud type, pick the local storage credentials if configured
    if (!StringUtils.isEmpty(cloudType) && "local".equalsIgnoreCase(cloudType)) {
      if (!CollectionUtils.isEmpty(cloudCredentialsList)) {
        // The first non-null credential whose cloud name matches wins, and null entries are
        // skipped. An empty or null list leaves cloudCredentials null.
        for (CloudCredentials cc : cloudCredentialsList) {
          if (cc != null && BluKryptController.LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
            logger.debug(" local storage flag ..... ");
            cloudCredentials = cc;
            break;
          }

        }
      }
    }
    bluKryptStorageMapping.setBlukrytName(blukryptName);
    bluKryptStorageMapping.setGDEnabled(isGDEnabled);
    bluKryptStorageMapping.setODBEnabled(isODBEnabled);

    // A credential list is set only when a local-storage entry was found; otherwise the mapping
    // carries none. cloudCredentials is set only on a name match above, so the inner check always
    // passes and the list holds exactly one entry.
    if (cloudCredentials != null) {
      List<String> ccList = new ArrayList<>();
      if (BluKryptController.LOCAL_STORAGE.equalsIgnoreCase(cloudCredentials.getCloudName())) {
        ccList.add(BluKryptController.LOCAL_STORAGE);
      }
      bluKryptStorageMapping.setCloudCredentials(ccList);
    }
    logger.debug(" Before updating blukrypt storage...........");
    // Saved under id 1, the same id used to load the cloud.
    this.utilService.saveBlukryptStorage(1, bluKryptStorageMapping);
    logger.debug(" After updating blukrypt storage...........");
    httpResponse.setStatus(200);

  }
  

  @RequestMapping(value = "/start/cp/", method = RequestMethod.POST)
  public void startCapacitySavings(final HttpServletRequest request,
      final HttpServletResponse httpResponse) {

    String productType = request.getHeader("productType");
    String userName = request.getHeader("userName");
    logger.debug(PCHelperConstant.isJobEnabled("spCapacityManualMgmtJobTrigger")
        + "...." + userName+"....." + "start /start/cp/...."+ productType);
    Cloud cloud = utilService.getCloud(1);
    int cloudId = cloud.getCloudId();
    String cloudName = cloud.getCloudName();
    String token = request.getHeader("token");
    String azrToken = request.getHeader("azuretToken");
    if (!getAuthToken(cloudName, cloudId, token, httpResponse, userName, azrToken)) {
      return;
    }
    // skip when the manual capacity job for the product is disabled
    if (!StringUtils.isEmpty(productType)) {
      // Only the ODB, SHAREPOINT and OUTLOOK product types are gated, each by its own job flag. An
      // empty or any other product type goes straight on to batch creation. A disabled job returns
      // without setting a status, creating a batch or writing an audit.
      if ("ODB".equalsIgnoreCase(productType) && !PCHelperConstant
          .isJobEnabled("odbCapacityManualMgmtJobTrigger")) {
        logger.debug("ODBCapacityManualMgmtJob ............. disabled");
        return;
      }
      if ("SHAREPOINT".equalsIgnoreCase(productType) && !PCHelperConstant
          .isJobEnabled("spCapacityManualMgmtJobTrigger")) {
        logger.debug("SPCapacityManualMgmtJob ............. disabled");
        return;
      }
      if ("OUTLOOK".equalsIgnoreCase(productType) && !PCHelperConstant
          .isJobEnabled("outlookCapacityManualMgmtJobTrigger")) {
        logger.debug("OutlookCapacityMgmtJob ............. disabled");
        return;
      }
    }
    String loggedInUserName = request.getHeader("loggedInUserName");
    
    // The header is Base64-decoded only when present; a null or empty value goes into the audit
    // unchanged.
    if(StringUtils.isNotEmpty(loggedInUserName)){
      loggedInUserName = decodeBase64UTFString(loggedInUserName);
    }
    
    logger.debug("...before creating batch...."+loggedInUserName);

    // The batch is created before the audit, so an audit entry is written only after batch
    // creation returns.
    utilService.createCPBackupBatch(1, productType, true);

    AuditHistory audit = new AuditHistory();
    audit.setAction("started capacity savings job");
    audit.setActionByUserName(loggedInUserName);
    // The object fields are set to empty strings rather than null, and the timestamp is in epoch
    // milliseconds.
    audit.setActionOnObject("");
    audit.setTimestamp(System.currentTimeMillis());
    audit.setActionUsingObject("");
    audit.setActionType(210);
    utilService.saveAudit(1, audit);

    httpResponse.setStatus(200);
    logger.debug(".....end /start/cp/....");

  }
}
