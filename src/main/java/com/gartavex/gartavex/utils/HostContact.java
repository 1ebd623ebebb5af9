/*
 * Offers three ways to reach a host: an email chooser, a VideoChatActivity launch tied to the work
 * order, and a phone call confirmed through dialogs. setHostProfile, and for video also
 * setWorkOrder, must be called first, and each start method returns silently while its required
 * data is null. Every dial goes through makePhoneCall(String), which stores the number in
 * phoneCall and either dials at once or asks for CALL_PHONE; when the grant arrives, the listener
 * dials the stored number. A valid RPN number on the host takes priority over the profile's own
 * phone numbers.
 */
package com.gartavex.gartavex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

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

import java.util.ArrayList;

/**
 * Starts email, video and phone contact with a host from the given activity. The constructor
 * registers a permission listener with the shared registry, which holds it weakly, so this object
 * keeps it in a field; nothing here unregisters it.
 */
public class HostContact
{
    private BaseNetworkActivity activity;
    private UserProfile hostProfile;
    private WorkOrderData workOrder;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Number waiting to be dialled; it is set before any permission request so the grant callback
     * can dial it, and each new call attempt replaces it.
     */
    private String phoneCall;
    private final ActivityPermissionResultListener listener;

    public HostContact(BaseNetworkActivity activity)
    {
        this.activity = activity;

        listener = new ActivityPermissionResultListener()
        {
            @Override
            public void activityResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults)
            {
                // Only the first result is checked, since the request asks for CALL_PHONE alone; a
                // denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    makePhoneCall();
            }

            @Override
            public boolean requestResult(BaseActivity activity, int requestCode)
            {
                // Matches only the call-phone request code, so results for other requests are
                // ignored here.
                return requestCode == Constants.PERMISSION_REQUEST_CALL_PHONE;
            }
        };
        ActivityResultRegistry.shared.register(listener);
    }

    public void setHostProfile(UserProfile hostProfile)
    {
        this.hostProfile = hostProfile;
    }

    public void setWorkOrder(WorkOrderData workOrder)
    {
        this.workOrder = workOrder;
    }

    /**
     * Shared entry point for every dial from the dialogs below.
     */
    private void makePhoneCall(String phoneNumber)
    {
        phoneCall = phoneNumber;
        String permission = android.Manifest.permission.CALL_PHONE;
        // Without the permission, dialling waits for the listener set up in the constructor, which
        // uses phoneCall once the grant arrives.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // request the permission
            activity.requestPermissions(new String[] { permission }, Constants.PERMISSION_REQUEST_CALL_PHONE);
        }
        else
        {
            // permission granted
            makePhoneCall();
        }
    }

    /**
     * Dials phoneCall directly with ACTION_CALL, which needs CALL_PHONE already granted; it is
     * reached only after that check or from the grant callback.
     */
    private void makePhoneCall()
    {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phoneCall));
        activity.startActivity(callIntent);
    }


    private String getString(int resID)
    {
        return activity.getResources().getString(resID);
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits handlers to email apps; the host address goes in
     * EXTRA_EMAIL, and the chooser is titled with the send-email label.
     */
    public void startEMail()
    {
        if (hostProfile == null)
            return;

        activity.analyticsTrack("Email Host");
        String[] recipient = new String[] { hostProfile.getEmail() };
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, recipient);

        String send = getString(R.string.label_send_email);
        activity.startActivity(Intent.createChooser(i, send));
    }

    /**
     * Needs both the work order and the host profile; VideoChatActivity receives isCalling=true,
     * the work order's id and channel UID, and the host's abbreviated name as extras.
     */
    public void startVideoCall()
    {
        if (workOrder == null)
            return;
        if (hostProfile == null)
            return;

        Intent nextActivity = new Intent(this.activity, VideoChatActivity.class);
        Bundle parameters = new Bundle();

        Bundle extras = new Bundle();
        extras.putBoolean("isCalling", true);
        extras.putInt("workOrderID", workOrder.getId());
        extras.putString("channelID", workOrder.getChannelUID());
        extras.putString("contactName", hostProfile.getAbbreviatedName());
        nextActivity.putExtras(extras);

        nextActivity.putExtras(extras);
        activity.startActivity(nextActivity);
    }

    public void startPhoneCall()
    {
        if (hostProfile == null)
            return;

        TelephonyManager phone = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without a phone radio get no dialog at all.
        if (phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return;

        RPNPhoneNumber rpnPhoneNumber = hostProfile.getRpnPhoneNumber();
        // A valid RPN number replaces the profile's own numbers: its external number is dialled,
        // and its user-friendly form is shown in the confirmation.
        if (rpnPhoneNumber != null && rpnPhoneNumber.isValid())
        {
            String phoneNumber = rpnPhoneNumber.getExternalPhoneNumber();
            String number = rpnPhoneNumber.getUserFriendlyPhoneNumber();
            callHostNumber(hostProfile, phoneNumber, number);
            return;
        }

        ArrayList<PhoneNumber> phoneNumbers = hostProfile.getPhoneNumberArray();
        // When the profile has no numbers, the dialog offers the fixed number passed to
        // makePhoneCall below instead, logged as Call Receptionist.
        if (phoneNumbers == null || phoneNumbers.size() == 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.rpn_client_title);
            builder.setMessage(R.string.rpn_client_message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.warning_button_call_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    activity.analyticsTrack("Call Receptionist");
                    makePhoneCall("+15555550100");
                }
            });
            builder.setNegativeButton(R.string.warning_button_call_no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            builder.show();
        }
        else if (phoneNumbers.size() == 1)
        {
            // A single number still goes through the confirmation dialog.
            PhoneNumber number = phoneNumbers.get(0);
            callHostNumber(hostProfile, number.getPhoneNumber(), number.getUserFriendlyPhoneNumber());
        }
        else // multiple phone numbers
        {
            // Each list entry shows the friendly number, and the default one gets the preferred
            // label appended; picking an entry dials right away, without a second confirmation.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.warning_title_call) + " " + hostProfile.getFirstName() + "?");
            ArrayList<String> list = new ArrayList<>();
            for (PhoneNumber phoneNumber : phoneNumbers)
            {
                String item = phoneNumber.getUserFriendlyPhoneNumber();
                if (phoneNumber.isDefaultNumber())
                    item += " " + getString(R.string.list_preferred_number);
                list.add(item);
            }
            builder.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    activity.analyticsTrack("Call Host");
                    // which is the tapped row, and the rows were built in phoneNumbers order, so
                    // it indexes the same list.
                    PhoneNumber number = phoneNumbers.get(which);
                    makePhoneCall(number.getPhoneNumber());
                }
            });

            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Non-cancelable confirmation: the message shows phoneNumberFriendly, but yes logs Call Host
     * and dials the raw phoneNumber, while no only closes the dialog.
     */
    private void callHostNumber(UserProfile hostProfile, String phoneNumber, String phoneNumberFriendly)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.warning_title_call) + " " + hostProfile.getFirstName() + "?");
        builder.setMessage(getString(R.string.warning_message_call) + " " + phoneNumberFriendly + "?");
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.warning_button_call_yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                activity.analyticsTrack("Call Host");
                makePhoneCall(phoneNumber);
            }
        });
        builder.setNegativeButton(R.string.warning_button_call_no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        builder.show();
    }
}
