/*
 * Loads the signed-in user's profile and then their work order, and uses that work order to fetch
 * a provider or guide card over the network. start has to complete successfully before any card
 * load, because loadProviderFromAPI returns without doing anything while the work order is still
 * null. Results reach observers through the LiveData fields, and errors go to the inherited
 * handleError. A boolean flag records whether a card request is in flight.
 */
package com.gartavex.gartavex.ViewModels;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.providers.GuideData;
import com.gartavex.gartavex.data.providers.ProviderData;
import com.gartavex.gartavex.data.searchresult.CommonResult;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.network.ClientStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.ProviderResultBundle;
import com.gartavex.gartavex.utils.URIComponents;

import org.json.JSONObject;

public abstract class AbstractProviderViewModel extends AbstractViewModel {
    /**
     * Set true just before the card request and cleared in both network callbacks; it does not
     * stop a second load from starting meanwhile.
     */
    private boolean loadingProviderCardData;

    private MutableLiveData<UserProfile> userProfileData = new MutableLiveData<>();
    private MutableLiveData<WorkOrderData> workOrderRecord;
    private MutableLiveData<ProviderResultBundle> providerCardData;

    /**
     * All three LiveData values are set to null, so observers see null until start or a card load
     * delivers data.
     */
    public AbstractProviderViewModel( ) {
        this.userProfileData.setValue(null);
        this.workOrderRecord = new MutableLiveData<>();
        this.workOrderRecord.setValue(null);
        this.providerCardData = new MutableLiveData<>();
        this.providerCardData.setValue(null);
    }

    public interface Completion {
        void done(boolean success);
    }
    /**
     * Chains two requests: the work order is fetched only after the profile arrives. The
     * completion receives true only when both succeed, and false after the first failure, which is
     * also passed to handleError.
     */
    public void start(Completion completion) {
        ClientStore.shared.get(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile object) {
                getUserProfileData().setValue(object);
                ClientStore.shared.clientWorkOrder(new Callback<WorkOrderData>() {
                    @Override
                    public void success(WorkOrderData workOrder) {
                        workOrderRecord.setValue(workOrder);
                        completion.done(true);
                    }

                    @Override
                    public void failure(NetworkError error) {
                        handleError(error);
                        completion.done(false);
                    }
                });
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                completion.done(false);
            }
        });
    }

    public MutableLiveData<UserProfile> getUserProfileData() {
        return userProfileData;
    }

    public MutableLiveData<WorkOrderData> getWorkOrderRecord() {
        return workOrderRecord;
    }

    public MutableLiveData<ProviderResultBundle> getProviderCardData() {return providerCardData;}

    public boolean isLoadingProviderCardData() { return this.loadingProviderCardData; }

    /**
     * Only CommonResult carries an endpoint and tagline color; any other DataResult is ignored
     * with no callback or error.
     */
    public void loadProviderCard(DataResult result) {
        if( result instanceof CommonResult) {
            CommonResult cresult = (CommonResult) result;
            loadProviderFromAPI(result.getType(), cresult.getEndpoint(), cresult.getTaglineColor() );
        }
    }
    /**
     * Provider "7" and service "3" give the path "service-providers/7/pages/3". The color is 0
     * because the SERVICE_PROVIDER branch never reads it.
     */
    public void loadProviderFromID( String providerID, String serviceID ) {
        loadProviderFromAPI(DataResult.Type.SERVICE_PROVIDER, "service-providers/" + providerID + "/pages/" + serviceID, 0);
    }
    private void loadProviderFromAPI(DataResult.Type type, String endpoint, int textColor) {
        WorkOrderData workOrder = workOrderRecord.getValue();
        if(workOrder == null) return;

        final URIComponents components = new URIComponents(endpoint);
        // Scopes the request to the current work order, e.g. id 42 adds work_order_id=42 to the
        // endpoint's query.
        components.setQueryValue("work_order_id", Integer.toString(workOrder.getId()));
        final String finalURL = components.toString();
        this.loadingProviderCardData = true;
        // The success response is cast to JSONObject, so this endpoint must return an object body.
        Network.shared.request("GET", finalURL, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode,Object response) {
                loadingProviderCardData = false;

                // GUIDE builds GuideData, keeps the URL under "guideURL" and also stores the text
                // color. Every other type builds ProviderData and uses "providerURL". Both bundles
                // hold the raw response text under "endpoint".
                if (type == DataResult.Type.GUIDE){
                    GuideData guideData = new GuideData((JSONObject) response);
                    Bundle bundle = new Bundle();
                    bundle.putString("endpoint", response.toString());
                    bundle.putString("guideURL", finalURL);
                    bundle.putInt("textColor", textColor);
                    providerCardData.setValue(new ProviderResultBundle(bundle, guideData));
                } else {
                    ProviderData providerData = new ProviderData((JSONObject) response);
                    Bundle bundle = new Bundle();
                    bundle.putString("endpoint", response.toString());
                    bundle.putString("providerURL", finalURL);
                    providerCardData.setValue(new ProviderResultBundle(bundle, providerData));
                }
            }

            @Override
            public void failure(NetworkError error) {
                // The flag is also cleared on failure, so isLoadingProviderCardData does not stay
                // true. providerCardData keeps its previous value.
                loadingProviderCardData = false;
                handleError(error);
            }
        } );
    }
}
