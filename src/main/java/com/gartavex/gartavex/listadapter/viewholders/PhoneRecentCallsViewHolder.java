/*
 * Renders one recent-calls entry from a CallRecord. It picks the other party's number by call
 * direction and titles the row with the caller ID or the formatted number. It then chooses the
 * icon, subtitle, trailing text and voicemail badge depending on whether the call was missed.
 * Missed calls show a missed-call label with the call time on the right. Answered calls show the
 * call time as subtitle and the duration on the right.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.rpn.CallRecord;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.view.images.Icon;
import com.gartavex.gartavex.view.phonenumber.PhoneFormatUtils;
import com.gartavex.gartavex.view.text.LabelView;

public class PhoneRecentCallsViewHolder extends RecyclerView.ViewHolder {
    private Icon callIcon;
    private LabelView title;
    private LabelView subtitle;
    private LabelView timeView;
    private Icon voicemailIcon;

    public PhoneRecentCallsViewHolder(@NonNull View itemView) {
        super(itemView);

        callIcon = itemView.findViewById(R.id.callicon);
        title = itemView.findViewById(R.id.title);
        subtitle = itemView.findViewById(R.id.subtitle);
        timeView = itemView.findViewById(R.id.time);
        voicemailIcon = itemView.findViewById(R.id.voicemail);
    }

    public void setCallRecord(CallRecord callRecord) {
        String phoneNumber;
        // For outgoing calls the other party is the callee, so toNumber is used; any other
        // direction uses fromNumber.
        if (callRecord.direction == CallRecord.DirectionType.Outgoing) {
            phoneNumber = callRecord.toNumber;
        }
        else {
            phoneNumber = callRecord.fromNumber;
        }

        // A caller ID is shown with theme color 1. Otherwise the number is formatted as E.164 and
        // shown with theme color 2, so names and bare numbers look different.
        if (callRecord.callerID != null) {
            title.setText(callRecord.callerID);
            title.setTextThemeColor(1);
        }
        else {
            String formattedNumber = PhoneFormatUtils.formatE164(phoneNumber);
            title.setText(formattedNumber);
            title.setTextThemeColor(2);
        }

        String callDateString = DateFormatter.shared.formatPhoneDateTime(callRecord.createdAt);

        // A missed call gets the incoming icon when its direction is Incoming; any other direction
        // gets the outgoing icon.
        if (callRecord.missed()) {
            if (callRecord.direction == CallRecord.DirectionType.Incoming) {
                callIcon.setDrawableID(R.drawable.icon_incomingcall);
            }
            else {
                callIcon.setDrawableID(R.drawable.icon_outgoingcall);
            }

            // A voicemail on a missed call shows the badge and sets the subtitle to theme color 2.
            // Without one, the badge is hidden and color 1 is used.
            if (callRecord.voicemail != null) {
                voicemailIcon.setVisibility(View.VISIBLE);
                subtitle.setTextThemeColor(2);
            }
            else {
                voicemailIcon.setVisibility(View.GONE);
                subtitle.setTextThemeColor(1);
            }

            subtitle.setText(R.string.phone_missed_call);
            timeView.setText(callDateString);
        }
        else {
            // duration is multiplied by 1000 to give milliseconds, so it is taken as seconds; for
            // example, 75 becomes 75000 ms. The long arithmetic avoids int overflow.
            long durationMillis = 1000L * (long)callRecord.duration;

            // Answered calls are bound only for the Incoming and Outgoing directions. Both
            // branches hide the badge, show the date as subtitle in theme color 5 and put the
            // precise duration on the right.
            if (callRecord.direction == CallRecord.DirectionType.Incoming) {
                callIcon.setDrawableID(R.drawable.icon_incomingcall);
                voicemailIcon.setVisibility(View.GONE);
                subtitle.setText(callDateString);
                subtitle.setTextThemeColor(5);
                String duration = DateFormatter.shared.formatPreciseDuration(durationMillis);
                timeView.setText(duration);
            }
            else if (callRecord.direction == CallRecord.DirectionType.Outgoing) {
                callIcon.setDrawableID(R.drawable.icon_outgoingcall);
                voicemailIcon.setVisibility(View.GONE);
                subtitle.setText(callDateString);
                subtitle.setTextThemeColor(5);
                String duration = DateFormatter.shared.formatPreciseDuration(durationMillis);
                timeView.setText(duration);
            }
        }
    }
}
