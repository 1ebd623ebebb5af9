/*
 * Asks for a conversation name and returns it as the "name" extra with RESULT_OK, from either the
 * create button or the keyboard's Done action; back returns RESULT_CANCELED. Empty text is ignored
 * in both paths.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.buttons.SubmitButton;

public class CreateConversationActivity extends BaseAccountActivity {
    private EditText name;
    private SubmitButton createButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newconversation);

        name = (EditText)findViewById(R.id.name);
        createButton = (SubmitButton)findViewById(R.id.createButton);

        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = name.getText().toString();
                // Empty text leaves the screen open without any message.
                if (text.length() > 0)
                    complete(text);
            }
        });

        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CharSequence text = v.getText();
                    if (text.length() > 0)
                        complete(text.toString());
                }
                // Returns true for every editor action, so non-Done actions are consumed too.
                return true;
            }
        });
    }


    private void complete(String name) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("name", name);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed so the caller sees an explicit cancel.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

}
