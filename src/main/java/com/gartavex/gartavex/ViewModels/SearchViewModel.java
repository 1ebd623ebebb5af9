/*
 * Drives the service search screen: typing or picking a category triggers a throttled search. That
 * search loads the selected category's provider cards when the search text is empty and runs a
 * text query otherwise. Each result is written both to LiveData and to the shared SearchState,
 * which also seeds this model on creation, so a recreated screen shows the previous state. Every
 * search path, including errors and early exits, runs the throttle's completion runnable when it
 * finishes.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.providers.ProviderServiceCards;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.data.service.ProviderServiceCategoryList;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.NetworkThrottle;
import com.gartavex.gartavex.utils.SearchState;
import com.gartavex.gartavex.utils.URLParser;

import org.json.JSONObject;

public class SearchViewModel extends AbstractWorkOrderViewModel {
    /**
     * Passed to NetworkThrottle as its second argument.
     */
    private static final long THROTTLE = 500;

    private MutableLiveData<DataResult[]> providerServiceCards;
    private MutableLiveData<Boolean> preSearchState;
    private MutableLiveData<ProviderServiceCategoryList> categories;
    private MutableLiveData<String> searchData;
    private int selectedCategoryIndex;
    private boolean skipSearchResults;
    /**
     * Calls runSearch with a completion runnable for each throttled search.
     */
    private NetworkThrottle throttle;

    public SearchViewModel() {
        throttle = new NetworkThrottle(0, THROTTLE, (runnable) -> runSearch(runnable));

        SearchState state = SearchState.shared;
        selectedCategoryIndex = state.getSelectedCategoryIndex();

        searchData = new MutableLiveData<>();
        searchData.setValue(state.getSearchData());

        providerServiceCards = new MutableLiveData<>();
        providerServiceCards.setValue(state.getProviderServiceCards());

        preSearchState = new MutableLiveData<>();
        preSearchState.setValue(state.getPreSearchState());

        categories = new MutableLiveData<>();
        categories.setValue(state.getCategories());

        // When SearchState already holds results, the first search after construction is skipped,
        // so the restored cards are kept instead of being fetched again.
        skipSearchResults = state.hasSearchResults();
        // Starts the first search through the throttle.
        runNetworkRequest();
    }

    /**
     * Saves the text to SearchState, publishes it and schedules a search; rapid calls are grouped
     * by the throttle.
     */
    public void setSearch(String value) {
        SearchState.shared.setSearchData(value);
        searchData.setValue(value);
        throttle.trigger();
    }

    /**
     * Only a real change is saved and triggers a search, so setting the same index again does
     * nothing.
     */
    public void setSelectedCategoryIndex(int index) {
        if (selectedCategoryIndex != index) {
            SearchState.shared.setSelectedCategoryIndex(index);
            selectedCategoryIndex = index;
            throttle.trigger();
        }
    }

    /**
     * Both null and "" count as empty, which selects the category view instead of a text query.
     */
    private boolean isSearchStringEmpty() {
        String data = searchData.getValue();

        if (data == null)
            return true;
        else if (data.isEmpty())
            return true;

        return false;
    }

    @Override
    public void runNetworkRequest() {
        throttle.trigger();
    }

    /**
     * start reports whether the work order is ready. When it is not ready, or no work order record
     * exists, the completion runs without a search; when the record is missing,
     * handleInactiveClientError is called first.
     */
    private void runSearch(Runnable completion) {
        start((ready) -> {
            if (ready) {
                WorkOrderData wo = getWorkOrderRecord().getValue();
                if (wo == null) {
                    handleInactiveClientError();
                    completion.run();

                } else {
                    runSearchProcess(wo, completion);
                }
            } else {
                completion.run();
            }
        });
    }

    private void runSearchProcess(WorkOrderData wo, Runnable completion) {
        // Consumes the skip flag set in the constructor, so only one search is skipped.
        if (skipSearchResults) {
            skipSearchResults = false;
            completion.run();

        } else if (isSearchStringEmpty()) {
            // Categories that are already loaded are reused; the list is fetched only while
            // categories is null.
            if (categories.getValue() != null) {
                SearchState.shared.setPreSearchState(true);
                preSearchState.setValue(true);
                runCategorySearch(wo, completion);
            } else {
                // For example, work order 7 gives work-orders/7/service-categories.
                String path = "work-orders/" + wo.getId() + "/service-categories";
                Network.shared.request("GET", path, true, false, new Network.Callback() {
                    @Override
                    public void success(int code, Object response) {
                        ProviderServiceCategoryList result = new ProviderServiceCategoryList((JSONObject) response);
                        SearchState.shared.setCategories(result);
                        SearchState.shared.setPreSearchState(true);
                        categories.setValue(result);
                        preSearchState.setValue(true);

                        int numCategories = result.getList().length;
                        // Resets an out-of-range saved index to the first category; for example, a
                        // saved index of 5 with 3 categories becomes 0. The field is assigned
                        // directly, so SearchState is not updated and no further search is
                        // triggered.
                        if (selectedCategoryIndex < 0 || selectedCategoryIndex >= numCategories)
                            selectedCategoryIndex = 0;
                        runCategorySearch(wo, completion);
                    }

                    @Override
                    public void failure(NetworkError error) {
                        // On failure the screen leaves the pre-search state and no categories are
                        // stored, so the next empty-text search requests them again.
                        SearchState.shared.setPreSearchState(false);
                        preSearchState.setValue(false);
                        handleError(error);
                        completion.run();
                    }
                });
            }

        } else {
            // A text search clears the categories and selects the first one, so returning to empty
            // text fetches the category list again.
            categories.setValue(null);
            categories.setValue(null);
            setSelectedCategoryIndex(0);
            runSearchQuery(wo, completion);
        }
    }

    private void runCategorySearch(WorkOrderData wo, Runnable completion) {
        ProviderServiceCategoryList list = categories.getValue();
        // These early returns still call completion.
        if (list == null) {
            completion.run();
            return;
        }

        // An index past the end of the list makes no request and only runs the completion.
        if (selectedCategoryIndex >= list.getList().length) {
            completion.run();
            return;
        }

        // The path uses the selected category's ident; for example, ident 4 on work order 7 gives
        // work-orders/7/service-category-cards/4.
        int ident = list.getList()[selectedCategoryIndex].getIdent();
        String path = "work-orders/" + wo.getId() + "/service-category-cards/" + ident;
        Network.shared.request("GET", path, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object response) {
                ProviderServiceCards cards = new ProviderServiceCards((JSONObject) response);

                SearchState.shared.setProviderServiceCards(cards.getCards());
                providerServiceCards.setValue(cards.getCards());
                completion.run();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                completion.run();
            }
        });
    }

    private void runSearchQuery(WorkOrderData wo, Runnable completion) {
        String search = searchData.getValue();
        if (search == null) {
            completion.run();
            return;
        }

        // The text is URL-encoded so that spaces and symbols survive as a query parameter.
        String encoded = URLParser.urlEncode(search);
        String path = "work-orders/" + wo.getId() + "/service-category-cards?query=" + encoded;
        Network.shared.request("GET", path, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object response) {
                SearchState.shared.setPreSearchState(false);
                preSearchState.setValue(false);

                ProviderServiceCards cards = new ProviderServiceCards((JSONObject) response);
                SearchState.shared.setProviderServiceCards(cards.getCards());

                providerServiceCards.setValue(cards.getCards());
                completion.run();
            }

            @Override
            public void failure(NetworkError error) {
                SearchState.shared.setPreSearchState(false);
                preSearchState.setValue(false);

                handleError(error);

                // A failed query publishes an empty card array, so old results are not left on
                // screen.
                DataResult[] result = new DataResult[0];
                SearchState.shared.setProviderServiceCards(result);
                providerServiceCards.setValue(result);

                completion.run();
            }
        });
    }

    public MutableLiveData<DataResult[]> getProviderServiceCards() {
        return providerServiceCards;
    }

    public MutableLiveData<Boolean> getPreSearchState() {
        return preSearchState;
    }

    public MutableLiveData<ProviderServiceCategoryList> getCategories() {
        return categories;
    }

    public MutableLiveData<String> getSearchData() {
        return searchData;
    }

    public int getSelectedCategoryIndex() {
        return selectedCategoryIndex;
    }
}
