/*
 * Declares one read that returns an OfficeBackupPolicy for a cloudId, a policy name and a policy
 * type.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.OfficeBackupPolicy;

public interface BackupPolicyDao {

	OfficeBackupPolicy getOfficeBackupPolicy(int cloudId, String policyName, String policyType);
}
