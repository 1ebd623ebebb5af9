/*
 * Edits the note of one work order and saves it when the user backs out. onCreate shows the user
 * name and current note from the intent. onBackPressed compares the edited text with that original
 * and either sends it with a PATCH to work-orders/{id} or closes with RESULT_CANCELED.
 */
package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.HashMap;

public class NotesActivity extends BaseNetworkActivity {

    private String username;
    private String note;
    private int workOrderID;
    private EditText noteView;
    private LabelView nameSubtitle;
    private ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientnotes);

        Bundle bundle = getIntent().getExtras();

        username = bundle.getString("username");
        // Defaults to empty so that a missing note compares equal to an untouched empty field.
        note = bundle.getString("note", "");
        // A missing workOrder extra reads as 0.
        workOrderID = bundle.getInt("workOrder");

        nameSubtitle = (LabelView)findViewById(R.id.nameSubtitle);
        noteView = (EditText)findViewById(R.id.editText);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        progressBar.setVisibility(View.GONE);
        nameSubtitle.setText(username);
        noteView.setText(note);
    }

    // Finishing is left to the branches below so the result code is set before the activity closes
    @Override
    public void onBackPressed() {
        if (!noteView.getText().toString().equals(note)) {
            progressBar.setVisibility(View.VISIBLE);

            String url = "work-orders/" + workOrderID;
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("note", noteView.getText().toString());

            Network.shared.request("PATCH", url, true, false, parameters, new Network.Callback() {
                @Override
                public void success(int code, Object object) {
                    progressBar.setVisibility(View.GONE);
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void failure(NetworkError networkError) {
                    // On failure the screen stays open with the edit kept, so pressing back again
                    // retries the save.
                    progressBar.setVisibility(View.GONE);
                    handleNetworkError(networkError);
                }
            });
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
