package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * Confirmation screen that shows the two lines built by the spinner activity; the button just
 * closes it.
 */
public class BookingSuccessActivity extends BaseNetworkActivity {

    private LabelView title;
    private LabelView subtitle;
    private SubmitButton button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booksuccess);

        title = (LabelView)findViewById(R.id.line1);
        subtitle = (LabelView)findViewById(R.id.line2);
        button = (SubmitButton)findViewById(R.id.done);

        //	Get the intent data and its extras
        final Bundle bundle = getIntent().getExtras();

        //	Set the title and subtitle from intent data...
        title.setText(bundle.getString("line1"));
        subtitle.setText(bundle.getString("line2"));

        //	Configure the button click to end the activity
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
