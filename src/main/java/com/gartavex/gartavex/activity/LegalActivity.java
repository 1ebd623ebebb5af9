/*
 * Lists the legal pages; each of the three rows logs an analytics event and opens WebViewActivity
 * with the page address as the "url" extra, taken from Secrets.shared().
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.view.widgets.SettingRowView;

public class LegalActivity extends BaseNetworkActivity {

    private SettingRowView tncRow;
    private SettingRowView privacyPolicyRow;
    private SettingRowView thirdRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        privacyPolicyRow = findViewById(R.id.privacyPolicyRow);
        tncRow = findViewById(R.id.tncRow);
        thirdRow = findViewById(R.id.thirdRow);

        // The three handlers differ only in the event name and the endpoint getter they use.
        privacyPolicyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTrack("Show Privacy Page");

                Bundle extras = new Bundle();

                // WebViewActivity reads this "url" extra to know which page to load.
                extras.putString("url", Secrets.shared().getEndpointPrivacy());

                Intent intent = new Intent(LegalActivity.this, WebViewActivity.class);

                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        tncRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTrack("Show Terms & Conditions");

                Bundle extras = new Bundle();

                extras.putString("url", Secrets.shared().getEndpointTnC());

                Intent intent = new Intent(LegalActivity.this, WebViewActivity.class);

                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        thirdRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTrack("Show Third Party Licenses");

                Bundle extras = new Bundle();

                extras.putString("url", Secrets.shared().getEndpointThirdPartyLicenses());

                Intent intent = new Intent(LegalActivity.this, WebViewActivity.class);

                intent.putExtras(extras);
                startActivity(intent);
            }
        });
    }
}
