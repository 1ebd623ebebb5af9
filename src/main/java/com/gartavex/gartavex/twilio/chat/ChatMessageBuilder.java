package com.gartavex.gartavex.twilio.chat;

import com.gartavex.gartavex.data.Participant;
import com.gartavex.gartavex.data.Participants;
import com.gartavex.gartavex.data.PhoneNumber;
import com.gartavex.gartavex.data.UserData;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.listadapter.ChatListAdapter;
import com.gartavex.gartavex.network.LinkSummaryStore;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.phonenumber.PhoneFormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Turns a message queue into list rows: date headers, time rows, sender names, message bubbles and
 * link previews.
 */
public class ChatMessageBuilder {

    public interface OnContentsUpdated {
        void onLinksUpdated();
        void onUserUpdated();
    }

    /**
     * A repeated sender's name is shown again once more than this many rows have passed.
     */
    private static final int ROWDELTA = 20;
    private static final long DELTATIME = 3600000;   //  1-hour in milliseconds

    private OnContentsUpdated onContentsUpdated;

    /**
     * Set by async link or profile callbacks to force the next updateList to rebuild every row.
     */
    private boolean rebuildAll = true;

    private WorkOrderData workOrderData;
    private Participants participants;
    private UserProfile selfUserProfile;
    private boolean useFullName;
    private String clientUserID;
    private String hostUserID;

    private ArrayList<ChatListAdapter.Row> rows;
    private Long lastReadHorizon;
    private GregorianDate lastDate;
    private Date lastTime;
    private int lastSenderIndex = 0;
    private String lastMessageSender = null;
    private HashSet<String> unknownSenders = new HashSet<>();
    private HashSet<String> requestedUsers = new HashSet<>();


    public ChatMessageBuilder(WorkOrderData workOrderData, UserProfile selfUserProfile, Participants participants) {
        this.selfUserProfile = selfUserProfile;
        this.workOrderData = workOrderData;
        this.participants = participants;

        rows = new ArrayList<>();

        //  We need to consider what names we want to display at the beginning of received
        //  messages.  If the client and host have the same name, we display first name.
        //  Otherwise we display full name.
        useFullName = true;
        if (workOrderData.getHost() != null) {
            if (workOrderData.getClient() != null) {
                // Matching first names would make first-name headers ambiguous, so full names are
                // used.
                if (workOrderData.getHost().getFirstName().contentEquals(
                        workOrderData.getClient().getFirstName()))
                    useFullName = false;
            }
        }
        // The work order is assumed to have a client; a missing host only leaves hostUserID null.
        clientUserID = workOrderData.getClient().getId();
        hostUserID = null;
        if (workOrderData.getHost() != null)
            hostUserID = workOrderData.getHost().getId();
    }

    public void setOnContentsUpdated(OnContentsUpdated onContentsUpdated) {
        this.onContentsUpdated = onContentsUpdated;
    }

    public void setParticipants(Participants participants) {
        this.participants = participants;
    }

    public ArrayList<ChatListAdapter.Row> getRows() { return rows; }

    /**
     * Compares two Longs by value, counting two nulls as equal.
     */
    private static boolean compareLongs(Long l1, Long l2) {
        if (l1 == l2)
            return true;
        if ((null == l1) || (null == l2))
            return false;
        return l1.longValue() == l2.longValue();
    }

