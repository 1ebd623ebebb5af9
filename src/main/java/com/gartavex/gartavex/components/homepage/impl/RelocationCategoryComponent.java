/*
 * Supplies the backend hooks of a tabbed service category component for relocation benefits.
 * getTabs fetches the work order's service categories and passes them to the callback as tabs;
 * getContents fetches the service cards of one category; selectTabAnalytics records which category
 * was picked. Both fetches report failures to the parent fragment and still complete their
 * callback with null, so the caller gets an answer on failure too.
 */
package com.gartavex.gartavex.components.homepage.impl;

import com.gartavex.gartavex.data.homesupport.Tab;
import com.gartavex.gartavex.data.providers.ProviderServiceCards;
import com.gartavex.gartavex.data.relocationbenefits.BenefitsCategories;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.Finish;
import com.segment.analytics.Properties;

import org.json.JSONObject;

public class RelocationCategoryComponent extends AbstractServiceCategoryComponent {
    public RelocationCategoryComponent(String file, NewClientHomePageFragment parent) {
        super(file, parent);
    }

    @Override
    protected void selectTabAnalytics(Tab tab) {
        // The tab's name and ident are sent as properties of the "Select Service Category" event.
        Properties props = new Properties();
        props.put("service_category_name", tab.getName());
        props.put("service_category_id", tab.getIdent());
        parentFragment.analyticsTrack("Select Service Category", props);
    }

    @Override
    protected void getTabs(Finish<Tab[]> callback) {
        // Need to get the list of valid categories from the back end:
        int workOrderID = api.getWorkOrder().getId();
        // Example: work order 42 gives
        // "work-orders/42/relocation-benefits/R019/service-categories".
        String url = "work-orders/" + workOrderID + "/relocation-benefits/R019/service-categories";

        // This request goes through the shared Network client instead of the component request
        // helper that getContents uses; the result is cast to JSONObject, so the response must be
        // a JSON object.
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object json) {
                BenefitsCategories tabs = new BenefitsCategories((JSONObject)json);
                callback.success(tabs.data);
            }

            @Override
            public void failure(NetworkError error) {
                // report the error and finish without any categories
                parentFragment.handleNetworkError(error, null);
                // Null, not an empty array, reaches the caller here, so the caller has to accept
                // null tabs.
                callback.success(null);
            }
        });
    }

    @Override
    protected void getContents(Tab tab, ContentsCallback callback) {
        // Get the service cards of the selected category from the back end:

        int workOrderID = api.getWorkOrder().getId();
        // The selected tab's ident is added as the last path segment.
        String url = "work-orders/" + workOrderID + "/relocation-benefits/R019/service-categories/" + tab.getIdent();
        api.componentRequest(this, "GET", url, new Callback<JSONObject>() {
            @Override
            public void failure(NetworkError error) {
                parentFragment.handleNetworkError(error, null);
                // The tab is sent back with null cards, so the caller can tell which category's
                // load failed.
                callback.callback(tab, null);
            }

            @Override
            public void success(JSONObject object) {
                ProviderServiceCards cards = new ProviderServiceCards(object);
                // The tab goes back with its parsed cards, so the result can be matched to the
                // category that asked for it.
                callback.callback(tab, cards.getCards());
            }
        });
    }
}
