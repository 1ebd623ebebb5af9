/*
 * Shows a waiting screen while a service booking is created or updated, then hands off to the
 * success screen. onCreate reads the booking choices from the intent extras, configures
 * BookServiceViewModel once and starts its request. A success value goes through handleFinish,
 * whether it is observed or already held by a surviving model; handleFinish logs analytics and
 * calls gotoFinish. gotoFinish opens BookingSuccessActivity with two text lines, then broadcasts a
 * bookings refresh and a close signal that this screen's own receiver answers by finishing.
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
import com.gartavex.gartavex.ViewModels.BookServiceViewModel;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;
import org.json.JSONTokener;

public class BookingServiceSpinnerActivity extends BaseNetworkActivity {

	private boolean asClient;
	private boolean addService;
	private BookServiceViewModel model;
	private BroadcastReceiver receiver;
	private int bookingID;
	private String serviceName;
	private boolean hasHost;
	private boolean notify;
	private long selTime;
	private long selDate;
	private String selRangeLabel;
	private String selRange;
	private GregorianDate requestedDate;
	private JSONObject fromPageData;
	/**
	 * Set on the first handled success so that analytics and navigation run once, even though the
	 * same success can reach handleFinish from both the direct call in onCreate and the observer.
	 */
	private boolean finishHandled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookservice);

		LabelView text = (LabelView)findViewById(R.id.label);

		//	Get the intent data and its extras
		final Bundle bundle = getIntent().getExtras();
		// Without extras there is nothing to book, so the screen closes at once.
		if (bundle == null) {
			finish();
			return;
		}

		asClient = bundle.getBoolean("asClient", true);
		addService = bundle.getBoolean("addService", true);
		bookingID = bundle.getInt("bookingID");
		int workOrder = bundle.getInt("workOrder");
		int serviceID = bundle.getInt("serviceID");
		serviceName = bundle.getString("serviceName");				//	Service name
		String serviceDesc = bundle.getString("serviceDescription");	//	Service description
		selTime = bundle.getLong("selTime");						//	selected ms time
		notify = bundle.getBoolean("notify");						//	Notify flag
		hasHost = bundle.getBoolean("hostingFlag");					//	Flag if a host was selected
		// The date arrives as an int extra, is kept in a long field and is cast back to int
		// wherever a GregorianDate is built from it.
		selDate = bundle.getInt("selDate");							//	selected date
		selRangeLabel = bundle.getString("selRangeLabel", "");
		selRange = bundle.getString("selRange", "");
		String jsonString = bundle.getString("fromPageData");
		JSONTokener tokener = new JSONTokener(jsonString);
		// Catching Throwable covers a missing string or a value that is not a JSON object; either
		// way fromPageData stays null and handleFinish adds no page properties.
		try {
			fromPageData = (JSONObject)tokener.nextValue();
		} catch (Throwable e) {
			fromPageData = null;
		}

		if (addService) {
			text.setText(R.string.label_bookingservice);
		} else {
			text.setText(R.string.label_updatingservice);
		}

		//	Register a broadcast receiver so we can close
		//	in response to external events (broadcasts).
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// gotoFinish and abortNetworkRequest send this same action, so this screen closes itself
		// after a success or an abort.
		IntentFilter intentFilter = new IntentFilter(Constants.CLOSEINTERMEDIATE);
		registerReceiverInternal(receiver, intentFilter);


		//	Connect to the model...
		model = new ViewModelProvider(this).get(BookServiceViewModel.class);
		addFailureObserver(model);
		model.getSuccessLiveData().observe(this, new Observer<BookServiceViewModel.Success>() {
			@Override
			public void onChanged(BookServiceViewModel.Success fromServerSuccess) {
				handleFinish(fromServerSuccess);
			}
		});

		//	If this is an existing instance and one was in play, handle it.
		handleFinish(model.getSuccessLiveData().getValue());

		//	For a new instance do the kick off
		if (!model.hasInitialized()) {
			// 3,600,000 ms, so a selTime of 12:00 is sent as a service from 12:00 to 13:00; only
			// the service branch below uses it.
			double offset = 60 * 60 * 1000; // 1hr block offset
			// A client booking with no host and nothing existing to update is sent as a
			// date-plus-range request in the device's default time zone, not as a timed service.
			if (asClient && !hasHost && addService) {
				model.setClientWorkOrderID();
				requestedDate = new GregorianDate((int)selDate);
				String tz = TimeZone.getDefault().getID();
				model.setRequest(serviceID, requestedDate, selRange, tz);
			} else {
				Date start = new Date(selTime);
				Date end = new Date(selTime + (long)offset);
				model.setService(serviceID, serviceName, serviceDesc, notify, start, end);
				if (asClient) {
					model.setClientWorkOrderID();
				} else {
					model.setWorkOrderID(workOrder);
				}
				// Only an update carries the existing booking ID.
				if (!addService) {
					model.setBookingID(bookingID);
				}
			}
			model.runNetworkRequest();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private void handleFinish(BookServiceViewModel.Success success) {
		// Null means no result yet, and the flag stops a second pass for the same success.
		if (success == null || finishHandled) {
			return;
		}
		finishHandled = true;
		Properties analytics = success.getProperties();
		if (analytics == null) {
			analytics = new Properties();
		}
		// Page data entries are copied over the server's properties, replacing any with the same
		// key; opt gives null only for an absent key.
		if (fromPageData != null) {
			Iterator<String> it = fromPageData.keys();
			while (it.hasNext()) {
				String key = it.next();
				Object val = fromPageData.opt(key);
				if (val != null) {
					analytics.put(key, val);
				}
			}
		}
		analyticsTrack(success.getEvent(), analytics);
		gotoFinish();
	}

	private void gotoFinish() {
		WorkOrderDetail workOrderDetail = model.getWorkOrderDetail().getValue();
		final Date bookingDateTime = new Date(selTime);

		String title = "";
		String details = "";

		// With no host the title is a fixed requested-booking label. A client with a host sees the
		// localized "you and" text plus the host's first name. The host side sees the client name,
		// a slash and the client destination.
		if (!hasHost) {
			title = getResources().getString( R.string.requested_booking );
		} else if (asClient) {
			StringBuilder sb = new StringBuilder();
			try {
				// A missing host or first name throws into the empty catch, which leaves the title
				// empty rather than failing.
				if (workOrderDetail.getHost().getFirstName() != null) {
					sb.append(getResources().getString(R.string.label_you_and));
					sb.append(' ');
					sb.append(workOrderDetail.getHost().getFirstName());
					title = sb.toString();
				}
			} catch (NullPointerException e) {
				;
			}
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(workOrderDetail.getClient().getName());
			sb.append(" / ");
			sb.append(workOrderDetail.getClientDestination());
			title = sb.toString();
		}

		//	details e.g. "Transportation on Aug 30, 2019 12:00 PM"
		StringBuilder sb = new StringBuilder();
		sb.append(serviceName);
		sb.append(' ');
		sb.append(getResources().getString( R.string.label_on ));
		sb.append(' ');
		// A client request without a host has only a date, so it uses selDate; otherwise it uses
		// the full selTime date and time.
		if (asClient && !hasHost && addService) {
			sb.append(DateFormatter.shared.formatShortDate(new GregorianDate((int)selDate)));
		} else {
			sb.append(DateFormatter.shared.formatLongDateTime(bookingDateTime));
		}
		details = sb.toString();

		Bundle bundle = new Bundle();
		bundle.putString("line1", title);
		bundle.putString("line2", details);
		// The success screen is started before the close broadcast, so it is already in place when
		// this screen finishes.
		Intent intent = new Intent(this, BookingSuccessActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

		//	Broadcast so that open booking lists re-fetch their bookings
		Intent refreshBookings = new Intent(Constants.REFRESHBOOKINGS);
		// Limiting the broadcast to this app's package keeps it inside the app; BookingsActivity
		// re-fetches its list when it receives it.
		refreshBookings.setPackage(MainApplication.getPackage());
		sendBroadcast(refreshBookings);

		NotificationCenter.shared.postNotification("NOTIFICATION_UPDATEBOOKINGS", this);

		//	Trigger the intermediate to close
		Intent closeIntent = new Intent(Constants.CLOSEINTERMEDIATE);
		closeIntent.setPackage(MainApplication.getPackage());
		sendBroadcast(closeIntent);
	}

	/**
	 * On abort, sends the same close broadcast, so this screen and any other listener for it
	 * finish without opening the success screen.
	 */
	@Override
	protected void abortNetworkRequest() {
		//	Trigger the intermediate to close
		Intent closeIntent = new Intent(Constants.CLOSEINTERMEDIATE);
		closeIntent.setPackage(MainApplication.getPackage());
		sendBroadcast(closeIntent);
	}
}
