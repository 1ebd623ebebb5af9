/*
 * Hosts a web page in a WebView for subclasses, which supply the starting address through
 * getStartingURL. onCreateView wires everything together: navigation to app-scheme, phone and mail
 * links is handed to URLDispatcher, the Android JavaScript bridge is offered only to app-subdomain
 * pages, and stored OAuth values are written into localStorage as resources load. File uploads run
 * as a chain. The WebChromeClient keeps the page's callback, a read-permission request may come
 * first on older Android, a system chooser is started, and activityResult hands the chosen Uri
 * back. Listeners added to ActivityResultRegistry and NotificationCenter are removed in onDestroy,
 * which also tears down the WebView.
 */
package com.gartavex.gartavex.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.gartavex.gartavex.Constants;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.network.OAuthTokenStore;
import com.gartavex.gartavex.utils.ActivityPermissionResultListener;
import com.gartavex.gartavex.utils.ActivityResultListener;
import com.gartavex.gartavex.utils.ActivityResultRegistry;
import com.gartavex.gartavex.utils.CommonWebViewClient;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.LifecycleAwareTimer;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.RemoteConfig;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.utils.WebAppInterface;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The fragment is itself the ActivityResultListener for upload and download results, while a
 * separate listener object created in onCreateView handles the read-permission result.
 */
public abstract class WebViewFragment extends BaseFragment implements ActivityResultListener {
    /**
     * Callback of the page's pending file-chooser request, or null when none is open; the paths
     * that end a request answer it and set it back to null.
     */
    private ValueCallback<Uri[]> mUploadMessage;

    /**
     * Ensures the auth-change observer is added at most once per fragment, and that onDestroy
     * removes it only if it was added.
     */
    private boolean registeredForNotifications = false;
    private ActivityPermissionResultListener permissionListener;

    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout pullToRefresh;

    /**
     * Snapshot of the OAuth state, filled once the starting URL is resolved and refreshed on
     * auth-change notifications; getStorageScript reads it.
     */
    private boolean authValid;
    private String authToken;
    private long authExpiresAt;
    private long authAtTime;

    private WebAppInterface webAppInterface;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final var layout = inflater.inflate(R.layout.fragment_webview, null);

        // The views are kept in fields because the clients, the timer and the navigation methods
        // below reach them after this method returns.
        webView = layout.findViewById(R.id.webView);
        progressBar = layout.findViewById(R.id.progressBar);
        pullToRefresh = layout.findViewById(R.id.pullToRefresh);


        final var settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Unregistering before registering keeps a single entry for this fragment when its view is
        // created again.
        ActivityResultRegistry.shared.unregister(this);
        ActivityResultRegistry.shared.register(this);

        // A pull reloads the page; the spinner is stopped again in onPageFinished.
        pullToRefresh.setOnRefreshListener(() -> {
            webView.reload();
        });

        webView.setWebViewClient(new CommonWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
                pullToRefresh.setRefreshing(false);
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // getUrl gives the main page's address, while url is the resource being fetched;
                // both must be app subdomains, so the token script runs only while an app page
                // loads the app's own resources, and it runs again on every such resource.
                String pageUrl = view.getUrl();
                if (pageUrl != null && RemoteConfig.shared.isGartavexSubdomain(pageUrl) && RemoteConfig.shared.isGartavexSubdomain(url)) {
                    String setup = getStorageScript();
                    if (setup != null) {
                        view.evaluateJavascript(setup, null);
                    }
                }
            }

