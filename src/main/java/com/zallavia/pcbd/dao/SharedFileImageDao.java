/*
 * Declares a read and a delete of SharedFileImage entries. Neither takes a cloudId.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.SharedFileImage;

public interface SharedFileImageDao {

	void deleteSharedFileImage(String devicePath, String fileName, String userName);

	/**
	 * Uses five string keys, while the delete uses a different set of three.
	 */
	SharedFileImage getSharedFileImage(String sharedGroupId, String group, String key, String fileName,
			String dedupId);
}
