// Stand-in for com.twilio.conversations.ConversationListener of the Twilio Conversations Android
// SDK (not served here). The in-process service calls it on the main thread for every client whose
// identity takes part in the conversation.
package com.twilio.conversations;

public interface ConversationListener {

    void onMessageAdded(Message message);

    void onMessageUpdated(Message message, Message.UpdateReason reason);

    void onMessageDeleted(Message message);

    void onParticipantAdded(Participant participant);

    void onParticipantUpdated(Participant participant, Participant.UpdateReason reason);

    void onParticipantDeleted(Participant participant);
}
