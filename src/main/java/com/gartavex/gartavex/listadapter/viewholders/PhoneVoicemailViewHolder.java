/*
 * Renders one voicemail card from a CallRecord. It shows a caller title chosen the same way as in
 * the recent-calls list, a fixed voicemail subtitle, the call time and a transcription that starts
 * hidden. The play button and the transcription layout are public final fields, so the owning code
 * can attach playback and show or hide the transcript directly.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.rpn.CallRecord;
import com.gartavex.gartavex.drawable.RoundRectDrawable;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.view.VoicemailPlayButton;
import com.gartavex.gartavex.view.phonenumber.PhoneFormatUtils;
import com.gartavex.gartavex.view.text.LabelView;

public class PhoneVoicemailViewHolder extends RecyclerView.ViewHolder {
    public final VoicemailPlayButton playButton;
    private LabelView title;
    private LabelView subtitle;
    private LabelView timeView;
    private LabelView transcriptView;
    public final View transcriptionLayout;

    public PhoneVoicemailViewHolder(@NonNull View itemView) {
        super(itemView);

        playButton = itemView.findViewById(R.id.play_button);
        title = itemView.findViewById(R.id.title);
        subtitle = itemView.findViewById(R.id.subtitle);
        timeView = itemView.findViewById(R.id.time);
        transcriptView = itemView.findViewById(R.id.transcription);
        transcriptionLayout = itemView.findViewById(R.id.transcription_layout);

        Context context = itemView.getContext();

        // Each card gets its own RoundRectDrawable background, built from the item's context,
        // which replaces any background set by the layout.
        RoundRectDrawable background = new RoundRectDrawable(context);
        itemView.setBackground(background);
    }

    public void setCallRecord(CallRecord callRecord) {
        String phoneNumber;
        // Outgoing calls show the callee's number; all other directions show the caller's.
        if (callRecord.direction == CallRecord.DirectionType.Outgoing) {
            phoneNumber = callRecord.toNumber;
        } else {
            phoneNumber = callRecord.fromNumber;
        }

        if (callRecord.callerID != null) {
            title.setText(callRecord.callerID);
            title.setTextThemeColor(1);
        } else {
            String formattedNumber = PhoneFormatUtils.formatE164(phoneNumber);
            title.setText(formattedNumber);
            title.setTextThemeColor(2);
        }

        String voicemailLabel = itemView.getContext().getString(R.string.phone_voicemail);
        subtitle.setText("" + voicemailLabel);
        subtitle.setTextThemeColor(2);

        // Requires callRecord.voicemail to be non-null, because transcription is read from it with
        // no check.
        transcriptView.setText(callRecord.voicemail.transcription);
        // The transcript text is set, but its layout is hidden on every bind, so a recycled card
        // starts collapsed regardless of its earlier state.
        transcriptionLayout.setVisibility(View.GONE);

        String callDateString = DateFormatter.shared.formatPhoneDateTime(callRecord.createdAt);
        timeView.setText(callDateString);
    }
}
