package com.gartavex.gartavex.twilio.community;

import androidx.annotation.Nullable;

import com.gartavex.gartavex.listadapter.CommunityListAdapter;
import com.gartavex.gartavex.network.LinkSummaryStore;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.chat.IMessageQueue;
import com.gartavex.gartavex.utils.AvatarCache;
import com.gartavex.gartavex.utils.GregorianDate;

import java.util.ArrayList;
import java.util.Date;

/**
 * Compares stored rows array with a fresh list based on incoming messages and figures out exactly what has changed, and calls callbacks with update notices so that the calling list adapter can apply exactly the same changes.
 *
 * Watchouts:
 * (1) has to avoid infinite loop when asynchronous updates happen while locating similarities between two lists.
 * (2) has to be able to handle the case of user profile changes asynchronously.
 * (3) has to be able to handle the case of invalid summary updates asynchronously.
 *
 */
public class CommunityMessageBuilder {

    public interface OnContentsUpdated {
        void onStartUpdating();
        void onReloaded();
        void onUpdated(int index, int deleteCount, int insertCount);
        void onEndUpdating();

        void needsReload();
    }

    /**
     * Mirrors what the list adapter currently shows; every onUpdated call reports an edit already
     * applied to this list.
     */
    private ArrayList<CommunityListAdapter.Row> rows;
    /**
     * Static, so row IDs stay unique across all builders in the process and never repeat.
     */
    private static long lastRowID = 0;

    public CommunityMessageBuilder() {
        rows = new ArrayList<>();
    }

    private OnContentsUpdated onContentsUpdated;
    public OnContentsUpdated getOnContentsUpdated() { return onContentsUpdated; }
    public void setOnContentsUpdated(@Nullable OnContentsUpdated value) { onContentsUpdated = value; }

    private void triggerReloadRequest() {
        if (onContentsUpdated != null) {
            onContentsUpdated.needsReload();
        }
    }

    public ArrayList<CommunityListAdapter.Row> getRows() { return rows; }

    /**
     * Rows match by identity, not content: dates by text, system and message rows by message SID,
     * link rows by URL. Rows of different types never match.
     */
    private boolean compareRows(CommunityListAdapter.Row row1, CommunityListAdapter.Row row2) {
        if (row1.getType() != row2.getType()) { return false; }
        switch (row1.getType() ) {
            case Date:
            {
                CommunityListAdapter.DateRow dateRow1 = (CommunityListAdapter.DateRow) row1;
                CommunityListAdapter.DateRow dateRow2 = (CommunityListAdapter.DateRow) row2;
                return dateRow1.getText().equals(dateRow2.getText());
            }
            case System:
            {
                CommunityListAdapter.SystemRow systemRow1 = (CommunityListAdapter.SystemRow) row1;
                CommunityListAdapter.SystemRow systemRow2 = (CommunityListAdapter.SystemRow) row2;
                return systemRow1.getMessage().getMessageSID().contentEquals(systemRow2.getMessage().getMessageSID());
            }
            case Message:
            {
                CommunityListAdapter.MessageRow messageRow1 = (CommunityListAdapter.MessageRow) row1;
                CommunityListAdapter.MessageRow messageRow2 = (CommunityListAdapter.MessageRow) row2;
                return messageRow1.getMessage().getMessageSID().contentEquals(messageRow2.getMessage().getMessageSID());
            }
            case Link:
            {
                CommunityListAdapter.LinkRow linkRow1 = (CommunityListAdapter.LinkRow) row1;
                CommunityListAdapter.LinkRow linkRow2 = (CommunityListAdapter.LinkRow) row2;
                return linkRow1.getSummary().url.contentEquals(linkRow2.getSummary().url);
            }
        }
        return false;
    }

    /**
     * Is there any update done to the UserProfile regarding row1 and row2?
     * (1) We already know row1 and row2 are both MessageRow and are refering to the same user
     * (2) At this point, row1 of the current list is refering to an older version of the user information updated asynchrnonously
     * (3) At this point, row2 of the latest list is refereing to the latest information
     * (4) Thus, it is only needed to compare whether the existance/non existance has changed.
     */
    private boolean userProfileChanged(CommunityListAdapter.Row row1, CommunityListAdapter.Row row2) {
        // Only message rows carry a profile, so any other type reports no change.
        if (row1.getType() != CommunityListAdapter.RowType.Message ) { return false; }
        if (row2.getType() != CommunityListAdapter.RowType.Message ) { return false; }
        CommunityListAdapter.MessageRow messageRow1 = (CommunityListAdapter.MessageRow) row1;
        CommunityListAdapter.MessageRow messageRow2 = (CommunityListAdapter.MessageRow) row2;
        // A row still waiting on an async avatar lookup has a null profile but is not flagged as
        // an unknown sender.
        boolean unknown1 = messageRow1.profile == null && !messageRow1.unknownSender;
        if (!unknown1) { return false; }
        boolean unknown2 = messageRow2.profile == null && !messageRow2.unknownSender;
        // True only when the old row was still waiting and the new row is no longer waiting, which
        // is when the cell must be redrawn.
        return !unknown2;
    }

