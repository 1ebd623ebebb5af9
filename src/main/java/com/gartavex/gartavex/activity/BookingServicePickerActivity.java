/*
 * Lists bookable services grouped by category and passes the chosen service on, either to the date
 * picker or back to the caller as a result. onCreate reads the intent extras, points the
 * ServicePickerViewModel at either the client's own work order or the work order id passed in, and
 * observes its service list and work order. A loaded list fills the horizontal category picker and
 * shows category 0, and each later pick rebuilds the rows for that category. The caller's extras
 * are carried forward on selection, and broadcasts can close the screen or switch the model to
 * another work order.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ServicePickerViewModel;
import com.gartavex.gartavex.data.Service;
import com.gartavex.gartavex.data.ServiceCategory;
import com.gartavex.gartavex.data.ServiceList;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.view.HorizontalPickerView;
import com.gartavex.gartavex.view.layouts.ShadowLinearLayout;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.util.ArrayList;

public class BookingServicePickerActivity extends BaseNetworkActivity {

    private HorizontalPickerView pickerView;
    private ProgressBar progress;
    private ShadowLinearLayout box;
    private TextView subtitle;

    private boolean asClient;
    private String subtitleString;
    /**
     * Decides where a selection goes: "calendar" in any case opens the date picker, and anything
     * else returns the extras as the activity result.
     */
    private String next;

    /**
     * The launching intent's extras, kept so they can be forwarded together with the chosen
     * service.
     */
    private Bundle extraParams;

    private BroadcastReceiver receiver;
    private BroadcastReceiver workOrderReceiver;

    private ServicePickerViewModel model;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicepicker);

        receiver = new BroadcastReceiver() {
            public void onReceive (Context context, Intent intent) {
                finish();
            }
        };

        IntentFilter intFil = new IntentFilter(Constants.CLOSEINTERMEDIATE);
        registerReceiverInternal(receiver, intFil);

        // Reads the "workOrder" int from an UPDATEWORKORDER broadcast and points the model at it,
        // so the broadcast must carry extras.
        workOrderReceiver = new BroadcastReceiver() {
            public void onReceive (Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                int workOrderID = extras.getInt("workOrder");
                model.setWorkOrderID(workOrderID);
            }
        };

        IntentFilter workOrderIntFil = new IntentFilter(Constants.UPDATEWORKORDER);
        registerReceiverInternal(workOrderReceiver, workOrderIntFil);

        progress = findViewById(R.id.progressBar);
        pickerView = findViewById(R.id.categoryPickerView);
        box = findViewById(R.id.box);
        box.removeAllViews();
        subtitle = findViewById(R.id.subtitle);

        pickerView.setOnSelectNotification(new HorizontalPickerView.OnSelectNotification() {
            @Override
            public void onChange(int selected) {
                updateServiceList(selected);
            }
        });

        // Stays 0 when there are no extras; it is only used when not acting as client.
        int coreWorkOrderID = 0;

        extraParams = getIntent().getExtras();
        if (extraParams != null) {
            // Without extras, or without the asClient key, the screen acts for the client.
            asClient = extraParams.getBoolean("asClient", true);
            coreWorkOrderID = extraParams.getInt("workOrder");

            subtitleString = extraParams.getString("subtitle");
            next = extraParams.getString("next");
        } else {
            asClient = true;
            subtitleString = null;
            next = null;
        }

        // A subtitle passed in takes precedence over the one built from the work order, and
        // loadSubtitle returns early in that case.
        if (subtitleString != null) {
            subtitle.setText(subtitleString);
        }

        model = new ViewModelProvider(this) .get(ServicePickerViewModel.class);
        addFailureObserver(model);

        // The client side uses the model's own client work order; otherwise the id from the extras
        // is used.
        if (asClient) {
            model.setClientWorkOrderID();
        } else {
            model.setWorkOrderID(coreWorkOrderID);
        }

        model.getServiceListLiveData().observe(this, new Observer<ServiceList>() {
            @Override
            public void onChanged(ServiceList serviceList) {
                loadServiceList(serviceList);
            }
        });

        model.getWorkOrderLiveData().observe(this, new Observer<WorkOrderDetail>() {
            @Override
            public void onChanged(WorkOrderDetail workOrder) {
                loadSubtitle(workOrder);
            }
        });
        loadSubtitle(model.getWorkOrderLiveData().getValue());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are dropped here.
        unregisterReceiver(receiver);
        unregisterReceiver(workOrderReceiver);
    }


    /**
     * Client view builds the you-and label, a space and the host's first name, and resets to an
     * empty subtitle when the host lookup throws NullPointerException; otherwise it builds the
     * client name and destination joined by " / ". A null work order blanks the subtitle.
     */
    private void loadSubtitle(final WorkOrderDetail workOrder) {
        if (subtitleString != null) return;

        if (workOrder == null) {
            subtitle.setText("");
            return;
        }

        StringBuilder str = new StringBuilder();
        if (asClient) {
            try {
                str.append(getResources().getString(R.string.label_you_and));
                str.append(' ');
                str.append(workOrder.getHost().getFirstName());

            } catch (NullPointerException e) {
                str = new StringBuilder();
            }
        } else {
            str.append(workOrder.getClient().getName());
            str.append(" / ");
            str.append(workOrder.getClientDestination());
        }
        subtitle.setText(str.toString());
    }

    /**
     * Selecting item 0 and rebuilding for index 0 keeps the picker and the rows in step whenever a
     * new list arrives.
     */
    private void loadServiceList(final ServiceList serviceList) {
        if (serviceList == null) return;

        progress.setVisibility(View.GONE);
        pickerView.setItems(serviceList.getCategories());
        pickerView.setSelectedItem(0);
        updateServiceList(0);
    }

    /**
     * Rebuilds the rows for category idx from the model's current list; it runs only after a list
     * has been loaded, and idx must be a valid index into the service categories.
     */
    private void updateServiceList(int idx) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        float scale = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        final ServiceList serviceList = model.getServiceListLiveData().getValue();
        final ServiceCategory category = serviceList.getServiceCategories().get(idx);
        ArrayList<Service> services = category.getServices();

        box.removeAllViews();
        SettingRowView last = null;

        // Each service row is 60dp high; its click listener captures this service and its
        // category.
        for (final Service service: services) {
            View v = inflater.inflate(R.layout.cell_serviceselector, null);
            box.addView(v);

            LinearLayout.LayoutParams vp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (60.0f * scale));
            v.setLayoutParams(vp);

            SettingRowView row = v.findViewById(R.id.contents);
            row.setLabelText(service.getName());
            row.setLabelValue(getResources().getString(R.string.label_booknow));
            row.setAccessory(SettingRowView.Accessory.ARROW);
            row.setDrawBottomMargin(true);
            last = row;

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller's extras are copied first, so asClient and the service fields
                    // written after them win on a key clash, while keys such as an incoming
                    // "workOrder" id pass through unchanged.
                    Bundle extras = new Bundle();
                    if (extraParams != null) {
                        extras.putAll(extraParams);
                    }

                    extras.putBoolean("asClient", asClient);
                    extras.putInt("serviceID", service.getId());
                    extras.putString("serviceName", service.getName());
                    extras.putString("serviceCategory", category.getCategory());
                    extras.putString("serviceDescription", service.getDescription());

                    if ("calendar".equalsIgnoreCase(next)) {
                        Intent intent = new Intent(BookingServicePickerActivity.this, BookingDatePickerActivity.class);
                        intent.putExtras(extras);
                        startActivity(intent);

                    } else {
                        // Any value of next other than "calendar", including none, hands the
                        // selection back to the caller and closes this screen.
                        Intent intent = new Intent();
                        intent.putExtras(extras);

                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
        }

        // The last row draws no bottom separator
        if (last != null) {
            last.setDrawBottomMargin(false);
        }
    }
}
