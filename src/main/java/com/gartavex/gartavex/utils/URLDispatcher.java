/*
 * Turns a link string into navigation: an app screen, an external app, a dialog, or nothing.
 * openURL first drops links that match a reject list for non-client profiles. It then parses the
 * link into URIComponents and tries several handlers in order: the custom gartavex scheme, routed
 * by host; https universal links whose path starts with l; other non-web schemes; typed video
 * links; and finally a MIME lookup that picks the PDF viewer or the in-app web view. Several
 * routes wait on profile, feature or network callbacks, so their screen can open after openURL has
 * returned. The result is true only when addToCart shows a confirm dialog that will later run the
 * caller's action.
 */
package com.gartavex.gartavex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.BaseNetworkActivity;
import com.gartavex.gartavex.activity.BaseTabbedActivity;
import com.gartavex.gartavex.activity.BookingDetailActivity;
import com.gartavex.gartavex.activity.ChatActivity;
import com.gartavex.gartavex.activity.CheckoutCompleteActivity;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.GuideActivity;
import com.gartavex.gartavex.activity.HostClientMainActivity;
import com.gartavex.gartavex.activity.HostMainActivity;
import com.gartavex.gartavex.activity.NewBookingServiceActivity;
import com.gartavex.gartavex.activity.PlaceholderActivity;
import com.gartavex.gartavex.activity.RatingsActivity;
import com.gartavex.gartavex.activity.RequestBookingActivity;
import com.gartavex.gartavex.activity.ServiceActivity;
import com.gartavex.gartavex.activity.TimelineProfileActivity;
import com.gartavex.gartavex.activity.Video360ViewerActivity;
import com.gartavex.gartavex.activity.VideoViewerActivity;
import com.gartavex.gartavex.activity.WebViewActivity;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.view.toast.TopToast;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The private constructor makes shared the only instance. Routing reads its inputs from each
 * call's arguments and from global stores such as ProfileStore, RemoteConfig and
 * BaseTabbedActivity.activityType.
 */
public class URLDispatcher {
    public static URLDispatcher shared = new URLDispatcher();
    private Handler handler = new Handler(Looper.getMainLooper());

    private URLDispatcher() {

    }

