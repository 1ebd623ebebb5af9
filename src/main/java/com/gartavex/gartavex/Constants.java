/*
 * Shared compile-time constants: a log tag, API path prefixes and client id, a network timeout,
 * intent action strings, numeric request codes, an auth redirect URI and a toast display time. As
 * interface fields they are implicitly public, static and final, so classes read them as
 * Constants.X or inherit them by implementing the interface.
 */
package com.gartavex.gartavex;

public interface Constants {
    String TAG = "Gartavex";

    /**
     * Both prefixes hold the same path, so data and non-data requests built from them resolve to
     * one API root; changing one separates them.
     */
    String NETWORKAPIPREFIX = "/api/v1/";
    String NETWORKAPIDATAPREFIX = "/api/v1/";
    String NETWORKCLIENTID = "3";
    int CONNECTION_TIMEOUT = 180000;

    /**
     * Action strings are prefixed with the package name so they cannot clash with other apps'
     * actions; sender and receiver must use the same constant.
     */
    String CLOSEINTERMEDIATE = "com.gartavex.gartavex.CLOSE_INTERMEDIATE";
    String RETURNRESULTS = "com.gartavex.gartavex.RETURN_RESULTS";
    String REFRESHBOOKINGS = "com.gartavex.gartavex.REFRESH_BOOKINGS";
    String REFRESHGOALS = "com.gartavex.gartavex.REFRESH_GOALS";
    String REFRESHTIMESHEETS = "com.gartavex.gartavex.REFRESH_TIMESHEETS";
    String REFRESHTIME = "com.gartavex.gartavex.REFRESH_TIME";
    String UPDATETOPICS = "com.gartavex.gartavex.UPDATE_TOPICS";
    String UPDATETHEME = "com.gartavex.gartavex.UPDAT_THEME";
    String UPDATEWORKORDER = "com.gartavex.gartavex.UPDATE_WORK_ORDER";
    String REFRESHTIMELINE = "com.gartavex.gartavex.REFRESH_TIMELINE";
    String BROADCAST_REFRESH_CONVERSATIONS = "com.gartavex.gartavex.BROADCAST_REFRESH_CONVERSATIONS";

    /**
     * Request codes come back in result callbacks and are matched there by integer value, not by
     * constant name.
     */
    int REQUEST_SELECTSERVICE = 1000;
    int REQUEST_SELECTLAYERS = 1001;
    int REQUEST_EDITPHONENUMBER = 1002;
    int REQUEST_STARTDATETIME = 1003;
    int REQUEST_READ_PERMISSION = 1004;
    int REQUEST_ENDDATETIME = 1004;
    int REQUEST_NOTIFICATION_PERMISSIONS = 1003;
    int REQUEST_PICKCLIENT = 1006;
    int REQUEST_PHOTO = 1007;
    int REQUEST_VIDEO = 1008;
    int REQUEST_AVATARPHOTO = 1009;
    int REQUEST_UPLOADAVATAR = 1010;
    int REQUEST_CHOOSEAVATAR = 1011;
    int REQUEST_UPDATENOTES = 1012;
    int REQUEST_FORMSELECT = 1014;
    int REQUEST_FORMDATETIME = 1015;
    int REQUEST_FORMDATE = 1016;
    int REQUEST_ONBOARDINGFORMSELECT = 1019;
    int REQUEST_ONBOARDINGPOPUPFORM = 1020;
    int REQUEST_LIST = 1021;
    int REQUEST_MAPPOLYGON = 1022;
    int REQUEST_PURCHASE = 1023;
    int REQUEST_CAMERA_PERMISSION = 1024;
    int REQUEST_FINDCITY = 1025;
    int REQUEST_GALLERY_IMAGE = 1026;
    int REQUEST_CHAT_SMS_UPDATE = 1027;
    int REQUEST_PHONEPREFIX = 1028;
    int REQUEST_FINDADDRESS = 1029;
    int REQUEST_CREATE_CONVERSATION = 1030;
    int REQUEST_UPLOAD_FILE = 1031;
    int REQUEST_DOWNLOAD_FILE = 1032;
    int REQUEST_CODE_CITIZENSHIP = 1033;
    int REQUEST_CODE_DUALCITIZENSHIP = 1034;
    int REQUEST_ADD_DEPENDENT = 1035;
    int REQUEST_EDIT_DEPENDENT = 1036;
    int REQUEST_DEPENDENTS = 1037;
    int REQUEST_CITIZENSHIP = 1038;
    int REQUEST_ADD_DELEGATE = 1039;
    int REQUEST_EDIT_DELEGATE = 1040;

    /**
     * A custom-scheme redirect URI; Android routes such a URI back into the app only through an
     * intent filter declaring the matching scheme and host.
     */
    String REDIRECTURI = "gartavex://auth";

    /**
     * These reuse 1000 to 1002 from the REQUEST_ group; Android reports permission results and
     * activity results through separate callbacks, so each group is matched within its own
     * callback.
     */
    int PERMISSION_REQUEST_CALL_PHONE = 1000;
    int PERMISSION_REQUEST_GARTAVEX_CALL_PHONE = 1001;
    int PERMISSION_REQUEST_VIDEO_CALL = 1002;

    // The time in milliseconds to leave a local toast displayed
    long TOASTDISPLAYDELAY = 15000;
}
