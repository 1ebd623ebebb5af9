/*
 * Turns a message queue into a flat list of display rows and applies the result to a retained row
 * list through in-place edits. updateList rebuilds the full list of date, time, sender-name,
 * message and link rows from scratch and numbers them. It then walks the old and new lists
 * together, keeping equal rows and replacing mismatched stretches, and reports each edit through
 * the OnContentsUpdated listener. Asynchronous avatar and link lookups call needsReload on the
 * listener when they finish. getRows returns the same list that these edits mutate.
 */
package com.gartavex.gartavex.twilio.tickets.messages;

import com.gartavex.gartavex.network.LinkSummaryStore;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.chat.IMessageQueue;
import com.gartavex.gartavex.utils.AvatarCache;
import com.gartavex.gartavex.utils.GregorianDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class TicketMessageBuilder {
    /**
     * Holds the rows currently shown. The first non-empty update fills it wholesale; later updates
     * edit it in place, so matched rows keep their objects and rowIDs.
     */
    private ArrayList<Row> rows = new ArrayList<>();

    private OnContentsUpdated onContentsUpdated;
    public OnContentsUpdated getOnContentsUpdated() { return onContentsUpdated; }
    public void setOnContentsUpdated(OnContentsUpdated onContentsUpdated) { this.onContentsUpdated = onContentsUpdated; }
    /**
     * Static, so IDs increase across all builder instances. Each updateList call gives every
     * freshly built row a new ID, while rows kept from earlier passes keep their old ones.
     */
    private static long lastRowID = 0; // used to simplify identification of rows across multiple updates


    /**
     * Does nothing without a listener. It serves as the completion callback for avatar and link
     * lookups.
     */
    private void triggerReloadRequest() {
        if (onContentsUpdated != null) {
            onContentsUpdated.needsReload();
        }
    }
    public ArrayList<Row> getRows() { return rows; }


    /**
     * Positions passed to onUpdated refer to the row list after all earlier edits in the same
     * batch.
     */
    public interface OnContentsUpdated {
        /** reset cache or entire UI */
        public void onReloaded();
        /** purge cache or remove an entire section */
        public void onUpdated(int position, int numberRemoved, int numberAdded);

        /** start a batch update using the other methods */
        public void onStartUpdating();
        /** end a batch update using the other methods */
        public void onEndUpdating();
        /** a UI element for this row may be cached, you should return valid data in your adapter if this call is made */
        public void needsReload();
    }



    /**
     * Returns true only when both rows are sender-name rows, the old one had no name and was not
     * marked unknown, and the new one has a name or is marked unknown.
     */
    private boolean userProfileChanged(Row a, Row b) {
        if (a.getType() != Row.Type.RECIEVERNAME) {
            return false;
        }
        if (b.getType() != Row.Type.RECIEVERNAME) {
            return false;
        }

        ReceiverRow oldRow = (ReceiverRow)a;
        ReceiverRow newRow = (ReceiverRow)b;

        if (oldRow.username == null && !oldRow.unknownSender) {
            if (newRow.username != null || newRow.unknownSender) {
                return true;
            }
        }

        return false;
    }


    public void updateList(IMessageQueue message)
    {
        ArrayList<Row> updatedRows = new ArrayList<>();

        ArrayList<IChatMessage> messages;
        if (message != null) {
            // These are called for their clearing of the queue's new and updated lists; their
            // results are not used here.
            message.getNewMessagesAndClear();
            message.getUpdatedMessagesAndClear();
            messages = message.getMessages();
        }
        else {
            // A null queue yields no rows, so any existing list is removed entirely below.
            messages = new ArrayList<>();
        }

        GregorianDate currentDate = null;
        Date lastGoodTime = null;
        String lastID = null;

        int lastSenderCount = 0;
        for (IChatMessage msg : messages) {
            Date d = msg.getDate();
            String userID = msg.getUserID();
            String sessionID = msg.getParticipantSID();
            GregorianDate date = new GregorianDate(d);
            // A date row opens the list and is added again whenever the calendar day changes
            // between consecutive messages.
            if (currentDate == null || !date.equals(currentDate)) {
                currentDate = date;
                updatedRows.add(new DateRow(date));
            }

            // Messages from the logged-in user get the SEND time, message and link types and no
            // name row; all others get the receive types.
            boolean receiver = ProfileStore.shared.isLoggedInUser(userID);

            boolean updateTime = false;
            if (lastGoodTime == null) {
                updateTime = true;
            }
            else if (d.getTime() - lastGoodTime.getTime() > 1000*60*10) {
                updateTime = true;
            }

            if (updateTime) {
                lastGoodTime = d;
                // TimeRow keeps Object identity equality, so in the diff below a rebuilt time row
                // never equals one from an earlier pass.
                updatedRows.add(new TimeRow(d, !receiver));
            }

            // consecutive messages from the same sender share one name row,
            // repeated after more than 10 messages in a row
            {
                // Trace: the first message of a run adds a name row and resets the count to 0, and
                // each later message increments it. Messages 2 to 12 share that row, and the 13th,
                // seeing a count of 11, starts a new one. Run tracking also applies to the
                // logged-in user, who just gets no name row.
                boolean stillSameSender = Objects.equals(lastID, userID);
                if (!stillSameSender || lastSenderCount > 10) {
                    stillSameSender = false;
                }

                if (!stillSameSender) {
                    if (!receiver) {
                        if (userID.startsWith("system-")) {
                            updatedRows.add(new ReceiverRow("System"));
                        } else {
                            // The immediate lookup has three outcomes. A user not found gives an
                            // unknown placeholder. A pending lookup gives an empty placeholder
                            // plus an async request. Otherwise, the resolved name and avatar are
                            // shown.
                            AvatarCache.Result session = AvatarCache.shared.getAvatarImmediate(userID, sessionID);
                            if (session.userNotFound) {
                                updatedRows.add(new ReceiverRow(null, true, false));
                            } else if (session.needAsyncCall) {
                                updatedRows.add(new ReceiverRow(null, false, false));

                                // When the avatar arrives, the listener is asked to reload; this
                                // pass leaves the placeholder in the list.
                                AvatarCache.shared.getAvatar(userID, sessionID, s -> triggerReloadRequest());
                            } else {
                                updatedRows.add(new ReceiverRow(session, false, true));
                            }
                        }
                    }

                    lastID = userID;
                    lastSenderCount = 0;
                } else {
                    ++lastSenderCount;
                }
            } // doubled sender handling

            // append the message now:
            updatedRows.add(new MessageRow(msg, !receiver));

            CharSequence[] links = msg.getURLs();
            if (links != null) {
                for (CharSequence url : links) {
                    // A null or invalid summary adds no row. The callback passed in requests a
                    // reload through the listener.
                    LinkSummaryStore.Summary summary = LinkSummaryStore.shared.linkSummary(url, () -> triggerReloadRequest());
                    if (summary != null) {
                        if (summary.valid) {
                            updatedRows.add(new LinkRow(summary, !receiver));
                        }
                    }
                }
            } // URL Processing
        }

        // assign our rows an ID
        for (Row x : updatedRows) {
            // Pre-increment, so the first ID ever handed out is 1.
            x.rowID = ++lastRowID;
        }


        // This covers a first fill or a list emptied earlier: everything is copied and a full
        // reload is signalled instead of per-range edits. With no new rows, nothing is reported.
        if (rows.size() == 0) {
            if (updatedRows.size() > 0) {
                rows.addAll(updatedRows);
                if (onContentsUpdated != null) {
                    onContentsUpdated.onReloaded();
                }
            }
            return;
        }

        int currRows = rows.size();
        int newRows = updatedRows.size();

        // The maximum number of rows on each side searched for a point where the lists line up
        // again after a mismatch; past it, the rest is replaced wholesale.
        final int Limit = 20;

        int currIdx = 0;
        int newIdx = 0;

        // The batch opens whenever the old list was non-empty, even if no edit follows, and always
        // closes at the end.
        if (onContentsUpdated != null) {
            onContentsUpdated.onStartUpdating();
        }

        while (currIdx < currRows && newIdx < newRows) {
            // check the current item and new item, if they are not the same, check the next 20 rows for an intersection:
            Row curr = rows.get(currIdx);
            Row next = updatedRows.get(newIdx);

            // fast case: contents match:
            if (Objects.equals(curr, next)) {
                if (userProfileChanged(curr, next)) {
                    ReceiverRow a = (ReceiverRow) curr;
                    ReceiverRow b = (ReceiverRow) next;

                    a.username = b.username;
                    a.avatar = b.avatar;
                    a.unknownSender = b.unknownSender;

                    if (onContentsUpdated != null) {
                        onContentsUpdated.onUpdated(currIdx, 1, 1);
                    }
                }
                // our current location matches
                ++currIdx;
                ++newIdx;
                continue;
            }

            int fragmentCurrRows = currRows - currIdx;
            if (fragmentCurrRows > Limit) {
                fragmentCurrRows = Limit;
            }

            int fragmentNewRows = newRows - newIdx;
            if (fragmentNewRows > Limit) {
                fragmentNewRows = Limit;
            }

            int currFound = 0;
            int newFound = 0;

            boolean intersectFound = false;

            // The outer loop runs over old rows, so the earliest old match wins. Example: old
            // A,B,C and new A,X,C mismatch at index 1. B matches nothing, while C matches new
            // offset 1, giving currFound 1 and newFound 1. B is removed, X is inserted,
            // onUpdated(1,1,1) is reported, and C then matches on the fast path.
            for (int outterIDX = 0; !intersectFound && outterIDX < fragmentCurrRows; ++outterIDX) {
                Row currLookup = rows.get(currIdx+outterIDX);

                for (int innerIDX = 0; !intersectFound && innerIDX < fragmentNewRows; ++innerIDX) {
                    Row newLookup = updatedRows.get(newIdx+innerIDX);

                    if (Objects.equals(currLookup, newLookup)) {
                        currFound = outterIDX;
                        newFound = innerIDX;
                        intersectFound = true;
                    }
                }
            }

            if (!intersectFound) {
                // not anything we can match against in the new right now, so we need to stop matching it sequentially and brute force (clear it all)
                break;
            }
            else {
                // we found a match and know the next block to remove or the next
                if (currFound > 0) {
                    // Remove the old rows before the match point and shrink the tracked old length
                    // so later bounds stay correct.
                    rows.subList(currIdx, currIdx + currFound).clear();
                    currRows -= currFound;
                }

                if (newFound > 0) {
                    rows.addAll(currIdx, updatedRows.subList(newIdx, newIdx+newFound));
                }

                if (onContentsUpdated != null) {
                    onContentsUpdated.onUpdated(currIdx, currFound, newFound);
                }

                // Step past the inserted rows so both indexes point at the matched pair. With
                // newFound 0 they already do, because the removal shifted the match to currIdx.
                if (newFound > 0) {
                    currIdx += newFound;
                    currRows += newFound;
                    newIdx += newFound;
                }

                // we found something, so we will treat this as a section swap:
            }
        }

        // no more intersections, so we can now just purge or insert a new section:
        int currSuffixRemaining = currRows - currIdx;
        int newSuffixRemaining = newRows - newIdx;

        // Whatever is left when the loop ends or breaks is handled here as one reported edit: old
        // tail rows are removed and the new tail is inserted at the same position. For example, an
        // empty queue against 5 old rows gives onUpdated(0,5,0).
        if (currSuffixRemaining > 0 || newSuffixRemaining > 0) {
            if (currSuffixRemaining > 0) {
                rows.subList(currIdx, currIdx + currSuffixRemaining).clear();
            }

            if (newSuffixRemaining > 0) {
                rows.addAll(currIdx, updatedRows.subList(newIdx, newIdx + newSuffixRemaining));
            }

            if (onContentsUpdated != null) {
                onContentsUpdated.onUpdated(currIdx, currSuffixRemaining, newSuffixRemaining);
            }
        }

        if (onContentsUpdated != null) {
            onContentsUpdated.onEndUpdating();
        }
    }
}
