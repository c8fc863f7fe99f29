package com.zallavia.microsoft.graph.models.extensions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.microsoft.graph.models.DriveItemUploadableProperties;

/**
 * Upload-session item that also carries the conflict behaviour, which the SDK class lacks.
 */
public class PBDriveItemUploadableProperties extends DriveItemUploadableProperties {

	@SerializedName("@microsoft.graph.conflictBehavior")
	@Expose
	public String conflictBehavior;
}
