/*
 * Submits the chosen booking time through RequestServiceViewModel while showing a finalizing
 * message. The start time from the intent, plus an end one hour later, is sent once per view
 * model, and the result arrives through its success live data. On success, it logs analytics
 * merged with any page data and opens BookingSuccessActivity. It then asks other screens to
 * refresh their bookings and broadcasts CLOSEINTERMEDIATE, which closes this screen and
 * RequestBookingActivity. An aborted request sends the same close broadcast.
 */
package com.gartavex.gartavex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.RequestServiceViewModel;
import com.gartavex.gartavex.data.UserData;
import com.gartavex.gartavex.data.request.RequestResult;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;

public class RequestBookingSpinnerActivity extends BaseNetworkActivity {
    private RequestServiceViewModel model;

    private int requestBookingID;
    private int requestWorkOrderID;
    private Date startDate;
    private Date endDate;
    private JSONObject fromPageData;

    private BroadcastReceiver receiver;
    /**
     * Set on the first handled success, so the direct call in onCreate and the observer cannot
     * both open the success screen.
     */
    private boolean finishHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookservice);

        LabelView labelView = findViewById(R.id.label);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        requestBookingID = extras.getInt("request_booking_id");
        requestWorkOrderID = extras.getInt("request_workorder_id");

        long timestamp = extras.getLong("request_start_date");
        startDate = new Date(timestamp);

        //  note:  the end date is one hour after the start date
        endDate = new Date(timestamp + 60 * 60 * 1000);

        String dataString = extras.getString("fromPageData");
        JSONTokener tokener = new JSONTokener(dataString);
        try {
            //  note:  generates an exception if the dataString is null
            fromPageData = (JSONObject)tokener.nextValue();

        } catch (Throwable throwable) {
            // Invalid JSON, or JSON that is not an object and so fails the cast, also leaves
            // fromPageData null, and analytics then carry only the two IDs.
            fromPageData = null;
        }


        labelView.setText(R.string.label_finalizingservice);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter(Constants.CLOSEINTERMEDIATE);
        registerReceiverInternal(receiver, filter);

        model = new ViewModelProvider(this).get(RequestServiceViewModel.class);
        addFailureObserver(model);

        model.getSuccessLiveData().observe(this, new Observer<RequestServiceViewModel.Success>() {
            @Override
            public void onChanged(RequestServiceViewModel.Success success) {
                handleFinish(success);
            }
        });
        handleFinish(model.getSuccessLiveData().getValue());

        // The view model survives configuration changes, so a recreated activity reuses the
        // running or finished request instead of sending the booking again.
        if (!model.hasInitialized()) {
            model.setService(requestBookingID, requestWorkOrderID, startDate, endDate);
            model.runNetworkRequest();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // The receiver is null when onCreate returned early for missing extras, because it is
        // registered only after that check.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private void handleFinish(RequestServiceViewModel.Success success) {
        if (success == null || finishHandled) {
            return;
        }
        finishHandled = true;

        Properties properties = new Properties();
        properties.put("booking_id", requestBookingID);
        properties.put("workorder_id", this.requestWorkOrderID);

        Iterator<String> iterator = null;
        if (fromPageData != null) {
            iterator = fromPageData.keys();
        }

        // Every page-data key is copied into the event properties, skipping values that opt
        // returns as null. A page key of "booking_id" or "workorder_id" replaces that ID.
        while ((iterator != null) && iterator.hasNext()) {
            String key = iterator.next();
            Object value = fromPageData.opt(key);
            if (value != null) {
                properties.put(key, value);
            }
        }

        analyticsTrack("Finalized Booking", properties);

        gotoFinish(success.getResult());
    }

    private void gotoFinish(RequestResult result) {
        String line1;
        String line2;

        // With no host, line1 is the service name and line2 is "at <time>". With a host, the time
        // moves into line1 and line2 becomes "With <name>".
        UserData host = result.getWorkOrder().getHost();
        if (host == null) {
            line1 = result.getService().getName();
            line2 = "at " + DateFormatter.shared.formatShortDateTime(result.getStartDate());
        } else {
            line1 = result.getService().getName() + " at " + DateFormatter.shared.formatShortDateTime(result.getStartDate());
            line2 = "With " + host.getName();
        }

        Bundle bundle = new Bundle();
        bundle.putString("line1", line1);
        bundle.putString("line2", line2);

        Intent intent = new Intent(this, BookingSuccessActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

        Intent refreshIntent = new Intent(Constants.REFRESHBOOKINGS);
        // setPackage limits this broadcast, and the one below, to receivers in this app's own
        // package.
        refreshIntent.setPackage(MainApplication.getPackage());
        sendBroadcast(refreshIntent);

        NotificationCenter.shared.postNotification("NOTIFICATION_UPDATEBOOKINGS", this);

        // Sent after the success screen starts, this closes both this activity and
        // RequestBookingActivity, since each listens for CLOSEINTERMEDIATE.
        Intent intermediateIntent = new Intent(Constants.CLOSEINTERMEDIATE);
        intermediateIntent.setPackage(MainApplication.getPackage());
        sendBroadcast(intermediateIntent);
    }

    @Override
    protected void abortNetworkRequest() {
        // Instead of calling finish, the broadcast closes this screen and the date picker together
        // through their receivers.
        Intent intermediateIntent = new Intent(Constants.CLOSEINTERMEDIATE);
        intermediateIntent.setPackage(MainApplication.getPackage());
        sendBroadcast(intermediateIntent);
    }
}
