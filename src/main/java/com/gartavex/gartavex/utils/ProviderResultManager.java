/*
 * Opens whatever a search result points at. openProviderCard first fetches the work order, for its
 * policy code, and then the current user, for the role name. After that, CommonResults open a link
 * or URL through URLDispatcher, and guide types get utm tags added. Otherwise the subclass's
 * loadProviderCard fetches the card data, and startProviderCard later launches GuideActivity or
 * ServiceActivity from the loaded bundle. CustomMapResults open FavoriteMapActivity directly.
 * cardProviderView carries the tapped card from the load step to the launch step so the launch can
 * animate from it.
 */
package com.gartavex.gartavex.utils;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;

import com.gartavex.gartavex.activity.BaseNetworkActivity;
import com.gartavex.gartavex.activity.FavoriteMapActivity;
import com.gartavex.gartavex.activity.GuideActivity;
import com.gartavex.gartavex.activity.ServiceActivity;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.providers.GuideData;
import com.gartavex.gartavex.data.providers.ProviderData;
import com.gartavex.gartavex.data.providers.ProviderInfo;
import com.gartavex.gartavex.data.searchresult.CommonResult;
import com.gartavex.gartavex.data.searchresult.CustomMapResult;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.network.UserProfileStore;
import com.gartavex.gartavex.network.WorkOrderStore;
import com.gartavex.gartavex.view.StartCardView;
import com.segment.analytics.Properties;

public abstract class ProviderResultManager {
    private BaseNetworkActivity activity;
    /**
     * Set only when card data has to be loaded first. startProviderCard consumes it for the
     * transition and then resets it to null.
     */
    private StartCardView cardProviderView;

    private int workOrderID;

    public ProviderResultManager(BaseNetworkActivity activity, int workOrderID) {
        this.activity = activity;
        this.workOrderID = workOrderID;
    }

