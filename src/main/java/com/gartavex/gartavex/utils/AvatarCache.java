/*
 * In-memory lookup of avatar information for users and service providers, keyed by user id and by
 * participant sid. Entries come from attach, often through populate walking support inbox data,
 * and from profiles fetched through ProfileStore. getAvatarImmediate answers only from memory.
 * getAvatar falls back to one fetch per user id, shares it among concurrent callers and remembers
 * ids whose fetch failed. Both return a Result describing a hit, a known-missing user, or a user
 * that still needs a fetch.
 */
package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.data.User;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.inbox.InboxData;
import com.gartavex.gartavex.data.inbox.InboxSupportCategory;
import com.gartavex.gartavex.data.inbox.InboxSupportData;
import com.gartavex.gartavex.data.inbox.InboxSupportProvider;
import com.gartavex.gartavex.data.inbox.InboxSupportTicket;
import com.gartavex.gartavex.data.inbox.InboxTicketRecordConversation;
import com.gartavex.gartavex.data.inbox.InboxTicketRecordParticipant;
import com.gartavex.gartavex.data.inbox.InboxTicketRecordServiceProvider;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AvatarCache {
    public static final AvatarCache shared = new AvatarCache();

    /**
     * Outcome of a lookup, in one of three shapes: a user, a service provider, or no data. In the
     * no-data shape exactly one of userNotFound and needAsyncCall is true.
     */
    public static class Result {
        public final boolean userNotFound;
        public final boolean needAsyncCall;
        public final String userID;
        public final String participantSID;
        public final String avatarURL;
        public final User user;
        public final InboxTicketRecordServiceProvider provider;
        /**
         * Matches when both keys equal this result's, with null matching only null. For example, a
         * result for ("u1", null) matches ("u1", null) but not ("u1", "s1").
         */
        public boolean isMyResult(String userID, String otherSID) {
            if (userID != null) {
                if (this.userID == null) {
                    return false;
                }
                if (!userID.contentEquals(this.userID)) {
                    return false;
                }
            } else if (this.userID != null) {
                return false;
            }
            if (otherSID != null) {
                if (this.participantSID == null) {
                    return false;
                }
                if (!otherSID.contentEquals(this.participantSID)) {
                    return false;
                }
            } else if (this.participantSID != null) {
                return false;
            }
            return true;
        }
        public Result(String userID, String participantSID, boolean userNotFound) {
            this.userNotFound = userNotFound;
            this.needAsyncCall = !userNotFound;
            this.userID = userID;
            this.participantSID = participantSID;
            this.avatarURL = null;
            this.user = null;
            this.provider = null;
        }
        public Result(String userID, String participantSID, User user) {
            this.userNotFound = false;
            this.needAsyncCall = false;
            this.userID = userID;
            this.participantSID = participantSID;
            this.avatarURL = user.getAvatar();
            this.user = user;
            this.provider = null;
        }
        public Result(String userID, String participantSID, InboxTicketRecordServiceProvider provider) {
            this.userNotFound = false;
            this.needAsyncCall = false;
            this.userID = userID;
            this.participantSID = participantSID;
            this.avatarURL = provider.avatar;
            this.user = null;
            this.provider = provider;
        }
    }
    private AvatarCache() {}

    /**
     * userMap is keyed by user id and userSIDMap by participant sid; a user attached with a
     * non-null sid is in both.
     */
    private HashMap<String, User> userMap = new HashMap<>();
    private HashMap<String, User> userSIDMap = new HashMap<>();
    /**
     * Service providers can only be reached by participant sid.
     */
    private HashMap<String, InboxTicketRecordServiceProvider> providerMap = new HashMap<>();
    /**
     * Callbacks waiting on the single ProfileStore fetch running for each user id; a key is
     * present only while that fetch is pending.
     */
    private HashMap<String, List<Finish<Result>>> inFlightCalls = new HashMap<>();
    /**
     * User ids whose fetch failed. They are never fetched again and always answer userNotFound.
     */
    private HashSet<String> missingUID = new HashSet<>();
    /**
     * A later attach for the same id or sid replaces the earlier entry.
     */
    public void attach(final String sid, User user) {
        userMap.put(user.getId(), user);
        if (sid != null) {
            userSIDMap.put(sid, user);
        }
    }
    public void attach(String sid, final InboxTicketRecordServiceProvider provider) {
        this.providerMap.put(sid, provider);
    }
    public void populate(InboxData data) {
    }
    public void populate(InboxSupportData data) {
        for (InboxSupportCategory category : data.categories) {
            for (InboxSupportProvider provider : category.providers) {
                populate(provider);
            }
        }
    }
    /**
     * A participant may carry both a user and a service provider; each is attached under the same
     * sid.
     */
    public void populate(InboxSupportProvider data) {
        for (InboxSupportTicket ticket : data.tickets) {
            InboxTicketRecordConversation conversation = ticket.record.conversation;
            if (conversation != null) {
                for (InboxTicketRecordParticipant participant : conversation.participants) {
                    if (participant.user != null) {
                        attach(participant.sid, participant.user);
                    }
                    if (participant.serviceProvider != null) {
                        attach(participant.sid, participant.serviceProvider);
                    }
                }
            }
        }
    }
    /**
     * Lookup order is user id, then sid among users, then sid among providers. With no user id a
     * miss returns null. Otherwise a miss yields a no-data Result whose needAsyncCall tells the
     * caller whether getAvatar would still fetch.
     */
    public Result getAvatarImmediate(final String userID, String avatarSID) {
        synchronized (this) {
            if (userID != null) {
                User user = userMap.get(userID);
                if (user != null) {
                    return new Result(userID, avatarSID, user);
                }
            }
            if (avatarSID != null) {
                User user = userSIDMap.get(avatarSID);
                if (user != null) {
                    return new Result(userID, avatarSID, user);
                }
                InboxTicketRecordServiceProvider participant = providerMap.get(avatarSID);
                if (participant != null) {
                    return new Result(userID, avatarSID, participant);
                }
            }
            if (userID == null) {
                return null;
            }
            if (missingUID.contains(userID)) {
                return new Result(userID, avatarSID, true);
            }
            return new Result(userID, avatarSID, false);
        }
    }
    /**
     * Cache hits and known-missing ids complete synchronously on the caller's thread while this
     * object's lock is held. Only a user id not yet cached, missing or in flight triggers a fetch.
     */
    public void getAvatar(final String userID, String sid, Finish<Result> finish) {
        synchronized (this) {
            if (userID != null) {
                User user = userMap.get(userID);
                if (user != null) {
                    finish.success(new Result(userID, sid, user));
                    return;
                }
            }
            if (sid != null) {
                User user = userSIDMap.get(sid);
                if (user != null) {
                    finish.success(new Result(userID, sid, user));
                    return;
                }
                InboxTicketRecordServiceProvider provider = providerMap.get(sid);
                if (provider != null) {
                    finish.success(new Result(userID, sid, provider));
                    return;
                }
            }
            if (userID == null) {
                finish.success(null);
                return;
            }
            if (missingUID.contains(userID)) {
                finish.success(new Result(userID, sid, true));
                return;
            }
            // Join an already running lookup for this user, or start a new one
            List<Finish<Result>> resultList = inFlightCalls.get(userID);
            if (resultList != null) {
                // Joined callers get the Result built with the first caller's sid, so they can
                // check it with isMyResult.
                resultList.add(finish);
                return;
            }
            resultList = new ArrayList<>();
            resultList.add(finish);
            // The waiter list is registered before ProfileStore is called, so callers that join
            // meanwhile are delivered the same result.
            inFlightCalls.put(userID, resultList);
            final String finalSid = sid;
            ProfileStore.shared.getDetail(userID, false, new Callback<UserProfile>() {
                @Override
                public void failure(NetworkError err) {
                    // Recording the id makes every later call answer userNotFound immediately.
                    missingUID.add(userID);
                    Result result = new Result(userID, finalSid, true);
                    synchronized (AvatarCache.this) {
                        // The waiters are taken and the entry removed under the lock; calls
                        // arriving afterwards find the id in missingUID instead.
                        List<Finish<Result>> rl = inFlightCalls.get(userID);
                        inFlightCalls.remove(userID);
                        for (Finish<Result> f : rl) {
                            f.success(result);
                        }
                    }
                }

                @Override
                public void success(UserProfile profile) {
                    // Caching the profile first means calls made after this point answer from the
                    // cache instead of joining the pending list.
                    attach(finalSid, profile);
                    Result result = new Result(userID, finalSid, profile);
                    synchronized (AvatarCache.this) {
                        List<Finish<Result>> rl = inFlightCalls.get(userID);
                        inFlightCalls.remove(userID);
                        for (Finish<Result> f : rl) {
                            f.success(result);
                        }
                    }
                }
            });
        }
    }

}
