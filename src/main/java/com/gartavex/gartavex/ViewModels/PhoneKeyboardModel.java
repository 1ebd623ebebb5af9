/*
 * Holds the logged-in user's profile for observers. The constructor does not start loading, so
 * runNetworkRequest must be called to fetch the profile, and failures go to handleError.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

public class PhoneKeyboardModel extends AbstractViewModel {
    private MutableLiveData<UserProfile> profileData;

    public PhoneKeyboardModel() {
        profileData = new MutableLiveData<>();
        // The profile stays null until a fetch succeeds.
        profileData.setValue(null);
    }

    @Override
    public void runNetworkRequest() {
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(UserProfile result) {
                profileData.setValue(result);
            }
        });
    }

    public MutableLiveData<UserProfile> getProfileData() {
        return profileData;
    }
}
