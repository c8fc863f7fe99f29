/*
 * Declares one read that lists DeletedUser records for a cloudId and cloud name.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import com.zallavia.pcbd.domain.DeletedUser;

public interface DeletedUserDao {

	List<DeletedUser> getAllDeletedUsers(int cloudId, String cloudName);
}