    //  Note that the point of returning the List::size is pretty much the case where we've
    //  rebuilt the list, and all the old rows vanish.  The caller needs to know that so the
    //  row count on the listAdapter can be set back to 0
    public int updateList(IMessageQueue messageQueue, Long newReadHorizon) {

        //  First see if we can just pick up the new rows with no refresh
        ArrayList<IChatMessage> newMessages = messageQueue.getNewMessagesAndClear();
        int[] needsUpdating = messageQueue.getUpdatedMessagesAndClear();

        //  First see if we need to rebuild the entire list
        boolean rebuild = false;
        // Appending is only possible when the queue supplied new messages, nothing changed in
        // place and rows exist. Otherwise the whole list is rebuilt.
        rebuild |= ((null == newMessages) || (null != needsUpdating) || (0 == rows.size()));
        // A moved read horizon changes the read state on send time rows, so everything is rebuilt.
        rebuild |= !compareLongs(this.lastReadHorizon, newReadHorizon);
        rebuild |= rebuildAll;
        lastReadHorizon = newReadHorizon;

        //  Having determined that, now we grab all of the messages from the message queue
        long horizon = (null != newReadHorizon) ? newReadHorizon : 0;
        rebuildAll = false;
        if (rebuild) {
            rows = new ArrayList<>();
            lastMessageSender = null;
            lastSenderIndex = 0;
            lastDate = null;
            lastTime = null;
            newMessages = messageQueue.getMessages();
        }

        // After a rebuild this is 0, which tells the caller to reset its row count.
        int returnRowCount = rows.size();

        for (IChatMessage chatMessage : newMessages) {

            Date messageDate = chatMessage.getDate();
            GregorianDate newDate = new GregorianDate(messageDate);
            // A message counts as read when its ID is at or below the horizon.
            boolean hasBeenRead = chatMessage.getMessageID() <= horizon;
            String senderID = chatMessage.getUserID();
            if (senderID == null)
                senderID = "";

            //  Notice that we can only get the correct identity of the sender for sent
            //  messages using the chat userID, since there's no current way of translating
            //  a phone number to a real user ID
            boolean isSelf = false;
            // Phone-number senders can only be matched against the user's own phone numbers.
            if (senderID.startsWith("+")) {
                for (PhoneNumber number : selfUserProfile.getPhoneNumberArray()) {
                    if (number.getPhoneNumber().equalsIgnoreCase(senderID)) {
                        isSelf = true;
                        break;
                    }
                }
            }
            else
                isSelf = senderID.equalsIgnoreCase(selfUserProfile.getId());

            boolean sectionChange = false;
            // A new day starts a section and resets sender grouping, so the next name is always
            // shown.
            if (!newDate.equals(lastDate)) {
                rows.add(new ChatListAdapter.DateRow(messageDate));
                lastDate = newDate;
                lastMessageSender = null;
                lastSenderIndex = 0;
                sectionChange = true;
            }

            // A time row appears at section starts and after gaps of more than an hour, e.g. 10:00
            // then 11:05.
            if ((null == lastTime) || (sectionChange) || (DELTATIME < (messageDate.getTime() - lastTime.getTime()))) {
                ChatListAdapter.AbstractTimeRow timeRow = (isSelf) ?
                        new ChatListAdapter.SendTimeRow(messageDate, hasBeenRead) :
                        new ChatListAdapter.ReceiveTimeRow(messageDate);
                rows.add(timeRow);
                lastTime = messageDate;
            }

            // Row count before the message's own rows, used to measure the ROWDELTA distance.
            int currentRowCount = rows.size();

            if (isSelf) {
                rows.add(new ChatListAdapter.SendRow(chatMessage));
                //  Each URL in the message gets its own link row
                CharSequence[] urls = chatMessage.getURLs();
                if (null != urls) {
                    for (CharSequence url : urls) {
                        LinkSummaryStore.Summary summary = LinkSummaryStore.shared.linkSummary(url, () -> {
                            // A late link summary cannot patch existing rows, so the next update
                            // rebuilds them all.
                            rebuildAll = true;
                            if (null != onContentsUpdated)
                                onContentsUpdated.onLinksUpdated();
                        });
                        if ((null != summary) && (summary.valid))
                            rows.add(new ChatListAdapter.LinkRow(summary, false));
                    }
                }
            }
            else {

                //  Show the sender name.  Don't do this if the sender hasn't changed and
                //  it's been no more than ROWDELTA rows since the last name display.
                boolean showSenderName = false;
                if (null == lastMessageSender)
                    showSenderName = true;
                else if (!senderID.equalsIgnoreCase(lastMessageSender))
                    showSenderName = true;
                else if (ROWDELTA < (currentRowCount - lastSenderIndex))
                    showSenderName = true;
                String bubbleImageURL = null;
                if (showSenderName) {
                    lastMessageSender = senderID;
                    lastSenderIndex = currentRowCount;
                    // Removes the 7-character "system-" prefix before the sender is resolved.
                    if (senderID.startsWith("system-"))      //  Strip the "system-" prefix
                        senderID = senderID.substring(7);
                    if (senderID.startsWith("+")) {

                        //  Message is from a phone number; show the matching SMS participant's
                        //  name if there is one, otherwise the formatted number.
                        String headerName = PhoneFormatUtils.formatE164(senderID);
                        // A later matching SMS participant overrides an earlier one; muted or
                        // deleted participants are skipped.
                        for (Participant participant : participants.getList()) {
                            if ((!participant.isMuted()) && (null == participant.getDeletedAt())) {
                                if (participant.isSMSType()) {
                                    if (participant.getAuthor().equalsIgnoreCase(senderID))
                                        headerName = participant.getName();
                                }
                            }
                        }
                        ChatListAdapter.ReceiverNameRow receiverNameRow =
                                new ChatListAdapter.ReceiverNameRow(headerName);
                        rows.add(receiverNameRow);
                    }
                    else if (senderID.equalsIgnoreCase(hostUserID)) {

                        //  Message is from the host, show related information
                        UserData host = workOrderData.getHost();
                        String headerName = "Host";
                        if (null != host)
                            headerName = (useFullName) ? host.getName() : host.getFirstName();
                        ChatListAdapter.ReceiverNameRow receiverNameRow =
                                new ChatListAdapter.ReceiverNameRow(headerName);
                        rows.add(receiverNameRow);
                    }
                    else if (senderID.equalsIgnoreCase(clientUserID)) {

                        //  Message is from the client, show related information
                        UserData clientUser = workOrderData.getClient();
                        String headerName = clientUser.getName();
                        ChatListAdapter.ReceiverNameRow receiverNameRow =
                                new ChatListAdapter.ReceiverNameRow(headerName);
                        rows.add(receiverNameRow);
                    }
                    else {
                        // Only cached profiles are checked here; fetching is done below.
                        UserProfile senderUserProfile = ProfileStore.shared.getDetailImmediate(senderID);
                        String headerName;
                        if (null != senderUserProfile) {

                            //  Message is from a real user on the platform
                            headerName = "Gartavex: " + senderUserProfile.getName();
                            bubbleImageURL = senderUserProfile.getAvatar();
                            ChatListAdapter.ReceiverNameRow receiverNameRow =
                                    new ChatListAdapter.ReceiverNameRow(headerName);
                            rows.add(receiverNameRow);
                        }
                        else {

                            //  If we got here it's because the senderID isn't a phone number, so we
                            //  cannot extract the user profile from the participant list.  Check to
                            //  see if it's a system or unknown sender.  Otherwise, set Gartavex
                            if (senderID.equalsIgnoreCase("system") || unknownSenders.contains(senderID)) {
                                ChatListAdapter.ReceiverNameRow receiverNameRow =
                                        new ChatListAdapter.ReceiverNameRow("Gartavex");
                                rows.add(receiverNameRow);
                                // Marks a system sender's bubble instead of using an avatar URL.
                                bubbleImageURL = "SystemUser";
                            }
                            else {
                                ChatListAdapter.ReceiverNameRow receiverNameRow =
                                        new ChatListAdapter.ReceiverNameRow("Gartavex");
                                rows.add(receiverNameRow);
                            }
                        }
                    }

                    //  Get the bubble building information if we don't already have it
                    if (null == bubbleImageURL) {
                        UserProfile userProfile = ProfileStore.shared.getDetailImmediate(senderID);
                        if (null != userProfile)
                            bubbleImageURL = userProfile.getAvatar();
                        else {
                            // Each unknown sender is fetched once per builder, so repeated
                            // rebuilds do not request it again.
                            if (!requestedUsers.contains(senderID)) {
                                requestedUsers.add(senderID);
                                String senderFinal = senderID;
                                ProfileStore.shared.getDetail(senderID, false, new Callback<UserProfile>() {
                                    @Override
                                    public void success(UserProfile value) {
                                        rebuildAll = true;
                                        if (null != onContentsUpdated)
                                            onContentsUpdated.onUserUpdated();
                                    }

                                    @Override
                                    public void failure(NetworkError error) {
                                        // A failed lookup marks the sender unknown so later
                                        // rebuilds give it the system bubble.
                                        unknownSenders.add(senderFinal);
                                        rebuildAll = true;
                                        if (null != onContentsUpdated)
                                            onContentsUpdated.onUserUpdated();
                                    }
                                });
                            }
                        }
                    }
                }

                //  Build the actual receive row
                if (!showSenderName)
                    bubbleImageURL = null;
                ChatListAdapter.ReceiveRow receiveRow = new ChatListAdapter.ReceiveRow(chatMessage, bubbleImageURL);
                rows.add(receiveRow);
                CharSequence[] urls = chatMessage.getURLs();
                if (null != urls) {
                    for (CharSequence url : urls) {
                        LinkSummaryStore.Summary summary = LinkSummaryStore.shared.linkSummary(url, () -> {
                            rebuildAll = true;
                            if (null != onContentsUpdated)
                                onContentsUpdated.onLinksUpdated();
                        });
                        if ((null != summary) && (summary.valid))
                            rows.add(new ChatListAdapter.LinkRow(summary, true));
                    }
                }
            }
        }
        return returnRowCount;
    }
}
