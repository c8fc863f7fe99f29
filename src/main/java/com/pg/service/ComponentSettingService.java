/*
 * Declares reads of a named component's settings and of a cloud's properties, keyed by cloud id.
 */
package com.pg.service;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.Components;

public interface ComponentSettingService {

	Components getComponents(String componentName, int cloudId);

	CloudPropertyElement getCloudPropertyElement(int cloudId);

	/**
	 * The overload limit is passed as a String.
	 */
	void updatePGOverloadLimitInComponentProperties(String componentName, int cloudId, String pgOverloadLimit);
}
