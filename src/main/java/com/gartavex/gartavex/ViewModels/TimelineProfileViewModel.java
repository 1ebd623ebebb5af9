/*
 * Drives one work order's timeline screen and publishes each result into its own LiveData for
 * observers. setWorkOrderID stores the id and starts a chained load: the client profile first,
 * then the work order detail (which also seeds the map), then the client journey. Each later step
 * starts only after the one before it succeeds. All requests share one isLoading flag, which is
 * raised before a request and cleared in its callbacks. Phone-number and permanent-home-address
 * edits are sent to the server, then the affected data is re-fetched and a package-scoped
 * REFRESHTIMELINE broadcast tells other screens to reload.
 */
package com.gartavex.gartavex.ViewModels;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.ClientJourney;
import com.gartavex.gartavex.data.PhoneNumber;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.data.geojson.GSPoint;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.CitySearch;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * View model for the timeline of a single work order: work order detail, client journey,
 * map data and the client's user profile
 */
public class TimelineProfileViewModel extends AbstractViewModel
{
    /*
     * Model Data
     */
    private int workOrderID;

    /*
     * Entity Data
     */
    private MutableLiveData<WorkOrderDetail> workOrderData;
    private MutableLiveData<ClientJourney> clientJourneyData;
    private MutableLiveData<MapData> mapData;
    private MutableLiveData<UserProfile> userProfileData;
    /**
     * One flag shared by every request, with no counter, so whichever callback runs last decides
     * its value; with two requests in flight the first to finish clears it.
     */
    private MutableLiveData<Boolean> isLoading;

    /*
     * Instantiate
     */
    public TimelineProfileViewModel()
    {
        super();

        workOrderData = new MutableLiveData<>();
        workOrderData.setValue(null);

        clientJourneyData = new MutableLiveData<>();
        clientJourneyData.setValue(null);

        mapData = new MutableLiveData<>();
        mapData.setValue(null);

        userProfileData = new MutableLiveData<>();
        userProfileData.setValue(null);

        isLoading = new MutableLiveData<>();
        isLoading.setValue(false);
    }

    /**
     * MutableLiveData.setValue must be called on the main thread, so this helper and every
     * callback that uses it rely on running there.
     */
    private void loading(boolean loadingState)
    {
        isLoading.setValue(loadingState);
    }

    /**
     * Resolves a city place id to a position and swaps it in as the map origin, keeping the work
     * order's destination; if the work order has not loaded yet the result is dropped, so call
     * this only after workOrderData has a value.
     */
    public void setOriginCityPlaceID(String placeID)
    {
        this.loading(true);
        CitySearch.shared.locate(placeID, new Callback<GSPosition>() {
            @Override
            public void failure(@NonNull NetworkError e) {
                loading(false);
                handleError(e);
            }

            @Override
            public void success(GSPosition origin)
            {
                loading(false);
                WorkOrderDetail wo = workOrderData.getValue();
                if (wo == null)
                    return;
                MapData d = new MapData(origin, wo.getDestinationPoint());
                mapData.setValue(d);
            }
        });
    }

