/*
 * Lists bookable services grouped by category and starts a booking for the service the user taps.
 * onCreate reads optional start and end dates and page data, then waits for the view model's
 * service list. loadServiceList fills the category picker and shows the first category, and each
 * later picker change calls updateServiceList to rebuild the rows for that category. Tapping a row
 * forwards the dates, service id and page data through NewBookingSegue. A CLOSEINTERMEDIATE
 * broadcast finishes the screen.
 */
package com.gartavex.gartavex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.NewBookingServiceViewModel;
import com.gartavex.gartavex.data.Service;
import com.gartavex.gartavex.data.ServiceCategory;
import com.gartavex.gartavex.data.ServiceList;
import com.gartavex.gartavex.utils.NewBookingSegue;
import com.gartavex.gartavex.view.HorizontalPickerView;
import com.gartavex.gartavex.view.layouts.ShadowLinearLayout;
import com.gartavex.gartavex.view.widgets.SettingRowView;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewBookingServiceActivity extends BaseNetworkActivity {

    private BroadcastReceiver receiver;
    private HorizontalPickerView pickerView;
    private ShadowLinearLayout layout;
    private NewBookingServiceViewModel model;
    /**
     * Optional date window taken from the intent. It stays null when the extra is 0 or absent and
     * is forwarded only when set.
     */
    private Date startDate;
    private Date endDate;
    private ProgressBar progress;
    private String fromPageData;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_bookservice);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter;
        filter = new IntentFilter(Constants.CLOSEINTERMEDIATE);
        registerReceiverInternal(receiver, filter);

        Bundle bundle = getIntent().getExtras();

        long time = bundle.getLong("startDate");
        if (time != 0) startDate = new Date(time);
        time = bundle.getLong("endDate");
        if (time != 0) endDate = new Date(time);
        fromPageData = bundle.getString("fromPageData");

        pickerView = (HorizontalPickerView)findViewById(R.id.categoryPickerView);
        progress = (ProgressBar)findViewById(R.id.progressBar);

        layout = findViewById(R.id.box);
        // Clears any children that the layout file placed in the box, so it holds only service
        // rows.
        layout.removeAllViews();

        pickerView.setOnSelectNotification(new HorizontalPickerView.OnSelectNotification() {
            @Override
            public void onChange(int selectedItem) {
                updateServiceList(selectedItem);
            }
        });

        model = new ViewModelProvider(this).get(NewBookingServiceViewModel.class);
        addFailureObserver(model);
        model.getServiceListLiveData().observe(this, new Observer<ServiceList>() {
            @Override
            public void onChanged(ServiceList serviceList) {
                loadServiceList(serviceList);
            }
        });
        // Applies a list that has already loaded; null means still loading and leaves the progress
        // bar visible.
        loadServiceList(model.getServiceListLiveData().getValue());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void loadServiceList(ServiceList serviceList) {
        if (serviceList == null) return;

        progress.setVisibility(View.GONE);
        pickerView.setItems(serviceList.getCategories());
        // The first category is shown by calling updateServiceList directly rather than relying on
        // the picker's selection listener.
        pickerView.setSelectedItem(0);
        updateServiceList(0);
    }

    /**
     * Reads the model's current list directly and indexes categories by picker position. It is
     * therefore reached only after a non-null list has been loaded.
     */
    private void updateServiceList(int categoryNum) {
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Converts dp to px: densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT, so at 480 dpi each 60 dp row is 180 px high.
        float dp = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        ArrayList<Service> services = model.getServiceListLiveData().getValue().getServiceCategories().get(categoryNum).getServices();
        // Rows from the previously shown category are dropped before the new ones are added.
        layout.removeAllViews();
        // After the loop this points at the last row, or stays null when the category has no
        // services.
        SettingRowView content = null;
        for (Service service : services) {
            View view = vi.inflate(R.layout.cell_serviceselector, null);

            layout.addView(view);
            // The row was inflated with no parent, so its XML root params are not applied. Each
            // row is given full width and a fixed 60 dp height here.
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(dp*60)));

            content = view.findViewById(R.id.contents);
            content.setLabelText(service.getName());
            content.setLabelValue(getResources().getString(R.string.label_booknow));
            content.setAccessory(SettingRowView.Accessory.ARROW);
            content.setDrawBottomMargin(true);
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener captures its own loop's service, so every row books the
                    // service it shows.
                    Properties properties = new Properties();
                    properties.put("service_id", service.getId());
                    analyticsTrack("Book Service", properties);

                    Bundle bundle = new Bundle();
                    if (startDate != null) {
                        bundle.putLong("startDate", startDate.getTime());
                    }
                    if (endDate != null) {
                        bundle.putLong("endDate", endDate.getTime());
                    }
                    bundle.putInt("serviceID", service.getId());
                    // Page data is parsed as a JSON object, and service_id is added or
                    // overwritten; for example {"a":1} with service 7 becomes
                    // {"a":1,"service_id":7}. Text that fails to parse, or absent page data,
                    // starts from an empty object.
                    JSONObject page_data = null;
                    if (fromPageData != null) {
                        JSONTokener tokener = new JSONTokener(fromPageData);
                        try {
                            page_data = (JSONObject)tokener.nextValue();
                        } catch (JSONException e) {
                            page_data = new JSONObject();
                        }
                    } else {
                        page_data = new JSONObject();
                    }
                    try {
                        page_data.put("service_id", service.getId());
                    } catch (JSONException e) {
                    };
                    bundle.putString("fromPageData", page_data.toString());
                    // While a booking segue is already in progress, further taps do nothing.
                    if (!NewBookingSegue.shared.isInProgress()) {
                        NewBookingSegue.shared.setBundle(bundle);
                        NewBookingSegue.shared.presentBooking(NewBookingServiceActivity.this);
                    }
                }
            });
        }

        // Only the last row draws no bottom margin.
        if (content != null) {
            content.setDrawBottomMargin(false);
        }
    }
}
