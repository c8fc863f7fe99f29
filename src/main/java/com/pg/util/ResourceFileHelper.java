package com.pg.util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceFileHelper {

	private static final Logger logger = LogManager.getLogger(ResourceFileHelper.class);

	private ResourceFileHelper() {
	}

	/**
	 * Deletes the files directly inside the folder and leaves its sub-folders in place.
	 */
	public static void deleteAllChildFilesExcludingDirectories(File folder) {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isFile() && !child.delete()) {
				logger.error("could not delete " + child.getAbsolutePath());
			}
		}
	}
}
