/*
 * One context entry for a session result: short and full context text, a required thumbnail URL, a
 * type string and a time as a double.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

public class GetSessionsContext {

    @ParsingAnnotation(value = "ShortContext")
    public String mShortContext;
    @ParsingAnnotation(value = "Context")
    public String mContext;
    @ParsingAnnotation(fieldName = "ThumbUrl", fieldType = FieldType.String, required = true)
    public String mThumbUrl;
    /**
     * The key is the literal "__type", and the field name keeps the underscores.
     */
    @ParsingAnnotation(value = "__type")
    public String m__Type;
    @ParsingAnnotation(fieldName = "Time", fieldType = FieldType.Double)
    public double mTime;

}
