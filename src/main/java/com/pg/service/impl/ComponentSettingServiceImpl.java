/*
 * Passes component settings requests straight on: the component lookup and the overload-limit
 * update go to ComponentDao, and the cloud property lookup goes to UtilService, with no checks or
 * changes here.
 */
package com.pg.service.impl;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.domain.Components;
import com.pg.service.ComponentSettingService;
import com.pg.service.UtilService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComponentSettingServiceImpl implements ComponentSettingService {

	@Autowired
	private ComponentDao componentDao;

	@Autowired
	private UtilService utilService;

	@Override
	public Components getComponents(String componentName, int cloudId) {
		return componentDao.getComponents(componentName, cloudId);
	}

	@Override
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		return utilService.getCloudPropertyElement(cloudId);
	}

	@Override
	public void updatePGOverloadLimitInComponentProperties(String componentName, int cloudId, String pgOverloadLimit) {
		// The limit is passed on as the string received, with no parsing or range check.
		componentDao.updatePGOverloadLimitInComponentProperties(componentName, cloudId, pgOverloadLimit);
	}
}
