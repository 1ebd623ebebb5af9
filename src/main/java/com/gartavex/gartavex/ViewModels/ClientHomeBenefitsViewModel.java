/*
 * Loads the data for the relocation-benefits home screen as one chain of GET requests that runs in
 * a fixed order: feature policy, then benefits walkthrough, choice-benefit categories (plus the
 * first category's cards), plus benefits, suggestions, and finally open orders. Each middle step
 * checks one bit of the loaded feature set, and every step moves on to the next one after success
 * or failure, so one failed request does not stop the rest. runNetworkRequest blocks re-entry with
 * isRunning and queues at most one rerun through needsRunning. waitCount counts the work still
 * running, so runningData turns true when the first piece starts and false when the last piece
 * finishes.
 */
package com.gartavex.gartavex.ViewModels;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.providers.ProviderServiceCards;
import com.gartavex.gartavex.data.relocationbenefits.BenefitsCategories;
import com.gartavex.gartavex.data.relocationbenefits.BenefitsList;
import com.gartavex.gartavex.data.relocationbenefits.Orders;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;

import org.json.JSONObject;

public class ClientHomeBenefitsViewModel extends AbstractProviderViewModel {
    /**
     * Publishes the feature bit set used to gate each step; it is 0 when the policy comes back
     * null.
     */
    private MutableLiveData<Long> featuresLiveData = new MutableLiveData<>();
    private MutableLiveData<BenefitsList> videoLiveData = new MutableLiveData<>();
    private MutableLiveData<BenefitsList> suggestionsData = new MutableLiveData<>();
    private MutableLiveData<BenefitsCategories> categoriesData = new MutableLiveData<>();
    private MutableLiveData<ProviderServiceCards> categoryData = new MutableLiveData<>();
    private MutableLiveData<BenefitsList> plusBenefitsData = new MutableLiveData<>();
    private MutableLiveData<Orders> ordersData = new MutableLiveData<>();
    /**
     * Stays true while waitCount is above zero; startWait and stopWait are the only places that
     * set it.
     */
    private MutableLiveData<Boolean> runningData = new MutableLiveData<>();

    /**
     * isRunning is true from runNetworkRequest until doneRunning; a call made during that time
     * only sets needsRunning, so any number of such calls lead to a single rerun.
     */
    private boolean isRunning;
    private boolean needsRunning;
    private boolean loadingProviderCardData;

    /**
     * Example: the chain starts (1), loadCategoryByID starts (2), the chain ends (1), the category
     * arrives (0), and runningData turns false only at that last step.
     */
    private int waitCount = 0;

    private long featureSet;

    /**
     * Set only by loadCategoryByID; while it is -1, getChoiceBenefits loads the first category's
     * cards itself.
     */
    private int selectedCategoryID = -1;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Only the change from 0 to 1 emits true, so nested starts do not emit again.
     */
    private void startWait() {
        if(this.waitCount == 0) this.runningData.setValue(true);
        ++this.waitCount;
    }
    private void stopWait() {
        --this.waitCount;
        if(this.waitCount==0) this.runningData.setValue(false);
    }

    /**
     * The queued rerun starts before stopWait, so the count goes 1 to 2 to 1 and never reaches 0
     * between the two runs, and runningData does not flicker false.
     */
    private void doneRunning() {
        this.isRunning = false;
        if (needsRunning) {
            needsRunning = false;
            runNetworkRequest();
        }
        this.stopWait();
    }

