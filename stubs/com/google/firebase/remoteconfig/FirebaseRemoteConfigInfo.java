// Stand-in for Firebase Remote Config (firebase-config), which is not served. Holds only the members
// utils/RemoteConfig.java calls. The values that Firebase would serve come from a settings document: a
// JSON object of key to string value, in the file named by the system property "remoteconfig.document"
// (default stubs/remote-config.json), read when the app fetches.
package com.google.firebase.remoteconfig;

/**
 * No getters here, unlike Firebase's, which reports fetch time and status.
 */
public class FirebaseRemoteConfigInfo {
}