    /**
     * Routes the url to the matching screen: app links, universal links,
     * other schemes, or the embedded viewer for web urls.
     *
     * @param url target consumer url
     */
    public boolean openURL(final String url, final String type, final Properties properties, final Activity sender, final Runnable action) {
        // Only non-client profiles are filtered. A remote list, when present, rejects any url that
        // starts with one of its entries. Without that list, two hard-coded form hosts are
        // rejected wherever they appear in the url. A rejected link returns false before any
        // parsing.
        if (!ProfileStore.shared.isClient()) {
            String[] rejectionList = RemoteConfig.shared.rejectList();
            if (rejectionList == null) {
                if (url.contains("forms.portal.example")) {
                    return false;
                }
                if (url.contains("forms-stage.portal.example")) {
                    return false;
                }
            }
            else {
                for (String item: rejectionList) {
                    if (url.startsWith(item)) {
                        return false;
                    }
                }
            }
        }

        // Every later branch reads this parsed form. The raw url string is used again only for the
        // chooser, the video viewers, and the web or PDF viewer.
        final URIComponents uri = new URIComponents(url);
        String scheme = uri.getScheme();
        // The scheme is compared without case, but hosts below are matched case-sensitively with
        // contentEquals. A host that matches no branch ends at the return false after the last
        // route.
        if (scheme.equalsIgnoreCase("gartavex")) {
            List<String> path = uri.getPath();
            // URIComponents keeps at least one path segment ([""] with no path), so urls routed by
            // host alone pass this check.
            if (path.size() == 0) {
                return false;
            }

            // A missing host becomes an empty route, which matches none of the branches below and
            // so opens nothing.
            String host = uri.getHost();
            final String route = host == null ? "" : host;
            // Tab routes reopen the main screen of the current navigation with the host as the tab
            // extra. For example, a services link with service_category_id=12 puts tab "services"
            // and service_category_id "12" into the bundle before the screen starts.
            if (route.contentEquals("home") || route.contentEquals("explore") || route.contentEquals("chat") || route.contentEquals("services")) {
                Intent intent = null;
                // In client navigation, clients get ClientMainActivity and other profiles get
                // HostClientMainActivity. Any other navigation type goes to HostMainActivity.
                if (BaseTabbedActivity.activityType == BaseTabbedActivity.ActivityType.ClientActivity) {
                    if (ProfileStore.shared.isClient()) {
                        intent = new Intent(sender, ClientMainActivity.class);
                    } else {
                        intent = new Intent(sender, HostClientMainActivity.class);
                    }
                }
                else {
                    intent = new Intent(sender, HostMainActivity.class);
                }
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the main screen forward
                // and drops the screens above it. The tab change is then delivered to that
                // instance instead of stacking a new copy.
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP | intent.FLAG_ACTIVITY_SINGLE_TOP);

                Bundle bundle = new Bundle();
                bundle.putString("tab", route);

                // Only the services route reads category values. Both are optional, and each is
                // added only when present in the query.
                if (route.contentEquals("services")) {
                    String serviceCategoryID = uri.getQueryValue("service_category_id");
                    if (serviceCategoryID != null) {
                        bundle.putString("service_category_id", serviceCategoryID);
                    }

                    String serviceCategoryName = uri.getQueryValue("service_category_name");
                    if (serviceCategoryName != null) {
                        // Only the category name is normalized; the category id passes through
                        // unchanged.
                        serviceCategoryName = StringUtils.normalizeUrl(serviceCategoryName);
                        bundle.putString("service_category_name", serviceCategoryName);
                    }
                }

                if (route.contentEquals("home")) {
                    String section = uri.getQueryValue("section");
                    if (section != null) {
                        bundle.putString("section", section);
                    }
                    String component = uri.getQueryValue("component");
                    if (component != null) {
                        bundle.putString("component", component);
                    }
                    // Home links always select the home subtab, whether or not section or
                    // component was given.
                    bundle.putString("subtab", "home");
                }
                // Explore ids are copied as strings without any numeric check, each only when
                // present in the query.
                if (route.contentEquals("explore")) {
                    String layerID = uri.getQueryValue("layer_id");
                    if (layerID != null) {
                        bundle.putString("layer_id", layerID);
                    }

                    String layerName = uri.getQueryValue("layer_name");
                    if (layerName != null) {
                        bundle.putString("layer_name", layerName);
                    }

                    String placeID = uri.getQueryValue("place_id");
                    if (placeID != null) {
                        bundle.putString("place_id", placeID);
                    }

                    String dataContentRecordID = uri.getQueryValue("data_content_record_id");
                    if (dataContentRecordID != null) {
                        bundle.putString("data_content_record_id", dataContentRecordID);
                    }
                }
                // For non-clients, a chat link carrying work_order_id opens ChatActivity directly
                // instead of the chat tab. A non-numeric id is ignored: nothing opens.
                if (route.contentEquals("chat") && !ProfileStore.shared.isClient()) {
                    String workOrderID = uri.getQueryValue("work_order_id");
                    if (workOrderID != null) {
                        // The new intent reuses the bundle built above, so ChatActivity also
                        // receives tab "chat". fromPageData is not added on this path, unlike the
                        // tab path below.
                        intent = new Intent(sender, ChatActivity.class);
                        Integer chatWorkOrderID = parseID(workOrderID);
                        if (chatWorkOrderID == null) {
                            return false;
                        }
                        bundle.putInt("workOrderID", chatWorkOrderID);
                        intent.putExtras(bundle);
                        sender.startActivity(intent);
                        return false;
                    }
                }

                // The caller's analytics properties travel as their JSON text under fromPageData,
                // here and in most of the routes below.
                if (properties != null) {
                    bundle.putString("fromPageData", properties.toJsonObject().toString());
                }
                intent.putExtras(bundle);
                sender.startActivity(intent);
                return false;
            }

            if (route.contentEquals("inbox")) {
                // The inbox is only available to clients in the client navigation
                if (BaseTabbedActivity.activityType != BaseTabbedActivity.ActivityType.ClientActivity || !ProfileStore.shared.isClient()) {
                    return false;
                }
                Intent intent = new Intent(sender, ClientMainActivity.class);
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP | intent.FLAG_ACTIVITY_SINGLE_TOP);

                // The first path segment, if any, becomes the subsection. An inbox link with path
                // messages yields subsection "messages".
                String subsection = null;
                if (path.size() > 0) {
                    subsection = path.get(0);
                }

                Bundle bundle = new Bundle();
                bundle.putString("tab", route);
                if (subsection != null) {
                    bundle.putString("subsection", subsection);
                }
                if (properties != null) {
                    bundle.putString("fromPageData", properties.toJsonObject().toString());
                }
                intent.putExtras(bundle);
                sender.startActivity(intent);
                return false;
            }

            if (route.contentEquals("clients") || route.contentEquals("bookings") || route.contentEquals("timesheets")) {
                // These tabs only exist in the host navigation
                if (BaseTabbedActivity.activityType == BaseTabbedActivity.ActivityType.ClientActivity) {
                    return false;
                }
                // No client check is made here, so any profile outside client navigation reaches
                // HostMainActivity on the requested tab.
                Intent intent = new Intent(sender, HostMainActivity.class);
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP | intent.FLAG_ACTIVITY_SINGLE_TOP);

