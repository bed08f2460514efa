/*
 * Shared constants: store links, the broadcast action strings attached to the widget buttons, the
 * intent actions sent to the location service, and notification and job identifiers.
 */
package com.valsalix.gpswidget.utility;

public class GlobalVariables {

    public static String strAppURL = "https://play.google.com/store/apps/details?id=com.valsalix.gpswidget";
    public static String strMoreAppsURL = "https://play.google.com/store/apps/developer?id=Example+Studio";

    /**
     * UpdateView sets these as the actions of the widget button broadcasts; they are not final, so
     * they can be reassigned at runtime.
     */
    public static String strPowerKEY = "GPSPOWER";
    public static String strSettingKEY = "GPSSETTING";
    public static String strMapKEY = "GPSMAP";
    public static String strSharingKEY = "GPSSHARING";
    public static String strSendMessageKEY = "GPSMESSAGE";

    /**
     * Utility sets START and STOP on the intents it sends to LocationListener.
     */
    public static final String START_ACTION = "valsalix.action.gps.start";
    public static final String STOP_ACTION = "valsalix.action.gps.stop";
    public static final String UPDATE_ACTION = "valsalix.action.gps.update";
    public static final String REBIND_ACTION = "valsalix.action.gps.rebind";

    public static final String NOTIFICATION_BAR_FOREGROUND_SERVICE_CHANNEL_ID = "channel_id_3";
    public static final int NOTIFICATION_BAR_FOREGROUND_SERVICE_ID = 1001;

    public static final int JOBID_BootReceiver = 1000;
}
