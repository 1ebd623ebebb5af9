/*
 * Handles certificate errors in a WebView by finding the Activity that hosts the view and showing
 * a dialog that explains the primary error. The dialog cannot be dismissed except through its
 * single button, and that button cancels the load through the handler. If no Activity can be
 * found, the load is cancelled straight away and no dialog appears. Nothing in this class ever
 * lets a failed-certificate load go ahead.
 */
package com.gartavex.gartavex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;

public class CommonWebViewClient extends WebViewClient {

    /**
     * Follows the chain of ContextWrapper base contexts, starting from the view's context, until
     * it reaches an Activity. It returns null if the chain ends at a context that is not a wrapper
     * before any Activity is found.
     */
    private static Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        final Activity activity = getActivity(view);
        // A dialog needs an Activity, so without one the request is answered at once by cancelling
        // it rather than being left pending.
        if (null == activity) {
            handler.cancel();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.alert_title_ssl_certificate);
        String message;
        // Only the primary error chooses the text. Date-invalid, generic invalid and any code not
        // listed here all share the unknown-certificate message.
        switch (error.getPrimaryError()) {
            case SslError.SSL_EXPIRED: {
                message =
                        MainApplication.getApplication().getResources().getString(
                                R.string.alert_message_ssl_certificate_expired);
            } break;
            case SslError.SSL_NOTYETVALID:  {
                message =
                        MainApplication.getApplication().getResources().getString(
                                R.string.alert_message_ssl_certificate_notvalid);
            } break;
            case SslError.SSL_IDMISMATCH: {
                message =
                        MainApplication.getApplication().getResources().getString(
                                R.string.alert_message_ssl_certificate_idmismatch);
            } break;
            case SslError.SSL_UNTRUSTED: {
                message =
                        MainApplication.getApplication().getResources().getString(
                                R.string.alert_message_ssl_certificate_untrusted);
            } break;
            case SslError.SSL_DATE_INVALID: /* fall through */
            case SslError.SSL_INVALID:      /* fall through */
            default: {
                message =
                        MainApplication.getApplication().getResources().getString(
                                R.string.alert_message_ssl_certificate_unknown);
            } break;
        }
        // The page is not loaded over a connection whose certificate failed; the dialog only
        // says why.
        builder.setMessage(message);
        // Not cancelable, so the back key or a tap outside cannot close the dialog while leaving
        // the handler unanswered.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.alert_button_ssl_certificate_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling makes the WebView abort the resource whose certificate failed.
                handler.cancel();
            }
        });

        builder.show();
    }

}
