/*
 * Shows who takes part in a work order's conversation, in two boxes: chat participants and SMS
 * participants. A retained ViewModel supplies four live values: participants, the current user's
 * profile, the work order and the other party's profile. Every observer ends in a redraw, and
 * updateUI only rebuilds once participants, user profile and work order are all present. The
 * arrival of the work order also opens a Pusher channel whose events reload profiles, and that
 * channel is closed in onDestroy. Adding or editing an SMS participant goes through
 * ChatSMSParticipantActivity for a result, which is then handed to the model.
 */
package com.gartavex.gartavex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.pusher.client.channel.PusherEvent;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ChatParticipantsViewModel;
import com.gartavex.gartavex.data.Participant;
import com.gartavex.gartavex.data.Participants;
import com.gartavex.gartavex.data.UserData;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.ClientContact;
import com.gartavex.gartavex.utils.HostContact;
import com.gartavex.gartavex.utils.PusherCore;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.layouts.ShadowLinearLayout;
import com.gartavex.gartavex.view.phonenumber.PhoneFormatUtils;
import com.gartavex.gartavex.view.text.LabelView;

public class ChatParticipantsActivity extends BaseNetworkActivity {

    /**
     * Obtained through ViewModelProvider, so it outlives configuration changes and may already
     * hold data when onCreate runs again.
     */
    private ChatParticipantsViewModel model;
    /**
     * Holds the subscription opened by openPusherChannel; it stays null until a work order has
     * been delivered.
     */
    private PusherCore.Subscription pusherSubscription;

    /**
     * Created in updateUserProfile only when the current user is a client; while null, the phone
     * and video buttons do nothing through it.
     */
    private HostContact hostContact;
    /**
     * Created in updateUserProfile only when the current user is not a client, and seeded with
     * that user's own profile as the host profile.
     */
    private ClientContact clientContact;

