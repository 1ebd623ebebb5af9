/*
 * Manages the delegates of the client's work order. runNetworkRequest stores the work order in
 * workOrderLiveData, then fetches the delegate list into delegatesLiveData. Add, update, remove
 * and reinvite each send one request to a URL built from the stored work order's id. On success
 * they refetch the whole list rather than editing it locally. These methods read
 * workOrderLiveData.getValue(), so they depend on runNetworkRequest having succeeded first.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.delegates.Delegate;
import com.gartavex.gartavex.data.delegates.Delegates;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.LiveCallback;

import org.json.JSONObject;

public class DelegatesViewModel extends AbstractViewModel {
    private final MutableLiveData<WorkOrderDetail> workOrderLiveData;
    private final MutableLiveData<Delegates> delegatesLiveData;

    /**
     * Fired once per successful reinvite and kept separate from the list reload, so observers can
     * react to the invite itself.
     */
    private final LiveCallback notifyReinvited;

    public DelegatesViewModel() {
        workOrderLiveData = new MutableLiveData<>();
        delegatesLiveData = new MutableLiveData<>();
        notifyReinvited = new LiveCallback();
    }

    @Override
    public void runNetworkRequest() {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(WorkOrderDetail data) {
                workOrderLiveData.setValue(data);
                // The work order is stored before the reload because loadDelegates reads its id
                // back from the LiveData.
                loadDelegates();
            }
        });
    }
    private void loadDelegates() {
        // Example: work order id 7 gives "work-orders/7/delegates"; the parsed response replaces
        // the whole published list.
        String url = "work-orders/" + workOrderLiveData.getValue().getId() + "/delegates";
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                Delegates delegates = new Delegates((JSONObject) data);
                delegatesLiveData.setValue(delegates);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }
    //region Getters
    public MutableLiveData<WorkOrderDetail> getWorkOrderLiveData() {
        return workOrderLiveData;
    }

    public MutableLiveData<Delegates> getDelegatesLiveData() {
        return delegatesLiveData;
    }

    public LiveCallback getNotifyReinvited() {
        return notifyReinvited;
    }



    //endregion

    public void addDelegate(Delegate delegate) {

        // The try covers building both the body and the URL; any exception there, including a
        // JSONException from put, is wrapped in a NetworkError and reported like a failed request.
        try {
            JSONObject json = new JSONObject();

            // First name, last name and email are put on every request; expires_at and
            // phone_number are added only when present.
            json.put("first_name", delegate.firstName);
            json.put("last_name", delegate.lastName);
            json.put("email", delegate.email);
            if (delegate.expiresAt != null)
                json.put("expires_at", DateTimeUtils.formatISODateTime(delegate.expiresAt));
            // An empty phone number is treated the same as a missing one and left out of the body.
            if (delegate.phoneNumber != null && !delegate.phoneNumber.isEmpty())
                json.put("phone_number", delegate.phoneNumber);

            String url = "work-orders/" + workOrderLiveData.getValue().getId() + "/delegates/";

            Network.shared.request("POST", url, true, json, new Network.Callback() {
                @Override
                public void success(int status, Object data) {
                    // The response body is ignored; the list is reloaded so the new delegate
                    // appears with whatever the server filled in.
                    loadDelegates();
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        } catch (Exception e) {
            handleError(new NetworkError(e));
        }
    }
    public void removeDelegate(int delegateID) {

        // Example: work order 7 and delegate 3 give "work-orders/7/delegates/3"; the request is
        // sent without a body.
        String url = "work-orders/" + workOrderLiveData.getValue().getId() + "/delegates/" + delegateID;

        Network.shared.request("DELETE", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                loadDelegates();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }
    /**
     * Uses the same body rules as addDelegate, sent as a PATCH to the delegate's own URL keyed by
     * delegate.id.
     */
    public void updateDelegate(Delegate delegate) {

        try {
            JSONObject json = new JSONObject();

            json.put("first_name", delegate.firstName);
            json.put("last_name", delegate.lastName);
            json.put("email", delegate.email);

            if (delegate.expiresAt != null)
                json.put("expires_at", DateTimeUtils.formatISODateTime(delegate.expiresAt));
            if (delegate.phoneNumber != null && !delegate.phoneNumber.isEmpty())
                json.put("phone_number", delegate.phoneNumber);

            String url = "work-orders/" + workOrderLiveData.getValue().getId() + "/delegates/" + delegate.id;

            Network.shared.request("PATCH", url, true, json, new Network.Callback() {
                @Override
                public void success(int status, Object data) {
                    loadDelegates();
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        } catch (Exception e) {
            handleError(new NetworkError(e));
        }
    }
    public void reinviteDelegate(int delegateID) {

        // Example: work order 7 and delegate 3 give "work-orders/7/delegates/3/invite", posted
        // without a body.
        String url = "work-orders/" + workOrderLiveData.getValue().getId() + "/delegates/" + delegateID + "/invite";

        Network.shared.request("POST", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                // The notification fires before the reload starts, so observers hear of the
                // reinvite before the refreshed list arrives.
                notifyReinvited.run();
                loadDelegates();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

}
