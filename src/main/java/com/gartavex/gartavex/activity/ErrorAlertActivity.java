package com.gartavex.gartavex.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.gartavex.gartavex.R;

/**
 * Shown in a fresh task after the app crashed on the main thread. It tells the user the app has to
 * restart, then starts again from the splash screen.
 */
public class ErrorAlertActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_title_restart);
        builder.setMessage(R.string.error_message_restart);
        // The only way out is the button, which restarts the app.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> restart());
        builder.show();
    }

    private void restart() {
        Intent intent = new Intent(this, SplashActivity.class);
        // A fresh, cleared task means Back cannot return to the screens that were open when the
        // crash happened.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // The alert closes itself; the splash screen starts the app again.
        finish();
    }
}