    /**
     * Fetches the cards of one choice-benefit category into categoryData; done runs after both
     * success and failure, so the caller's next step or stopWait still happens when the request
     * fails.
     */
    private void internalLoadCategoryByID(int categoryID, Runnable done) {
        WorkOrderData workOrder = this.getWorkOrderRecord().getValue();
        if(workOrder == null) return;
        String url = "work-orders/" + workOrder.getId() + "/relocation-benefits/R019/service-categories/" + categoryID;
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, Object response) {
                ProviderServiceCards result = new ProviderServiceCards((JSONObject) response);
                categoryData.setValue(result);
                if(done!=null) done.run();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                if(done!=null) done.run();
            }
        });
    }
    /**
     * Asking again for the category that is already selected does nothing; otherwise the load is
     * wrapped in startWait and stopWait so runningData covers it.
     */
    public void loadCategoryByID(int categoryID) {
        if(this.selectedCategoryID == categoryID) return;
        this.selectedCategoryID = categoryID;
        this.startWait();
        this.internalLoadCategoryByID(categoryID, () -> { this.stopWait(); });
    }

    @Override
    public void runNetworkRequest() {
        if(this.isRunning) {
            this.needsRunning = true;
            return;
        }
        this.isRunning = true;
        this.startWait();
        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void success(WorkOrderPolicy object) {
                // A null policy gives 0, so every gated step is skipped and the chain goes
                // straight to getOrderData.
                featureSet = object == null ? 0 : object.getFeatureSet();
                featuresLiveData.setValue(featureSet);
                // When start reports false the chain ends here, and no feature-gated request is
                // made.
                start( result -> {
                    if(result) {
                        getBenefitsWalkthrough();
                    } else {
                        doneRunning();
                    }
                });
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                doneRunning();
            }
        });
    }
    private void getBenefitsWalkthrough() {
        WorkOrderData workOrder = this.getWorkOrderRecord().getValue();
        if(workOrder == null) return;

        // Tests one bit: the request is sent only when featureSet has the hasBenefitsWalkthrough
        // bit set; otherwise the step is skipped.
        if((featureSet & WorkOrderFeatures.hasBenefitsWalkthrough)!= 0) {
            String url = "work-orders/" + workOrder.getId() + "/relocation-benefits/benefits-walkthrough";
            Network.shared.request("GET", url, true, false, new Network.Callback() {
                @Override
                public void success(int statusCode, Object response) {
                    BenefitsList result = new BenefitsList((JSONObject) response);
                    videoLiveData.postValue(result);
                    getChoiceBenefits();
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                    getChoiceBenefits();
                }
            });
        } else {
            getChoiceBenefits();
        }
    }
    private void getChoiceBenefits() {
        WorkOrderData workOrder = this.getWorkOrderRecord().getValue();
        if(workOrder == null) return;

        if((featureSet & WorkOrderFeatures.hasChoiceBenefits)!= 0) {
                String url = "work-orders/" + workOrder.getId() + "/relocation-benefits/R019/service-categories";
                Network.shared.request("GET", url, true, false, new Network.Callback() {
                    @Override
                    public void success(int statusCode, Object response) {
                        BenefitsCategories result = new BenefitsCategories((JSONObject) response);
                        categoriesData.postValue(result);
                        // The first category is loaded only when the user has not picked one and
                        // the list is not empty; the chain goes on to plus benefits only after
                        // that load finishes.
                        if (selectedCategoryID == -1 && result.data.length > 0) {
                            internalLoadCategoryByID(result.data[0].id, () -> getPlusBenefits());
                        } else {
                            getPlusBenefits();
                        }
                    }

                    @Override
                    public void failure(NetworkError error) {
                        handleError(error);
                        getPlusBenefits();
                    }
                });
        } else {
                getPlusBenefits();
        }
    }
    private void getPlusBenefits() {
        WorkOrderData workOrder = this.getWorkOrderRecord().getValue();
        if(workOrder == null) return;

        if((featureSet & WorkOrderFeatures.hasPlusBenefits)!= 0) {
            String url = "work-orders/" + workOrder.getId() + "/relocation-benefits/plus-benefits";
            Network.shared.request("GET", url, true, false, new Network.Callback() {
                @Override
                public void success(int statusCode, Object response) {
                    BenefitsList result = new BenefitsList((JSONObject) response);
                    plusBenefitsData.postValue(result);
                    getSuggstions();
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                    getSuggstions();
                }
            });
        } else {
            getSuggstions();
        }
    }
    private void getSuggstions() {
        WorkOrderData workOrder = this.getWorkOrderRecord().getValue();
        if(workOrder == null) return;

        if((featureSet & WorkOrderFeatures.hasBenefitsSuggestions)!= 0) {
            String url = "work-orders/" + workOrder.getId() + "/relocation-benefits/benefits-suggestions";
            Network.shared.request("GET", url, true, false, new Network.Callback() {
                @Override
                public void success(int statusCode, Object response) {
                    BenefitsList result = new BenefitsList((JSONObject) response);
                    suggestionsData.postValue(result);
                    getOrderData();
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                    getOrderData();
                }
            });
        } else {
            getOrderData();
        }
    }

    /**
     * Last step of the chain; it asks for up to 999 open orders of this work order, with their
     * order items' sku included, and then calls doneRunning after either outcome.
     */
    public void getOrderData( ) {
        WorkOrderData workOrder = this.getWorkOrderRecord().getValue();
        if(workOrder == null) return;

        String url ="orders?per_page=999&filter[status]=open&filter[work_order_id]=" + workOrder.getId() + "&include=orderItems.sku";
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, Object response) {
                Orders orders = new Orders((JSONObject) response);
                ordersData.setValue(orders);
                doneRunning();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                doneRunning();
            }
        });
    }

    /**
     * The accessors return the live objects, so observers and callers share the same instances the
     * chain writes to.
     */
    public MutableLiveData<Long> getFeaturesLiveData() { return this.featuresLiveData; }

    public MutableLiveData<BenefitsList> getVideoLiveData() {
        return videoLiveData;
    }

    public MutableLiveData<BenefitsList> getSuggestionsData() {
        return suggestionsData;
    }

    public MutableLiveData<BenefitsCategories> getCategoriesData() {
        return categoriesData;
    }

    public MutableLiveData<ProviderServiceCards> getCategoryData() {
        return categoryData;
    }

    @Override
    public boolean isLoadingProviderCardData() { return this.loadingProviderCardData; }

    public MutableLiveData<BenefitsList> getPlusBenefitsData() {
        return plusBenefitsData;
    }
    public MutableLiveData<Orders> getOrdersData() { return ordersData; }

    public MutableLiveData<Boolean> getRunningData() {
        return this.runningData;
    }
}