            // Legacy string overload. For ordinary links exposeBridgeFor runs before super, so the
            // bridge already matches the destination site when its page starts loading.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("gartavex://")) {
                    openGartavexURL(url);
                    return true;
                } else if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                    URLDispatcher.shared.openURL(url, getActivity());
                    return true;
                } else {
                    exposeBridgeFor(url);
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            // Android 7.0+ overload with the same routing as the string version, taking the
            // address from the request.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("gartavex://")) {
                    openGartavexURL(url);
                    return true;
                } else if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                    URLDispatcher.shared.openURL(url, getActivity());
                    return true;
                } else {
                    exposeBridgeFor(url);
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A new chooser request replaces any earlier one, so the earlier callback is
                // answered with an empty array first rather than left waiting.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(new Uri[]{});
                }
                mUploadMessage = filePathCallback;
                showFileChooser();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d("Gartavex", "Title: " + title);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Messages without a source id are neither logged nor reported, yet are still
                // consumed by the final return.
                if (consoleMessage.sourceId() != null && !consoleMessage.sourceId().isEmpty()) {
                    String source = consoleMessage.sourceId();
                    int lineNumber = consoleMessage.lineNumber();
                    String level = Objects.toString(consoleMessage.messageLevel());
                    String message = consoleMessage.message();

                    Log.d("Gartavex", consoleMessage.message());

                    String url = webView.getUrl();
                    if (url == null) {
                        url = "unknown";
                    }

                    // Do not report errors on web pages outside of our main URL
                    if (!RemoteConfig.shared.isGartavexSubdomain(url)) {
                        return true;
                    }

                    var messageLevel = consoleMessage.messageLevel();
                    // Errors are also shown as a toast; errors and warnings both go to
                    // Crashlytics, where the exception holds only fixed text and the details
                    // travel as custom keys.
                    if (messageLevel == ConsoleMessage.MessageLevel.ERROR) {
                        Toast.makeText(getActivity(), "Error: " + consoleMessage.message(), Toast.LENGTH_LONG).show();
                    }

                    if (messageLevel == ConsoleMessage.MessageLevel.ERROR || messageLevel == ConsoleMessage.MessageLevel.WARNING) {
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

                        crashlytics.log("Javascript Error caught in WebView");
                        crashlytics.setCustomKey("source", consoleMessage.sourceId());
                        crashlytics.setCustomKey("line", consoleMessage.lineNumber());
                        crashlytics.setCustomKey("message", consoleMessage.message());
                        crashlytics.setCustomKey("url", url);
                        crashlytics.setCustomKey("level", consoleMessage.messageLevel().toString());
                        crashlytics.recordException(new RuntimeException("Javascript Error"));
                    }
                }
                // Returning true tells the WebView the message was handled, so it does not log it
                // itself.
                return true;
            }
        });

        // A listener left from an earlier onCreateView is unregistered before being replaced, so
        // only the newest one answers permission results.
        if (permissionListener != null) {
            ActivityResultRegistry.shared.unregister(permissionListener);
        }
        permissionListener = new ActivityPermissionResultListener() {
            @Override
            public boolean requestResult(BaseActivity activity, int requestCode) {
                // The permission result is claimed only while a file request is pending, so a
                // stale result after cancellation is ignored here.
                return requestCode == Constants.REQUEST_READ_PERMISSION && mUploadMessage != null;
            }

            @Override
            public void activityResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults) {
                // From Android 13 on the grant is not checked and the chooser opens directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    boolean havePermissions = false;
                    int i = 0;
                    for (String p : permissions) {
                        // The non-short-circuit & with |= sets the flag if any entry is
                        // READ_EXTERNAL_STORAGE and granted. E.g. permissions
                        // [READ_EXTERNAL_STORAGE] with grantResults [PERMISSION_GRANTED] gives
                        // true; with [PERMISSION_DENIED] the flag stays false and the dialog is
                        // shown.
                        havePermissions |= (grantResults[i] == PackageManager.PERMISSION_GRANTED) & p.contentEquals(Manifest.permission.READ_EXTERNAL_STORAGE);
                        i += 1;
                    }
                    if (havePermissions) {
                        showFileChooserInternal();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.nopermission_title);
                        builder.setMessage(R.string.nopermission_message);
                        builder.setCancelable(true);

                        builder.setPositiveButton(
                                R.string.nopermission_request, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent myAppSettings = new Intent();
                                        myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                                        myAppSettings.setData(Uri.parse("package:" + activity.getPackageName()));
                                        activity.startActivity(myAppSettings);
                                    }
                                });

                        builder.setNegativeButton(
                                R.string.nopermission_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.show();

                        // The request is answered with no files while the dialog is still open, so
                        // the page is not left waiting and can ask again later.
                        mUploadMessage.onReceiveValue(new Uri[]{});
                        mUploadMessage = null;
                    }
                } else {
                    showFileChooserInternal();
                }
            }
        };

        ActivityResultRegistry.shared.register(permissionListener);

        // The address arrives asynchronously; a null address leaves the view empty.
        getStartingURL(startingURL -> {
            if (startingURL != null) {
                OAuthTokenStore.shared.getAuthentication((authValid, authToken, authExpiresAt, authAtTime) -> {
                    // The auth values are stored before loadUrl, so getStorageScript can already
                    // see them when onLoadResource fires for the first page.
                    WebViewFragment.this.authValid = authValid;
                    WebViewFragment.this.authToken = authToken;
                    WebViewFragment.this.authExpiresAt = authExpiresAt;
                    WebViewFragment.this.authAtTime = authAtTime;

                    var properties = new Properties();
                    properties.put("url", startingURL);
                    analyticsTrack("Open Web URL", properties);

                    // The bridge object must exist before exposeBridgeFor, which adds it only when
                    // non-null.
                    webAppInterface = new WebAppInterface(this);
                    exposeBridgeFor(startingURL);
                    webView.loadUrl(startingURL);
                    // The observer is added only for app-subdomain start pages, since only those
                    // receive the token.
                    if (!registeredForNotifications && RemoteConfig.shared.isGartavexSubdomain(startingURL)) {
                        registeredForNotifications = true;

                        NotificationCenter.shared.addObserver(WebViewFragment.this, OAuthTokenStore.NOTIFY_AUTH_CHANGED, notification -> {
                            // On an auth change the snapshot is taken from the token store with
                            // the current time, and reloading the starting URL lets onLoadResource
                            // write the new values.
                            WebViewFragment.this.authValid = true;
                            WebViewFragment.this.authToken = OAuthTokenStore.shared.getAuthToken();
                            WebViewFragment.this.authExpiresAt = OAuthTokenStore.shared.getAuthExpiresAt();
                            WebViewFragment.this.authAtTime = System.currentTimeMillis();

                            webView.loadUrl(startingURL);
                        });
                    }
                });
            }
        });

        // Hides the progress bar after 2500 ms even if onPageFinished has not fired yet; the null
        // check covers a timer that fires after onDestroy cleared the field.
        LifecycleAwareTimer.shared.schedule(this, 2500, () -> {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        return layout;
    }

    /**
     * The native bridge is offered to the app's own pages only; before a page of another site
     * loads in this view, it is taken away.
     */
    private void exposeBridgeFor(String url) {
        // E.g. following a link to another site removes "Android"; returning to an app page adds
        // it back, provided the bridge object has been created.
        if (webAppInterface != null && RemoteConfig.shared.isGartavexSubdomain(url)) {
            webView.addJavascriptInterface(webAppInterface, "Android");
        } else {
            webView.removeJavascriptInterface("Android");
        }
    }

    /**
     * Observers and registry entries are removed first, so no late result or notification reaches
     * a WebView that is being destroyed.
     */
    public void onDestroy() {
        if (registeredForNotifications) {
            NotificationCenter.shared.removeObserver(this);
            registeredForNotifications = false;
        }

        ActivityResultRegistry.shared.unregister(permissionListener);
        ActivityResultRegistry.shared.unregister(this);

        super.onDestroy();

        pullToRefresh.setOnRefreshListener(null);

        // Loading about:blank stops the current page before its clients are cleared and the view
        // is destroyed.
        webView.loadUrl("about:blank");
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);

        webView.removeJavascriptInterface("Android");

        // Detach the WebView from its parent before destroying it
        webView.removeAllViews();
        ((ViewGroup) webView.getParent()).removeView(webView);

        webView.destroy();

        // Clearing the fields drops the view references; the timer callback checks progressBar for
        // null for this reason.
        webView = null;
        progressBar = null;
        pullToRefresh = null;

        webAppInterface = null;
    }

    /**
     * Before Android 13, READ_EXTERNAL_STORAGE is requested first, with an explanation dialog when
     * Android suggests one; permissionListener then picks up the result and opens the chooser or
     * refuses.
     */
    private void showFileChooser() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            final String[] permissionSet = permissions.toArray(new String[]{});

            for (String s : permissionSet) {
                // The rationale dialog returns early; its positive button makes the same
                // permission request as the direct path below, and its negative button ends the
                // page's request with no files.
                if (getActivity().shouldShowRequestPermissionRationale(s)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.upload_permissions_title);
                    builder.setMessage(R.string.upload_permissions_message);

                    builder.setPositiveButton(
                            R.string.upload_permissions_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    getActivity().requestPermissions(permissionSet, Constants.REQUEST_READ_PERMISSION);
                                }
                            });

                    builder.setNegativeButton(
                            R.string.upload_permissions_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mUploadMessage.onReceiveValue(new Uri[]{});
                                    mUploadMessage = null;
                                }
                            });
                    builder.show();
                    return;
                }
            }
            getActivity().requestPermissions(permissionSet, Constants.REQUEST_READ_PERMISSION);
        } else {
            showFileChooserInternal();
        }
    }

    /**
     * Any openable content type may be picked; the result returns under REQUEST_UPLOAD_FILE and
     * activityResult passes it to mUploadMessage.
     */
    private void showFileChooserInternal() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        getActivity().startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                Constants.REQUEST_UPLOAD_FILE);
    }

    /**
     * Builds three localStorage.setItem statements only when auth is valid and a token exists,
     * otherwise an empty string. E.g. token abc, expiresAt 1000 and atTime 500 store 'abc', '1000'
     * and '500', each as a quoted string.
     */
    protected String getStorageScript() {
        StringBuffer scriptlets = new StringBuffer();

        if (authValid) {
            if (authToken != null) {
                scriptlets.append("localStorage.setItem('gartavex_access_token','" + authToken + "');\n");
                scriptlets.append("localStorage.setItem('gartavex_expires_at','" + authExpiresAt + "');\n");
                scriptlets.append("localStorage.setItem('gartavex_current_time','" + authAtTime + "');\n");
            }
        }
        return scriptlets.toString();
    }

    private void openGartavexURL(String url) {
        URLDispatcher.shared.openURL(url, getActivity());
    }

    /**
     * Returns true when the WebView consumed the back press by going back one page, false when it
     * is already at the start of its history.
     */
    public boolean onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Download results are claimed whether or not an upload is pending.
     */
    @Override
    public boolean requestResult(BaseActivity activity, int requestCode) {
        // An upload result belongs to the fragment whose page is waiting for a file.
        return (requestCode == Constants.REQUEST_UPLOAD_FILE && mUploadMessage != null) || requestCode == Constants.REQUEST_DOWNLOAD_FILE;
    }

    @Override
    public void activityResult(BaseActivity activity, int requestCode, int resultCode, Intent resultData) {
        // A cancelled chooser or a result without data ends the request with an empty array, so
        // the page always gets an answer.
        if (requestCode == Constants.REQUEST_UPLOAD_FILE) {
            if (mUploadMessage == null) {
                return;
            }

            Uri result = null;
            if (resultData != null && resultCode == Activity.RESULT_OK) {
                result = resultData.getData();
            }
            if (result != null) {
                mUploadMessage.onReceiveValue(new Uri[]{result});
            } else {
                mUploadMessage.onReceiveValue(new Uri[]{});
            }
            mUploadMessage = null;
        } else if (requestCode == Constants.REQUEST_DOWNLOAD_FILE) {
            // On success the Uri from the result is handed to the JavaScript bridge object, which
            // performs the download.
            if (resultCode == Activity.RESULT_OK) {
                Uri u = resultData.getData();
                if (u != null) {
                    webAppInterface.downloadFile(u);
                }
            }
        }
    }

    /**
     * Does nothing when the WebView has no earlier page.
     */
    public void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * Does nothing when the WebView has no later page.
     */
    public void goForward() {
        if (webView.canGoForward()) {
            webView.goForward();
        }

    }

    public void reload() {
        webView.reload();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public boolean canGoForward() {
        return webView.canGoForward();
    }

    /**
     * Subclasses deliver the address to load through finish, possibly later; delivering null
     * leaves the view empty.
     */
    protected abstract void getStartingURL(Finish<String> finish);
}
