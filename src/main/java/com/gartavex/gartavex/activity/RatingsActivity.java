/*
 * Lets a client rate a host for a work order with one to five stars and a comment, creating a new
 * rating or updating an existing one. The work order comes from the "work_order_id" extra, given
 * as text. The client's own work order is used when the extras are absent or the value is "0". A
 * view model supplies the host, work order, existing rating and submit status through LiveData.
 * Observers fill the labels, pre-select stars from any stored rating, and finish the activity
 * after a successful save. The progress bar stays up until the existing-rating lookup answers and
 * reappears during each submit.
 */
package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.HostReviewViewModel;
import com.gartavex.gartavex.data.Rating;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.view.buttons.StarButton;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

public class RatingsActivity extends BaseNetworkActivity {
    private ProgressBar progressBar;
    private LabelView hostNameTextView;
    private LabelView destinationTextView;
    private LabelView textTitle;
    private StarButton button1;
    private StarButton button2;
    private StarButton button3;
    private StarButton button4;
    private StarButton button5;
    private SubmitButton saveButton;
    private EditText commentText;
    private ViewGroup contents;
    private HostReviewViewModel model;
    /**
     * Rating sent on submit. It starts at 0 and is set either by a star tap or by a loaded
     * existing rating.
     */
    private int ratingValue;

    /**
     * Main-looper handler used to defer visibility changes out of the layout-change callback.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_hostreview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        hostNameTextView = (LabelView) findViewById(R.id.nameSubtitle);
        destinationTextView = (LabelView) findViewById(R.id.destinationLabel);
        textTitle = (LabelView) findViewById(R.id.textTitle);
        button1 = (StarButton) findViewById(R.id.imageButton1);
        button2 = (StarButton) findViewById(R.id.imageButton2);
        button3 = (StarButton) findViewById(R.id.imageButton3);
        button4 = (StarButton) findViewById(R.id.imageButton4);
        button5 = (StarButton) findViewById(R.id.imageButton5);

        // Each star sets the rating to its own position, 1 through 5.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRatingValue(1);
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRatingValue(2);
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRatingValue(3);
            }
        });

        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRatingValue(4);
            }
        });

        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRatingValue(5);
            }
        });

        saveButton = (SubmitButton) findViewById(R.id.submit);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Update Rating");
                doSubmitReview();
            }
        });

        commentText = (EditText) findViewById(R.id.commentText);

        ThemeStore.shared.getCurrentTheme().themify(commentText);

        contents = findViewById(R.id.contents);
        contents.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Posting defers the visibility change until after the current layout pass has
                // finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int width = right - left;
                        int height = bottom - top;
                        // Hides the title and destination when the content area is less than
                        // four-thirds as tall as it is wide. For example, width 900 gives a
                        // threshold of 1200, so height 1100 hides them and height 1300 shows them.
                        if (height < (width * 4 / 3)) {
                            textTitle.setVisibility(View.GONE);
                            destinationTextView.setVisibility(View.GONE);
                        } else {
                            textTitle.setVisibility(View.VISIBLE);
                            destinationTextView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        model = new ViewModelProvider(this).get(HostReviewViewModel.class);
        this.addFailureObserver(model);

        model.getHostLiveData().observe(this, new Observer<HostReviewViewModel.HostData>() {
            @Override
            public void onChanged(HostReviewViewModel.HostData hostData) {
                setHostName(hostData);
            }
        });
        // Each observer registration is followed by a direct call with the current value. Every
        // handler ignores null, so these calls do nothing before data arrives.
        setHostName(model.getHostLiveData().getValue());

        model.getWorkOrderLiveData().observe(this, new Observer<WorkOrderData>() {
            @Override
            public void onChanged(WorkOrderData data) {
                setWorkOrderData(data);
            }
        });
        setWorkOrderData(model.getWorkOrderLiveData().getValue());

        model.getHasRatingLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean hasRating) {
                updateReview(hasRating);
            }
        });
        updateReview(model.getHasRatingLiveData().getValue());

        model.getUpdatedRatingLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean updated) {
                hasUpdatedRating(updated);
            }
        });
        hasUpdatedRating(model.getUpdatedRatingLiveData().getValue());

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            // With no extras, the view model falls back to the client's own work order.
            model.setClientWorkOrder();
        } else {
            // A missing key defaults to "0", which takes the same client-work-order path as an
            // explicit "0".
            String workOrderIDStr = bundle.getString("work_order_id", "0");
            int workOrderID = Integer.parseInt(workOrderIDStr);

            if (workOrderID == 0) {
                model.setClientWorkOrder();
            } else {
                model.setWorkOrderID(workOrderID);
            }
        }
    }

    @Override
    protected void refreshViews() {
        // The comment field's theme is reapplied before the base refresh runs.
        ThemeStore.shared.getCurrentTheme().themify(commentText);
        super.refreshViews();
    }

    @Override
    public Properties getScreenProperties() {
        // Returns null while the model or host data is missing. Otherwise host_id is the host's
        // ID, or 0 when there is no host.
        if (model == null) {
            return null;
        }

        HostReviewViewModel.HostData hostData = model.getHostLiveData().getValue();
        if (hostData != null) {
            Properties properties = new Properties();

            if (hostData.hasHost()) {
                properties.put("host_id", hostData.getHostData().getId());
            } else {
                properties.put("host_id", 0);
            }
            return properties;
        }

        return null;
    }

    /**
     * Reports the screen view with the same host_id rule as getScreenProperties. It shows the
     * host's name, or the team name string when there is no host.
     */
    private void setHostName(HostReviewViewModel.HostData hostData) {
        if (hostData == null) {
            return;
        }

        if (hostData.hasHost()) {
            Properties properties = new Properties();
            properties.put("host_id", hostData.getHostData().getId());
            analyticsShowScreen(properties);

            hostNameTextView.setText(hostData.getHostData().getName());
        } else {
            Properties properties = new Properties();
            properties.put("host_id", 0);
            analyticsShowScreen(properties);

            hostNameTextView.setText(R.string.the_gartavex_team);
        }
    }

