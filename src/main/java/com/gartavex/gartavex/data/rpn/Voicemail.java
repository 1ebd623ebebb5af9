/*
 * Holds one voicemail attached to a call record, copied once from its JSON object into final
 * fields; numeric ids fall back to 0 through optInt, and the text fields come from
 * getStringWithNull.
 */
package com.gartavex.gartavex.data.rpn;

import static com.gartavex.gartavex.utils.JSONUtils.getStringWithNull;

import org.json.JSONObject;

// :id, :user_id, :call_sid, :caller_number, :recording_url, :rpn, :transcription
public class Voicemail {
    public final int id;
    public final int userID;
    public final String callSID;
    public final String callerNumber;
    public final String recordingUrl;
    public final String rpn;
    public final String transcription;

    /**
     * CallRecord builds this only when the call's voicemail member is a JSON object.
     */
    public Voicemail(JSONObject rawVoicemail) {
        id = rawVoicemail.optInt("id");
        userID = rawVoicemail.optInt("user_id");
        callSID = getStringWithNull(rawVoicemail, "call_sid");
        callerNumber = getStringWithNull(rawVoicemail, "caller_number");
        recordingUrl = getStringWithNull(rawVoicemail, "recording_url");
        rpn = getStringWithNull(rawVoicemail, "rpn");
        transcription = getStringWithNull(rawVoicemail, "transcription");
    }
}
