/*
 * Turns a source file into an encrypted target file under two string keys.
 */
package com.pg.encryption.service;

import java.io.File;

public interface FileEncryptionService {

	File encrypt(String saltKey, String uniqueKey, File sourceFile, File encryptedFile);
}
