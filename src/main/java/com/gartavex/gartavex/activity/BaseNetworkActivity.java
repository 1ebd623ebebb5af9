package com.gartavex.gartavex.activity;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.lifecycle.Observer;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.AbstractViewModel;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.StandardErrorHandler;

/**
 * Base for screens that make network requests: shows request failures in a dialog, offering a
 * retry when the caller gives one, and leaves for the inactive-client screen when a view model
 * reports that the client is no longer active.
 */
public class BaseNetworkActivity extends BaseActivity implements StandardErrorHandler {

    /**
     * Observes a view model's failure and inactive-client LiveData for as long as this activity
     * lives. A failure offers to run the model's request again.
     */
    public void addFailureObserver(AbstractViewModel model) {
        // Both observers stop when this activity is destroyed. Retry runs the model's whole
        // request again, not just the part that failed.
        model.getFailure().observe(this, new Observer<NetworkError>() {
            @Override
            public void onChanged(NetworkError networkError) {
                handleNetworkError(networkError, () -> model.runNetworkRequest());
            }
        });

        model.getInactiveClientError().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isInactive) {
                // The value starts as false, and null counts as not inactive.
                if (isInactive != null && isInactive) {
                    openInactiveUI();
                }
            }
        });
    }

    /**
     * Without a reload action the dialog offers only OK.
     */
    public void handleNetworkError(NetworkError error) {
        handleNetworkError(error, null);
    }

    /**
     * Shows the error's message. With a reload action the dialog offers Retry, which runs it, and
     * Cancel; without one only OK. Cancel and OK end in abortNetworkRequest. A null error (the
     * initial LiveData value) shows nothing.
     */
    @Override
    public void handleNetworkError(NetworkError error, Runnable reloadAction) {
        // No dialog is shown once the activity is finishing.
        if (error == null || isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(error.isConnectionError() ? R.string.error_title_no_network : R.string.error_title);
        builder.setMessage(error.errorMessage());
        // Back and outside taps do not dismiss the dialog, so abortNetworkRequest runs only from
        // Cancel or OK.
        builder.setCancelable(false);
        if (reloadAction != null) {
            builder.setPositiveButton(R.string.button_retry, (dialog, which) -> reloadAction.run());
            builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> abortNetworkRequest());
        } else {
            builder.setPositiveButton(R.string.button_ok, (dialog, which) -> abortNetworkRequest());
        }
        builder.show();
    }

    /**
     * The client's work order is no longer active: the task is replaced by the inactive-client
     * home screen.
     */
    public void openInactiveUI() {
        Intent intent = new Intent(this, InactiveClientActivity.class);
        // Clearing the task leaves nothing behind, so Back cannot return to the active-client
        // screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Called when the user dismisses a network error without retrying. Does nothing here;
     * subclasses override it to stop spinners or close the screen.
     */
    protected void abortNetworkRequest() {

    }
}
