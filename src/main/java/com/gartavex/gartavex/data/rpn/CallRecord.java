/*
 * Maps one call-log entry from JSON into final fields, turning the direction and status strings
 * into enums and wrapping a nested voicemail object when one is present. CallLog filters entries
 * through ignore(), and callers use getReturnNumber() and missed() to pick the number to call back
 * and to flag a missed call.
 */
package com.gartavex.gartavex.data.rpn;

import static com.gartavex.gartavex.utils.DateTimeUtils.parseISODateTime;
import static com.gartavex.gartavex.utils.JSONUtils.getStringWithNull;

import java.util.Date;

import org.json.JSONObject;

public class CallRecord {
    public final int id;
    public final int duration;
    public final int rpnID;
    public final String callSID;
    public final String callerID;
    public final String fromNumber;
    public final String toNumber;
    public final Date createdAt;
    public final Date updatedAt;
    public final DirectionType direction;
    public final StatusType status;
    public final Voicemail voicemail;

    public CallRecord(JSONObject rawRecord) {
        // optInt gives 0 when a key is absent or not numeric, so an id, duration or phone number
        // id of 0 can mean a missing value.
        id = rawRecord.optInt("id");
        duration = rawRecord.optInt("duration");
        rpnID = rawRecord.optInt("gartavex_phone_number_id");
        callSID = getStringWithNull(rawRecord, "call_sid");
        callerID = getStringWithNull(rawRecord, "caller_id");
        fromNumber = getStringWithNull(rawRecord, "from_number");
        toNumber = getStringWithNull(rawRecord, "to_number");
        createdAt = parseISODateTime(getStringWithNull(rawRecord, "created_at"));
        updatedAt = parseISODateTime(getStringWithNull(rawRecord, "updated_at"));

        String rawDirection = getStringWithNull(rawRecord, "direction");
        // Matching ignores case, so "IN" gives Incoming, while null or any other text gives
        // Unknown.
        if ("in".equalsIgnoreCase(rawDirection))
            direction = DirectionType.Incoming;
        else if ("out".equalsIgnoreCase(rawDirection))
            direction = DirectionType.Outgoing;
        else
            direction = DirectionType.Unknown;

        String rawStatus = getStringWithNull(rawRecord, "status");
        // Any status not listed here becomes Unknown, which makes ignore() true and drops the
        // record in CallLog; the hyphenated "no-answer" maps to NoAnswer.
        if ("initiated".equalsIgnoreCase(rawStatus))
            status = StatusType.Initiated;
        else if ("completed".equalsIgnoreCase(rawStatus))
            status = StatusType.Completed;
        else if ("busy".equalsIgnoreCase(rawStatus))
            status = StatusType.Busy;
        else if ("no-answer".equalsIgnoreCase(rawStatus))
            status = StatusType.NoAnswer;
        else if ("failed".equalsIgnoreCase(rawStatus))
            status = StatusType.Failed;
        else
            status = StatusType.Unknown;

        JSONObject rawVoicemail = rawRecord.optJSONObject("voicemail");
        if (rawVoicemail != null) {
            voicemail = new Voicemail(rawVoicemail);
        } else {
            voicemail = null;
        }
    }

    public enum DirectionType {
        Unknown,
        Incoming,
        Outgoing,
        Voicemail,
    }

    public enum StatusType {
        Unknown,
        Initiated,
        Completed,
        Busy,
        Failed,
        NoAnswer,
    }

    /**
     * For an incoming call the other party is the caller, so fromNumber is returned; Outgoing and
     * Unknown directions return toNumber.
     */
    public String getReturnNumber() {
        if (direction == DirectionType.Incoming)
            return fromNumber;
        else
            return toNumber;
    }

    public boolean ignore() {
        return status == StatusType.Unknown;
    }

    /**
     * A call counts as missed when it ended as no-answer, busy or failed, or, for any other status
     * such as Completed, when a voicemail is attached.
     */
    public boolean missed() {
        if (status == StatusType.NoAnswer)
            return true;
        if (status == StatusType.Busy)
            return true;
        if (status == StatusType.Failed)
            return true;

        return voicemail != null;
    }
}