    private void setWorkOrderData(WorkOrderData data) {
        if (data == null) {
            return;
        }
        destinationTextView.setText(data.getClientDestination());
    }

    /**
     * Selects the stars up to the rating. For example, 3 selects stars 1 to 3 and clears 4 and 5,
     * and 0 clears all five.
     */
    private void setDisplayedRatingValue(int rating) {
        button1.setSelected(rating >= 1);
        button2.setSelected(rating >= 2);
        button3.setSelected(rating >= 3);
        button4.setSelected(rating >= 4);
        button5.setSelected(rating >= 5);
    }

    private void setRatingValue(int rating) {
        ratingValue = rating;
        setDisplayedRatingValue(ratingValue);
    }

    private void updateReview(Boolean hasRating) {
        if (hasRating == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);

        if (hasRating) {
            Rating review = model.getRatingLiveData().getValue();
            if (review != null) {
                // Assigning ratingValue here keeps it equal to the displayed stars. Submitting
                // without tapping a star then resends the stored rating.
                setDisplayedRatingValue(ratingValue = review.getRating());
                commentText.setText(review.getComment());
            }
        } else {
            // With no stored rating all stars are cleared, but ratingValue keeps whatever a tap
            // already set.
            button1.setSelected(false);
            button2.setSelected(false);
            button3.setSelected(false);
            button4.setSelected(false);
            button5.setSelected(false);
        }
    }

    @Override
    protected void abortNetworkRequest() {
        // When a request is aborted, only the spinner is hidden; the form stays as it was.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Submitting does nothing until the existing-rating lookup has answered. If a rating exists
     * but its object is not loaded, a new rating is created instead of updated.
     */
    private void doSubmitReview() {
        Boolean hasRating = model.getHasRatingLiveData().getValue();
        if (hasRating == null) {
            return;
        }
        if (hasRating) {
            Rating rating = model.getRatingLiveData().getValue();
            if (rating == null) {
                createRating();
            } else {
                updateRating(rating);
            }
        } else {
            createRating();
        }
    }

    private void createRating() {
        progressBar.setVisibility(View.VISIBLE);
        model.createRating(ratingValue, commentText.getText().toString());
    }

    private void updateRating(Rating rating) {
        progressBar.setVisibility(View.VISIBLE);
        // The update is sent with the stored rating's ID, so the existing record is replaced
        // instead of a second one being created.
        model.updateRating(rating.getId(), ratingValue, commentText.getText().toString());
    }

    /**
     * Hides the spinner once the submit answers. Only true closes the screen; false leaves the
     * form open so the user can submit again.
     */
    private void hasUpdatedRating(Boolean status) {
        if (status == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        if (status) {
            finish();
        }
    }
}
