/*
 * Declares the Microsoft 365 data calls. They cover the OneDrive folder name per cloud, token
 * lookups as PciAuthorizationTokenElement, storing a service account's access and refresh tokens,
 * and creating a SharePoint library path.
 */
package com.pg.dao;

import com.pg.element.PciAuthorizationTokenElement;

public interface Office365Dao {

	String getOdbFolderName(int cloudId);

	PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);

	PciAuthorizationTokenElement getMSGTokenElement(int cloudId, String userName);

	void updatePciAuthorizationTokensForServiceAcct(int cloudId, String accessToken, String refreshToken);

	boolean createLibraryIfNotExists(String sharePointUrl, String accessToken, String accountId, String pbFolderName,
			String pathToBeCreated);
}
