/*
 * Server capability values: an int expiry in minutes for offline content, two boolean feature
 * flags and the server version string.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

public class GetServerCapabilitiesData {

	@ParsingAnnotation(fieldName = "OfflineContentExpirationMinutes", fieldType = FieldType.Int)
	public int mOfflineContentExpirationMinutes;

	/**
	 * Both flags are marked not required, and when unset they read as Java's default of false.
	 */
	@ParsingAnnotation(fieldName = "DownloadsEnabled", fieldType = FieldType.Boolean, required = false)
	public boolean mDownloadsEnabled;

	@ParsingAnnotation(fieldName = "MobileAppEmbeddedViewerEnabled", fieldType = FieldType.Boolean, required = false)
	public boolean mEmbeddedViewerEnabled;

	@ParsingAnnotation(value = "ServerVersion")
	public String mServerVersion;
}
