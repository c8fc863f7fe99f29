/*
 * Declares one save of a UserSyncOverView for a cloud.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.UserSyncOverView;

public interface UserSyncOverViewDao {

	void saveUserSyncOverViewToDB(int cloudId, UserSyncOverView userSyncOverView);
}