    /**
     * The two lookups run nested, so the role name is only fetched after the work order arrives. A
     * failure at either step is passed to activity.handleNetworkError, and the card does not open.
     */
    public void openProviderCard(final DataResult dataResult, final StartCardView cardView) {
        WorkOrderStore.shared.get(workOrderID, false, new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                activity.handleNetworkError(error, null);
            }

            @Override
            public void success(final WorkOrderDetail workOrder) {
                final String programCode = workOrder.getWorkOrderPolicyCode();
                UserProfileStore.shared.getCurrentUser(false, new Callback<UserProfile>() {
                    @Override
                    public void failure(NetworkError error) {
                        activity.handleNetworkError(error, null);
                    }

                    @Override
                    public void success(UserProfile userProfile) {
                        final String roleName = userProfile.getRoleName();
                        openProviderCardInternal(dataResult, cardView, programCode, roleName);
                    }
                });
            }
        });
    }

    private void openProviderCardInternal(DataResult dataResult, StartCardView cardView, String programCode, String roleName) {
        // Ignores new taps while a previous card load is still pending in the subclass.
        if (isLoadingProviderCardData()) return;

        // Only CommonResult and CustomMapResult are handled; any other DataResult does nothing.
        if (dataResult instanceof CommonResult) {
            CommonResult commonResult = (CommonResult) dataResult;

            String eventName;

            Properties properties = new Properties();
            properties.put("card", commonResult.getTitle());
            properties.put("cardType", commonResult.getPluralTypeName());
            properties.put("cardLink", commonResult.getLink());
            properties.put("cardLinkType", commonResult.getLinkType());

            boolean isGuide = false;

            DataResult.Type type = commonResult.getType();
            // Guide results add the same three utm values to the analytics properties, and later
            // to the opened URL.
            if (type == DataResult.Type.GUIDE || type == DataResult.Type.GUIDE_LINK) {
                properties.put("utm_source", "Android Gartavex App");
                properties.put("utm_medium", roleName);
                properties.put("utm_term", programCode);

                isGuide = true;
                eventName = "Open Guide Card";
            } else {
                eventName = "Open Provider Card";
            }

            activity.analyticsTrack(eventName, properties);

            // The order of precedence is: an explicit link with a link type, then a plain URL, and
            // only when neither exists, a load of the card data.
            if (commonResult.getLinkType() != null && commonResult.getLink() != null) {
                String initialLink = commonResult.getLink();

                if (isGuide) {
                    URIComponents components = new URIComponents(initialLink);
                    components.setQueryValue("utm_source", "Android Gartavex App");
                    components.setQueryValue("utm_medium", roleName);
                    components.setQueryValue("utm_term", programCode);

                    initialLink = components.toString();
                }

                URLDispatcher.shared.openURL(initialLink, commonResult.getLinkType(), activity);
            } else if (commonResult.getUrl() != null) {
                String initialURL = commonResult.getUrl();

                if (isGuide) {
                    URIComponents components = new URIComponents(initialURL);
                    components.setQueryValue("utm_source", "Android Gartavex App");
                    components.setQueryValue("utm_medium", roleName);
                    components.setQueryValue("utm_term", programCode);

                    initialURL = components.toString();
                }

                URLDispatcher.shared.openURL(initialURL, activity);
            } else {
                // The view is stored before loading so that startProviderCard, called after the
                // load, can use it for the shared-element transition.
                this.cardProviderView = cardView;
                loadProviderCard(dataResult);
            }
        } else if (dataResult instanceof CustomMapResult) {
            CustomMapResult mapResult = (CustomMapResult)dataResult;

            // The event name is built from the map's name; for example, the name "Parks" gives
            // "Open Parks".
            String eventName = "Open " + mapResult.getName();

            Properties properties = new Properties();
            properties.put("card", mapResult.getName());
            properties.put("cardType", mapResult.getPluralTypeName());

            activity.analyticsTrack(eventName, properties);

            // The full raw JSON travels as a string extra, together with workOrderID, for
            // FavoriteMapActivity to read back.
            String json = mapResult.getRawJson().toString();

            Bundle bundle = new Bundle();
            bundle.putInt("workOrderID", this.workOrderID);
            bundle.putString("json", json);

            Intent intent = new Intent(this.activity, FavoriteMapActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Expects the bundle produced after loadProviderCard; null is ignored. A GUIDE type opens
     * GuideActivity and every other type opens ServiceActivity. In both cases,
     * clearProviderCardData runs before analytics and the launch.
     */
    public void startProviderCard(ProviderResultBundle bundle) {
        if (bundle == null) return;

        ActivityOptions options;
        Intent nextActivityIntent;
        String eventName;
        Properties properties;

        if (bundle.getType() == ProviderResultBundle.Type.GUIDE) {
            nextActivityIntent = new Intent(activity, GuideActivity.class);
            nextActivityIntent.putExtras(bundle.getBundle());

            clearProviderCardData();

            GuideData guideData = bundle.getGuideData();

            eventName = "Open Guide Page";
            properties = new Properties();
            properties.put("guide_name", guideData.getTitle());
            properties.put("guide_page_id", guideData.getId());

            activity.analyticsTrack(eventName, properties);

            // Animates from the remembered card when one exists, then drops the reference so a
            // later launch without a tap doesn't reuse a stale view.
            if (cardProviderView != null) {
                options = cardProviderView.getTransitionOptions(activity);
                activity.startActivity(nextActivityIntent, options.toBundle());
                cardProviderView = null;
            } else {
                activity.startActivity(nextActivityIntent);
            }
        } else {
            nextActivityIntent = new Intent(activity, ServiceActivity.class);
            nextActivityIntent.putExtras(bundle.getBundle());

            clearProviderCardData();

            ProviderData providerData = bundle.getProviderData();

            eventName = "Open Service Provider Page";
            properties = new Properties();
            properties.put("service_provider_page_id", providerData.getId());
            properties.put("service_provider_name", providerData.getTitle());

            ProviderInfo providerInfo = providerData.getServiceProvider();
            // The provider ids are only reported when the page carries service provider info.
            if (providerInfo != null) {
                properties.put("service_provider_id", providerInfo.getId());
                properties.put("service_provider_internal_id", providerInfo.getInternalID());
            }

            activity.analyticsTrack(eventName, properties);

            if (cardProviderView != null) {
                options = cardProviderView.getTransitionOptions(activity);
                activity.startActivity(nextActivityIntent, options.toBundle());
                cardProviderView = null;
            } else {
                activity.startActivity(nextActivityIntent);
            }
        }
    }

    /**
     * Subclass hooks: report whether a load is in flight, start loading card data for a result,
     * and reset loaded data just before an activity launches.
     */
    public abstract boolean isLoadingProviderCardData();
    public abstract void loadProviderCard(DataResult result);
    public abstract void clearProviderCardData();
}
