package com.gartavex.gartavex.components.homepage.impl;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;

import com.gartavex.gartavex.activity.FavoriteMapActivity;
import com.gartavex.gartavex.activity.GuideActivity;
import com.gartavex.gartavex.activity.ServiceActivity;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.homesupport.Result;
import com.gartavex.gartavex.data.providers.GuideData;
import com.gartavex.gartavex.data.providers.ProviderData;
import com.gartavex.gartavex.data.providers.ProviderInfo;
import com.gartavex.gartavex.data.searchresult.CommonResult;
import com.gartavex.gartavex.data.searchresult.CustomMapResult;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.ProviderResultBundle;
import com.gartavex.gartavex.utils.URIComponents;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.StartCardView;
import com.segment.analytics.Properties;

import org.json.JSONObject;

/* Unit to open a "Result" from a provider card.  Hide all the logic about fetching the data in here. */
public class ResultDispatch {

    /**
     * Stands in for a provider page known only by its provider and page ids; loadProviderCard
     * turns these into a service-providers endpoint.
     */
    public static class ProviderResultWrapper implements Result {
        public final String pageID;
        public final String providerID;
        public ProviderResultWrapper(String pageID, String providerID) {
            this.pageID = pageID;
            this.providerID = providerID;
        }

        @Override
        public Size getSize() {
            return Size.FULL_SIZE;
        }
    }

    private Caller caller;
    private final Result card;
    private final StartCardView  cpv;
    private final int workOrderID;

    /**
     * Static, so one open in progress blocks every ResultDispatch instance, not just this one; a
     * second tap while a fetch is pending is dropped silently.
     */
    private static boolean inProcess = false;

    /**
     * The constructor starts the open immediately, so the caller must be ready for callbacks
     * before this returns.
     */
    public ResultDispatch(Result card, StartCardView cpv, int workOrderID, Caller caller) {
        this.card = card;
        this.caller = caller;
        this.workOrderID = workOrderID;
        this.cpv = cpv;      // May be null if there is no card view.
        start();
    }

    /**
     * Callbacks already in flight still run, but with no caller they stop without opening anything
     * or calling done().
     */
    public void unregister() {
        // Unregister the caller so we don't get called back later.
        this.caller = null;
    }

