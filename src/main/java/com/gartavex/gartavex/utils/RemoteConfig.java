/*
 * Wraps Firebase Remote Config for one-time loading plus several typed reads. hasConfiguration
 * queues callbacks and starts a single initialize-then-fetch; once it finishes, the queued
 * callbacks run on the main thread, and later callers are called back at once. The readers parse
 * JSON stored under fixed keys, which covers the app version gate, a host reject list and a list
 * of the app's own subdomains. Parse failures become null, an empty array or built-in defaults
 * rather than exceptions.
 */
package com.gartavex.gartavex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.gartavex.gartavex.MainApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RemoteConfig {
    public static class VersionData {
        /**
         * Comes from the optional "force" flag, and is false when that flag is absent.
         */
        private boolean forceUpdate;
        private String url;

        VersionData(boolean forceUpdate, String url) {
            this.forceUpdate = forceUpdate;
            this.url = url;
        }

        public boolean isForceUpdate() {
            return forceUpdate;
        }

        public String getUrl() {
            return url;
        }
    }

    public interface Callback {
        void hasRemoteConfigData();
    }
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Set once the fetch attempt ends, even if it failed, so "loaded" means values are usable,
     * possibly as defaults.
     */
    private boolean isConfigLoaded = false;
    private boolean hasStarted = false;
    private ArrayList<Callback> callbacks = new ArrayList<>();
    /**
     * Bound to the main looper so queued callbacks always run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    public static RemoteConfig shared = new RemoteConfig();

    private RemoteConfig()  {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        // 60 * 15 = 900 seconds, so the cached values are reused for up to 15 minutes.
        builder.setMinimumFetchIntervalInSeconds(60 * 15); // check server every 15 minutes at most
        remoteConfig.setConfigSettingsAsync(builder.build());
    }

    /**
     * Runs only once; later callbacks wait on the same fetch, and the isConfigLoaded flag is never
     * reset.
     */
    private void start() {
        if (hasStarted)
            return ;
        hasStarted = true;

        remoteConfig.ensureInitialized().addOnCompleteListener(new OnCompleteListener<FirebaseRemoteConfigInfo>() {
            @Override
            public void onComplete(Task<FirebaseRemoteConfigInfo> task) {
                if (task.isSuccessful()) {
                    // Fetch and activate the latest values, then notify
                    remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> t) {
                            isConfigLoaded = true;
                            doCallback();
                        }
                    });
                } else {
                    // If initialization fails, waiting callers are still released so they do not
                    // wait forever.
                    isConfigLoaded = true;
                    doCallback();
                }
            }
        });
    }

    private void doCallback() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Locks the class object while hasConfiguration locks the instance, so the
                // callbacks list is guarded by two different monitors.
                synchronized (RemoteConfig.class) {
                    for (RemoteConfig.Callback cb : callbacks) {
                        cb.hasRemoteConfigData();
                    }
                    callbacks.clear();
                }
            }
        });
    }

    /**
     * Called back synchronously on the caller's thread when already loaded, and otherwise later on
     * the main thread. The returned object is what removeConfigurationCallback needs.
     */
    public synchronized Callback hasConfiguration(RemoteConfig.Callback conf) {
        if (isConfigLoaded) {
            conf.hasRemoteConfigData();
        } else {
            callbacks.add(conf);
            start();
        }
        return conf;
    }

    /**
     * The log fires whenever any callback is still pending, whether or not cb is among them.
     */
    public synchronized void removeConfigurationCallback(Callback cb) {
        if (cb != null) {
            if (callbacks.size() > 0)
                Log.d("MobileApp", "Removed version check callback before version reported by back end");
            callbacks.remove(cb);
        }
    }

    /**
     * Compares dot-separated numeric parts left to right: "1.2.10" against "1.2.9" gives 1. When
     * all shared parts are equal, the longer string is newer, so "1.2" against "1.2.0" gives -1. A
     * non-numeric part throws NumberFormatException.
     */
    private static int compare(String mine, String proposed) {
        String[] mineVersions = mine.split("\\.");
        String[] proposedVersions = proposed.split("\\.");
        // Standard comparison algorithm
        for(int i = 0; i < mineVersions.length && i < proposedVersions.length; i++) {
            int m = Integer.parseInt(mineVersions[i]);
            int p = Integer.parseInt(proposedVersions[i]);
            if (m < p)
                return -1;
            if (m > p)
                return 1;
        }
        // We have made it through all the similar entries of both, if they are not the same
        // length then we need to decide which is first.  Again use standard comparison algorithm
        if (mineVersions.length < proposedVersions.length)
            return -1;
        if (proposedVersions.length < mineVersions.length)
            return 1;
        return 0;
    }

    public enum Type {
        CLIENT,
        HOST
    }

    /**
     * Returns data only when the installed versionName is below min_version. It returns null when
     * the app is current and also when a key is missing, the JSON is malformed or a version cannot
     * be parsed.
     */
    public VersionData checkVersion(Type type) {
        try {
            String jsonData = remoteConfig.getValue("app_upgrade_check").asString();
            // A value that is not a JSON object fails this cast, and the catch below turns that
            // into null.
            JSONObject rootObject = (JSONObject) new JSONTokener(jsonData).nextValue();
            JSONObject type_object;

            if (type == Type.CLIENT) {
                type_object = rootObject.getJSONObject("client");
            } else {
                type_object = rootObject.getJSONObject("host");
            }

            String min_version = type_object.getString("min_version");
            Context context = MainApplication.getContext();
            String package_name = context.getPackageName();
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(package_name, 0);
            String cur_version = pinfo.versionName;
            if (compare(cur_version, min_version) < 0)
                return new VersionData(type_object.optBoolean("force"), JSONUtils.getStringWithNull(type_object, "url"));
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns an empty array when "blacklist" is missing or is not an array, and null when the
     * stored value cannot be parsed as an object.
     */
    public String[] rejectList() {
        try {

            String jsonData = remoteConfig.getValue("host_url_blacklist").asString();
            JSONObject rootObject = (JSONObject) new JSONTokener(jsonData).nextValue();
            JSONArray blacklist =  rootObject.optJSONArray("blacklist");
            if (blacklist == null)
                return new String[] { };
            int len = blacklist.length();
            String [] result = new String[len];
            for(int i = 0; i < len; i++) {
                result[i] = blacklist.optString(i);
            }
            return result;

        } catch (Exception e) {

        }
        return null;
    }


    public String[] gartavexSubdomains() {
        try {

            String jsonData = remoteConfig.getValue("gartavex_sub_domains").asString();
            // The stored value must be a top-level JSON array; anything else falls through to the
            // built-in list.
            JSONArray rootArray = (JSONArray) new JSONTokener(jsonData).nextValue();
            int len = rootArray.length();
            String [] result = new String[len];
            for(int i = 0; i < len; i++) {
                result[i] = rootArray.optString(i);
            }
            return result;
        } catch (Exception e) {
            // Used whenever the remote value is missing or malformed.
            return new String[] { "forms.app.example", "forms-stage.app.example",
                    "core-benefits.app.example", "core-benefits-stage.app.example",
                    "neighborhoods.app.example", "neighborhoods-stage.app.example" };
        }
    }


    /**
     * A match needs the whole host to equal a listed entry, ignoring case, so a deeper subdomain
     * of a listed host does not match. Any throwable during parsing or comparison gives false.
     */
    public boolean isGartavexSubdomain(String url) {
        try {
            URIComponents components = new URIComponents(url);
            String[] gartavexUrls = gartavexSubdomains();
            for(String gartavexUrl : gartavexUrls) {
                if (components.getHost().equalsIgnoreCase(gartavexUrl)) {
                    return true;
                }
            }
        } catch(Throwable t) {
        }
        return false;
    }

}