    public void updateList(@Nullable IMessageQueue messageQueue) {
        ArrayList<CommunityListAdapter.Row> newRows = new ArrayList<>();

        ArrayList<IChatMessage> messages;
        if (messageQueue != null) {
            // Both queues are drained and their contents ignored, because the whole list is
            // rebuilt from getMessages.
            messageQueue.getNewMessagesAndClear();
            messageQueue.getUpdatedMessagesAndClear();
            messages = messageQueue.getMessages();
        } else {
            messages = new ArrayList<>();
        }

        GregorianDate previousDate = null;
        for (IChatMessage message : messages ) {
            // 1. Do we need to create a date change?
            Date date = message.getDate();
            GregorianDate gregDate = new GregorianDate(date);
            // A date row is emitted before the first message and whenever the calendar day differs
            // from the previous message's day. Messages are expected in time order, or one day can
            // appear more than once.
            if (previousDate == null || gregDate.equals(previousDate) == false) {
                // we will need to show the date
                previousDate = gregDate;
                CommunityListAdapter.DateRow dateRow = new CommunityListAdapter.DateRow(gregDate);
                newRows.add(dateRow);
            }

            String userID = message.getUserID();
            String sid = message.getParticipantSID();

            // 2. Is this a System message?  (hackpoint)
            if (userID.startsWith("gartavex")) {
                // create a system message instead
                CommunityListAdapter.SystemRow systemRow = new CommunityListAdapter.SystemRow(message);
                newRows.add(systemRow);
            } else {
                // 3. Normal message for user
                CommunityListAdapter.MessageRow messageRow = new CommunityListAdapter.MessageRow(message);
                AvatarCache.Result result = AvatarCache.shared.getAvatarImmediate(userID, sid);
                if (result.userNotFound) {
                    messageRow.profile = null;
                    messageRow.unknownSender = true;
                } else if (result.needAsyncCall) {
                    messageRow.profile = null;
                    // The row is built without a profile now; once the avatar arrives, the
                    // callback requests a reload so a later updateList can fill it in through
                    // userProfileChanged.
                    AvatarCache.shared.getAvatar(userID, sid, uProfile -> {
                        // we just needed this info loaded, now event triggers reload
                        triggerReloadRequest();
                    });
                } else {
                    messageRow.profile = result.user;
                }
                newRows.add(messageRow);

                // 4. Do I need to extract a LinkRow out?
                CharSequence[] urls = message.getURLs();
                if (urls != null) {
                    for (CharSequence sequence : urls) {
                        // A summary that is not ready yet is skipped and its callback asks for a
                        // reload. Rows for invalid summaries are never built, so later rebuilds
                        // simply leave them out.
                        LinkSummaryStore.Summary summary = LinkSummaryStore.shared.linkSummary(sequence, () -> {
                            // create a reload message
                            triggerReloadRequest();
                        });
                        if (summary == null || summary.valid == false) {
                            // we skip this one for rendering
                        } else {
                            CommunityListAdapter.LinkRow linkRow = new CommunityListAdapter.LinkRow(summary);
                            newRows.add(linkRow);
                        }
                    }
                }

            }

        }
        // phase2: assign a unique RowID for all new rows.
        for(CommunityListAdapter.Row row : newRows) {
            // Every rebuild gives fresh IDs even to rows that match existing ones; matched old
            // rows keep their old ID because they stay in the list.
            row.rowID = ++lastRowID;
        }

        // check if this is the first time?   If rows is empty, we paste the newRows into the tables
        if (rows.size() == 0) {
            if (newRows.size() > 0) {
                rows.addAll(newRows);
                if (onContentsUpdated != null) { onContentsUpdated.onReloaded(); }
            }
            return;
        }

        // phase3: synchronize the rows and newRows such that we only do minimal insertion/deletions

        // algorithm descriptions:
        // 1. rows[i] refers to the old array, and i is an index of the old array
        // 2. newRows[j] refers to the new array, and j is an index of the new array
        // 3. We start with i = 0, j=0.  If rows[i] and newRows[j] are the same, we increment i, j to keep moving together.
        // 3.1 We push a maximum of 20 elements forward from rows[i] and newRows[j] and see if we can find any similarity in between.
        // 3.2 If we found no similarity between the two.
        //      we delete everything between rows[i] until the end of rows -> rows.clear(i, rows.size())
        //      we add rows[j] ... rows[j] + newCount until the end of newRows (newCount = newRows.size() - j )
        //      and then we finish the comparison and call it done.
        // 3.3 If we found some similarity between the two.
        //      we delete everything from rows[i]... rows[i] + deleteCount from rows -> rows.clear(i, i+deleteCount)
        //      we add newRows[j]... newRows[j] + insertCount to rows -> rows.insert(i, newRows[j... j+insertCount])
        //              we adjustment rows.size += (insertCount - deleteCount)
        //      and then we set i += insertCount; j+= insertCount (to consume the added rows[i] skipped ).
        // 3.4 when there are no more rows[i] left (i == rows.size),  (or) no more newRows[j] left (j == newRows.size)
        //      we exit the main loop and cleanup
        // 4. Cleanup.
        // 4.1 If rows[i] still left, we rows.clear( i, rows.size() ) and notify onUpdated (i, deleteCount, 0)
        // 4.2 if newRows[j] still left, we rows.insert(i, newRows[j,...size] ) and notify onUpdated (i, 0, insertCount)

        // save this, because we will be inserting new rows as we progress, we don't want to mess with the progress
        int initialSize = rows.size();
        int initialNew = newRows.size();
        final int searchWindow = 20;
        int i = 0;  // index of rows
        int j = 0; // index of newRows
        if (onContentsUpdated != null) { onContentsUpdated.onStartUpdating(); }
        // Both bounds shrink or grow with each edit, so i never passes the live end of rows and j
        // never passes the end of newRows.
        while (i < initialSize && j < initialNew) {
            CommunityListAdapter.Row row1 = rows.get(i);
            CommunityListAdapter.Row row2 = newRows.get(j);
            boolean same = compareRows(row1,row2);
            if (same) {
                // are they really the same?   Detect update change
                boolean profileChanged = userProfileChanged(row1,row2);
                if (profileChanged) {
                    // fix the row1 information with row2
                    CommunityListAdapter.MessageRow messageRow1 = (CommunityListAdapter.MessageRow)  row1;
                    CommunityListAdapter.MessageRow messageRow2 = (CommunityListAdapter.MessageRow)  row2;

                    // The old row object is updated in place rather than replaced, so it keeps its
                    // row ID, and the row is reported as one deleted and one inserted.
                    messageRow1.profile = messageRow2.profile;
                    messageRow1.unknownSender = messageRow2.unknownSender;
                    if (onContentsUpdated != null) { onContentsUpdated.onUpdated(i, 1, 1); }
                }
                i = i + 1;
                j = j + 1;
                continue;
            } else {
                // The look-ahead is limited to 20 rows on each side, which bounds the search to
                // 20x20 comparisons per mismatch.
                int searchLimit_i = initialSize - i;
                if (searchLimit_i > searchWindow) {
                    searchLimit_i = searchWindow;
                }
                int searchLimit_j = initialNew - j;
                if (searchLimit_j > searchWindow ) {
                    searchLimit_j = searchWindow;
                }
                // search for the similarity on a  rectangle.
                boolean found = false;
                int moveRows = 0;
                int insertRows = 0;
                // Scans old rows in the outer loop, so the first match found favours the fewest
                // deletions over the fewest insertions.
                for(int nRows = 0; !found && nRows < searchLimit_i; nRows++) {
                    for (int nNewRows = 0; !found && nNewRows < searchLimit_j; nNewRows++) {
                        // compare these two
                        row1 = rows.get(i+nRows);
                        row2 = newRows.get(j+nNewRows);
                        found = compareRows(row1,row2);
                        if (found) {
                            // note the number of rows I need to move i
                            moveRows = nRows;
                            insertRows = nNewRows;
                        }
                    }
                }
                // With no match inside the window, the loop stops and the cleanup below replaces
                // the whole remainder in one edit.
                if (!found) { break; }
                // insert and delete rows
                if (moveRows > 0) {
                    // Old rows before the match are dropped; for example, with moveRows=2 and
                    // insertRows=1, rows i..i+1 go, newRows[j] is inserted at i, and the matched
                    // pair then sits at i+1 and j+1.
                    rows.subList(i, i + moveRows).clear();
                    initialSize -= moveRows;
                }
                if (insertRows > 0) {
                    rows.addAll(i, newRows.subList(j, j + insertRows));
                }
                if (onContentsUpdated != null) { onContentsUpdated.onUpdated(i, moveRows, insertRows); }
                if (insertRows > 0) {
                    // add the same number.
                    i += insertRows;
                    // The inserted rows count toward the live size, so the bound stays in step
                    // with rows.size().
                    initialSize += insertRows;
                    j += insertRows;
                }
            }
        }

        // Anything left on either side is swapped in one edit, reported once as a single onUpdated
        // call.
        int finishDeleteRows = initialSize - i;
        int finishInsertRows = initialNew - j;
        if (finishDeleteRows > 0 || finishInsertRows > 0) {
            if (finishDeleteRows > 0) {
                rows.subList(i, i+finishDeleteRows).clear();
            }
            if (finishInsertRows > 0) {
                rows.addAll(i, newRows.subList(j, j+finishInsertRows) );
            }
            if (onContentsUpdated != null) { onContentsUpdated.onUpdated(i, finishDeleteRows, finishInsertRows); }
        }
        if (onContentsUpdated != null) { onContentsUpdated.onEndUpdating(); }
    }
}
