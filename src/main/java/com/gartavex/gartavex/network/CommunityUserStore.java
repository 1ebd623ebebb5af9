/*
 * Resolves an app user to their community user record and keeps each result in an in-memory map
 * keyed by user ID, with no eviction. getMe first fetches the logged-in profile and then follows
 * the same path. A lookup checks the map first, then queries the server filtered by user ID. It
 * creates the record with a POST only when that query returns none.
 */
package com.gartavex.gartavex.network;

import com.gartavex.gartavex.data.UserData;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.community.CommunityUser;
import com.gartavex.gartavex.data.community.CommunityUsers;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityUserStore {
	private CommunityUserStore() {
	}

	public static final CommunityUserStore shared = new CommunityUserStore();

	private HashMap<String, CommunityUser> users;

	{
		users = new HashMap<>();
	}

	public void getMe(final Callback<CommunityUser> callback) {
		ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
			@Override
			public void failure(NetworkError error) {
				callback.failure(error);
			}

			@Override
			public void success(final UserProfile profile) {
				getCommunityUser(profile, callback);
			}
		});
	}

	public void getCommunityUser(final UserData profile, final Callback<CommunityUser> callback) {
		// A cache hit calls back synchronously, before this method returns.
		CommunityUser user = users.get(profile.getId());
		if (user != null) {
			callback.success(user);
			return;
		}
		String url = "community-users?filter[user]=" + profile.getId();
		Network.shared.request("GET", url, true, false, new Network.Callback() {
			@Override
			public void success(int code, Object data) {
				CommunityUsers users = new CommunityUsers((JSONObject)data, false);
				// An empty result means no record exists yet, so one is created. When several
				// records come back, the first one is used.
				if (users.users.length < 1)
					createCommunityUserID(profile, callback);
				else {
					CommunityUserStore.this.users.put(profile.getId(), users.users[0]);
					callback.success(users.users[0]);
				}
			}

			@Override
			public void failure(NetworkError error) {
				callback.failure(error);
			}
		});
	}

	private void createCommunityUserID(final UserData profile, final Callback<CommunityUser> callback) {
		try {
			final String id = profile.getId();
			JSONObject data = new JSONObject();
			data.put("user_id", id);
			Network.shared.request("POST", "community-users", true, data, new Network.Callback() {
				@Override
				public void success(int code, Object data) {
					JSONObject object = (JSONObject) data;
					JSONObject entry = object.optJSONObject("data");
					// The created record is read from the response's data object and cached the
					// same way as a looked-up record.
					CommunityUser user = new CommunityUser(entry);
					users.put(profile.getId(), user);
					callback.success(user);
				}

				@Override
				public void failure(NetworkError error) {
					callback.failure(error);
				}
			});
		} catch (JSONException e) {

		}
	}
}
