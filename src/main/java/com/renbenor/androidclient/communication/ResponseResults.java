package com.renbenor.androidclient.communication;

import com.renbenor.androidclient.util.RenbenorLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for the data received from the service call.
 */
public class ResponseResults
{
    private static final String LOG_TAG = "RequestResults";

    /**
     * Codes are compared by range: anything below 400 counts as success, including 3xx codes and
     * 206. 403 counts both as failed and as timed out.
     */
    public static final int Http_SuccessCode = 200;
    public static final int Http_FailureCode = 400;
    public static final int Http_Forbidden = 403;
    /**
     * 206 is below Http_FailureCode, so a cancelled result also passes hasSucceeded; check
     * isCancelled first.
     */
    public static final int Http_CancelCode = 206;

    public enum ResponseParamName
    {
        CreatorAccess,
        RemoteRecorderAccess,
        SessionData,
        TabletDeliveryInfoData,
        CaptionDataList,
        VideEventSearchResults,
        GetSessionsData,
        LoginCookieValid,
        AnalyticsSpanId,
        ServerCapabilitiesData,
        LoginSuccess,
        AuthCookie,
        SessionAvailability,
        ServerVersion
    }

    private int mResponseCode;
   /**
    * Set only by setCanceled and independent of the response code, so hasBeenCanceled can be true
    * while isCancelled is false, and the reverse.
    */
   private boolean mIsCanceled;

    // The current response may contain one or more of the following response parameters
    private Map<ResponseParamName, Object> mResponseResultsTable;

    // Only print the first X chars of a single value
    private static final int maxValuePrintoutLen = 30;

    public ResponseResults(int responseCode)
    {
        mResponseCode  = responseCode;
    }

    public void setCanceled()
    {
        mIsCanceled = true;
    }

    public boolean hasBeenCanceled()
    {
        return mIsCanceled;
    }

    /**
     * The map is made on first add, so results with no values hold no map. A repeated key
     * overwrites the earlier value, null values are stored, and this is returned for chaining.
     */
    public ResponseResults addResponseResult(ResponseParamName key, Object value)
    {
        if (mResponseResultsTable == null)
        {
            // Optimize for initial load
            mResponseResultsTable = new HashMap<ResponseParamName, Object>(10);
        }

        mResponseResultsTable.put(key, value);
        return this;
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }

    /**
     * Checks if the server or network sent a failure number.
     * @return Returns true if a "fail code" was sent from the call.
     */
    public boolean hasFailed()
    {
        return getResponseCode() >= Http_FailureCode;
    }

    /**
     * Checks if the server or network sent a success number.
     * @return Returns true if a "success code" was sent from the call.
     */
    public boolean hasSucceeded()
    {
        return !hasFailed();
    }

    /**
     * Checks if the call has been successfully canceled.
     * @return Returns true if the call has been canceled with success.
     */
    public boolean isCancelled()
    {
        return getResponseCode() == Http_CancelCode;
    }

    /**
     * Checks if the server has sent us a forced timeout signal.
     * @return Returns true if the server has disconnected us due to inactivity.
     */
    public boolean hasTimedOut()
    {
        // Logs on every call, not once per response.
        if (getResponseCode() == Http_Forbidden)
        {
            RenbenorLogger.instance().d(LOG_TAG, "Session timed out due to inactivity");
            return true;
        }

        return false;
    }

    /**
     * Checks if the response code is exactly 200.
     * @return Returns true if the result code is 200.
     */
    public boolean is200()
    {
        return getResponseCode() == Http_SuccessCode;
    }

    /***
     * Get a parameter that was returned in the form of object
     * @returns value for the paramName
     */
    public Object getObjectValue(ResponseParamName paramName)
    {
        // Returns null both when the key is absent and when null was stored; the two cannot be
        // told apart here.
        if (mResponseResultsTable == null)
        {
            return null;
        }

        return mResponseResultsTable.get(paramName);
    }

    /***
     * Get a parameter that was returned in the form of int
     * @returns value for the paramName
     */
    public Integer getIntValue(ResponseParamName paramName)
    {
        if (mResponseResultsTable == null || !mResponseResultsTable.containsKey(paramName))
        {
            return null;
        }

        // Throws ClassCastException if the stored value is not an Integer.
        return (Integer) mResponseResultsTable.get(paramName);
    }

    /***
     * Get a parameter that was returned in the form of int
     * @returns value for the paramName
     */
    public int getIntValue(ResponseParamName paramName, int vDefault)
    {
        if (mResponseResultsTable == null || !mResponseResultsTable.containsKey(paramName))
        {
            return vDefault;
        }

        // A key stored with null passes the containsKey check and then throws NullPointerException
        // on unboxing instead of returning vDefault.
        return (Integer) mResponseResultsTable.get(paramName);
    }

    /***
     * Get a parameter that was returned in the form of boolean
     * @returns value for the paramName
     */
    public boolean getBooleanValue(ResponseParamName paramName, boolean vDefault)
    {
        if (mResponseResultsTable == null || !mResponseResultsTable.containsKey(paramName))
        {
            return vDefault;
        }

        // As with getIntValue, a stored null throws NullPointerException rather than yielding
        // vDefault.
        return (Boolean) mResponseResultsTable.get(paramName);
    }

    /***
     * Get a parameter that was returned in the form of string
     * @returns value for the paramName
     */
    public String getStringValue(ResponseParamName paramName)
    {
        if (mResponseResultsTable == null || !mResponseResultsTable.containsKey(paramName))
        {
            return null;
        }

        return (String) mResponseResultsTable.get(paramName);
    }

    @Override
    public String toString()
    {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("RequestResult:: code:");
        strBuilder.append(String.valueOf(mResponseCode));

        if (mResponseResultsTable != null)
        {
            // HashMap iteration order, so parameters print in no fixed order.
            for (ResponseParamName name: mResponseResultsTable.keySet())
            {
                strBuilder.append(", Name:");
                strBuilder.append(name.toString());

                strBuilder.append(" Val: ");
                Object value = mResponseResultsTable.get(name);


                if (value == null)
                {
                    strBuilder.append("<null>");
                }
                else
                {
                    boolean valueIsTruncated = false;
                    String strValue = value.toString();
                    // A 45-character value prints as its first 30 characters followed by "...".
                    if (strValue.length() > maxValuePrintoutLen)
                    {
                        // Trim the remainder of the string
                        strValue = strValue.substring(0, maxValuePrintoutLen);
                        valueIsTruncated = true;
                    }

                    strBuilder.append("\"");
                    strBuilder.append(strValue);

                    if (valueIsTruncated)
                    {
                        strBuilder.append("...");
                    }

                    strBuilder.append("\" ");
                }
            }
        }

        return strBuilder.toString();
    }
}
