/*
 * Declares writing a user's encrypted file to the local file system, returning a boolean.
 */
package com.pg.service;

import java.io.File;

public interface LocalFileSystemService {

	boolean writeFilesToLocalFS(String cloudName, File encryptedFile, String userName);
}
