/*
 * Exposes a guide LiveData that starts as null and an endpoint string through getEndpoint, while
 * runNetworkRequest performs no work.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.providers.GuideData;

public class GuideViewModel extends AbstractViewModel {

    private boolean hasUpdated = false;
    private boolean inRequest = false;

    private String             endpoint;
    private MutableLiveData<GuideData> guideData;

    public GuideViewModel() {
        guideData = new MutableLiveData<>();
        guideData.setValue(null);
    }

    @Override
    public void runNetworkRequest() {

    }

    public String getEndpoint() {
        return endpoint;
    }

    public MutableLiveData<GuideData> getGuideData() {
        return guideData;
    }

}
