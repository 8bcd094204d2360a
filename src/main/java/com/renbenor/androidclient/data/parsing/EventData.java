/*
 * One event: a required long timestamp plus a list of video surface records that starts empty, not
 * null.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

import java.util.ArrayList;

public class EventData {
    @ParsingAnnotation(fieldName = "TimeStamp", fieldType = FieldType.Long, required = true)
    public long mTimeStamp;
    public ArrayList<VideoSurfaceData> mVideoSurfaces = new ArrayList<VideoSurfaceData>();
}