                Bundle bundle = new Bundle();
                bundle.putString("tab", route);
                if (properties != null) {
                    bundle.putString("fromPageData", properties.toJsonObject().toString());
                }
                intent.putExtras(bundle);
                sender.startActivity(intent);
                return false;
            }

            // A provider id or a page id leads to ServiceActivity. With neither, the link falls
            // back to the home tab and home subtab of the current navigation.
            if (route.contentEquals("service")) {
                Bundle bundle = new Bundle();
                if (properties != null) {
                    bundle.putString("fromPageData", properties.toJsonObject().toString());
                }
                // The provider id stays a string, while the page id below must parse as an int. A
                // bad page id returns before anything opens, even when a provider id was given.
                String service_provider_id = uri.getQueryValue("service_provider_id");
                if (service_provider_id != null) {
                    bundle.putString("service_provider_id", service_provider_id);
                }
                String service_provider_page_id = uri.getQueryValue("service_provider_page_id");
                if (service_provider_page_id != null) {
                    // The page id is parsed as an int; a non-numeric value is ignored and no screen
                    // opens.
                    Integer pageID = parseID(service_provider_page_id);
                    if (pageID == null) {
                        return false;
                    }
                    bundle.putInt("service_provider_page_id", pageID);
                }

                // Example: only service_provider_id=abc opens ServiceActivity with that string. No
                // ids at all opens the main screen on home, carrying fromPageData if given.
                if (service_provider_id == null && service_provider_page_id == null) {
                    Intent intent = null;
                    if (BaseTabbedActivity.activityType == BaseTabbedActivity.ActivityType.ClientActivity) {
                        if (ProfileStore.shared.isClient()) {
                            intent = new Intent(sender, ClientMainActivity.class);
                        } else {
                            intent = new Intent(sender, HostClientMainActivity.class);
                        }
                    }
                    else {
                        intent = new Intent(sender, HostMainActivity.class);
                    }
                    intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP|intent.FLAG_ACTIVITY_SINGLE_TOP);
                    bundle.putString("tab", "home");
                    bundle.putString("subtab", "home");
                    intent.putExtras(bundle);
                    sender.startActivity(intent);
                }
                else {
                    Intent intent = new Intent(sender, ServiceActivity.class);
                    intent.putExtras(bundle);
                    sender.startActivity(intent);
                }
                return false;
            }

            // The guide opens even without guide_id; GuideActivity then receives only
            // fromPageData, or an empty bundle.
            if (route.contentEquals("guide")) {
                Intent intent = new Intent(sender, GuideActivity.class);
                Bundle bundle = new Bundle();
                String guide_id = uri.getQueryValue("guide_id");
                if (guide_id != null) {
                    bundle.putString("guide_id", guide_id);
                }
                if (properties != null) {
                    bundle.putString("fromPageData", properties.toJsonObject().toString());
                }
                intent.putExtras(bundle);
                sender.startActivity(intent);
                return false;
            }

            // Needs an id query value. The client's work order is fetched first because the
            // request path embeds its id. GuideActivity then starts inside the network callback,
            // after openURL has already returned false.
            if (route.contentEquals("guide-template")) {
                final String guide_template_id = uri.getQueryValue("id");
                if (guide_template_id == null) {
                    return false;
                }

                ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                    @Override
                    public void success(final WorkOrderDetail workOrder) {
                        // For work order 5 and template id 9, this requests
                        // work-orders/5/guide-template/9.
                        String endpoint = "work-orders/" + workOrder.getId() + "/guide-template/" + guide_template_id;
                        Network.shared.request("GET", endpoint, true, true, new Network.Callback() {
                            @Override
                            public void success(int statusCode, Object result) {
                                Intent intent = new Intent(sender, GuideActivity.class);
                                Bundle bundle = new Bundle();
                                if (properties != null) {
                                    bundle.putString("fromPageData", properties.toJsonObject().toString());
                                }
                                // The extra named endpoint holds the response body as text, not
                                // the request path.
                                bundle.putString("endpoint", result.toString());
                                intent.putExtras(bundle);
                                sender.startActivity(intent);
                            }

                            @Override
                            public void failure(NetworkError error) {
                                // A failure in either request opens nothing; only this inner
                                // failure is logged.
                                Log.d("Gartavex", "Guide template not found.");
                            }
                        });
                    }

                    @Override
                    public void failure(NetworkError error) {

                    }
                });
                return false;
            }

            if (route.contentEquals("rating")) {
                // Shared with the universal-link rating route, so both build the same
                // RatingsActivity intent.
                openRating(sender, uri);
                return false;
            }

            if (route.contentEquals("book-service")) {
                Bundle bundle = new Bundle();
                if (properties != null) {
                    bundle.putString("fromPageData", properties.toJsonObject().toString());
                }
                // Both dates are read up front for the service path and the generic path. Each is
                // stored as epoch milliseconds only when parsing gave a non-null Date.
                Date startDate = DateTimeUtils.parseISODateTime(uri.getQueryValue("start_date"));
                Date endDate = DateTimeUtils.parseISODateTime(uri.getQueryValue("end_date"));
                String bookingID = uri.getQueryValue("booking_id");

                // A booking id takes priority over everything else. The booking detail opens in
                // client mode, and service_id and the dates are ignored.
                if (bookingID != null) {
                    bundle.putBoolean("asClient", true);
                    Integer bookingNumber = parseID(bookingID);
                    if (bookingNumber == null) {
                        return false;
                    }
                    bundle.putInt("bookingID", bookingNumber);
                    Intent intent = new Intent(sender, BookingDetailActivity.class);
                    intent.putExtras(bundle);
                    sender.startActivity(intent);
                    return false;
                }

                String serviceID = uri.getQueryValue("service_id");

                // Example: service_id=7 with a start_date gives serviceID 7 and startDate in epoch
                // milliseconds. These are handed to NewBookingSegue instead of an intent.
                if (serviceID != null) {
                    if (startDate != null) {
                        bundle.putLong("startDate", startDate.getTime());
                    }
                    if (endDate != null) {
                        bundle.putLong("endDate", endDate.getTime());
                    }

                    Integer serviceNumber = parseID(serviceID);
                    if (serviceNumber == null) {
                        return false;
                    }
                    bundle.putInt("serviceID", serviceNumber);
                    // While a booking flow is already in progress, another service link opens
                    // nothing. The bundle of the running flow is therefore not replaced by
                    // setBundle.
                    if (NewBookingSegue.shared.isInProgress()) {
                        return false;
                    }

                    NewBookingSegue.shared.setBundle(bundle);
                    NewBookingSegue.shared.presentBooking(sender);
                }
                else {
                    if (startDate != null) {
                        bundle.putLong("startDate", startDate.getTime());
                    }
                    if (endDate != null) {
                        bundle.putLong("endDate", endDate.getTime());
                    }

                    Intent intent = new Intent(sender, NewBookingServiceActivity.class);
                    intent.putExtras(bundle);
                    sender.startActivity(intent);
                }
                return false;
            }

            if (route.contentEquals("requested-booking")) {
                // Both ids are required. A missing or non-numeric value is ignored: nothing opens.
                final Integer bookingID = parseID(uri.getQueryValue("requested_booking_id"));
                final Integer workOrderID = parseID(uri.getQueryValue("work_order_id"));
                if (bookingID == null || workOrderID == null) {
                    return false;
                }
                // The intent is fully built before the client check, so the same intent serves
                // both the client path and the direct path.
                Bundle bundle = new Bundle();
                if (properties != null) {
                    bundle.putString("fromPageData", properties.toJsonObject().toString());
                }
                bundle.putInt("bookingID", bookingID);
                bundle.putInt("workOrderID", workOrderID);
                final Intent intent = new Intent(sender, RequestBookingActivity.class);
                intent.putExtras(bundle);

                // Clients reach the request only when the link's work order id equals their own. A
                // mismatch or a failed fetch opens nothing. Other profiles open it directly.
                if (ProfileStore.shared.isClient()) {
                    ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                        @Override
                        public void success(WorkOrderDetail item) {
                            if (workOrderID == item.getId()) {
                                sender.startActivity(intent);
                            }
                        }

                        @Override
                        public void failure(NetworkError error) {

                        }
                    });
                    return false;
                }
                sender.startActivity(intent);
                return false;
            }

            if (route.contentEquals("client-journey")) {
                final Intent intent = new Intent(sender, TimelineProfileActivity.class);
                String workOrderID = uri.getQueryValue("work_order_id");
                // A missing work_order_id becomes 0, meaning "any". For clients, 0 opens their own
                // work order. For non-clients, 0 opens nothing, because there is no work order to
                // fall back to.
                // A non-numeric id is ignored: nothing opens.
                final Integer requestedId = workOrderID == null ? Integer.valueOf(0) : parseID(workOrderID);
                if (requestedId == null) {
                    return false;
                }

                if (ProfileStore.shared.isClient()) {
                    ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                        @Override
                        public void success(WorkOrderDetail workOrder) {
                            int id = workOrder.getId();
                            // A requested id of 0 accepts whatever work order the client has. The
                            // bundle then carries the fetched id, never 0.
                            if (requestedId == id || requestedId == 0) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("workOrderID", id);
                                intent.putExtras(bundle);
                                sender.startActivity(intent);
                            }
                        }

                        @Override
                        public void failure(NetworkError error) {

                        }
                    });
                    return false;
                }
                if (requestedId == 0) {
                    return false;
                }

                // Non-client example: work_order_id=31 opens the journey for work order 31 without
                // any fetch.
                Bundle bundle = new Bundle();
                bundle.putInt("workOrderID", requestedId);
                intent.putExtras(bundle);
                sender.startActivity(intent);
                return false;
            }

            // The destination is either the encoded address or lat,lon. A missing lat or lon makes
            // parseDouble throw. The catch swallows that together with any failure to start the
            // maps intent, so such links open nothing.
            if (route.contentEquals("directions")) {
                try {
                    String addressLine1 = uri.getQueryValue("address");
                    String mapsUrl;
                    if (addressLine1 != null) {
                        mapsUrl = "http://maps.google.com/maps?api=1&daddr=" + URLParser.urlEncode(addressLine1);
                    } else {
                        double latitude = Double.parseDouble(uri.getQueryValue("lat"));
                        double longitude = Double.parseDouble(uri.getQueryValue("lon"));
                        // Example: lat=1.5 and lon=2.25 give a daddr of 1.5,2.25.
                        mapsUrl = "http://maps.google.com/maps?api=1&daddr=" + latitude + "," + longitude;
                    }

                    Intent directions = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapsUrl));
                    sender.startActivity(directions);
                }
                catch (Exception err) {}
                return false;
            }

            if (route.contentEquals("intercom-help-center")) {
                // The help center opens without the running check that the article, collection,
                // survey and carousel routes make.
                IntercomState.shared.present();
                return false;
            }

            // Each of the next four routes opens nothing unless Intercom is running and the
            // required id query value is present.
            if (route.contentEquals("intercom-article")) {
                if (!IntercomState.shared.isIntercomRunning()) {
                    return false;
                }

                String articleID = uri.getQueryValue("article_id");
                if (articleID == null) {
                    return false;
                }

                IntercomState.shared.displayArticle(articleID);
                return false;
            }

            if (route.contentEquals("intercom-collection")) {
                if (!IntercomState.shared.isIntercomRunning()) {
                    return false;
                }

                String collectionID = uri.getQueryValue("collection_id");
                if (collectionID == null) {
                    return false;
                }

                // displayHelpCenterCollections receives a one-item list holding the single
                // collection id from the link.
                ArrayList<String> list = new ArrayList<>();
                list.add(collectionID);
                IntercomState.shared.displayHelpCenterCollections(list);
                return false;
            }

            if (route.contentEquals("intercom-survey")) {
                if (!IntercomState.shared.isIntercomRunning()) {
                    return false;
                }

                String id = uri.getQueryValue("id");
                if (id == null) {
                    return false;
                }

                IntercomState.shared.displaySurvey(id);
                return false;
            }

            if (route.contentEquals("intercom-carousel")) {
                if (!IntercomState.shared.isIntercomRunning()) {
                    return false;
                }

                String id = uri.getQueryValue("id");
                if (id == null) {
                    return false;
                }

                IntercomState.shared.displayCarousel(id);
                return false;
            }

            if (route.contentEquals("sku")) {
                // This is the only route whose result is not a constant false. addToCart returns
                // true when it shows a confirm dialog that will run action.
                return addToCart(sender, uri.getQueryValue("id"), uri.getQueryValue("type"), uri.getQueryValue("options"), action);
            }

            // Benefits always target ClientMainActivity on the home tab, whatever the navigation
            // type. The first path segment chooses the subtab: cart, section, or benefits for any
            // other value.
            if (route.contentEquals("benefits")) {
                String subTab = null;
                if (path.size() >= 1) {
                    subTab = path.get(0);
                }
                String code = uri.getQueryValue("code");
                String serviceCategoryID = uri.getQueryValue("service_category_id");
                String serviceCategoryName = uri.getQueryValue("service_category_name");

                Intent intent = new Intent(sender, ClientMainActivity.class);
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP | intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle = new Bundle();

                bundle.putString("tab", "home");
                // When subTab is null only the tab is set, and fromPageData is not added. The cart
                // subtab also gets no fromPageData.
                if (subTab != null) {
                    if (subTab.contentEquals("cart")) {
                        bundle.putString("subtab", "cart");
                    }
                    else if (subTab.contentEquals("section")) {
                        bundle.putString("subtab", "section");
                        // code and both category values are stored even when the query lacks them,
                        // as null strings in the bundle.
                        bundle.putString("code", code);
                        bundle.putString("serviceCategoryID", serviceCategoryID);
                        bundle.putString("serviceCategoryName", serviceCategoryName);
                        if (properties != null) {
                            bundle.putString("fromPageData", properties.toJsonObject().toString());
                        }
                    }
                    else {
                        bundle.putString("subtab", "benefits");
                        if (properties != null) {
                            bundle.putString("fromPageData", properties.toJsonObject().toString());
                        }
                    }
                }
                intent.putExtras(bundle);
                sender.startActivity(intent);
                return false;
            }

            // Support goes to the support subtab under home in ClientMainActivity, with no client
            // or navigation check.
            if (route.contentEquals("support-tab")) {
                Intent intent = new Intent(sender, ClientMainActivity.class);
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP | intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle = new Bundle();

                bundle.putString("tab", "home");

                bundle.putString("subtab", "support");
                if (properties != null) {
                    bundle.putString("fromPageData", properties.toJsonObject().toString());
                }

                intent.putExtras(bundle);
                sender.startActivity(intent);
                return false;
            }

            // The goal id comes from the id query value or else the first path segment, and task
            // defaults to 0. A missing or non-numeric value makes parseInt throw, and the catch
            // drops it, so nothing opens.
            if (route.contentEquals("goal")) {
                String goalID = uri.getQueryValue("id");
                if (goalID == null) {
                    if (path != null && path.size() >= 1) {
                        goalID = path.get(0);
                    }
                }
                String taskID = uri.getQueryValue("task");
                try {
                    // No return follows this call. Control runs past the later route checks, none
                    // of which match goal, to the final return false.
                    GoalLinkHelper.openGoalLink(Integer.parseInt(goalID), taskID == null ? 0 : Integer.parseInt(taskID), sender);
                }
                catch (Throwable error) {}
            }

            if (route.contentEquals("community")) {
                // Community needs the work order policy first, so the screen opens inside the
                // callback after openURL returns. A null policy or a failed fetch opens nothing.
                FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
                    @Override
                    public void success(WorkOrderPolicy item) {
                        if (item == null) {
                            return;
                        }
                        long featureSet = item.getFeatureSet();
                        // The feature set is a bit mask. A 0 result for the hasCommunity bit means
                        // the feature is off, and a toast says so instead of navigating.
                        if ((featureSet & WorkOrderFeatures.hasCommunity) == 0) {
                            Toast.makeText(sender, R.string.no_communities, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // openRunner opens the community tab. It is passed to the helper together
                        // with a topic or conversation id, and runs directly when neither is
                        // given.
                        Runnable openRunner = () -> {
                            Intent intent = new Intent(sender, ClientMainActivity.class);
                            intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP | intent.FLAG_ACTIVITY_SINGLE_TOP);
                            Bundle bundle = new Bundle();

                            bundle.putString("tab", route);
                            if (properties != null) {
                                bundle.putString("fromPageData", properties.toJsonObject().toString());
                            }

                            intent.putExtras(bundle);
                            sender.startActivity(intent);
                        };

                        // A topic takes precedence: a link carrying both topic and conversation
                        // goes to the topic.
                        String topicID = uri.getQueryValue("topic");
                        if (topicID != null) {
                            // go to a topic
                            CommunityLaunchHelper.shared.openTopic(topicID, sender, openRunner);
                            return;
                        }

                        String conversationID = uri.getQueryValue("conversation");
                        // go to a conversation
                        if (conversationID != null) {
                            CommunityLaunchHelper.shared.openConversation(conversationID, sender, openRunner);
                            return;
                        }

                        openRunner.run();
                    }

                    @Override
                    public void failure(NetworkError error) {

                    }
                }
                );
                return false;
            }

            if (route.contentEquals("provider-support")) {
                // Same policy fetch as community, but gated on the hasInBox bit with its own
                // toast.
                FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
                    @Override
                    public void success(WorkOrderPolicy item) {
                        if (item == null) {
                            return;
                        }
                        long featureSet = item.getFeatureSet();
                        if ((featureSet & WorkOrderFeatures.hasInBox) == 0) {
                            Toast.makeText(sender, R.string.no_inbox, Toast.LENGTH_LONG).show();
                            return;
                        }
                        List<String> subPath = uri.getPath();
                        // An empty first segment means the link has no sub path, and the provider
                        // query value then opens that provider. This relies on getPath returning
                        // at least one element, as the earlier path check does.
                        if (subPath.get(0).isEmpty()) {
                            String providerID = uri.getQueryValue("provider");
                            if (providerID != null) {
                                TicketLaunchHelper.shared.openProvider(providerID, sender);
                                return;
                            }
                            else {
                                Toast.makeText(sender, R.string.error_url, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            // Only the chat sub path is handled. It needs both provider_id and
                            // conversation_id, which are different keys from the provider key used
                            // above. Any other sub path, or a missing value, shows the URL error
                            // toast.
                            if (subPath.get(0).contentEquals("chat")) {
                                // get provider and conversation IDs
                                String providerID = uri.getQueryValue("provider_id");
                                String conversationID = uri.getQueryValue("conversation_id");

                                if (providerID != null && conversationID != null) {
                                    TicketLaunchHelper.shared.openConversation(providerID, conversationID, sender);
                                    return;
                                }
                                else {
                                    Toast.makeText(sender, R.string.error_url, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(sender, R.string.error_url, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void failure(NetworkError error) {

                    }
                }
                );
                return false;
            }

            // A custom-scheme host that matched none of the routes above opens nothing.
            return false;
        }

        // Universal links use https on one of two fixed hosts with a first path segment of l. The
        // second segment is the route, compared without case.
        if (isUniversalLink(uri)) {
            List<String> path = uri.getPath();
            String route = path.get(1);
            if (route.equalsIgnoreCase("guide")) {
                if (path.size() < 3) {
                    return false;
                }
                // Example: a path l/guide/42 opens GuideActivity with guide_id "42".
                String guide_id = path.get(2);
                Intent intent = new Intent(sender, GuideActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("guide_id", guide_id);
                if (properties != null) {
                    bundle.putString("fromPageData", properties.toJsonObject().toString());
                }
                intent.putExtras(bundle);
                sender.startActivity(intent);
                return false;
            }
            if (route.equalsIgnoreCase("explore")) {
                if (BaseTabbedActivity.activityType != BaseTabbedActivity.ActivityType.ClientActivity) {
                    return false;
                }

                Intent intent = new Intent(sender, ClientMainActivity.class);
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP | intent.FLAG_ACTIVITY_SINGLE_TOP);

                Bundle bundle = new Bundle();
                // The tab extra holds the route in the case it arrived in, which may differ from
                // "explore" because the match ignores case.
                bundle.putString("tab", route);
                if (properties != null) {
                    bundle.putString("fromPageData", properties.toJsonObject().toString());
                }
                intent.putExtras(bundle);
                sender.startActivity(intent);
                return false;
            }
            if (route.equalsIgnoreCase("provider-card")) {
                // Needs four segments: l, provider-card, provider id and page id. For
                // l/provider-card/abc/15 the provider id is "abc" and the page id is 15. A
                // non-numeric page id opens nothing.
                if (path.size() < 4) {
                    return false;
                }
                String service_provider_id = path.get(2);
                String service_provider_page_id = path.get(3);
                Intent intent = new Intent(sender, ServiceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("service_provider_id", service_provider_id);
                Integer pageID = parseID(service_provider_page_id);
                if (pageID == null) {
                    return false;
                }
                bundle.putInt("service_provider_page_id", pageID);
                if (properties != null) {
                    bundle.putString("fromPageData", properties.toJsonObject().toString());
                }
                intent.putExtras(bundle);
                sender.startActivity(intent);
                return false;
            }
            if (route.equalsIgnoreCase("rating")) {
                openRating(sender, uri);
                return false;
            }

            // Any other route on a universal-link host is logged and dropped, without falling back
            // to the web view.
            Log.d("Gartavex", "Ignored universal link path: " + uri.toString());
            return false;
        }

        // Any scheme other than http and https ends in this block, and this block always returns
        // false without reaching the web view.
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            URIComponents test;
            test = new URIComponents("tel:+1311");
            System.out.println();
            if (scheme.equalsIgnoreCase("tel")) {
                // manually handle the phone call
                String phoneNumber = uri.getHost();
                if (phoneNumber == null && uri.getPath().size() > 0) {
                    phoneNumber = uri.getPath().get(0);
                }
                if (phoneNumber == null) {
                    return false;
                }
                if (sender instanceof BaseNetworkActivity) {
                    ClientContact contact = new ClientContact((BaseNetworkActivity)sender);
                    contact.startPhoneCall(phoneNumber);
                    System.out.println();
                }
            }
            else if (scheme.equalsIgnoreCase("mailto")) {
                // email links are only parsed, nothing is opened
                String emailAddress = uri.getHost();
                if (emailAddress == null && uri.getPath().size() > 0) {
                    emailAddress = uri.getPath().get(0);
                }
                if (emailAddress == null) {
                    return false;
                }
            }
            else {
                // Schemes not handled above go to the system chooser, so the user picks which app
                // views the link.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                sender.startActivity(Intent.createChooser(intent, sender.getString(R.string.label_handle_link)));
            }
            return false;
        }



        // The type hint is compared case-sensitively and only for http and https links. When it
        // matches, it skips the MIME lookup below.
        if (type != null) {
            if (type.contentEquals("360 Video")) {
                Intent intent = new Intent(sender, Video360ViewerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                intent.putExtras(bundle);
                sender.startActivity(intent);
                return false;
            }

            if (type.contentEquals("Video")) {
                Intent intent = new Intent(sender, VideoViewerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                intent.putExtras(bundle);
                sender.startActivity(intent);
                return false;
            }
        }

        List<String> path = uri.getPath();
        // Reaching the viewers requires at least one path segment.
        if (path.size() == 0) {
            return false;
        }
        {
            // The type is found asynchronously. The callback sends PDFs to the system viewer and
            // everything else, including an unknown type, to WebViewActivity.
            final MimeHelper mime = new MimeHelper(url).dontAssume();
            mime.getType(() -> {
                String fileType = mime.getMime();
                if (fileType == null || !fileType.equalsIgnoreCase("application/pdf")) {
                    Intent intent = new Intent(sender, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    intent.putExtras(bundle);
                    sender.startActivity(intent);
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "application/pdf");
                    sender.startActivity(intent);
                }
            });
        }
        return false;
    }

    /**
     * Unlike most routes, the work order id is forwarded as an unparsed string. The screen opens
     * even without one.
     */
    private static void openRating(Activity sender, URIComponents uri) {
        Intent intent = new Intent(sender, RatingsActivity.class);
        String workOrderID = uri.getQueryValue("work_order_id");
        if (workOrderID != null) {
            Bundle bundle = new Bundle();
            bundle.putString("work_order_id", workOrderID);
            intent.putExtras(bundle);
        }
        sender.startActivity(intent);
    }

    /**
     * All conditions must hold: https scheme, one of two fixed hosts, at least two path segments,
     * and a first segment of l in any case. A link on these hosts with another first segment falls
     * through to the web view.
     */
    private static boolean isUniversalLink(URIComponents uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        List<String> path = uri.getPath();
        if (scheme == null || host == null || path == null) {
            return false;
        }

        if (!scheme.equalsIgnoreCase("https")) {
            return false;
        }

        if (!host.equalsIgnoreCase("platform.portal.example") && !host.equalsIgnoreCase("api-dev.portal.example")) {
            return false;
        }

        if (path.size() < 2) {
            return false;
        }

        String first = path.get(0);
        if (!first.equalsIgnoreCase("l")) {
            return false;
        }

        return true;
    }

    /**
     * sku and type are both required; without either, nothing opens. The result is true only when
     * an AlertDialog is shown, meaning completion runs when the user taps one of its buttons. The
     * action-sheet paths never run completion and return false.
     */
    private static boolean addToCart(final Activity sender, final String sku, final String type, String options, final Runnable completion) {
        if (sku == null || type == null) {
            return false;
        }
        if (type.equalsIgnoreCase("package-purchase")) {
            // same as "link" but automatically checkout now
            if (!(sender instanceof BaseActivity)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(sender);

                // Setting Dialog Title
                alertDialog.setTitle(R.string.label_checkout_now);

                // Setting Dialog Message
                alertDialog.setMessage(R.string.label_puchase_now_message);
                // Non-cancelable, so back presses and outside taps cannot dismiss the dialog, and
                // one of the two buttons always runs completion.
                alertDialog.setCancelable(false);
                // Setting Negative "Cancel" Button
                alertDialog.setNegativeButton(R.string.label_cancel, (dialog, which) -> {
                    if (completion != null) {
                        completion.run();
                    }
                });

                // Setting Positive Button
                alertDialog.setPositiveButton(R.string.action_button_checkoutnow, (dialog, which) -> {
                    // Options are parsed only after the user confirms, then passed to the package
                    // purchase.
                    JSONObject parsedOptions = ShoppingCartHelper.parseOptions(options);
                    ShoppingCartHelper.shared.doPackagePurchase(sender, sku, type, parsedOptions);
                    if (completion != null) {
                        completion.run();
                    }
                });

                // Showing Alert Message
                alertDialog.show();
                return true;
            }
            BaseActivity baseActivity = (BaseActivity)sender;
            ActionSheetBuilder actionSheet = new ActionSheetBuilder(baseActivity);
            // The action sheet offers only check out now plus cancel; completion is not passed on
            // and never runs here.
            actionSheet.addButton(R.string.action_button_checkoutnow, () -> {
                JSONObject parsedOptions = ShoppingCartHelper.parseOptions(options);
                ShoppingCartHelper.shared.doPackagePurchase(sender, sku, type, parsedOptions);
            });
            actionSheet.setCancelButton(R.string.button_cancel, null);
            actionSheet.show();
            return false;
        }
        else if (type.equalsIgnoreCase("link") || type.equalsIgnoreCase("code")) {
            if (!(sender instanceof BaseActivity)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(sender);

                // Setting Dialog Title
                alertDialog.setTitle(R.string.label_add_to_cart);

                // Setting Dialog Message
                alertDialog.setMessage(R.string.label_add_to_cart_message);
                // Non-cancelable for the same reason as the purchase dialog: one of the buttons
                // always runs completion.
                alertDialog.setCancelable(false);
                // Setting Negative "Cancel" Button
                alertDialog.setNegativeButton(R.string.label_cancel, (dialog, which) -> {
                    if (completion != null) {
                        completion.run();
                    }
                });

                // Setting Positive Button
                alertDialog.setPositiveButton(R.string.label_add_to_cart, (dialog, which) -> {
                    JSONObject parsedOptions = ShoppingCartHelper.parseOptions(options);
                    // false adds to the cart without checking out. The top toast appears only when
                    // the add succeeds, and completion runs right after the request is made, not
                    // after its result arrives.
                    ShoppingCartHelper.shared.addLink(false, sku, type, parsedOptions, (results) -> {
                        if (results.success) {
                            Context mContext = sender.getApplicationContext();
                            LayoutInflater inflater = LayoutInflater.from(mContext);
                            inflater.inflate(R.layout.layout_customtoast, null);

                            TopToast toast = TopToast.makeText(mContext, R.string.label_added_to_cart, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 0);
                            toast.show();
                        }
                    });
                    if (completion != null) {
                        completion.run();
                    }
                });

                // Showing Alert Message
                alertDialog.show();
                return true;
            }
            BaseActivity baseActivity = (BaseActivity)sender;
            ActionSheetBuilder actionSheet = new ActionSheetBuilder(baseActivity);
            // The sheet offers both actions: add to cart, or add and check out at once.
            actionSheet.addButton(R.string.action_button_addtocart, () -> {
                JSONObject parsedOptions = ShoppingCartHelper.parseOptions(options);
                ShoppingCartHelper.shared.addLink(false, sku, type, parsedOptions, (results) -> {
                    if (results.success) {
                        Context mContext = sender.getApplicationContext();
                        LayoutInflater inflater = LayoutInflater.from(mContext);
                        inflater.inflate(R.layout.layout_customtoast, null);

                        TopToast toast = TopToast.makeText(mContext, R.string.label_added_to_cart, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();
                    }
                });
            });
            actionSheet.addButton(R.string.action_button_checkoutnow, () -> {
                JSONObject parsedOptions = ShoppingCartHelper.parseOptions(options);
                // true checks out right away. On success the order id is read from data.id, where
                // optInt yields 0 if the id is absent, and the completion page opens.
                ShoppingCartHelper.shared.addLink(true, sku, type, parsedOptions, (results) -> {
                    if (results.success) {
                        // Launch the completion page
                        Bundle bundle1 = new Bundle();
                        JSONObject object1 = results.result.optJSONObject("data");
                        if (object1 != null) {
                            bundle1.putInt("order_id", object1.optInt("id"));
                        }
                        Intent intent = new Intent(sender, CheckoutCompleteActivity.class);
                        intent.putExtras(bundle1);
                        sender.startActivity(intent);
                    }
                });
            });
            actionSheet.setCancelButton(R.string.button_cancel, null);
            actionSheet.show();
            return false;
        }

        else if (type.equalsIgnoreCase("lead")) {
            // Leads go straight to the cart helper, with no confirmation step.
            JSONObject parsedOptions = ShoppingCartHelper.parseOptions(options);
            ShoppingCartHelper.shared.addLead(sender, sku, type, parsedOptions);
            return false;
        }
        else {
            // Any other type opens the placeholder screen with the raw sku, the type, and the
            // unparsed options.
            Intent intent = new Intent(sender, PlaceholderActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("sku", sku);
            bundle.putString("type", type);
            if (options != null) {
                bundle.putString("options", options);
            }
            intent.putExtras(bundle);
            sender.startActivity(intent);
            return false;
        }
    }


    /**
     * A link's numeric id, or null when it is missing or not a number; such a link opens nothing.
     */
    private static Integer parseID(String value) {
        // Integer.parseInt throws NumberFormatException for null as well, so a missing value also
        // yields null. Example: "12" gives 12, while "12a" or "2147483648", which is beyond the
        // int range, give null.
        try {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException err) {
            return null;
        }
    }

    /**
     * Each convenience overload ends in the five-argument openURL with null for whatever it omits.
     * The void overloads discard the result.
     */
    public void openURL(String url, Activity sender) {
        openURL(url, null, null, sender);
    }

    /**
     * The only overload that returns the result, so its caller learns whether completion will be
     * run by a confirm dialog.
     */
    public boolean openURL(String url, Activity sender, Runnable completion) {
        return openURL(url, null, null, sender, completion);
    }

    public void openURL(String url, Properties properties, Activity sender) {
        openURL(url, null, properties, sender);
    }

    public void openURL(String url, String type, Activity sender) {
        openURL(url, type, null, sender);
    }

    public void openURL(String url, String type, Properties properties, Activity sender) {
        openURL(url, type, properties, sender, null);
    }

}