    @Override
    public void runNetworkRequest()
    {
        // workOrderID keeps Java's default 0 until setWorkOrderID runs, and 0 is treated as "not
        // set", so the constructor alone never loads anything.
        if (workOrderID == 0)
            return;

        // We want to retrieve the client profile, then the Work Order Detail, then the Client Journey.

        this.loading(true);

        // Nested callbacks enforce the order profile, then work order, then journey; a failure at
        // any step clears the loading flag and ends the chain, leaving values published by earlier
        // steps in place.
        ProfileStore.shared.getClientProfile(true, new Callback<UserProfile>() {
            @Override
            public void failure(@NonNull NetworkError e) {
                loading(false);
                handleError(e);
            }
            @Override
            public void success(UserProfile up)
            {
                // Published immediately while the loading flag stays raised for the two requests
                // that follow.
                userProfileData.setValue(up);

                ProfileStore.shared.getWorkOrder(workOrderID, true, new Callback<WorkOrderDetail>() {
                    @Override
                    public void failure(@NonNull NetworkError e) {
                        loading(false);
                        handleError(e);
                    }
                    @Override
                    public void success(WorkOrderDetail workOrder)
                    {
                        workOrderData.setValue(workOrder);
                        // Every full reload resets the map origin to the work order's own origin,
                        // replacing any origin set through setOriginCityPlaceID.
                        MapData d = new MapData(workOrder.getOriginPoint(), workOrder.getDestinationPoint());
                        mapData.setValue(d);

                        // For example, workOrderID 42 gives "work-orders/42/client-journey".
                        String apiJourneyRequest = "work-orders/" + workOrderID + "/client-journey";

                        Network.shared.request("GET", apiJourneyRequest, true, false, new Network.Callback() {
                            @Override
                            public void success(int statusCode, @NonNull Object data)
                            {
                                loading(false);
                                // Casts the response to JSONObject, so the endpoint's body must
                                // parse as a JSON object or this throws ClassCastException.
                                ClientJourney cj = new ClientJourney((JSONObject)data);
                                clientJourneyData.setValue(cj);
                            }

                            @Override
                            public void failure(@NonNull NetworkError err)
                            {
                                loading(false);
                                handleError(err);
                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * Re-fetches only the work order after an address change; mapData is not rebuilt here, so the
     * map keeps its previous points.
     */
    private void refreshPersonalAddress()
    {
        this.loading(true);
        ProfileStore.shared.getWorkOrder(workOrderID, true, new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail wo)
            {
                loading(false);
                workOrderData.setValue(wo);
            }

            @Override
            public void failure(@NonNull NetworkError e)
            {
                loading(false);
                handleError(e);
            }
        });
    }

    /**
     * Re-fetches the client profile so userProfileData matches the server after a phone-number
     * change, whether that change succeeded or failed.
     */
    private void refreshUserProfileData()
    {
        this.loading(true);

        ProfileStore.shared.getClientProfile(true, new Callback<UserProfile>() {
            @Override
            public void failure(@NonNull NetworkError e) {
                loading(false);
                handleError(e);
            }
            @Override
            public void success(UserProfile up)
            {
                loading(false);
                userProfileData.setValue(up);
            }
        });
    }


    /*
     * Deletes (number == null), updates or adds the user's phone number of the given type
     */
    public void updatePhoneNumber(String type, String number)
    {
        // Needs a loaded profile for the user id and the current list; before the first load
        // completes this call does nothing.
        UserProfile up = userProfileData.getValue();
        if (up == null)
            return;

        ArrayList<PhoneNumber> numbers = up.getPhoneNumberArray();
        if (number == null)
        {
            // We need to erase this number.

            if (numbers == null)
                return;

            // With exactly one stored number, that number is deleted whatever its type; for
            // example, a single "home" entry is removed even when type is "mobile".
            if (numbers.size() == 1)
            {
                PhoneNumber pn = numbers.get(0);
                deletePhoneNumber(up.getId(), pn);
            }
            else
            {
                // Deletes only the first entry whose type matches case-insensitively; any later
                // entries with the same type are kept.
                for (PhoneNumber pn : numbers)
                {
                    if (pn.getType().equalsIgnoreCase(type))
                    {
                        deletePhoneNumber(up.getId(), pn);
                        return;
                    }
                }

                // No entry matched, so nothing is sent to the server and the profile is simply
                // reloaded.
                this.refreshUserProfileData();
            }
            return;
        }

        // Either update phone number, or add an entry

        PhoneNumber existing = null;
        // The single-entry rule applies here too: a lone number is patched in place and its type
        // is overwritten with the requested one.
        if (numbers != null && numbers.size() == 1)
            existing = numbers.get(0);
        else if (numbers != null)
        {
            for (PhoneNumber candidate : numbers)
            {
                if (type.equalsIgnoreCase(candidate.getType()))
                {
                    existing = candidate;
                    break;
                }
            }
        }

        // Reached when the list is null, empty, or has no entry of this type, so a new entry is
        // created with POST.
        if (existing == null)
        {
            String request = "users/" + up.getId() + "/phone_numbers";

            HashMap<String, String> params = new HashMap<>();
            params.put("phone_number", number);
            params.put("type", type);

            loading(true);

            // On both success and failure the profile is reloaded; only a successful POST sends
            // the timeline broadcast.
            Network.shared.request("POST", request, true, false, params, new Network.Callback() {
                @Override
                public void success(int statusCode, @Nullable Object data)
                {
                    loading(false);
                    refreshUserProfileData();

                    Intent intent = new Intent (Constants.REFRESHTIMELINE);
                    // setPackage limits delivery of the broadcast to receivers inside this app's
                    // package.
                    intent.setPackage(MainApplication.getPackage());
                    sendBroadcast(intent);
                }

                @Override
                public void failure(NetworkError err)
                {
                    loading(false);
                    handleError(err);
                    refreshUserProfileData();
                }
            });
        }
        else
        {
            // We have a number we can patch
            String request = "users/" + up.getId() + "/phone_numbers/" + existing.getId();
            HashMap<String, String> params = new HashMap<>();
            params.put("phone_number", number);
            params.put("type", type);

            loading(true);

            // PATCH replaces both the number and the type of the matched entry; here the timeline
            // broadcast is sent after failure as well as after success.
            Network.shared.request("PATCH", request, true, false, params, new Network.Callback() {
                @Override
                public void success(int statusCode, @Nullable Object data)
                {
                    loading(false);
                    refreshUserProfileData();

                    Intent intent = new Intent (Constants.REFRESHTIMELINE);
                    intent.setPackage(MainApplication.getPackage());
                    sendBroadcast(intent);
                }

                @Override
                public void failure(NetworkError err)
                {
                    loading(false);
                    handleError(err);
                    refreshUserProfileData();

                    Intent intent = new Intent (Constants.REFRESHTIMELINE);
                    intent.setPackage(MainApplication.getPackage());
                    sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * Deletes one entry by its id; the user id comes from the loaded profile, so the path looks
     * like "users/{userId}/phone_numbers/{numberId}".
     */
    private void deletePhoneNumber(String userID, PhoneNumber pn)
    {
        String request = "users/" + userID + "/phone_numbers/" + pn.getId();

        loading(true);

        Network.shared.request("DELETE", request, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, @Nullable Object data)
            {
                loading(false);
                refreshUserProfileData();

                Intent intent = new Intent (Constants.REFRESHTIMELINE);
                intent.setPackage(MainApplication.getPackage());
                sendBroadcast(intent);
            }

            @Override
            public void failure(@NonNull NetworkError err)
            {
                loading(false);
                handleError(err);
                refreshUserProfileData();
            }
        });
    }

    /**
     * Two requests in a row: a map-data lookup turns the place id into a GeoJSON feature, then
     * uploadPersonalAddress posts it; the loading flag stays raised until the upload's callback
     * clears it.
     */
    public void setPersonalAddress(String address, String placeID)
    {
        // We only have the place id, so look up the place's coordinates first
        loading(true);
        final String apiPlaceDetails = "place/details?place_id="+placeID;
        Network.shared.requestMapData("GET", apiPlaceDetails, true, new Network.Callback() {
            @Override
            public void success(int statusCode, @Nullable Object data)
            {
                // The response is cast to GSFeature and, in uploadPersonalAddress, its geometry to
                // GSPoint, so the lookup must return a point feature or a ClassCastException is
                // thrown.
                GSFeature feature = (GSFeature) GeoJSON.parse((JSONObject)data);
                uploadPersonalAddress(placeID, address, feature);
            }

            @Override
            public void failure(@NonNull NetworkError err)
            {
                loading(false);
                handleError(err);
            }
        });
    }

    private void uploadPersonalAddress(String placeID, String address, GSFeature feature)
    {
        // Sends a body of the form {"permanent_house": {"location": <point JSON>, "full_address":
        // address}}; if building it throws JSONException, the partly built body is still posted.
        String apiPersonalHomeAddress = "work-orders/" + workOrderID + "/permanent-home-address";

        JSONObject body = new JSONObject();
        try
        {
            GSPoint point = (GSPoint) feature.getGeometry();

            JSONObject jsonPI = new JSONObject();
            jsonPI.put("location", point.getJSON());
            jsonPI.put("full_address", address);

            body.put("permanent_house", jsonPI);
        }
        catch (JSONException ignored) { }

        Network.shared.request("POST", apiPersonalHomeAddress, true, body, new Network.Callback()
        {
            @Override
            public void success(int statusCode, Object data)
            {
                loading(false);
                // The work order is reloaded after success and after failure, so workOrderData
                // reflects whatever address the server now stores.
                refreshPersonalAddress();

                Intent intent = new Intent (Constants.REFRESHTIMELINE);
                intent.setPackage(MainApplication.getPackage());
                sendBroadcast(intent);

                // The sender passed is the anonymous Network.Callback, not this view model,
                // because "this" inside the inner class refers to the callback.
                NotificationCenter.shared.postNotification("NOTIFICATION_UPDATEWORKORDER", this);
            }

            @Override
            public void failure(@NonNull NetworkError err)
            {
                loading(false);
                handleError(err);
                refreshPersonalAddress();
            }
        });
    }

    /**
     * Removes the work order's permanent home address, then follows the same reload, broadcast and
     * notification steps as an upload.
     */
    public void deletePersonalAddress()
    {
        loading(true);

        String apiPersonalHomeAddress = "work-orders/" + workOrderID + "/permanent-home-address";

        Network.shared.request("DELETE", apiPersonalHomeAddress, true, false, new Network.Callback()
        {
            @Override
            public void success(int statusCode, Object data)
            {
                loading(false);
                refreshPersonalAddress();

                Intent intent = new Intent (Constants.REFRESHTIMELINE);
                intent.setPackage(MainApplication.getPackage());
                sendBroadcast(intent);

                NotificationCenter.shared.postNotification("NOTIFICATION_UPDATEWORKORDER", this);
            }

            @Override
            public void failure(@NonNull NetworkError err)
            {
                loading(false);
                handleError(err);
                refreshPersonalAddress();
            }
        });
    }

    /**
     * Every call re-runs the full profile, work order and journey chain, even when the id has not
     * changed.
     */
    public void setWorkOrderID(int workOrderID)
    {
        this.workOrderID = workOrderID;
        this.runNetworkRequest();
    }

    /*
     * LiveData Access
     */
    public MutableLiveData<WorkOrderDetail> getWorkOrderData()
    {
        return workOrderData;
    }
    public MutableLiveData<ClientJourney> getClientJourneyData()
    {
        return clientJourneyData;
    }
    public MutableLiveData<MapData> getMapData()
    {
        return mapData;
    }
    public MutableLiveData<UserProfile> getUserProfileData() { return userProfileData; }
    public MutableLiveData<Boolean> getIsLoading() { return isLoading; }

    /*
     * Data structure to forward map information
     */
    public static class MapData
    {
        /**
         * Both positions are set only in the constructor and never reassigned; the origin comes
         * either from the work order or from a city lookup.
         */
        private GSPosition origin;
        private GSPosition destination;

        public MapData(GSPosition origin, GSPosition destination)
        {
            this.origin = origin;
            this.destination = destination;
        }

        public GSPosition getOrigin()
        {
            return origin;
        }
        public GSPosition getDestination()
        {
            return destination;
        }
    }
}
