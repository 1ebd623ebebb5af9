package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.CommonWebViewClient;
import com.gartavex.gartavex.utils.URIComponents;

public class PurchaseActivity extends BaseActivity {
    private WebView webView;
    private View back;
    private View forward;
    private View reload;
    private View close;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchasepage);
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are switched on so the page's scripts and web storage work
        // inside the WebView.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        back = findViewById(R.id.prev);
        forward = findViewById(R.id.next);
        reload = findViewById(R.id.reload);
        close = findViewById(R.id.close);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });

        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });

        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        String url = null;

        if (extras != null) {
            url = extras.getString("url", null);
        }

        // Both overloads apply the same scheme check. The String form is the older WebView
        // callback, and the WebResourceRequest form is the newer one.
        webView.setWebViewClient(new CommonWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("gartavex://")) {
                    openGartavexURL(url);
                    // Returning true stops the WebView from trying to load the custom scheme
                    // itself.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("gartavex://")) {
                    openGartavexURL(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // Without a url extra, the WebView is left blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private void openGartavexURL(String url) {
        URIComponents components = new URIComponents(url);
        String success = components.getQueryValue("success");
        if (success.contentEquals("true")) {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Back first walks the WebView history; the activity only closes when there is no earlier
     * page.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
