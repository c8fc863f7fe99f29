/*
 * Copies an encrypted file to an SMB share. It first fetches the share's server path and
 * credentials for a cloud from a REST endpoint, then authenticates with NTLM, creates the per-user
 * folder if needed and writes the whole file. The result is a boolean: false when no details come
 * back or when the SMB work throws.
 */
package com.pg.service.impl;

import com.pg.element.LocalFileSystemElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.LocalFileSystemService;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class LocalFileSystemServiceImpl implements LocalFileSystemService {
  private static Logger logger = LogManager.getLogger(LocalFileSystemServiceImpl.class);

  @Override
  public boolean writeFilesToLocalFS(String cloudName, File encryptedFile, String userName) {
    // Runs outside the try block, so an exception from the REST call propagates to the caller
    // instead of turning into false.
    LocalFileSystemElement localFileSystemElement = getLocalFSDetailsFromParacloud(cloudName);
    if(localFileSystemElement == null)
      return false;
    String userNameForAuth = localFileSystemElement.getFileServerUserName();
    String passwordForAuth = localFileSystemElement.getFileServerPassword();
    String ipAddress = localFileSystemElement.getFileServerPath();
    String sharedFolder = "Zallavia/"+userName;
    NtlmPasswordAuthentication auth;
    String fileName = encryptedFile.getName();
    // For user alice and file a.enc, the target becomes <server path>/<fixed folder>/alice/a.enc,
    // so each user gets a separate subfolder.
    String path = ipAddress + "/" + sharedFolder;
    logger.debug("user name for auth....." + userNameForAuth);
    // The empty first argument leaves the NTLM domain blank.
    auth = new NtlmPasswordAuthentication("", userNameForAuth, passwordForAuth);

    try {
      logger.debug(" PATH TO WRITE LOCAL FS........ :" + path);
      SmbFile smbfile = new SmbFile(path + "/" + fileName, auth);
      SmbFile folderPath = new SmbFile(path, auth);
      // Creates the user folder and any missing parents before the output stream opens the file
      // inside it.
      if (!folderPath.exists()) {
        folderPath.mkdirs();
      }
      try (SmbFileOutputStream smbfos = new SmbFileOutputStream(smbfile);
          FileInputStream fileInputStream = new FileInputStream(encryptedFile)) {
        // IOUtils.toByteArray reads the entire file into memory before one write, so heap use
        // grows with file size. Try-with-resources closes both streams even if this throws.
        smbfos.write(IOUtils.toByteArray(fileInputStream));
        logger.debug("Local FileSystem write Completed!!!!!");
      }
      return true;
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception While Writting Files to Local FS :" + e.getMessage());
      return false;
    }
  }

  /**
   * Sends a GET to the configured base URL plus a per-cloud path and maps the JSON reply onto
   * LocalFileSystemElement, with Jackson as the only registered converter.
   */
  private LocalFileSystemElement getLocalFSDetailsFromParacloud(String cloudName) {

    HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
    RestTemplate restTemplate = new RestTemplate(reqFactory);

    List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
    messageConverters.add(new MappingJackson2HttpMessageConverter());
    restTemplate.setMessageConverters(messageConverters);
    HttpHeaders headers = new HttpHeaders();
    HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

    logger.debug("cloud NAME inside get local file fs details IS:" + cloudName);
    String url =
        PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/" + cloudName
            + "/get/localfs/details";
    ResponseEntity<LocalFileSystemElement> result =
        restTemplate.exchange(url, HttpMethod.GET, entity, LocalFileSystemElement.class);
    // The body may be null, which the caller checks. Non-success HTTP statuses make RestTemplate's
    // default error handler throw before this line.
    return result.getBody();
  }
}
