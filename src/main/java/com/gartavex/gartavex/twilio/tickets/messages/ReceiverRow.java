/*
 * A row naming the sender above a run of messages. It is built either from an avatar cache lookup
 * or from a fixed system label. Equality and hash cover all four fields. The name, avatar and
 * unknown flag are mutable, so an edited row compares and hashes differently afterwards.
 */
package com.gartavex.gartavex.twilio.tickets.messages;

import com.gartavex.gartavex.utils.AvatarCache;

import java.util.Objects;

public class ReceiverRow extends Row {
    public boolean unknownSender; // We figured the sender could not be identified
    public String username;
    public String avatar;
    public final boolean showAvatar;



    /**
     * With null info, both name and avatar stay null. Otherwise the avatar URL is taken, and the
     * name comes from the user, else from the provider, else it is an empty string.
     */
    public ReceiverRow(AvatarCache.Result info, boolean sracFail, boolean _showAvatar) {

        unknownSender = sracFail;

        if (info == null) {
            username = null;
            avatar = null;
        }
        else {
            avatar = info.avatarURL;
            if (info.user != null) {
                username = info.user.getName();
            } else if (info.provider != null) {
                username = info.provider.name;
            } else {
                username = "";
            }
        }
        showAvatar = _showAvatar;
    }

    /**
     * Label-only row: no avatar is shown and it is never marked unknown.
     */
    public ReceiverRow(String systemUser)
    {
        unknownSender = false;
        showAvatar = false;
        avatar = null;
        username = systemUser;
    }

    @Override
    public Type getType() {
        return Type.RECIEVERNAME;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReceiverRow)) return false;

        ReceiverRow that = (ReceiverRow) o;

        if (unknownSender != that.unknownSender) return false;
        if (showAvatar != that.showAvatar) return false;
        if (!Objects.equals(username, that.username)) return false;
        return Objects.equals(avatar, that.avatar);

    }

    @Override
    public int hashCode() {
        int result = (unknownSender ? 1 : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (avatar != null ? avatar.hashCode() : 0);
        result = 31 * result + (showAvatar ? 1 : 0);
        return result;
    }
}
