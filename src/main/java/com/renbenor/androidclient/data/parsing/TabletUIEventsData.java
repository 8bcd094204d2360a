/*
 * Holds a podcast type int and a list of events, which starts empty rather than null.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

import java.util.ArrayList;

public class TabletUIEventsData {
    @ParsingAnnotation(fieldName = "PodcastType", fieldType = FieldType.Int)
    public int mPodcastType;
    public ArrayList<EventData> mEvents = new ArrayList<EventData>();
}