    private LabelView headerTextView;
    private ShadowLinearLayout chatParticipants;
    private ShadowLinearLayout smsParticipants;
    private LabelView smsParticipantsLabel;
    private LabelView smsParticipantsInfoLabel;
    private LabelView smsParticipantsInfo2Label;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chatparticipants);

        Bundle extras = getIntent().getExtras();
        // The caller must pass the work order ID as an int extra; Bundle.getInt returns 0 when the
        // key is absent.
        int workOrderID = extras.getInt("work_order_id");

        headerTextView = findViewById(R.id.nameSubtitle);
        chatParticipants = findViewById(R.id.box1);
        smsParticipants = findViewById(R.id.box2);
        smsParticipantsLabel = findViewById(R.id.smsparticipantslabel);
        smsParticipantsInfoLabel = findViewById(R.id.smsinfolabel);
        smsParticipantsInfo2Label = findViewById(R.id.smsinfolabel2);

        //   hidden till we get participants
        headerTextView.setVisibility(View.GONE);
        smsParticipants.setVisibility(View.GONE);
        smsParticipantsLabel.setVisibility(View.GONE);
        smsParticipantsInfoLabel.setVisibility(View.GONE);
        smsParticipantsInfo2Label.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progressBar);

        progressBar.setVisibility(View.GONE);

        View closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The failure observer is registered before any request runs, so errors from
        // runNetworkRequest and later model calls reach handleNetworkError.
        model = (new ViewModelProvider(this)).get(ChatParticipantsViewModel.class);
        addFailureObserver(model);
        model.setWorkOrderID(workOrderID);

        // Each observe is followed by a direct call with the current value, so data the retained
        // ViewModel already holds is applied at once rather than after the lifecycle starts.
        model.getParticipantLiveData().observe(this, new Observer<Participants>() {
            @Override
            public void onChanged(Participants participants) {
                updateUI(participants);
            }
        });
        updateUI(model.getParticipantLiveData().getValue());

        // updateUI is repeated here because it returns early while the user profile is still null,
        // so participants that arrived first are drawn only now.
        model.getUserProfileLiveData().observe(this, new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile userProfile) {
                updateUserProfile(userProfile);
                updateUI(model.getParticipantLiveData().getValue());
            }
        });
        updateUserProfile(model.getUserProfileLiveData().getValue());

        // The work order both feeds the contact helper and names the Pusher channel, and its
        // arrival can unblock an earlier updateUI that returned early.
        model.getWorkOrderLiveData().observe(this, new Observer<WorkOrderData>() {
            @Override
            public void onChanged(WorkOrderData workOrderData) {
                updateWorkOrderData(workOrderData);
                openPusherChannel(workOrderData);
                updateUI(model.getParticipantLiveData().getValue());
            }
        });
        updateWorkOrderData(model.getWorkOrderLiveData().getValue());

        model.getOtherProfileLiveData().observe(this, new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile userProfile) {
                updateOtherProfileData(userProfile);
            }
        });
        updateOtherProfileData(model.getOtherProfileLiveData().getValue());

        // Starts loading; the observers above draw the results as each value arrives.
        model.runNetworkRequest();
    }

    private void openPusherChannel(WorkOrderData workOrder) {
        if (workOrder == null) {
            return;
        }

        // For a work order with ID 42 this gives
        // "work-order-42-conversation-participant-event-channel".
        String channelID = "work-order-" + workOrder.getId() + "-conversation-participant-event-channel";

        pusherSubscription = PusherCore.shared.subscribeWithChannelID(channelID);
        pusherSubscription.subscribe(null, (PusherEvent event) -> {

            //  event data isn't used, any participant event just reloads the profiles
            model.loadProfiles();
        });
    }

    /**
     * Clearing the field after unsubscribing lets repeated calls do nothing.
     */
    private void closePusherChannel() {
        if (pusherSubscription != null) {
            pusherSubscription.unsubscribe();
            pusherSubscription = null;
        }
    }

    @Override
    protected void onDestroy() {
        closePusherChannel();
        super.onDestroy();
    }

    /**
     * Hides the spinner that onActivityResult shows, so a failed add, update or delete does not
     * leave it running.
     */
    @Override
    public void handleNetworkError(NetworkError error) {
        super.handleNetworkError(error);

        progressBar.setVisibility(View.GONE);
    }

    /**
     * A client user gets a HostContact and anyone else gets a ClientContact. The current work
     * order and other profile are then pushed again, because their earlier updates arrived while
     * no contact existed and were dropped.
     */
    private void updateUserProfile(UserProfile userProfile) {
        if (userProfile == null) {
            return;
        }
        if (userProfile.isClient()) {
            hostContact = new HostContact(this);
        } else {
            clientContact = new ClientContact(this);
            clientContact.setHostProfile(userProfile);
        }

        updateWorkOrderData(model.getWorkOrderLiveData().getValue());
        updateOtherProfileData(model.getOtherProfileLiveData().getValue());
    }

    /**
     * Passes the work order to whichever contact exists; before the user profile arrives both are
     * null and this does nothing.
     */
    private void updateWorkOrderData(WorkOrderData workOrderData) {
        if (hostContact != null) {
            hostContact.setWorkOrder(workOrderData);
        }
        if (clientContact != null) {
            clientContact.setWorkOrder(workOrderData);
        }
    }

    /**
     * The other party's profile is the host for a HostContact and the client for a ClientContact,
     * so the same value goes into opposite setters.
     */
    private void updateOtherProfileData(UserProfile userProfile) {
        if (hostContact != null) {
            hostContact.setHostProfile(userProfile);
        }
        if (clientContact != null) {
            clientContact.setClientProfile(userProfile);
        }
    }

    /**
     * Wraps the views of one cell_smsmain row: avatar, name, call buttons and the separator bar
     * below it.
     */
    private static class SMSMain {
        private BorderedImageView avatar;
        private LabelView name;
        private DrawableButton phone;
        private DrawableButton video;
        private View bar;

        SMSMain(View view) {
            this.avatar = view.findViewById(R.id.avatar);
            this.name = view.findViewById(R.id.contents);
            this.phone = view.findViewById(R.id.phone);
            this.video = view.findViewById(R.id.video);
            this.bar = view.findViewById(R.id.bar);
        }

        /**
         * phoneButtons is true only for the other party's row, so call buttons appear on at most
         * that one row.
         */
        void setParticipant(boolean phoneButtons, Participant participant) {
            avatar.loadUrlImage(participant.getAvatar());
            name.setText(participant.getName());

            if (phoneButtons) {
                phone.setVisibility(View.VISIBLE);
                video.setVisibility(View.VISIBLE);
            } else {
                phone.setVisibility(View.GONE);
                video.setVisibility(View.GONE);
            }
        }

        /**
         * Controls the separator line under the row; the caller turns it off on the last row of a
         * box.
         */
        void setBottomVisible(boolean visible) {
            bar.setVisibility(visible ? View.VISIBLE: View.GONE);
        }

        public DrawableButton getPhone() {
            return phone;
        }

        public DrawableButton getVideo() {
            return video;
        }
    }

    /**
     * Wraps one cell_smssecondary row for an SMS participant, whose author field holds the phone
     * number.
     */
    private static class SMSSecondary {
        private LabelView name;
        private LabelView phone;
        private View bar;
        private View arrow;

        SMSSecondary(View view) {
            this.name = view.findViewById(R.id.contents);
            this.phone = view.findViewById(R.id.phone);
            this.bar = view.findViewById(R.id.bar);
            this.arrow = view.findViewById(R.id.arrow);
        }

        void setParticipant(Participant participant) {
            this.name.setText(participant.getName());
            // The author value is shown in E.164 formatting rather than as the raw stored string.
            String prettyPhoneNumber = PhoneFormatUtils.formatE164(participant.getAuthor());
            this.phone.setText(prettyPhoneNumber);
        }

        void setBottomVisible(boolean visible) {
            bar.setVisibility(visible ? View.VISIBLE: View.GONE);
        }

        /**
         * The arrow and the theme colour mark whether the row opens the editor; only non-client
         * users get editable rows.
         */
        public void setEditable(boolean editable) {
            if (editable) {
                arrow.setVisibility(View.VISIBLE);
                name.setTextThemeColor(1);
                phone.setTextThemeColor(1);
            } else {
                arrow.setVisibility(View.GONE);
                name.setTextThemeColor(5);
                phone.setTextThemeColor(5);
            }
        }
    }

    /**
     * Rebuilds both boxes from scratch: first the other party with call buttons, then, for
     * non-clients only, the remaining chat participants. After that come the SMS participants and,
     * when allowed, an add row. Every redraw starts from an empty layout, so repeated calls do not
     * duplicate rows.
     */
    private void updateUI(Participants participants) {
        if (participants == null) {
            return;
        }
        // The spinner is hidden as soon as participants exist, even if the method then returns for
        // a missing profile or work order.
        progressBar.setVisibility(View.GONE);

        UserProfile currentUser = model.getUserProfileLiveData().getValue();
        if (currentUser == null)  {
            return;
        }
        WorkOrderData workOrderData = model.getWorkOrderLiveData().getValue();
        if (workOrderData == null)  {
            return;
        }

        // Removing the old rows first is what makes this safe to call from every observer and
        // every Pusher reload.
        chatParticipants.removeAllViews();
        smsParticipants.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // densityDpi divided by the default 160 gives a pixel scale; at 480 dpi this is 3.0, so
        // each 60 dp row becomes 180 px.
        float scale = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        // The other party is the host when the current user is a client, otherwise the work
        // order's client; it stays null if the work order lacks that party.
        String otherUUID = null;
        if (currentUser.isClient()) {
            //  find host
            UserData userData = workOrderData.getHost();
            if (userData != null) {
                otherUUID = userData.getId();
            }
        } else {
            //  find client
            UserData userData = workOrderData.getClient();
            if (userData != null) {
                otherUUID = userData.getId();
            }
        }

        // lastChatRow tracks the last row added to the chat box. This lets each new row turn on the
        // separator of the previous one, and the final row has its separator turned off.
        SMSMain lastChatRow = null;
        // The break means at most one row is added here, for the first non-SMS, non-deleted,
        // non-muted participant whose author matches the other party's ID, ignoring case.
        if (otherUUID != null) {

            for (Participant p : participants.getList()) {

                if (p.isSMSType()) {
                    continue;
                }
                if (p.getDeletedAt() != null) {
                    continue;
                }
                if (p.isMuted()) {
                    continue;
                }
                if (!p.getAuthor().equalsIgnoreCase(otherUUID)) {
                    continue;
                }

                View cell = inflater.inflate(R.layout.cell_smsmain, null);
                chatParticipants.addView(cell);
                cell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (60 * scale)));

                lastChatRow = new SMSMain(cell);
                lastChatRow.setParticipant(true, p);
                lastChatRow.getPhone().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doPhoneCall();
                    }
                });
                lastChatRow.getVideo().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doVideoCall();
                    }
                });
                break;
            }
        }

        //  add the remaining chat participants if currentUser isn't client
        if (!currentUser.isClient()) {
            // The other party and the current user are skipped here because the first is already
            // shown above and the user is not listed.
            for (Participant p : participants.getList()) {

                if (p.isSMSType()) {
                    continue;
                }
                if (otherUUID != null && p.getAuthor().equalsIgnoreCase(otherUUID)) {
                    continue;
                }
                if (p.getAuthor().equalsIgnoreCase(currentUser.getId())) {
                    continue;
                }
                if (p.getDeletedAt() != null) {
                    continue;
                }
                if (p.isMuted()) {
                    continue;
                }

                View cell = inflater.inflate(R.layout.cell_smsmain, null);
                chatParticipants.addView(cell);
                cell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (60 * scale)));

                // Each new row turns on the separator of the row before it, so separators sit only
                // between rows.
                if (lastChatRow != null) {
                    lastChatRow.setBottomVisible(true);
                }

                lastChatRow = new SMSMain(cell);
                lastChatRow.setParticipant(false, p);
                //  can't click atm
            }
        }
        if (lastChatRow != null) {
            lastChatRow.setBottomVisible(false);
        }

        boolean smsEmpty = true;
        SMSSecondary lastSMS = null;

        // SMS rows accept only SMS-type participants that are neither deleted nor muted, and they
        // leave out anyone whose ID equals the work order's client or host.
        for (Participant p : participants.getList()) {

            if (!p.isSMSType()) {
                continue;
            }
            if (p.getDeletedAt() != null) {
                continue;
            }
            if (p.isMuted()) {
                continue;
            }

            String participantID = p.getAuthor();

            //  skip client and host, they're already shown above
            UserData clientData = workOrderData.getClient();
            if (clientData != null) {
                if (clientData.getId().equalsIgnoreCase(participantID)) {
                    continue;
                }
            }
            UserData hostData = workOrderData.getHost();
            if (hostData != null) {
                if (hostData.getId().equalsIgnoreCase(participantID)) {
                    continue;
                }
            }

            smsEmpty = false;

            View cell = inflater.inflate(R.layout.cell_smssecondary, null);
            smsParticipants.addView(cell);
            cell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (60 * scale)));

            if (lastSMS != null) {
                lastSMS.setBottomVisible(true);
            }
            lastSMS = new SMSSecondary(cell);

            final Participant participant = p;
            lastSMS.setParticipant(participant);
            // A new row starts without a separator; the next SMS row or the add row turns it on,
            // so the last row ends without one.
            lastSMS.setBottomVisible(false);
            if (currentUser.isClient()) {
                lastSMS.setEditable(false);
                //  clients can't edit
            } else {
                lastSMS.setEditable(true);

                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doEditRow(participant);
                    }
                });
            }
        }

        // The add row appears only for non-clients with a valid RPN number. It counts as content,
        // so the SMS box shows even when there are no SMS participants.
        if (!currentUser.isClient()) {
            if (currentUser.hasValidRPNPhoneNumber()) {
                if (lastSMS != null) {
                    lastSMS.setBottomVisible(true);
                }
                smsEmpty = false;
                //  have rpn
                View cell = inflater.inflate(R.layout.cell_smsadd, null);
                smsParticipants.addView(cell);
                cell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (60 * scale)));

                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addNewSMSUser();
                    }
                });
                // Both the whole cell and its add button open the same add screen.
                View addButton = cell.findViewById(R.id.add);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addNewSMSUser();
                    }
                });
            }
        }

        if (currentUser.isClient()) {
            headerTextView.setVisibility(View.GONE);

        } else {
            headerTextView.setVisibility(View.VISIBLE);
        }

        // When no SMS row or add row was added, the box and all its labels are hidden. Otherwise
        // clients see the second info label and others see the first.
        if (smsEmpty) {
            smsParticipants.setVisibility(View.GONE);
            smsParticipantsLabel.setVisibility(View.GONE);
            smsParticipantsInfoLabel.setVisibility(View.GONE);
            smsParticipantsInfo2Label.setVisibility(View.GONE);
        } else {
            smsParticipants.setVisibility(View.VISIBLE);
            smsParticipantsLabel.setVisibility(View.VISIBLE);

            if (currentUser.isClient()) {
                smsParticipantsInfoLabel.setVisibility(View.GONE);
                smsParticipantsInfo2Label.setVisibility(View.VISIBLE);
            } else {
                smsParticipantsInfoLabel.setVisibility(View.VISIBLE);
                smsParticipantsInfo2Label.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the add screen only when the other party's profile is a client and the client's phone
     * numbers are loaded; otherwise it returns silently. The new participant's name and phone
     * start as empty strings.
     */
    private void addNewSMSUser() {

        UserProfile profile = model.getOtherProfileLiveData().getValue();
        if (profile == null) {
            return;
        }
        if (!profile.isClient()) {
            return;
        }
        String[] clientNumbers = model.getClientPhoneNumbers().getValue();
        if (clientNumbers == null) {
            return;
        }
        Intent myIntent = new Intent(this, ChatSMSParticipantActivity.class);

        Bundle extras = new Bundle();
        extras.putBoolean("add", true);
        extras.putString("first_name", "");
        extras.putString("last_name", "");
        extras.putString("phone", "");
        extras.putString("client_first_name", profile.getFirstName());
        extras.putString("client_last_name", profile.getLastName());
        extras.putStringArray("client_numbers", clientNumbers);
        myIntent.putExtras(extras);

        startActivityForResult(myIntent, Constants.REQUEST_CHAT_SMS_UPDATE);
    }

    /**
     * A result with the SMS request code and RESULT_OK shows the spinner and is handled in one of
     * three ways. A true "delete" flag deletes by ID, so with id 7 the call is
     * deleteParticipantByID(7) and the names are ignored. Otherwise the "add" flag chooses between
     * adding and updating by ID.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.REQUEST_CHAT_SMS_UPDATE) {
            if (resultCode == RESULT_OK) {
                progressBar.setVisibility(View.VISIBLE);

                Bundle returnBundle = data.getExtras();
                boolean delete = returnBundle.getBoolean("delete");
                if (delete) {
                    doDeleteByID(returnBundle.getInt("id"));

                } else {
                    String firstName = returnBundle.getString("first_name");
                    String lastName = returnBundle.getString("last_name");
                    String phone = returnBundle.getString("phone");

                    boolean add = returnBundle.getBoolean("add");
                    if (add) {
                        doAdd(firstName, lastName, phone);
                    } else {
                        int id = returnBundle.getInt("id");
                        doUpdate(firstName, lastName, phone, id);
                    }
                }
            }
        }
    }

    /**
     * Has the same preconditions as addNewSMSUser, but fills the editor with the participant's ID,
     * names and author, where the author serves as the phone number.
     */
    private void doEditRow(Participant participant) {

        UserProfile profile = model.getOtherProfileLiveData().getValue();
        if (profile == null) {
            return;
        }
        if (!profile.isClient()) {
            return;
        }
        String[] clientNumbers = model.getClientPhoneNumbers().getValue();
        if (clientNumbers == null) {
            return;
        }

        Bundle extras = new Bundle();

        Intent myIntent = new Intent(this, ChatSMSParticipantActivity.class);
        extras.putBoolean("add", false);
        extras.putInt("id", participant.getId());
        extras.putString("first_name", participant.getFirstName());
        extras.putString("last_name", participant.getLastName());
        extras.putString("phone", participant.getAuthor());
        extras.putString("client_first_name", profile.getFirstName());
        extras.putString("client_last_name", profile.getLastName());
        extras.putStringArray("client_numbers", clientNumbers);
        myIntent.putExtras(extras);

        startActivityForResult(myIntent, Constants.REQUEST_CHAT_SMS_UPDATE);
    }


    private void doDeleteByID(int id) {
        model.deleteParticipantByID(id);
    }

    private void doAdd(String firstName, String lastName, String phoneNumber) {
        model.addParticipant(firstName, lastName, phoneNumber);
    }

    /**
     * The model takes the ID first, the reverse of this method's argument order.
     */
    private void doUpdate(String firstName, String lastName, String phoneNumber, int id) {
        model.updateParticipantByID(id, firstName, lastName, phoneNumber);
    }

    /**
     * The client-side contact is tried first; with neither contact created, the tap does nothing.
     */
    private void doPhoneCall() {
        if (clientContact != null) {
            clientContact.startPhoneCall();
        } else if (hostContact != null) {
            hostContact.startPhoneCall();
        }
    }

    /**
     * Follows the same order as doPhoneCall, falling back to the host-side contact and doing
     * nothing when neither exists.
     */
    private void doVideoCall() {
        if (clientContact != null) {
            clientContact.startVideoCall();
        } else if (hostContact != null) {
            hostContact.startVideoCall();
        }
    }
}
