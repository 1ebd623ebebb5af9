/*
 * Parses one conversation participant: id, employee flag, optional deletion time, author, channel
 * type, mute flag, and the avatar and names from a nested "participant" object. Names default to
 * empty strings, so getName can join them without null checks.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Date;

import org.json.JSONObject;

public class Participant {

    private int id;

    private boolean employee;

    /**
     * Null when "deleted_at" is missing; Participants counts only entries with no deletion time as
     * active.
     */
    private Date deletedAt;

    private String author;

    private String type;            // "chat" or "sms"

    private boolean muted;

    private String avatar;

    private String firstName;

    private String lastName;


    public Participant(JSONObject json) {
        id = json.optInt("id");
        employee = json.optBoolean("employee");

        // The string is parsed only when present, so an absent key leaves deletedAt null.
        final String deletedAtStr = JSONUtils.getStringWithNull(json, "deleted_at");
        if (deletedAtStr != null) {
            deletedAt = DateTimeUtils.parseISODateTime(deletedAtStr);
        }

        author = JSONUtils.getStringWithNull(json, "author");

        type = JSONUtils.getStringWithNull(json, "type");
        // Muted is read through JSONUtils.getBoolean with a default of false.
        muted = JSONUtils.getBoolean(json, "muted", false);

        // Without the nested object, the avatar and both names become empty strings instead of
        // null.
        final JSONObject participant = json.optJSONObject("participant");
        if (participant != null) {
            avatar = JSONUtils.getStringWithNull(participant, "avatar");
            firstName = JSONUtils.getStringWithNull(participant, "first_name", "");
            lastName = JSONUtils.getStringWithNull(participant, "last_name", "");
        } else {
            avatar = "";
            firstName = "";
            lastName = "";
        }
    }


    public int getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public boolean isEmployee() {
        return employee;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Adds a space only when both names are non-empty: "Jo" and "Li" give "Jo Li", while "" and
     * "Li" give "Li" with no leading space.
     */
    public String getName() {
        final StringBuilder sb = new StringBuilder();
        sb.append(firstName);
        if (!firstName.isEmpty() && !lastName.isEmpty()) {
            sb.append(' ');
        }
        sb.append(lastName);
        return sb.toString();
    }

    public String getType() {
        return type;
    }

    public boolean isMuted() {
        return muted;
    }


    /**
     * The match ignores case, so "Chat" and "CHAT" both count; isSMSType works the same way for
     * "sms".
     */
    public boolean isChatType() {
        return type.equalsIgnoreCase("chat");
    }

    public boolean isSMSType() {
        return type.equalsIgnoreCase("sms");
    }


    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

}
