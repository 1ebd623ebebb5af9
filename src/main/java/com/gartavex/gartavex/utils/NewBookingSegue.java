/*
 * Runs the flow for booking a service against the client's work order. The work order is loaded
 * first if none is set. The server is then asked whether the service named by the bundle's
 * "serviceID" can be booked: if so, the date-picking screen opens; if not, a dialog either refuses
 * or offers to buy hours through a purchase screen, and the flow resumes when that screen returns.
 * All state lives in fields of the shared instance, so the caller sets the bundle (and optionally
 * the completion) before calling presentBooking. Every ending path goes through done, which clears
 * inProgress and reports the outcome.
 */
package com.gartavex.gartavex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.BaseNetworkActivity;
import com.gartavex.gartavex.activity.NewBookingDateActivity;
import com.gartavex.gartavex.activity.PurchaseActivity;
import com.gartavex.gartavex.data.workorder.WorkOrderCanBook;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class NewBookingSegue implements ActivityResultListener {
    /**
     * Only this instance is used by the flow, so a second presentBooking started before the first
     * ends overwrites the same fields.
     */
    public static final NewBookingSegue shared = new NewBookingSegue();

    private static HashMap<String,NewBookingSegue> gMap = new HashMap<>();

    /**
     * Set by presentBooking and cleared only in done, so it stays true while a dialog or the
     * purchase screen is open.
     */
    private boolean inProgress;
    private WorkOrderData workOrder;
    private Bundle bundle;
    /**
     * Receives true only from bookService, after the date screen is launched; it receives false on
     * a network error, a refusal or a cancel.
     */
    private Finish<Boolean> completion;
    /**
     * Filled from the can-book reply only when booking is refused, and read later by the dialog in
     * unableToBook.
     */
    private String purchaseUrl;

    public boolean isInProgress() {
        return inProgress;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Finish<Boolean> getCompletion() {
        return completion;
    }

    public void setCompletion(Finish<Boolean> completion) {
        this.completion = completion;
    }

    public WorkOrderData getWorkOrder() {
        return workOrder;
    }

    public void setWorkOrder(WorkOrderData workOrder) {
        this.workOrder = workOrder;
    }

    private void done(boolean status) {
        inProgress = false;
        if (completion != null) {
            completion.success(status);
        }
    }

    /**
     * Errors are shown only when the activity is a BaseNetworkActivity; for any other activity
     * nothing is shown, though callers still call done(false).
     */
    private void alertNetworkError(Activity activity,NetworkError error) {
        if (activity instanceof BaseNetworkActivity) {
            ((BaseNetworkActivity) activity).handleNetworkError(error);
        }
    }

    /**
     * When no work order is set, it fetches the client's work order, stores it and calls itself
     * again, which then takes the can-book branch with the loaded order.
     */
    public void presentBooking(Activity activity) {
        inProgress = true;
        if (workOrder == null) {
            ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                @Override
                public void failure(NetworkError error) {
                    alertNetworkError(activity,error);
                    done(false);
                }

                @Override
                public void success(WorkOrderDetail response) {
                    setWorkOrder(response);
                    presentBooking(activity);
                }
            });
        } else {
            // The bundle must be set before this point; getInt gives 0 when "serviceID" is absent.
            // For example, work order id 42 and service 7 give
            // "work-orders/42/can-book-service/7".
            int serviceID = bundle.getInt("serviceID");
            String url = "work-orders/" + workOrder.getId() + "/can-book-service/" + serviceID;
            Network.shared.request("POST", url, true, false, new Network.Callback() {
                @Override
                public void success(int statusCode, Object response) {
                    // The reply is cast straight to a JSONObject, so the endpoint must return a
                    // JSON object.
                    WorkOrderCanBook canBook = new WorkOrderCanBook((JSONObject)response);
                    if (canBook.canBookService()) {
                        bookService(activity);
                    } else {
                        purchaseUrl = canBook.getPurchaseUrl();
                        unableToBook(activity);
                    }
                }

                @Override
                public void failure(NetworkError error) {
                    alertNetworkError(activity,error);
                    done(false);
                }
            });
        }
    }

    /**
     * The caller's bundle is forwarded unchanged to the date screen, and done(true) fires as soon
     * as that screen starts, not when a booking is saved.
     */
    private void bookService(Activity activity) {
        Intent intent = new Intent(activity, NewBookingDateActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        done(true);
    }

    /**
     * Looks up the feature policy to decide which of two dialogs to show after the server refuses
     * the booking.
     */
    private void unableToBook(Activity activity) {
        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void failure(NetworkError error) {
                alertNetworkError(activity,error);
                done(false);
            }

            @Override
            public void success(WorkOrderPolicy policy) {
                // Hours can be bought only when a policy exists, its feature set has the
                // canPurchaseHours bit, and a purchase URL was returned. For example, a feature
                // set with that bit clear ANDs to 0 and shows the no-hours alert.
                if (policy == null || (policy.getFeatureSet() & WorkOrderFeatures.canPurchaseHours) == 0 || purchaseUrl == null) {
                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(activity);
                    alertDlg.setTitle(R.string.alert_nohours_title);
                    alertDlg.setMessage(R.string.alert_nohours_message);
                    alertDlg.setNegativeButton(R.string.alert_nohours_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            done(false);
                        }
                    });
                    // Without cancel, only the button can close the dialog, so done(false) is sure
                    // to run.
                    alertDlg.setCancelable(false);
                    alertDlg.create().show();
                } else {
                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(activity);
                    alertDlg.setTitle(R.string.alert_bookhours_title);
                    alertDlg.setMessage(R.string.alert_bookhours_message);
                    alertDlg.setPositiveButton(R.string.alert_bookhours_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            purchaseHours(activity,purchaseUrl);
                        }
                    });
                    alertDlg.setNegativeButton(R.string.alert_bookhours_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            done(false);
                        }
                    });
                    // The two buttons are the only ways out, so the flow always ends in either
                    // purchaseHours or done(false).
                    alertDlg.setCancelable(false);
                    alertDlg.create().show();
                }
            }
        });
    }

    /**
     * Opens the purchase page for the given URL, adding the currency of the default locale, with
     * "USD" used when no currency can be found.
     */
    private void purchaseHours(Activity activity, String strUrl) {
        Intent intent = new Intent(activity, PurchaseActivity.class);
        Locale locale = Locale.getDefault();
        String currency = "USD";
        if (locale != null) {
            Currency currencyObj = null;
            try {
                // Currency.getInstance throws IllegalArgumentException for a locale whose country
                // has no currency or that has no country, such as a language-only locale.
                currencyObj = Currency.getInstance(locale);
            } catch (IllegalArgumentException e) {
                // No currency for this locale; keep the default.
            }
            if (currencyObj != null) {
                String code = currencyObj.getCurrencyCode();
                if (code != null) {
                    currency = code;
                }
            }
        }
        // The URL gets a "currency" query value; for example, a UK English locale gives "GBP".
        URIComponents components = new URIComponents(strUrl);
        components.setQueryValue("currency",currency);
        Bundle arguments = new Bundle();
        arguments.putString("url", components.toString());
        intent.putExtras(arguments);
        // Registering before the launch lets the registry send the purchase result back to
        // activityResult.
        ActivityResultRegistry.shared.register(this);
        activity.startActivityForResult(intent,Constants.REQUEST_PURCHASE);
    }

    @Override
    public boolean requestResult(BaseActivity activity, int requestCode) {
        // Only results for the purchase request code are claimed by this listener.
        return requestCode == Constants.REQUEST_PURCHASE;
    }

    @Override
    public void activityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
        // A successful purchase goes straight on to booking without asking the server again; any
        // other result ends the flow with false.
        if (resultCode == PurchaseActivity.RESULT_OK) {
            bookService(activity);
        } else {
            done(false);
        }
        // Unregistering after either branch means a later purchase result is not routed here
        // unless purchaseHours registers again.
        ActivityResultRegistry.shared.unregister(this);
    }
}
