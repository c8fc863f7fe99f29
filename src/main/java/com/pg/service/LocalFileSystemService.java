package com.pg.service;

import java.io.File;

public interface LocalFileSystemService {

	void writeFilesToLocalFS(String cloudName, File encryptedFile, String userName);
}
