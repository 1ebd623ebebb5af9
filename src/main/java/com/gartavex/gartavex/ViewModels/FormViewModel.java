/*
 * Loads one form for a work order and form definition and publishes it in formDataMutableLiveData,
 * passing failures to handleError.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.forms.FormData;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;

import org.json.JSONObject;

public class FormViewModel extends AbstractViewModel {

    private MutableLiveData<FormData> formDataMutableLiveData;

    public FormViewModel() {
        super();
        formDataMutableLiveData = new MutableLiveData<>();
        formDataMutableLiveData.setValue(null);
    }

    /**
     * Each call sends a new request. When calls overlap, the response that arrives last is the one
     * left in the LiveData.
     */
    public void setForm(int workOrderID, int formDefinitionID) {
        String url = "work-orders/" + workOrderID + "/forms/" + formDefinitionID;
        Network.shared.request("GET", url, true, true, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                FormData formData = new FormData((JSONObject) data);
                formDataMutableLiveData.setValue(formData);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public MutableLiveData<FormData> getFormDataMutableLiveData() {
        return formDataMutableLiveData;
    }

    /**
     * Does nothing, so reloading a form means calling setForm again with the same IDs.
     */
    @Override
    public void runNetworkRequest() {}
}
