/*
 * Serializable availability record: an annotated download flag plus start and end dates as
 * nullable Long values, unannotated and null until assigned.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

import java.io.Serializable;

public class SessionAvailability implements Serializable {
	
	/**
	 * Changing the serial id breaks deserializing of older copies.
	 */
	private static final long serialVersionUID = 1L;
	
	@ParsingAnnotation(fieldName = "IsDownloadAvailable", fieldType = FieldType.Boolean)
	public boolean mIsDownloadAvailable;

	public Long mAvailabilityStartDate;
	public Long mAvailabilityEndDate;
}
