/*
 * One page of session results: the required total count plus mResults, which holds this page's
 * entries and starts empty.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

import java.util.ArrayList;
import java.util.Locale;

public class GetSessionsHeader {

    @ParsingAnnotation(fieldName = "__type", fieldType = FieldType.String)
    public String m__type;
    @ParsingAnnotation(fieldName = "FolderResults", fieldType = FieldType.String)
    public String mFolderResults;
    @ParsingAnnotation(fieldName = "TotalNumber", fieldType = FieldType.Int, required = true)
	public int mTotalNumber;

	
    public ArrayList<GetSessionsData_5_7> mResults = new ArrayList<GetSessionsData_5_7>();

    
    @Override
    public String toString() {
        // Locale.ENGLISH keeps the digits ASCII, and a null mResults counts as 0. A total of 42
        // with 10 entries gives "TotalNumber:42, number on this page: 10".
        return String.format(Locale.ENGLISH, "TotalNumber:%d, number on this page: %d", mTotalNumber, mResults != null ? mResults.size() : 0);
    }
}
