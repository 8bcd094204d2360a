/*
 * Bundles an invocation id, nested delivery and UI-event data, a phone download URL and the most
 * recent view time.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;
import com.renbenor.androidclient.data.ParsingAnnotation.FieldType;

public class TabletDeliveryData {
    @ParsingAnnotation("InvocationID")
    public String mInvocationId;
    /**
     * Unannotated and null until assigned.
     */
    public DeliveryData mDeliveryData;
    public TabletUIEventsData mTabletUIEventsData;
    @ParsingAnnotation("PhoneDownloadUrl")
    public String mPhoneDownloadUrl;
    @ParsingAnnotation(fieldName = "MostRecentViewTime", fieldType = FieldType.Double)
    public double mMostRecentViewTime;
    
    @Override
    public String toString() {
        // The nested objects format through their own toString, and a null one prints "null".
        return String.format("InvocationID:%s, DeliveryData:%s, TabletUIEventsData:%s", mInvocationId, mDeliveryData, mTabletUIEventsData);
    }
}
