package com.renbenor.androidclient.common;

/**
 * Keys for bundle extras. The code that writes an extra and the code that reads it must use the
 * same string, so changing a value affects both sides.
 */
public class CommonConstants {
  //Bundle param for the delivery id
  public static String INTENT_PARAM_DELIVERY_ID = "DeliveryId";

  //Bundle param for an initial seek time
  public static String INTENT_PARAM_SEEK_TIME = "SeekTime";

  //Bundle param to indicate the current activity is launched from the offline view
  public static String INTENT_PARAM_FROM_OFFLINE_VIEW = "FromOfflineView";

  //Bundle param for the launch params
  public static String INTENT_PARAM_LAUNCH_PARAMS = "LaunchParams";

  //Bundle param for the previous activity
  public static String INTENT_PARAM_PREVIOUS_ACTIVITY = "PreviousActivity";

}
