/*
 * Declares a look-up of the job configuration for a server in a cloud, returned as a name-to-value
 * map.
 */
package com.pg.service;

import java.util.Map;

public interface JobConfigService {

	Map<String, Object> getJobConfigByServerName(int cloudId, String serverName);
}
