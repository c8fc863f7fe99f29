/*
 * Declares one lookup: every MiniCloud record for a cloud id.
 */
package com.pg.dao;

import java.util.List;

import com.zallavia.pcbd.domain.MiniCloud;

public interface SyncFileDao {

	List<MiniCloud> getAllMiniClouds(int cloudId);
}
