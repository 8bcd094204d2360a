/*
 * One stream entry: two int codes with matching name strings, a broadcast flag, and the stream
 * URL. It also holds absolute and relative start and end values as strings, plus a tag.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

public class StreamData {
    /**
     * The int codes are stored raw, and their text forms come separately through StreamTypeName
     * and ViewerMediaFileTypeName.
     */
    @ParsingAnnotation(fieldName = "StreamType", fieldType = FieldType.Int)
    public int mStreamType;
    @ParsingAnnotation(fieldName = "ViewerMediaFileType", fieldType = FieldType.Int)
    public int mViewerMediaFileType;
    @ParsingAnnotation(fieldName = "IsBoradcast", fieldType = FieldType.Boolean)
    public boolean mIsBroadcast;
    @ParsingAnnotation("StreamUrl")
    public String mStreamUrl;
    @ParsingAnnotation("StreamTypeName")
    public String mStreamTypeName;
    @ParsingAnnotation("ViewerMediaFileTypeName")
    public String mViewerMediaFileTypeName;
    /**
     * Start and end positions are kept as strings, so any arithmetic needs parsing first.
     */
    @ParsingAnnotation("AbsoluteStart")
    public String mAbsoluteStart;
    @ParsingAnnotation("AbsoluteEnd")
    public String mAbsoluteEnd;
    @ParsingAnnotation("RelativeStart")
    public String mRelativeStart;
    @ParsingAnnotation("RelativeEnd")
    public String mRelativeEnd;
    @ParsingAnnotation("Tag")
    public String mTag;
}
