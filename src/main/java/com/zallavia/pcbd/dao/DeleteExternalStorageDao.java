/*
 * Declares one read that lists every DeletedBackUpImage of a cloud.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import com.zallavia.pcbd.domain.DeletedBackUpImage;

public interface DeleteExternalStorageDao {

	List<DeletedBackUpImage> getAllDeletedBackupImages(int cloudId);
}
