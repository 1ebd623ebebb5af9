/*
 * Lets a screen reach a client by phone, e-mail, video call or by copying the client's phone
 * number. The setters supply the client profile, host profile and work order; each action returns
 * without effect when the object it needs is null. Phone-call actions are wrapped in a Runnable
 * and passed to obtainPhoneCallPermission. That method runs the Runnable at once when CALL_PHONE
 * is already granted; otherwise it requests the permission, and the listener registered in the
 * constructor posts the pending Runnable to the main looper once the grant arrives. When the host
 * profile has an RPN number, a call first POSTs a pending call to the server and then dials the
 * host's external RPN number; an RPN number that fails isValid shows an error dialog; with no RPN
 * number the client's own number is dialed.
 */
package com.gartavex.gartavex.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.BaseNetworkActivity;
import com.gartavex.gartavex.activity.VideoChatActivity;
import com.gartavex.gartavex.data.PhoneNumber;
import com.gartavex.gartavex.data.RPNPhoneNumber;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientContact {

    /**
     * Supplies the context for resources, dialogs, intents and the clipboard, records analytics
     * events and handles network errors; requestResult compares it by identity.
     */
    private BaseNetworkActivity activity;
    private UserProfile clientProfile;
    private UserProfile hostProfile;
    private WorkOrderData workOrder;

    /**
     * Bound to the main looper, so a pending call action that is posted after a permission grant
     * builds its dialogs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending call action. obtainPhoneCallPermission sets it, and it is cleared after it runs,
     * so a later grant cannot run the same action twice.
     */
    private Runnable makeCall;
    private ActivityPermissionResultListener permissionListener;

    public ClientContact(BaseNetworkActivity activity) {
        this.activity = activity;
        permissionListener = new ActivityPermissionResultListener() {
            @Override
            public void activityResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults) {
                // Only the first result is checked because the request asks for CALL_PHONE alone.
                // On denial or an empty result the action is not run and stays stored until the
                // next obtainPhoneCallPermission call replaces it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (makeCall != null) {
                        handler.post(makeCall);
                        // Clearing the field does not cancel the post, because the handler already
                        // holds its own reference to the Runnable.
                        makeCall = null;
                    }
                }
            }

            @Override
            public boolean requestResult(BaseActivity activity, int requestCode) {
                // Only this screen's own request: a listener of a closed screen that is not yet
                // collected must not take another screen's result.
                return requestCode == Constants.PERMISSION_REQUEST_CALL_PHONE && activity == ClientContact.this.activity;
            }
        };
        // Registered once per instance, in the constructor, so permission results can reach this
        // object.
        ActivityResultRegistry.shared.register(permissionListener);
    }

    /**
     * Stores the action first, because the granted path may finish later in the listener. A second
     * call made before the result arrives replaces the first action, so only the latest request is
     * ever dialed.
     */
    private void obtainPhoneCallPermission(Runnable makeCall) {
        this.makeCall = makeCall;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] {Manifest.permission.CALL_PHONE}, Constants.PERMISSION_REQUEST_CALL_PHONE);
        } else {
            // Reached only when the permission is already held, so the action runs synchronously
            // on the caller's thread.
            if (this.makeCall != null) {
                this.makeCall.run();
                this.makeCall = null;
            }
        }
    }

    /**
     * Set the client profile.
     * @param clientProfile UserProfile
     */
    public void setClientProfile(UserProfile clientProfile) {
        this.clientProfile = clientProfile;
    }

    /**
     * Set the host profile.
     * @param hostProfile UserProfile
     */
    public void setHostProfile(UserProfile hostProfile) {
        this.hostProfile = hostProfile;
    }

    /**
     * Set the work order for contacting the client.
     * @param workOrder WorkOrderData
     */
    public void setWorkOrder(WorkOrderData workOrder) {
        this.workOrder = workOrder;
    }

    /**
     * Start an e-mail.
     */
    public void startEMail() {
        if (clientProfile == null) {
            return;
        }
        // EXTRA_EMAIL takes an array of addresses; here it holds only the client's address.
        String[] emails = new String[] {clientProfile.getEmail()};
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with bare "mailto:" data restricts the chooser to apps that handle the
        // mailto scheme, and the recipient comes from EXTRA_EMAIL.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        String title = getString(R.string.label_send_email);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Start a video call.
     */
    public void startVideoCall() {
        // Only the work order is needed; the client name is read through the work order, not from
        // clientProfile.
        if (workOrder == null) {
            return;
        }
        Intent intent = new Intent(activity, VideoChatActivity.class);
        new Bundle();
        Bundle data = new Bundle();

        // isCalling is true because this side starts the call rather than answering it.
        data.putBoolean("isCalling", true);                                                         // Direction
        data.putInt("workOrderID", workOrder.getId());                                              // Work order ID
        data.putString("channelID", workOrder.getChannelUID());                                     // Channel UID
        data.putString("contactName", workOrder.getClient().getAbbreviatedName());                  // Contact name

        intent.putExtras(data);
        intent.putExtras(data);
        activity.startActivity(intent);
    }

    /**
     * Get a string by resource ID.
     * @param resId Resource ID
     * @return String
     */
    private String getString(int resId) {
        return activity.getResources().getString(resId);
    }

    /**
     * Copy phone number to clipboard.
     * @param phoneNumber The phone number to copy.
     */
    private void copyPhoneNumber(String phoneNumber) {
        // Copies the raw number from getPhoneNumber, not the user-friendly form shown in the
        // picker.
        ClipData clipData = ClipData.newPlainText("Phone Number", phoneNumber);
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(activity, R.string.client_number_copied, Toast.LENGTH_LONG).show();
    }

    /**
     * Copy the client's phone number.
     */
    public void copyClientPhoneNumber() {
        if (clientProfile == null) {
            return;
        }
        final List<PhoneNumber> numbers = clientProfile.getPhoneNumberArray();
        if (numbers == null || numbers.size() == 0) {
            return;
        }
        // A single number is copied without a dialog; two or more numbers open a picker.
        if (numbers.size() == 1) {
            PhoneNumber phoneNumber = numbers.get(0);
            copyPhoneNumber(phoneNumber.getPhoneNumber());
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.warning_title_call) + " " + clientProfile.getFirstName() + "?");
            ArrayList<String> items = new ArrayList<>();
            for (PhoneNumber number : numbers) {
                String description = number.getUserFriendlyPhoneNumber();
                // Items are added in list order, so the index the dialog passes as which maps
                // straight back to numbers.get(which).
                if (number.isDefaultNumber()) {
                    description = description + " " + getString(R.string.list_preferred_number);
                }
                items.add(description);
            }
            String[] itemArray = items.toArray(new String[items.size()]);
            builder.setItems(itemArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.analyticsTrack("Call Client");
                    PhoneNumber number = numbers.get(which);
                    copyPhoneNumber(number.getPhoneNumber());
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Whether the host has a valid RPN phone number.
     * @return boolean
     */
    public boolean hasRPN() {
        if (hostProfile == null) {
            return false;
        }
        final RPNPhoneNumber rpnPhoneNumber = hostProfile.getRpnPhoneNumber();
        // The same test that startPhoneCall and startPhoneCallWithNumber apply when choosing the
        // RPN path.
        return (rpnPhoneNumber != null && rpnPhoneNumber.isValid());
    }

    /**
     * Notify the user they lack a superpower.
     */
    private void userLacksSuperpower() {
        // Shown when the host has an RPN number that fails isValid; the OK button only closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rpn_error);
        builder.setMessage(R.string.rpn_message);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Start a phone call.
     */
    public void startPhoneCall() {
        // The client profile is needed even on the RPN path, because the confirmation dialog shows
        // the client's name.
        if (clientProfile == null) {
            return;
        }

        if (hostProfile == null) {
            return;
        }

        obtainPhoneCallPermission(() -> {
            // Both profiles are read when the action runs, which may be after a permission grant,
            // so setter calls made in the meantime take effect.
            final List<PhoneNumber> numbers = clientProfile.getPhoneNumberArray();
            final RPNPhoneNumber rpnPhoneNumber = hostProfile.getRpnPhoneNumber();
            // An RPN number takes priority over the client's own numbers; a null RPN number falls
            // through to direct dialing.
            if (rpnPhoneNumber != null) {
                if (rpnPhoneNumber.isValid()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.warning_title_call) + " " + clientProfile.getFirstName() + "?");
                    builder.setMessage(getString(R.string.warning_message_call) + " " + clientProfile.getName() + "?");
                    // Not cancelable, so the dialog closes only through Yes or No, and only Yes
                    // starts the call.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.warning_button_call_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.analyticsTrack("Call Client");
                            // The no-argument RPN call uses the work order, so nothing is dialed
                            // when no work order is set.
                            startRPNPhoneCall();
                        }
                    });
                    builder.setNegativeButton(R.string.warning_button_call_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                } else {
                    userLacksSuperpower();
                }
            } else {
                // Without numbers there is nothing to dial, so only an informational dialog is
                // shown.
                if (numbers == null || numbers.size() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.title_client_has_no_number);
                    builder.setMessage(R.string.message_client_has_no_number);
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                } else if (numbers.size() == 1) {
                    final PhoneNumber number = numbers.get(0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.warning_title_call) + " " + clientProfile.getFirstName() + "?");
                    builder.setMessage(getString(R.string.warning_message_call) + " " + number.getUserFriendlyPhoneNumber() + "?");
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.warning_button_call_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.analyticsTrack("Call Client");
                            makePhoneCall(number.getPhoneNumber());
                        }
                    });
                    builder.setNegativeButton(R.string.warning_button_call_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                } else {
                    // With several numbers, tapping an entry dials it at once; no further
                    // confirmation follows.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.warning_title_call) + " " + clientProfile.getFirstName() + "?");
                    ArrayList<String> items = new ArrayList<>();
                    for (PhoneNumber number : numbers) {
                        String description = number.getUserFriendlyPhoneNumber();
                        if (number.isDefaultNumber()) {
                            description = description + " " + getString(R.string.list_preferred_number);
                        }
                        items.add(description);
                    }
                    String[] itemArray = items.toArray(new String[items.size()]);
                    builder.setItems(itemArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.analyticsTrack("Call Client");
                            PhoneNumber number = numbers.get(which);
                            makePhoneCall(number.getPhoneNumber());
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
            }
        });
    }

    /**
     * Start phone call.
     * @param phoneNumber The phone number to call.
     */
    public void startPhoneCallWithNumber(String phoneNumber) {

        // Only the host profile is required, because the number to call comes from the caller.
        if (hostProfile == null) {
            return;
        }

        obtainPhoneCallPermission(() -> {
            final RPNPhoneNumber rpnPhoneNumber = hostProfile.getRpnPhoneNumber();
            if (rpnPhoneNumber != null) {
                if (rpnPhoneNumber.isValid()) {
                    activity.analyticsTrack("Call Number");
                    // Passes the given number as the RPN recipient; the device then dials the
                    // host's external RPN number, not this number.
                    startRPNPhoneCall(phoneNumber);
                } else {
                    userLacksSuperpower();
                }
            } else {
                activity.analyticsTrack("Call Number");
                makePhoneCall(phoneNumber);
            }
        });
    }

    /**
     * Immediately call a phone number.
     *
     * @param phoneNumber The number to call.
     */
    public void startPhoneCall(String phoneNumber) {
        // Skips every profile check and the RPN path, always dialing the given number directly
        // once permission is held.
        obtainPhoneCallPermission(() ->  {
            activity.analyticsTrack("Call Number");
            makePhoneCall(phoneNumber);
        });
    }

    /**
     * Call a phone number.
     * @param phoneNumber The phone number to call.
     */
    private void makePhoneCall(String phoneNumber) {
        if (phoneNumber == null) {
            return;
        }
        // ACTION_CALL places the call without a confirmation step and needs CALL_PHONE, which is
        // why each caller goes through obtainPhoneCallPermission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        // The number is appended to the scheme as given, so any formatting in the string reaches
        // the dialer unchanged.
        Uri data = Uri.parse("tel:" + phoneNumber);
        intent.setData(data);
        activity.startActivity(intent);
    }

    /**
     * Start an R# phone call.
     *
     * @param recipient Recipient of the call.
     */
    private void startRPNPhoneCall(String recipient) {

        try {
            JSONObject args = new JSONObject();
            // The request body is the JSON object {"recipient": recipient}.
            args.put("recipient", recipient);

            Network.shared.request("POST", "rpn/create-pending-call", true, args, new Network.Callback() {
                @Override
                public void success(int status, Object body) {
                    // On success the device dials the host's external RPN number, read at callback
                    // time from hostProfile, rather than the recipient.
                    makePhoneCall(hostProfile.getRpnPhoneNumber().getExternalPhoneNumber());
                }
                @Override
                public void failure(NetworkError err) {
                    // A failure dials nothing and is handed to the activity's network error
                    // handling.
                    activity.handleNetworkError(err);
                }
            });

        } catch (JSONException ex) {}
    }

    /**
     * Start an R# phone call.
     */
    private void startRPNPhoneCall() {
        if (workOrder == null) {
            return;
        }
        // The work order id forms the last path segment, for example id 42 gives
        // "rpn/create-pending-call/42".
        String command = "rpn/create-pending-call/" + workOrder.getId();
        Network.shared.request("POST", command, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object body) {
                // As in the recipient variant, success dials the host's external RPN number, read
                // from hostProfile when the response arrives.
                makePhoneCall(hostProfile.getRpnPhoneNumber().getExternalPhoneNumber());
            }
            @Override
            public void failure(NetworkError err) {
                activity.handleNetworkError(err);
            }
        });
    }

}
