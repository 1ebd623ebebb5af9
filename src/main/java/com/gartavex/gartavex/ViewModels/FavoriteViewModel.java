/*
 * Loads the signed-in user's favorites list into favoriteListData. The constructor starts a load
 * and subscribes to the favorite-updated notification, which triggers a Throttle that calls
 * runNetworkRequest. onCleared removes that observer. isLoading stays set for the length of each
 * request, and refreshFavorites returns early while it is set or while no user profile is present.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.favorites.FavoriteList;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.Throttle;

import org.json.JSONObject;

public class FavoriteViewModel extends AbstractWorkOrderViewModel {

    private MutableLiveData<FavoriteList> favoriteListData;
    // prevent queuing multiple with this
    boolean isLoading = false;
    /**
     * Notifications go through this Throttle, not straight to runNetworkRequest, so a request does
     * not start on every notification.
     */
    Throttle refresh = new Throttle(50, 2500, () -> {
        runNetworkRequest();
    });

    public FavoriteViewModel() {
        super();
        favoriteListData = new MutableLiveData<>();
        favoriteListData.setValue(null);
        runNetworkRequest();

        NotificationCenter.shared.addObserver(this, ProviderViewModel.NOTIFICATION_FAVORITEUPDATED, new NotificationCenter.Callback() {
            @Override
            public void notify(NotificationCenter.Notification n) {
                refresh.trigger();
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        NotificationCenter.shared.removeObserver(this);
    }

    @Override
    public void runNetworkRequest() {
        start(ready -> {
            // Loads only once start reports ready, taking the profile that getUserProfileData
            // holds at that moment.
            if(!ready) { return; }

            loadFavorites(getUserProfileData().getValue());
        });
    }

    public void refreshFavorites() {
        if(isLoading) { return; }
        UserProfile userProfile = getUserProfileData().getValue();
        if(userProfile == null) { return; }
        loadFavorites(userProfile);
    }

    /**
     * Expects a non-null profile. The success and failure paths both clear isLoading, so
     * refreshFavorites can run again after either one.
     */
    private void loadFavorites(UserProfile userProfile) {
        isLoading = true;
        String url = "users/" + userProfile.getId() + "/favorites";
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object json) {
                isLoading = false;
                FavoriteList favoriteList = new FavoriteList((JSONObject) json);
                favoriteListData.setValue(favoriteList);
            }

            @Override
            public void failure(NetworkError error) {
                isLoading = false;
                handleError(error);
            }
        });
    }

    public MutableLiveData<FavoriteList> getFavoriteListData() {
        return favoriteListData;
    }
}
