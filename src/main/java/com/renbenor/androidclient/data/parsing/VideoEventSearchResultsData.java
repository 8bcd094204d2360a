/*
 * Wraps one event search response: an error flag plus the list of matching timestamps.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;

import java.util.ArrayList;

public class VideoEventSearchResultsData {
    @ParsingAnnotation(fieldName = "Error", required = true, fieldType = ParsingAnnotation.FieldType.Boolean)
    public boolean mError;
    public ArrayList<VideoEventsSimpleTimestampData> mSimpleTimestamps;

    public VideoEventSearchResultsData() {
        // The list starts empty here, so it is never null on a new instance.
        mSimpleTimestamps = new ArrayList<VideoEventsSimpleTimestampData>();
    }
}