    /* Note: 'inProcess' is not protected, so it can be checked and changed at the same time
     * from different threads. */
    private void start() {

        // A request that arrives while another is running gets no failure() or done() call, so the
        // caller must not wait on one.
        if (inProcess) {
            /* For now, ignore it. */
            return;
        }
        inProcess = true;

        /* We've sometimes got a card to open, and we have the entire Result object to open it.
         * Other times, it's more like we have an "ID" that something on the web server needs to
         * translate for us to open. */


        // Get some things we need for analytics
        // This calls back later since the profile store could require a network call.
        final ProfileStore ps = ProfileStore.shared;
        // The work order's policy code and the user's role are fetched first because guide cards
        // send them as utm_term and utm_medium.
        ps.getWorkOrder(this.workOrderID, false, new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail obj) {
                final String programCode = obj.getWorkOrderPolicyCode();
                ps.getLoggedInUser(new Callback<UserProfile>() {
                    @Override
                    public void failure(NetworkError networkError) {

                        /* There shouldn't really be a way to get an error here since we already
                         * have the work order, but possible an internet outage. */
                        inProcess = false;
                        // Read the caller at callback time, since unregister() may have cleared it
                        // while the request was pending.
                        Caller returnTo = ResultDispatch.this.caller;
                        if (returnTo != null) {
                            returnTo.failure(networkError);
                            returnTo.done();
                        }
                    }

                    @Override
                    public void success(UserProfile user) {

                        // Finally done with async, just have to do the call.

                        final String roleName =  user.getRoleName();

                        // Both async lookups have succeeded here; every earlier failure path has
                        // already reset inProcess.
                        openProviderCardInternal(programCode, roleName);
                    }
                });
            }

            @Override
            public void failure(NetworkError networkError) {

                inProcess = false;
                Caller returnTo = ResultDispatch.this.caller;
                if (returnTo != null) {
                    returnTo.failure(networkError);
                    returnTo.done();
                }
            }
        });
    }

    /**
     * Picks how to open the card: link plus linkType first, then the plain url, then a fetch from
     * the API. Every branch either calls done() or hands that job to the fetch.
     */
    private void openProviderCardInternal(String programCode, String roleName) {

        Caller returnTo = this.caller;
        // Unregistered while waiting on the profile store: clear the busy flag and open nothing.
        if (returnTo == null) {
            inProcess = false;
            return;
        }
        // Cleared before any opening work, so the API fallback below is free to set it again.
        inProcess = false;

        Activity activity = returnTo.getActivity();
        if (this.card instanceof CommonResult) {

            CommonResult cr = (CommonResult)this.card;

            Properties properties = new Properties();
            properties.put("card",        cr.getTitle());
            properties.put("cardType",    cr.getPluralTypeName());
            properties.put("cardLink",    cr.getLink());
            properties.put("cardLinkType", cr.getLinkType());

            DataResult.Type type = cr.getType();

            boolean isGuide = false;
            String trackName = "Open Provider Card";
            // Only guide cards get UTM tags, both in the analytics event and in the opened link.
            if (type == DataResult.Type.GUIDE || type == DataResult.Type.GUIDE_LINK) {

                isGuide = true;
                // Add UTM tags for the source
                properties.put("utm_source", "Android Gartavex App");
                properties.put("utm_medium", roleName);
                properties.put("utm_term", programCode);
                trackName = "Open Guide Card";
            }
            returnTo.analyticsTrack(trackName, properties);

            /* We have a new preferred way of opening this. */
            if (cr.getLinkType() != null && cr.getLink() != null) {

                /* We have a link and an updated path to get it.  Use that. */
                String link = cr.getLink();

                // Tags are written with setQueryValue, so the link's existing utm values are
                // replaced with these.
                if (isGuide) {

                    /* grab these and add them after we get the url */
                    URIComponents components = new URIComponents(link);

                    components.setQueryValue("utm_source", "Android Gartavex App");
                    components.setQueryValue("utm_medium", roleName);
                    components.setQueryValue("utm_term", programCode);

                    // put it back to a string to pass into the dispatcher.
                    link = components.toString();

                }
                // No done() is called until after the dispatcher has been handed the link.
                URLDispatcher.shared.openURL(link, cr.getLinkType(), activity);
                returnTo.done();
            }

            /* If we don't have a link and linkType, we give you the url and load the full result.
             * This is the "old" fallback way that still needs to work. */
            else if (cr.getUrl() != null) {

                String url = cr.getUrl();
                if (isGuide) {
                    // grab these and add them after we get the url
                    URIComponents components = new URIComponents(url);

                    components.setQueryValue("utm_source", "Android Gartavex App");
                    components.setQueryValue("utm_medium", roleName);
                    components.setQueryValue("utm_term", programCode);

                    // put it back to a string to pass into the dispatcher.
                    url = components.toString();

                }

                URLDispatcher.shared.openURL(url, activity);
                returnTo.done();
            }
            else {


                // revert to the old code
                loadProviderCard();
            }
        }

        /* Some of the Fav Guide cards are coming in as CustomMap.  Log some analytics and
         * open them on the favorites map. */
        else if (this.card instanceof CustomMapResult) {

            CustomMapResult cmr = (CustomMapResult) this.card;
            String msg = "Open " + cmr.getName();

            Properties properties = new Properties();
            properties.put("card",        cmr.getName());
            properties.put("cardType",    cmr.getPluralTypeName());
            returnTo.analyticsTrack(msg, properties);

            /* Workaround until the Favorite card is sent over correctly:
             * Open them up internally, as if they were a FavoritesResult */

            String endpoint = cmr.getRawJson().toString();
            // FavoriteMapActivity rebuilds the card from the raw JSON string and the work order
            // id.
            Bundle b = new Bundle();
            b.putInt("workOrderID", this.workOrderID);
            b.putString("json", endpoint);    // ends up in the bundle... it is from JSON... it's a hack, but it loosely works.

            Intent intent = new Intent(activity, FavoriteMapActivity.class);
            intent.putExtras(b);    // We're "going to" the map.
            activity.startActivity(intent);
            returnTo.done();

        }
        else if (this.card instanceof ProviderResultWrapper) {
            loadProviderCard();
        }
        else {
            /* We can't open this kind of result.  But make it stop what we started. */
            returnTo.done();
        }
    }


    /**
     * A ProviderResultWrapper is never a CommonResult, so it takes the second branch, which
     * fetches the page from its provider and page ids.
     */
    private void loadProviderCard() {

        if (this.card instanceof CommonResult) {
            CommonResult cr = (CommonResult)this.card;
            this.loadProviderFromAPI(cr.getType(), cr.getEndpoint(), cr.getTaglineColor());
        }
        else if (this.card instanceof ProviderResultWrapper) {
            ProviderResultWrapper prw = (ProviderResultWrapper)this.card;
            this.loadProviderFromID(prw.providerID, prw.pageID);
        }
    }

    /**
     * Example: objectID "12" and typeID "3" give "service-providers/12/pages/3". The tagline color
     * is 0 because there is no card to take it from.
     */
    public void loadProviderFromID(String objectID, String typeID) {

        // Build the provider page endpoint from the provider and page ids
        String endPoint = "service-providers/"+objectID+"/pages/"+typeID;
        this.loadProviderFromAPI(DataResult.Type.SERVICE_PROVIDER, endPoint, 0);
    }

    /**
     * The work_order_id query value is added before the request; the final string is also passed
     * to the opened screen as its guide or provider URL.
     */
    private void loadProviderFromAPI(DataResult.Type type, String endPoint, int taglineColor) {

        URIComponents components = new URIComponents(endPoint);
        components.setQueryValue("work_order_id", Integer.toString(this.workOrderID));
        final String requestEndPoint = components.toString();

        inProcess = true;
        Network nw = Network.shared;
        // The response is cast to JSONObject, so this endpoint has to return a JSON object.
        nw.request("GET", requestEndPoint, true, false, new Network.Callback() {

            @Override
            public void success(int status, Object resp) {

                inProcess = false;

                Caller returnTo = ResultDispatch.this.caller;
                if (returnTo != null) {

                    ProviderResultBundle bundle = null;
                    // Only GUIDE is loaded as GuideData. GUIDE_LINK and every other type go
                    // through ProviderData.
                    if (type == DataResult.Type.GUIDE) {
                        GuideData guideData = new GuideData((JSONObject) resp);
                        Bundle b = new Bundle();
                        b.putString("endpoint", resp.toString());    // ends up in the bundle... it is from JSON... it's a hack, but it loosely works.
                        b.putString("guideURL", requestEndPoint);
                        b.putInt("textColor", taglineColor);
                        bundle = new ProviderResultBundle(b, guideData);
                    }
                    else {
                        ProviderData providerData = new ProviderData((JSONObject) resp);
                        Bundle b = new Bundle();
                        b.putString("endpoint", resp.toString());
                        b.putString("providerURL", requestEndPoint);
                        bundle = new ProviderResultBundle(b, providerData);
                    }

                    startProviderCard(bundle);
                }
            }

            @Override
            public void failure(NetworkError networkError) {

                inProcess = false;
                Caller returnTo = ResultDispatch.this.caller;
                if (returnTo != null) {
                    returnTo.failure(networkError);
                    returnTo.done();
                }
            }
        });
    }


    /**
     * Reads this.caller directly, unlike the callbacks above. It is only reached after that null
     * check, on the same callback.
     */
    private void startProviderCard(ProviderResultBundle providerResultBundle) {

        if (providerResultBundle == null)
            return;

        Activity activity = this.caller.getActivity();

        if (providerResultBundle.getType() == ProviderResultBundle.Type.GUIDE) {

            Intent intent = new Intent(activity, GuideActivity.class);
            intent.putExtras(providerResultBundle.getBundle());

            GuideData gd = providerResultBundle.getGuideData();

            Properties properties = new Properties();
            properties.put("guide_name",      gd.getTitle());
            properties.put("guide_page_id",   gd.getId());
            this.caller.analyticsTrack("Open Guide Page", properties);

            // The shared-element transition is used only when a card view was given and it
            // supplies options.
            if (this.cpv != null) {
                ActivityOptions opts = this.cpv.getTransitionOptions(activity);
                if (opts != null)
                    activity.startActivity(intent, opts.toBundle());
                else
                    activity.startActivity(intent);
            }
            else {
                // Probably we didn't pass a results view above, or opening it from a notification.
                activity.startActivity(intent);
            }
            this.caller.done();
        }
        else {
            Intent intent = new Intent(activity, ServiceActivity.class);
            intent.putExtras(providerResultBundle.getBundle());

            ProviderData pd = providerResultBundle.getProviderData();

            Properties properties = new Properties();
            properties.put("service_provider_page_id",    pd.getId());
            properties.put("service_provider_name",       pd.getTitle());

            ProviderInfo pi = pd.getServiceProvider();
            if (pi != null) {
                // The provider ids are sent only when the page includes provider info.
                properties.put("service_provider_id",          pi.getId());
                properties.put("service_provider_internal_id", pi.getInternalID());
            }

            this.caller.analyticsTrack("Open Service Provider Page", properties);

            if (this.cpv != null) {
                ActivityOptions opts = this.cpv.getTransitionOptions(activity);
                if (opts != null)
                    activity.startActivity(intent, opts.toBundle());
                else
                    activity.startActivity(intent);
            }
            else {
                // Maybe we didn't pass a CardProviderView above, maybe this came from a notification?
                activity.startActivity(intent);
            }

            this.caller.done();
        }
    }

    public interface Caller {

        void failure(NetworkError networkError);

        Activity getActivity();
        void analyticsTrack(String eventName, Properties properties);

        void done();
    }
}
