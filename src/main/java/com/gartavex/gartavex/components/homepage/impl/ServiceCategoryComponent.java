/*
 * Loads the service-category tabs for a home page component, and then the cards under whichever
 * tab is chosen, through GET requests built on the current work order's id. getTabs picks its
 * request from the component's filter property, and getContents uses the tab's own endpoint when
 * it has one. On a network failure, each method passes the error to the parent fragment and still
 * completes its callback, with null in place of data, so the caller always hears back.
 */
package com.gartavex.gartavex.components.homepage.impl;

import com.gartavex.gartavex.data.homepage.HomePageProperty;
import com.gartavex.gartavex.data.homepage.HomePageServiceCategory;
import com.gartavex.gartavex.data.homepage.HomePageServiceCategoryData;
import com.gartavex.gartavex.data.homesupport.Tab;
import com.gartavex.gartavex.data.providers.ProviderServiceCards;
import com.gartavex.gartavex.data.service.ProviderServiceCategoryList;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.Finish;
import com.segment.analytics.Properties;

import org.json.JSONObject;

public class ServiceCategoryComponent extends AbstractServiceCategoryComponent {

    public ServiceCategoryComponent(String apikey, NewClientHomePageFragment fragment) {
        super(apikey, fragment);
    }

    @Override
    protected void selectTabAnalytics(Tab tab) {
        Properties properties = new Properties();
        properties.put("service_category_name", tab.getName());
        properties.put("service_category_id", tab.getIdent());
        parentFragment.analyticsTrack("Select Service Category", properties);

    }

    @Override
    protected void getTabs(final Finish<Tab[]> callback) {

        // The component's properties may be null, and then the filter is null too, so the plain
        // category list is requested.
        HomePageProperty properties = contents.properties;
        String filter = (properties == null) ? null : properties.filter;

        if (filter == null) {

            // Needs api.getWorkOrder() to be non-null. For example, work order 42 gives
            // "work-orders/42/service-categories".
            String url = "work-orders/" + api.getWorkOrder().getId() + "/service-categories";


            api.componentRequest(this, "GET", url, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject obj) {
                    ProviderServiceCategoryList s = new ProviderServiceCategoryList(obj);
                    callback.success(s.getList());
                }

                @Override
                public void failure(NetworkError nw) {
                    // Failure still completes through success(null), so the caller gets null tabs
                    // instead of waiting forever.
                    parentFragment.handleNetworkError(nw, null);
                    callback.success(null);
                }
            });
        }
        else  {
            // The filter goes in as given, as a single filters[] value. For example, work order 42
            // with filter "featured" gives "work-orders/42/tab-cards?filters[]=featured".
            String url = "work-orders/" + api.getWorkOrder().getId() + "/tab-cards?filters[]=" + filter;
            api.componentRequest(this, "GET", url, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject obj) {
                    // The tab-cards response is parsed as a HomePageServiceCategory, and its tabs
                    // field becomes the tab list.
                    HomePageServiceCategory h = new HomePageServiceCategory(obj);
                    callback.success(h.tabs);
                }

                @Override
                public void failure(NetworkError nw) {
                    parentFragment.handleNetworkError(nw, null);
                    callback.success(null);
                }
            });
        }
    }

    @Override
    protected void getContents(final Tab tab,  final AbstractServiceCategoryComponent.ContentsCallback callback) {

        // We have a endpoint from the API.  Use it.  Otherwise, hit the old "service-category-cards" endpoint.
        String endpoint = (tab instanceof HomePageServiceCategoryData) ? ((HomePageServiceCategoryData) tab).endpoint : null;
        // Only a HomePageServiceCategoryData tab can carry an endpoint, so any other tab, or one
        // whose endpoint is null, uses the service-category-cards path.
        if (endpoint == null) {
            // For example, work order 42 and tab ident "7" give
            // "work-orders/42/service-category-cards/7".
            String url = "work-orders/" + api.getWorkOrder().getId() + "/service-category-cards/" + tab.getIdent();


            api.componentRequest(this, "GET", url, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject obj) {
                    ProviderServiceCards s = new ProviderServiceCards(obj);
                    callback.callback(tab, s.getCards());
                }

                @Override
                public void failure(NetworkError nw) {
                    parentFragment.handleNetworkError(nw, null);
                    // The tab goes back with null cards, so the caller can still tell which
                    // request finished.
                    callback.callback(tab, null);
                }
            });
        }
        else  {
            // The tab's endpoint is requested exactly as given, with no work order id added.
            api.componentRequest(this, "GET", endpoint, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject obj) {
                    ProviderServiceCards s = new ProviderServiceCards(obj);
                    callback.callback(tab, s.getCards());
                }

                @Override
                public void failure(NetworkError nw) {
                    parentFragment.handleNetworkError(nw, null);
                    callback.callback(tab, null);
                }
            });
        }
    }




}
