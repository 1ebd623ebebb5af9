/*
 * Holds the app's hosts, endpoints, keys and IDs, read from string resources, behind a
 * process-wide singleton. initialize must run before shared. Each value is read once in the
 * constructor and exposed through getters. The variant string decides the developer and debug
 * checks.
 */
package com.gartavex.gartavex.authtokens;

import android.content.Context;

import com.gartavex.gartavex.R;

/**
 * Access to API keys and Tokens
 */
public class Secrets {

    /* Singleton + Initializer */
    private static Secrets sharedSecrets;
    /**
     * Throws NullPointerException until initialize has been called, so startup code must call
     * initialize first.
     */
    public static Secrets shared() {
        if(sharedSecrets == null) {
            throw new NullPointerException("Secrets not initialized");
        }
        return sharedSecrets;
    }
    /**
     * Each call builds a new instance and replaces the old one, re-reading every resource from the
     * given context.
     */
    public static void initialize(Context context) { sharedSecrets = new Secrets(context); }
    /**
     * Lets callers check for initialization before calling shared, which would otherwise throw.
     */
    public static boolean isSecretsInitialized() { return sharedSecrets != null; }

    /* Variables */
    private final String variant;
    private final String applicationID;
    private final String companyID;
    private final String apiHost;
    private final String dataHost;
    private final String authHost;
    private final String endpointExpense;
    private final String endpointPrivacy;
    private final String endpointThirdPartyLicenses;
    private final String endpointTnC;
    private final String endpointDocument;
    private final String firebaseProjectID;
    private final String pusherAppKey;
    private final String pusherCluster;
    private final String pusherSecretKey;
    private final String segmentSecretKey;
    private final String weatherAuthKey;
    private final String intercomAPIKey;
    private final String intercomAppID;
    private final String fontAwesomeToken;

    /**
     * Constructor
     */
    private Secrets(Context context) {
        // Every field is final and read here once. Later changes to the resources are not seen by
        // an existing instance.
        variant = context.getString(R.string.secret_variant);
        applicationID = context.getString(R.string.login_app_id);
        companyID = context.getString(R.string.login_company_id);
        apiHost = context.getString(R.string.secret_api_host);
        dataHost = context.getString(R.string.secret_data_host);
        authHost = context.getString(R.string.secret_auth_host);
        endpointExpense = context.getString(R.string.endpoint_expenses);
        endpointDocument = context.getString(R.string.endpoint_documents);
        endpointPrivacy = context.getString(R.string.endpoint_privacy);
        endpointTnC = context.getString(R.string.endpoint_terms);
        endpointThirdPartyLicenses = context.getString(R.string.endpoint_third_party_licenses);
        firebaseProjectID = context.getString(R.string.secret_firebase_project_id);
        pusherAppKey = context.getString(R.string.secret_pusher_app_key);
        pusherCluster = context.getString(R.string.secret_pusher_cluster);
        pusherSecretKey = context.getString(R.string.secret_pusher_secret_key);
        segmentSecretKey = context.getString(R.string.secret_segment_secret_key);
        weatherAuthKey = context.getString(R.string.secret_weather_auth_token);
        intercomAPIKey = context.getString(R.string.intercom_api_key);
        intercomAppID = context.getString(R.string.intercom_app_id);
        fontAwesomeToken = context.getString(R.string.font_awesome_token);
    }

    /* Getter Methods */
    public boolean isDeveloperVersion() { return "Developer".contentEquals(variant); }
    /**
     * Exact, case-sensitive match: both "Debug" and "Developer" return true, while "debug" or
     * "Release" return false.
     */
    public boolean isDebugVersion() { return ("Debug".contentEquals(variant) || "Developer".contentEquals(variant)); }
    /**
     * Gives the same result as isDebugVersion.
     */
    public boolean inboxTestVersion() { return isDebugVersion(); }
    public String getVariant() { return variant; }
    public String getApiHost() { return apiHost; }
    public String getDataHost() { return dataHost; }
    public String getAuthHost() { return authHost; }
    public String getFirebaseProjectID() { return firebaseProjectID; }
    public String getPusherAppKey() { return pusherAppKey; }
    public String getPusherCluster() { return pusherCluster; }
    public String getPusherSecretKey() { return pusherSecretKey; }
    public String getSegmentSecretKey() {
        return segmentSecretKey;
    }
    public String getWeatherAuthKey() { return weatherAuthKey; }
    public String getIntercomAPIKey() { return intercomAPIKey; }
    public String getIntercomAppID() { return intercomAppID; }
    public String getFontAwesomeToken() { return fontAwesomeToken; }
    public String getEndpointExpense() { return endpointExpense; }
    public String getEndpointPrivacy() { return endpointPrivacy; }
    public String getEndpointTnC() { return endpointTnC; }
    public String getEndpointThirdPartyLicenses() { return endpointThirdPartyLicenses; }
    public String getEndpointDocument() { return endpointDocument; }
    public String getCompanyID() { return companyID; }
    public String getApplicationID() { return applicationID; }
}
