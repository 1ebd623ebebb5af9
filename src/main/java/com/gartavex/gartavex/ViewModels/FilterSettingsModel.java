/*
 * Fetches the temporary-housing filter specification for one provider and reference number and
 * publishes it in filterSpecLiveData. setup stores both values and starts the request.
 * runNetworkRequest rebuilds the URL from the stored values each time, so it can be called again
 * later to reload.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.temphousing.TempHousingFilterSpec;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;

import org.json.JSONObject;

public class FilterSettingsModel extends AbstractViewModel {

    private MutableLiveData<TempHousingFilterSpec> filterSpecLiveData;
    private int providerID;
    private String referenceNumber;

    public FilterSettingsModel() {
        super();
        filterSpecLiveData = new MutableLiveData<>();
        filterSpecLiveData.setValue(null);
    }

    public void setup(int providerID, String referenceNumber) {
        this.providerID = providerID;
        this.referenceNumber = referenceNumber;
        runNetworkRequest();
    }

    @Override
    public void runNetworkRequest() {
        // Before setup, the URL uses providerID 0 and the text "null". For example, provider 7
        // with reference AB1 gives temp-housing/p/7/filters?reference_number=AB1.
        String url = "temp-housing/p/" + providerID + "/filters" + "?reference_number=" + referenceNumber;
        Network.shared.requestMapData("GET", url, true, new Network.Callback() {
            @Override
            public void success(int status, Object json) {
                TempHousingFilterSpec filterSpec = new TempHousingFilterSpec((JSONObject) json);
                filterSpecLiveData.setValue(filterSpec);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public MutableLiveData<TempHousingFilterSpec> getFilterSpecLiveData() {
        return filterSpecLiveData;
    }
}
