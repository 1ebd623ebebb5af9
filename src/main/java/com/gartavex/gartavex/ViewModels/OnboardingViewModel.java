/*
 * Runs the client's onboarding flow as a stack of page controllers. The constructor fetches the
 * current work order, then starts two loads in parallel: weather for the order's destination, and
 * the onboarding sequence. The sequence branch then fetches the work order detail and the client
 * profile before building an OnboardingEngine and showing its current page. From then on, page
 * controllers report back through the Delegate methods to show progress, open a page (trimming the
 * stack after the caller and pushing a new controller) or end onboarding. Every state change is
 * published through LiveData.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.Weather;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.onboarding.Onboarding;
import com.gartavex.gartavex.data.onboarding.OnboardingPage;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.models.onboarding.OnboardingEngine;
import com.gartavex.gartavex.models.onboarding.OnboardingPageController;
import com.gartavex.gartavex.models.onboarding.OnboardingPageControllerFactory;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import java.util.ArrayList;

import org.json.JSONObject;

public class OnboardingViewModel extends AbstractViewModel implements OnboardingPageController.Delegate {
    private MutableLiveData<OnboardingEngine> onboardingEngine;
    private MutableLiveData<WorkOrderData> clientWorkOrder;
    private MutableLiveData<WorkOrderDetail> workOrderDetail;
    private MutableLiveData<Weather> weatherData;
    private MutableLiveData<ArrayList<OnboardingPageController>> pages;
    private MutableLiveData<OnboardingPageController> frontModalPage;
    private MutableLiveData<Boolean> thinking;
    private MutableLiveData<Boolean> endOnboarding;

    /**
     * Every value is set before loading starts: data to null, and the two flags to false so
     * Boolean observers never read null.
     */
    public OnboardingViewModel() {
        onboardingEngine = new MutableLiveData<>();
        onboardingEngine.setValue(null);
        clientWorkOrder = new MutableLiveData<>();
        clientWorkOrder.setValue(null);
        workOrderDetail = new MutableLiveData<>();
        workOrderDetail.setValue(null);
        weatherData = new MutableLiveData<>();
        weatherData.setValue(null);
        pages = new MutableLiveData<>();
        pages.setValue(null);
        frontModalPage = new MutableLiveData<>();
        frontModalPage.setValue(null);
        thinking = new MutableLiveData<>();
        thinking.setValue(false);
        endOnboarding = new MutableLiveData<>();
        endOnboarding.setValue(false);

        runNetworkRequest();
    }

    // DATA LOADING

    @Override
    public void runNetworkRequest() {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail result) {
                // Weather and the sequence load run in parallel, and neither depends on the other.
                // Neither runs for a null work order.
                clientWorkOrder.setValue(result);
                if (result == null) {
                    return;
                }
                loadWeather(result);
                loadEngine(result);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void loadWeather(WorkOrderData workOrderData) {
        GSPosition point = workOrderData.getDestinationPoint();
        // Without a destination point no weather request is made, and weatherData stays null.
        if (point != null) {
            double latitude = point.getLatitude();
            double longitude = point.getLongitude();
            Network.shared.requestWeather(latitude, longitude, new Network.Callback() {
                @Override
                public void success(int statusCode, Object result) {
                    Weather data = new Weather((JSONObject) result);
                    // A response without a summary is published as null, so observers treat it the
                    // same as having no weather.
                    if (data.getSummary() == null) {
                        weatherData.setValue(null);
                    } else {
                        weatherData.setValue(data);
                    }
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        }
    }

    private void loadEngine(WorkOrderData workOrder) {
        String api = "work-orders/" + workOrder.getId() + "/onboard-sequence";
        Network.shared.request("GET", api, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, Object result) {
                JSONObject o = (JSONObject) result;
                Onboarding seq = new Onboarding(o);
                // The sequence is carried down the chain, and the engine is built only after the
                // detail and the profile have both arrived.
                loadOnboardingData(workOrder, seq);
            }

            public void failure(NetworkError err) {
                handleError(err);
            }
        });
    }

    private void loadOnboardingData(WorkOrderData workOrder, Onboarding sequence) {
        ProfileStore.shared.getWorkOrder(workOrder.getId(), false, new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail result) {
                // The detail is published before the profile is fetched, so observers can show it
                // earlier than the first page.
                workOrderDetail.setValue(result);
                loadOnboardingProfile(sequence, result);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void loadOnboardingProfile(Onboarding sequence, WorkOrderDetail workOrder) {
        ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile result) {
                startOnboarding(sequence, result, workOrder);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void startOnboarding(Onboarding sequence, UserProfile profile, WorkOrderDetail workOrder) {
        OnboardingEngine engine;
        engine = new OnboardingEngine(sequence, profile, workOrder);
        // The engine must finish loading before its current page is read. Only after that is the
        // engine published and the stack replaced with a single controller.
        engine.load(new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                onboardingEngine.setValue(engine);
                ArrayList<OnboardingPageController> list = new ArrayList<>();
                OnboardingPage page = engine.currentPage();
                OnboardingPageController pageController =
                    OnboardingPageControllerFactory.shared.create(page, engine);
                list.add(pageController);
                // Making this view model the delegate routes the page's thinking, navigation and
                // end events to the methods below.
                pageController.setDelegate(OnboardingViewModel.this);
                pages.setValue(list);
                // The first page is never shown as the front modal, whatever its isModal value.
                frontModalPage.setValue(null);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    // GETTERS
    public MutableLiveData<OnboardingEngine> getOnboardingEngine() { return onboardingEngine; }
    public MutableLiveData<WorkOrderData> getClientWorkOrder() { return clientWorkOrder; }
    public MutableLiveData<WorkOrderDetail> getWorkOrderDetail() { return workOrderDetail; }
    public MutableLiveData<Weather> getWeatherData() { return weatherData; }
    public MutableLiveData<ArrayList<OnboardingPageController>> getPages() { return pages; }
    public MutableLiveData<OnboardingPageController> getFrontModalPage() { return frontModalPage; }
    public MutableLiveData<Boolean> getThinking() { return thinking; }
    public MutableLiveData<Boolean> getEndOnboarding() { return endOnboarding; }

    @Override
    public void pageControllerShowThinking(OnboardingPageController pageController) {
        thinking.setValue(true);
    }

    @Override
    public void pageControllerOpenPage(OnboardingPageController pageController, String pageId) {
        // Every controller saves its page before the stack is trimmed, so the pages about to be
        // dropped are saved too.
        thinking.setValue(false);
        ArrayList<OnboardingPageController> list = pages.getValue();
        for (OnboardingPageController obPageController: list) {
            obPageController.savePage();
        }
        int i, n;
        n = list.size();
        // Finds the requesting controller by identity. If it is absent, i ends equal to n and the
        // trim loop below removes nothing.
        for (i = 0; i < n; i++) {
            if (list.get(i) == pageController) {
                break;
            }
        }
        // drop every page after the one that requested navigation
        while (--n > i) {
            list.remove(n);
        }
        final OnboardingEngine engine = onboardingEngine.getValue();
        // With no engine published, the stack is still trimmed but no new page is added.
        if(engine != null) {
            engine.gotoPage(pageId, result -> {
                    OnboardingPage page = engine.currentPage();
                    OnboardingPageController newPageController = OnboardingPageControllerFactory.shared.create(page, engine);
                    // The same list is mutated and then set again, so observers get a fresh
                    // notification containing the new controller.
                    list.add(newPageController);
                    newPageController.setDelegate(this);
                    pages.setValue(list);
                    // A modal page is also exposed as frontModalPage, while a non-modal page
                    // clears it.
                    if (page.isModal()) {
                        frontModalPage.setValue(newPageController);
                    } else {
                        frontModalPage.setValue(null);
                    }
                });
        }
    }

    @Override
    public void pageControllerEndOnboarding(OnboardingPageController pageController) {
        // Clears the progress state set by pageControllerShowThinking before signalling the end.
        thinking.setValue(false);
        endOnboarding.setValue(true);
    }

    /**
     * Forwards to the top of the stack, the most recently pushed controller. Does nothing before
     * pages load or when the stack is empty.
     */
    public void refreshNext() {
        ArrayList<OnboardingPageController> list = pages.getValue();
        if (list == null) { return; }
        if (list.isEmpty()) { return; }
        OnboardingPageController pageController = list.get(list.size() - 1);
        pageController.refreshNext();
    }
}
