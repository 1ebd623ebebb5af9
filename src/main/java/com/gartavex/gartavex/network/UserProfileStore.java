/*
 * Fetches user profiles over the network and caches them in memory by user id. `getCurrentUser`
 * also records the signed-in user's id and role, which `isMe` and `getRole` read. Both are null
 * until the first successful `getCurrentUser` call.
 */
package com.gartavex.gartavex.network;

import com.gartavex.gartavex.data.User;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.utils.CacheTable;
import com.gartavex.gartavex.utils.Callback;

import org.json.JSONObject;

public class UserProfileStore {
    public static final UserProfileStore shared = new UserProfileStore();
    private final CacheTable<String, UserProfile> storedUserData = new CacheTable<>();
    private String me;
    private UserProfile.RoleType role;

    private UserProfileStore() {}

    /**
     * Clears only the signed-in id. The role and cached profiles remain, and `isMe` returns false
     * until `getCurrentUser` succeeds again.
     */
    public void flushUserProfile() {
        me = null;
    }

    public void getCurrentUser(boolean force, final Callback<UserProfile> callback) {
        // `force` is passed inverted as the fourth request argument, the same way as in every
        // other request in this store. The response is cast to JSONObject, so any other shape
        // throws ClassCastException.
        Network.shared.request("GET", "users/profile", true, !force, new Network.Callback() {
            @Override
            public void success(int statusCode, Object response) {
                UserProfile profile = new UserProfile((JSONObject) response);
                me = profile.getId();

                role = profile.getRoleType();

                // The current user is also cached under their own id, so `getDetailImmediate` and
                // LifecycleUserStore can find it without another request.
                storedUserData.put(me, profile);
                callback.success(profile);
            }

            @Override
            public void failure(NetworkError error) {
                callback.failure(error);
            }
        });
    }

    public UserProfile.RoleType getRole() {
        return role;
    }

    public void getDetail(User user, boolean force, final Callback<UserProfile> callback) {
        getDetail(user.getId(), force, callback);
    }
    public void getDetail(final String userID, boolean force, final Callback<UserProfile> callback) {
        String query = "users/" + userID;

        Network.shared.request("GET", query, true, !force, new Network.Callback() {
            @Override
            public void success(int statusCode, Object response) {
                UserProfile profile = new UserProfile((JSONObject) response);
                storedUserData.put(userID, profile);
                callback.success(profile);
            }

            @Override
            public void failure(NetworkError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Never touches the network. LifecycleUserStore treats a null result as a cache miss and
     * fetches.
     */
    public UserProfile getDetailImmediate(String userID) {
        return storedUserData.get(userID);
    }

    public boolean isMe(String userID) {
        if (me == null) {
            return false;
        }
        return userID.contentEquals(me);
    }
}
