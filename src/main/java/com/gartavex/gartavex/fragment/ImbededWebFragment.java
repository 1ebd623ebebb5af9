/*
 * Supplies the starting page from the "url" extra of the hosting activity's intent, passing it
 * straight to the callback, or null when absent.
 */
package com.gartavex.gartavex.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.gartavex.gartavex.utils.Finish;

public class ImbededWebFragment extends WebViewFragment {


    @Override
    protected void getStartingURL(Finish<String> success) {
        Activity activity = getActivity();
        Bundle extras = activity.getIntent().getExtras();
        String url = extras.getString("url", null);

        success.success(url);
    }
}
