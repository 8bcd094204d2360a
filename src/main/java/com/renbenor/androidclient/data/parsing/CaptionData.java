/*
 * Caption entry with a required double time, the caption text and a creation timestamp string.
 */
package com.renbenor.androidclient.data.parsing;

import android.annotation.SuppressLint;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

public class CaptionData {
    @ParsingAnnotation(fieldName = "Time", fieldType = FieldType.Double, required = true)
    public double mTime;
    @ParsingAnnotation(fieldName = "Caption")
    public String mCaption;
    //time when caption is created
    @ParsingAnnotation("CreationDataTime")
    public String mCreationDateTime;
    
    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // %f prints six decimals in the default locale, so mTime 12.5 gives "Time:12.500000,
        // Caption:..." and a null caption prints as "null".
        return String.format("Time:%f, Caption:%s", mTime, mCaption);
    }
}
