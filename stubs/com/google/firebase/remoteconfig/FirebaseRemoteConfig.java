// Stand-in for Firebase Remote Config (firebase-config), which is not served. Holds only the members
// utils/RemoteConfig.java calls. The values that Firebase would serve come from a settings document: a
// JSON object of key to string value, in the file named by the system property "remoteconfig.document"
// (default stubs/remote-config.json), read when the app fetches.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // Kept only; its fetch interval has no effect here.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<FirebaseRemoteConfigInfo> ensureInitialized() {
        return Tasks.forResult(new FirebaseRemoteConfigInfo());
    }

    /** Reads the settings document and makes its values the active ones; a missing document fails the fetch. */
    public Task<Boolean> fetchAndActivate() {
        File document = new File(System.getProperty("remoteconfig.document", "stubs/remote-config.json"));
        try {
            JSONObject values = new JSONObject(new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8));
            synchronized (active) {
                active.clear();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = values.get(key);
                    active.put(key, value instanceof String ? (String) value : value.toString());
                }
            }
            // Always true; Firebase gives false when the fetched values were already active.
            return Tasks.forResult(true);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        synchronized (active) {
            return new FirebaseRemoteConfigValue(active.get(key));
        }
    }
}
