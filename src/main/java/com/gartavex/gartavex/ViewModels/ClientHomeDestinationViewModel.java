/*
 * Loads the destination home screen: after start succeeds, it sends the weather, announcements,
 * goals and service-category requests together and subscribes to work-order task events, which
 * reload the goals. inRefreshing blocks overlapping refreshes; it is set at the start and cleared
 * when the categories load or when any request fails. refreshTime holds a 30-minute wait that
 * refreshContents checks before starting again. Picking a category loads its provider cards, and
 * responses that arrive for a category that is no longer selected are dropped.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.Weather;
import com.gartavex.gartavex.data.announcements.Announcements;
import com.gartavex.gartavex.data.goals.Goals;
import com.gartavex.gartavex.data.providers.ProviderServiceCards;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.data.service.ProviderServiceCategoryList;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.PusherCore;

import org.json.JSONObject;

public class ClientHomeDestinationViewModel extends AbstractProviderViewModel {
    /**
     * 30 * 60 * 1000 = 1,800,000 ms between automatic refreshes.
     */
    private static final long UPDATE_TIME = 30*60*1000; // 30 min

    private MutableLiveData<Weather> currentWeather = new MutableLiveData<>();
    private MutableLiveData<ProviderServiceCategoryList> categories = new MutableLiveData<>();
    private MutableLiveData<Announcements> announcements;
    private MutableLiveData<DataResult[]> providerServiceCards;
    private MutableLiveData<Boolean> inRefreshing;
    private MutableLiveData<Goals> goalLiveData;

    private boolean loadingProviderCardData;
    /**
     * Starts at 0, so the first refreshContents call always passes the time check.
     */
    private long refreshTime;
    private int selectedCategoryID;
    private boolean loadingGoals;

    private PusherCore.Subscription subscription;

    /**
     * The initial values are set before the first refresh; inRefreshing must be false and not
     * null, because runNetworkRequest unboxes its value.
     */
    public ClientHomeDestinationViewModel() {
        this.categories.setValue(null);
        this.announcements = new MutableLiveData<>();
        this.announcements.setValue(null);
        this.providerServiceCards = new MutableLiveData<>();
        this.providerServiceCards.setValue(null);
        this.inRefreshing = new MutableLiveData<>();
        this.inRefreshing.setValue(false);
        this.goalLiveData = new MutableLiveData<>();
        this.goalLiveData.setValue(null);
        runNetworkRequest();
    }

    @Override
    public void runNetworkRequest() {
        // A refresh already in progress makes this call do nothing.
        if(this.inRefreshing.getValue()) return;
        this.inRefreshing.setValue(true);
        start( success -> {
            if(!success) return;
            WorkOrderData workOrder = this.getWorkOrderRecord().getValue();
            // With no work order, the five per-order requests are not sent and the inactive-client
            // handler runs instead.
            if(workOrder == null) {
                handleInactiveClientError();
            } else {
                getWeather(workOrder);
                getAnnouncements(workOrder);
                getClientGoals(workOrder);
                getServiceCategories(workOrder);
                subscribeGoals(workOrder);
            }
        });
    }

    @Override
    protected void onCleared() {
        if(this.subscription != null) {
            this.subscription.unsubscribe();
            this.subscription = null;
        }
        super.onCleared();
    }

    @Override
    public void handleError(NetworkError error) {
        this.refreshTime = System.currentTimeMillis() + UPDATE_TIME;
        this.inRefreshing.setValue(false);
        super.handleError(error);
    }

    /**
     * The subscription is kept and listened to only if the view model is still in use when the
     * callback arrives; the Java string gives the pattern workOrderTask\..*, which matches every
     * event name that starts with "workOrderTask.".
     */
    private void subscribeGoals(WorkOrderData workOrder) {
        PusherCore.shared.subscribeWithWorkOrderID(workOrder.getId(), sub -> {
            if(this.isInUse()) {
                this.subscription = sub;
                sub.subscribe("workOrderTask\\..*", event -> {
                    this.refreshGoals();
                });
            }
        });
    }

    private void getAnnouncements(WorkOrderData workOrder) {
        String url = "work-orders/" + workOrder.getId() + "/announcements";
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int status,Object response) {
                Announcements result = new Announcements((JSONObject) response);
                announcements.setValue(result);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void getClientGoals(WorkOrderData workOrder) {
        // loadingGoals stops goal requests from overlapping; it is cleared after either outcome.
        if(this.loadingGoals) return;
        this.loadingGoals = true;
        String url = "work-orders/" + workOrder.getId() + "/goals?per_page=all";
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode,Object response) {
                Goals result = new Goals((JSONObject) response);
                goalLiveData.setValue(result);
                loadingGoals = false;
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                loadingGoals = false;
            }
        });
    }

    /**
     * Called from subscription events as well as by callers; it skips the call while goals are
     * loading or when there is no work order.
     */
    public synchronized void refreshGoals() {
        if(this.loadingGoals) return;
        WorkOrderData workOrder = this.getWorkOrderRecord().getValue();
        if(workOrder == null) return;
        this.getClientGoals(workOrder);
    }

    /**
     * Refreshes only when no refresh is running and the 30-minute window set by the last success
     * or failure has passed.
     */
    public void refreshContents() {
        if(this.inRefreshing.getValue()) return;
        if(System.currentTimeMillis() > this.refreshTime) {
            runNetworkRequest();
        }
    }

    private void getServiceCategories(WorkOrderData workOrder) {
        String url = "work-orders/" + workOrder.getId() + "/service-categories";
        Network.shared.request("GET", url, true, true, new Network.Callback() {
            @Override
            public void success(int statusCode,Object response) {
                ProviderServiceCategoryList result = new ProviderServiceCategoryList((JSONObject) response);
                categories.setValue(result);
                // Selects the first category's cards; an empty list is skipped by the length check
                // in setSelectedCategoryIndex.
                setSelectedCategoryIndex(0);
                // A successful category load is what ends the refresh, even if weather,
                // announcements or goals are still loading.
                refreshTime = System.currentTimeMillis() + UPDATE_TIME;
                inRefreshing.setValue(false);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }
    /**
     * An index past the end of the list, or a category that is already selected, sends no request.
     */
    public void setSelectedCategoryIndex(int index) {
        WorkOrderData workOrder = this.getWorkOrderRecord().getValue();
        if(workOrder == null) return;

        ProviderServiceCategoryList list = categories.getValue();
        if(list == null) return;

        if(list.list.length <= index) return;
        final int catID = list.list[index].getIdent();
        if(catID == selectedCategoryID) return;
        selectedCategoryID = catID;

        String url = "work-orders/" + workOrder.getId() + "/service-category-cards/" + catID;
        Network.shared.request("GET", url, true, true, new Network.Callback() {
            @Override
            public void success(int statusCode, Object response) {
                // Stale responses are dropped: if category 5 and then 7 are picked and 5's
                // response comes last, selectedCategoryID is 7, so it is ignored.
                if(catID == selectedCategoryID) {
                    ProviderServiceCards result = new ProviderServiceCards((JSONObject) response);
                    providerServiceCards.setValue(result.getCards());
                }
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void getWeather(WorkOrderData workOrder) {
        if(workOrder == null) return;

        // If we don't have a destination point in relation to the workOrder, this method returns nothing for weather.
        if(workOrder.getDestinationPoint() == null) {
            // A work order with no destination point clears the weather to null instead of
            // requesting it.
            currentWeather.setValue(null);
        } else {
            double lat = workOrder.getDestinationPoint().getLatitude();
            double lng = workOrder.getDestinationPoint().getLongitude();
            Network.shared.requestWeather(lat, lng, new Network.Callback() {

                @Override
                public void success(int statusCode, Object response) {
                    Weather newData = new Weather((JSONObject) response);

                    // Weather without a summary is published as null, so observers see one missing
                    // state.
                    if(newData.getSummary() == null) {
                        currentWeather.setValue(null);
                    } else {
                        currentWeather.setValue(newData);
                    }
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        }
    }

    public MutableLiveData<ProviderServiceCategoryList> getCategories() {
        return categories;
    }

    public MutableLiveData<Announcements> getAnnouncements() {
        return announcements;
    }

    public MutableLiveData<DataResult[]> getProviderServiceCards() {
        return providerServiceCards;
    }

    @Override
    public boolean isLoadingProviderCardData() {
        return loadingProviderCardData;
    }

    public MutableLiveData<Boolean> getInRefreshing() {
        return inRefreshing;
    }

    public MutableLiveData<Goals> getGoalLiveData() {
        return goalLiveData;
    }

    public MutableLiveData<Weather> getCurrentWeather() {
        return currentWeather;
    }
}
