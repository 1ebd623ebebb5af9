/*
 * Fetches all of the user's work orders and publishes only those that are no longer active, as a
 * fresh list each time runNetworkRequest succeeds. A failure goes to handleError and leaves the
 * last posted list in place.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import java.util.ArrayList;
import java.util.List;

public class PreviousDestinationListViewModel extends AbstractViewModel {

    /**
     * Null until the first successful load. An empty list means every work order is active or none
     * exist.
     */
    private MutableLiveData<ArrayList<WorkOrderSearch>> resultsLiveData;

    public PreviousDestinationListViewModel() {
        super();

        resultsLiveData = new MutableLiveData<>();
        resultsLiveData.setValue(null);
    }

    @Override
    public void runNetworkRequest() {
        ProfileStore.shared.getAllWorkOrders(false, new Callback<List<WorkOrderSearch>>() {
            @Override
            public void failure(NetworkError e) {
                handleError(e);
            }

            @Override
            public void success(List<WorkOrderSearch> workOrderSearches) {
                ArrayList<WorkOrderSearch> pastWorkOrders = new ArrayList<>();
                for (WorkOrderSearch wos : workOrderSearches) {
                    if (!wos.isActive()) {
                        pastWorkOrders.add(wos);
                    }
                }

                resultsLiveData.setValue(pastWorkOrders);
            }
        });
    }

    public MutableLiveData<ArrayList<WorkOrderSearch>> getResultsLiveData() {
        return resultsLiveData;
    }
}
