/*
 * Loads a guide for a given work order and toggles whether the user has that guide as a favorite,
 * publishing results through three LiveData fields. loadGuideID stores the client profile and then
 * looks for the client's work order. If one exists, the guide is requested with its ID. If none
 * exists and the user is a client, all work orders are fetched and tried in list order until one
 * guide request succeeds. updateFavoriteState reads the guide and profile LiveData, so it does
 * nothing until both have been filled.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.providers.GuideData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.NotificationCenter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideModel extends AbstractViewModel {

    /**
     * hasUpdated gates setFavoriteState; inRequest stays true while a favorite request is in
     * flight, so repeated toggles send only one request.
     */
    private boolean hasUpdated = false;
    private boolean inRequest = false;

    private MutableLiveData<Boolean> favoriteData;
    private MutableLiveData<GuideData> guideLiveData;
    private MutableLiveData<UserProfile> userProfileData;

    public GuideModel() {
        favoriteData = new MutableLiveData<>();
        favoriteData.setValue(false);

        guideLiveData = new MutableLiveData<>();
        guideLiveData.setValue(null);

        userProfileData = new MutableLiveData<>();
        userProfileData.setValue(null);
    }

    @Override
    public void runNetworkRequest() {

    }

    /**
     * Each step runs in the success callback of the step before, so the profile is stored before
     * any guide request starts; a failure at either step goes to handleError and ends the chain.
     */
    public void loadGuideID(final String guideID) {

        ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile data) {

                userProfileData.setValue(data);

                ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                    @Override
                    public void success(WorkOrderDetail data) {
                        // With no client work order and a non-client user, no guide request is
                        // made and guideLiveData keeps its current value.
                        if (data == null) {
                            if (ProfileStore.shared.isClient()) {

                                openGuide(guideID);

                            }
                        }
                        else {

                            openGuideWithWorkOrderID(guideID, data.getId(), null);
                        }
                    }

                    @Override
                    public void failure(NetworkError error) {
                        handleError(error);
                    }
                });

            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void openGuide(final String guideID)
    {
        ProfileStore.shared.getAllWorkOrders(false, new Callback<List<WorkOrderSearch>>() {
            @Override
            public void success(List<WorkOrderSearch> data) {

                openGuide(guideID, data, 0);
            }

            @Override
            public void failure(NetworkError error) {

                handleError(error);
            }
        });
    }

    // Tries each work order in turn until one of them yields the guide
    private void openGuide(final String guideID, final List<WorkOrderSearch> data, int index)
    {
        if (data != null) {

            // The chain stops with no error reported when the list is null or the index reaches
            // its size; for example, with three orders that all fail on indexes 0, 1 and 2,
            // guideLiveData is left unchanged.
            if (index < data.size()) {

                // The next index is scheduled from inside the failure callback, so work orders are
                // tried one at a time, never in parallel.
                openGuideWithWorkOrderID(guideID, data.get(index).getId(), new Runnable() {
                    @Override
                    public void run() {

                        openGuide(guideID, data, index + 1);
                    }
                });
            }

        }
    }

    private void openGuideWithWorkOrderID(String guideID, int workOrderID, final Runnable fail) {
        String urlPath = "guides/" + guideID + "/condensed?work_order_id=" + workOrderID;
        Secrets.shared().getApiHost();

        Network.shared.request("GET", urlPath, true, false, new Network.Callback() {
            @Override
            public void success(int httpCode, Object data) {
                JSONObject obj = (JSONObject) data;
                GuideData guide = new GuideData(obj);
                guideLiveData.setValue(guide);
            }

            @Override
            public void failure(NetworkError error) {

                // A non-null fail runnable replaces error reporting, so failures on intermediate
                // work orders never reach handleError.
                if (fail != null) {
                    fail.run();
                    return;
                }

                handleError(error);
            }
        });
    }

    /**
     * Stores a guide the caller already has, but only after the client profile loads, so favorite
     * toggling has both values; if the profile fails, the guide is not stored.
     */
    public void loadGuideData(final GuideData guide) {

        ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile data) {

                userProfileData.setValue(data);
                guideLiveData.setValue(guide);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });

    }

    public void setFavoriteState(boolean state)
    {
        if (!hasUpdated) {

            favoriteData.setValue(state);
        }
    }

    public void updateFavoriteState ()
    {
        GuideData guide = getGuideLiveData().getValue();
        UserProfile profile = getUserProfileData().getValue();
        if (profile == null) {
            return;
        }
        if (guide == null) {
            return;
        }

        // Both network callbacks clear this flag, so it is released whether the request succeeds
        // or fails.
        if (inRequest) {
            return;
        }
        inRequest = true;

        Boolean favorite = favoriteData.getValue();
        final boolean favoriteState = (favorite != null ? favorite : false);

        JSONObject obj = new JSONObject();
        try {
            obj.put("resource_name", guide.getResourceName());
            obj.put("resource_id", guide.getId());

        }
        catch (JSONException error) {

        }

        // The request follows the state before the toggle: a current favorite is removed with
        // DELETE, otherwise it is added with POST, both to users/{id}/favorites.
        String httpMethod = (favoriteState ? "DELETE" : "POST");
        String url = "users/" + profile.getId() + "/favorites";

        Network.shared.request(httpMethod, url, true, obj, new Network.Callback() {
            @Override
            public void success(int httpCode, Object data) {
                inRequest = false;

                // Example: favoriteState false sends POST, and on success the value becomes true;
                // the state flips only after the server accepts, and a failure leaves it as it
                // was.
                favoriteData.setValue(!favoriteState);
                NotificationCenter.shared.postNotification(ProviderViewModel.NOTIFICATION_FAVORITEUPDATED, this);
            }

            @Override
            public void failure(NetworkError error) {
                inRequest = false;

                handleError(error);
            }
        });

    }

    public MutableLiveData<Boolean> getFavoriteData() {
        return favoriteData;
    }

    public MutableLiveData<GuideData> getGuideLiveData() {
        return guideLiveData;
    }

    public MutableLiveData<UserProfile> getUserProfileData() {
        return userProfileData;
    }
}
