/*
 * Shows one form of a work order and sends the user's answers to the server. The work order, form,
 * title and name come from intent extras, and FormViewModel is asked to load the form; each form
 * data value it publishes rebuilds the contents. Each build first opens a PusherCore subscription
 * for the work order, then fills box, reloads the section picker and hides the progress bar. The
 * picker and the scroll view follow each other: picking a section scrolls to it, and scrolling
 * moves the pick, with inScrolling keeping the two from feeding back. Answers are posted one field
 * at a time or as a batch, and network failures go to handleNetworkError.
 */
package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.FormViewModel;
import com.gartavex.gartavex.data.forms.FormAnswer;
import com.gartavex.gartavex.data.forms.FormData;
import com.gartavex.gartavex.data.forms.FormField;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.PusherCore;
import com.gartavex.gartavex.view.FormHorizontalPickerView;
import com.gartavex.gartavex.view.layouts.Scroller;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormActivity extends BaseFormActivity {

    private ProgressBar progressBar;
    private Scroller scrollView;
    private FormHorizontalPickerView sectionPicker;
    private LabelView titleView;
    private LabelView subtitleView;
    private ViewGroup box;
    private String userName;
    private int workOrderID;
    private int formID;
    private String formTitle;

    private PusherCore.Subscription subscription;
    private PusherCore.Listener listener;

    private FormViewModel model;

    /**
     * True only while a picker selection is scrolling the view, so the scroll listener does not
     * move the pick.
     */
    private boolean inScrolling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        scrollView = (Scroller)findViewById(R.id.scrollView);
        titleView = (LabelView)findViewById(R.id.textTitle);
        subtitleView = (LabelView)findViewById(R.id.nameSubtitle);
        box = (ViewGroup)findViewById(R.id.box);
        box.removeAllViews();

        sectionPicker = (FormHorizontalPickerView)findViewById(R.id.sectionPicker);
        sectionPicker.setDelegate(new FormHorizontalPickerView.Delegate() {
            @Override
            public int formHorizontalPickerViewItemCount(FormHorizontalPickerView view) {
                // While headers is null the picker reports no items, so the reloadData call below
                // is harmless before any form has loaded.
                if (headers == null) {
                    return 0;
                }
                return headers.size();
            }

            @Override
            public String formHorizontalPickerViewText(FormHorizontalPickerView view, int index) {
                Section section = headers.get(index);
                return section.getTitle();
            }

            @Override
            public void formHorizontalPickerViewSelectedItem(FormHorizontalPickerView view, int index) {
                inScrolling = true;
                Section section = headers.get(index);
                // A section without a view scrolls to the top; otherwise the view is scrolled so
                // its top edge is at the bottom of the section's view, just past that view.
                if (section.getView() == null) {
                    scrollView.scrollTo(0, 0);
                } else {
                    scrollView.scrollTo(0, section.getView().getBottom());
                }
                inScrolling = false;
            }
        });
        sectionPicker.reloadData();

        scrollView.setOnScrollUpdate(new Scroller.OnScrollUpdate() {
            @Override
            public void scrollUpdate(int left, int top) {
                // Scrolls started by the picker are skipped so that passing over other sections
                // does not change the item the user picked.
                if (inScrolling) {
                    return;
                }
                // Section i-1 is current while the top is above the bottom of section i's view, so
                // the first section's view is never read here, but every later one must have a
                // view. Example: later bottoms 300 and 800 with top 500 select index 1; top 900
                // passes them all and selects the last.
                int num = headers.size();
                int lastIndex = num - 1;
                for (int i = 1; i < num; i++) {
                    Section section = headers.get(i);
                    if (top < section.getView().getBottom()) {
                        int sectionIndex = i - 1;
                        sectionPicker.setSelectedItem(sectionIndex);
                        return;
                    }
                }
                sectionPicker.setSelectedItem(lastIndex);
            }
        });

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Visible until the first build of the form contents finishes.
        progressBar.setVisibility(View.VISIBLE);

        // The extras are required; FormListActivity.openFormAtIndex puts these same keys.
        Bundle extras = getIntent().getExtras();
        workOrderID = extras.getInt("workOrderID");
        formID = extras.getInt("formID");
        formTitle = extras.getString("formTitle");
        String userName = extras.getString("name");
        titleView.setText(formTitle);
        subtitleView.setText(userName);

        model = new ViewModelProvider(this).get(FormViewModel.class);
        addFailureObserver(model);
        model.getFormDataMutableLiveData().observe(this, new Observer<FormData>() {
            @Override
            public void onChanged(FormData formData) {
                FormActivity.this.loadFormData(formData);
            }
        });
        // Form data the view model already holds is shown at once; null, when nothing has loaded
        // yet, is ignored by loadFormData.
        loadFormData(model.getFormDataMutableLiveData().getValue());
        // The loaded form arrives later through the observer above.
        model.setForm(workOrderID, formID);
    }

    private void openPusher(Runnable onSubscribed) {
        PusherCore.shared.subscribeWithWorkOrderID(workOrderID, value -> {
            // The subscription is stored before onSubscribed runs, because the contents builder reads this
            // field. An earlier one is released first, and one arriving after destroy at once.
            closePusher();
            if (isDestroyed()) {
                value.unsubscribe();
                return;
            }
            subscription = value;
            onSubscribed.run();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A subscription that completes after this point is released in openPusher's isDestroyed
        // check.
        closePusher();
    }

    private void closePusher() {
        if (subscription != null) {
            // Cleared, so that a subscription is never released twice.
            subscription.unsubscribe();
            subscription = null;
        }
    }

    /**
     * Each new form data value opens a fresh subscription, and openPusher releases the previous
     * one before keeping the new one.
     */
    private void loadFormData(final FormData formData) {
        if (formData == null) {
            return;
        }

        // The form contents need the subscription, so build them once it is open
        openPusher(() -> {
            loadFormDataContents(box, subscription, formData);
            // Reloaded after the build so the picker reads the current headers.
            sectionPicker.reloadData();
            progressBar.setVisibility(View.GONE);
        });
    }

    @Override
    protected void updateField(FormField field, Object value) {
        // A null value is not sent at all.
        if (value == null) {
            return;
        }
        try {
            // For work order 12, form 3 and field 7 this posts {"value": value} to
            // "work-orders/12/forms/3/fields/7/answer"; the reply body is ignored.
            String url = "work-orders/" + workOrderID + "/forms/" + formID + "/fields/" + field.getId() + "/answer";
            JSONObject data = new JSONObject();
            data.put("value", value);
            Network.shared.request("POST", url, true, data, new Network.Callback() {
                @Override
                public void success(int statusCode, Object json) {
                }

                @Override
                public void failure(NetworkError error) {
                    handleNetworkError(error);
                }
            });
        } catch (JSONException e) {
            // If the request body can't be built, nothing is sent and no error is shown.
            return;
        }
    }

    @Override
    protected void updateFields(ArrayList<FormAnswer> answers) {
        // An empty list sends no request.
        if (answers.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (FormAnswer answer : answers) {
                array.put(answer.toJSONObject());
            }
            JSONObject data = new JSONObject();
            data.put("answers", array);
            // All answers go in one request: for work order 12 and form 3, {"answers": [...]} is
            // posted to "work-orders/12/forms/3".
            String url = "work-orders/" + workOrderID + "/forms/" + formID;
            Network.shared.request("POST", url, true, data, new Network.Callback() {
                @Override
                public void success(int statusCode, Object json) {
                }

                @Override
                public void failure(NetworkError error) {
                    handleNetworkError(error);
                }
            });
        } catch (JSONException e) {
            return;
        }
    }


}
