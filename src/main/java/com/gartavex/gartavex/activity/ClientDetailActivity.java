/*
 * Shows one client's work order: name, avatar, contact buttons, hours used against allocated
 * hours, a note preview, the next booking and an unread chat badge. It also opens the screens for
 * chat, bookings, notes, forms and the client view. The work order ID from the launching intent
 * goes to a ClientDetailViewModel, whose LiveData streams each feed one update method that redraws
 * its part of the screen. The ClientContact helper collects the client profile, host profile and
 * work order as they arrive, and the phone, email and video buttons act through it. A broadcast
 * receiver and a returned notes edit both make the view model load again, so the screen refreshes
 * while it stays open.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ClientDetailViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.data.Booking;
import com.gartavex.gartavex.data.User;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.forms.Forms;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.ClientContact;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.FormListCache;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.buttons.RoundImageButton;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.text.ChatBubbleTextView;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.ActivityRowView;
import com.gartavex.gartavex.view.widgets.SettingRowView;
import com.segment.analytics.Properties;

import java.util.List;

public class ClientDetailActivity extends BaseNetworkActivity {
    private SubmitButton seeAll;
    /**
     * Read from the launching intent's extras in onCreate; it is the key for every load, refresh
     * and launched screen.
     */
    private int workOrderID;
    private ClientDetailViewModel model;
    private LabelView nameSubtitle;
    private BorderedImageView avatarImageView;
    private RoundImageButton phoneButton;
    private RoundImageButton emailButton;
    private RoundImageButton chatButton;
    private RoundImageButton videoButton;
    private SettingRowView hoursUsedRow;
    private SettingRowView notesRow;
    private SettingRowView clientViewRow;
    private SettingRowView formsRow;
    private ActivityRowView activityRow;
    private ChatBubbleTextView chatCount;
    /**
     * Filled step by step by the profile, host profile and work order observers, so its call,
     * email and video actions work only after those have loaded.
     */
    private ClientContact contact;
    private ProgressBar progressBar;
    private String phoneCall;
    private String chatChannelID;
    /**
     * Stops a second tap on the client view row from starting another hosting request while one is
     * still running.
     */
    private boolean isLoadingClientHost;
    /**
     * Registered in onCreate and unregistered in onDestroy, so its life matches this activity's.
     */
    private BroadcastReceiver receiver;

    /// lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientdetail);

        // workorder

        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, so a caller that leaves out
        // "workOrderID" gets work order 0.
        this.workOrderID = bundle.getInt("workOrderID");

        // contact

        this.contact = new ClientContact(this);

        // close

        DrawableButton closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // name / avatar

        this.nameSubtitle = findViewById(R.id.nameSubtitle);
        this.avatarImageView = findViewById(R.id.avatarImageView);

        // chat / phone / video buttons

        this.chatButton = findViewById(R.id.chatButton);
        this.phoneButton = findViewById(R.id.phoneButton);
        this.videoButton = findViewById(R.id.videoButton);
        this.emailButton = findViewById(R.id.mailButton);

        // hours used, notes, client view, forms

        this.hoursUsedRow = findViewById(R.id.hoursUsedRow);
        this.notesRow = findViewById(R.id.notesRow);
        this.clientViewRow = findViewById(R.id.clientViewRow);
        this.formsRow = findViewById(R.id.formsRow);

        // activity

        this.activityRow = findViewById(R.id.summaryRow);
        this.chatCount = findViewById(R.id.chatCount);
        // Starts hidden; updateUnreadCount shows it only once there is a positive unread count.
        this.chatCount.setVisibility(View.GONE);

        // progress / seeall

        this.progressBar = findViewById(R.id.progressBar);
        this.seeAll = findViewById(R.id.seeAll);
        this.seeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Show Bookings");
                doSeeAllBookings();
            }
        });

        // controls

        this.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Open Chat With Client");
                Intent intent = new Intent(ClientDetailActivity.this, ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("workOrderID", workOrderID);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        this.emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Send Email to Client");
                contact.startEMail();
            }
        });

        this.videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Open Video Call With Client");
               contact.startVideoCall();
            }
        });

        this.phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not tracked here, unlike the other buttons, because doPhoneCall may only open an
                // action sheet.
                doPhoneCall();
            }
        });

        this.notesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Open Work Order Notes");
                openNotes();
            }
        });

        this.clientViewRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Show Client Map");
                openClientView();
            }
        });

        this.formsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Show Forms");
                openForms();
            }
        });

        this.activityRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Show Latest Booking");
                doSeeLatestBooking();
            }
        });

        // model

        this.model = new ViewModelProvider(this).get(ClientDetailViewModel.class);
        // Registers the view model with the base network activity so its failures reach the base
        // class's shared handling.
        addFailureObserver(this.model);

        this.model.getUserProfileViewData().observe(this, new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile userProfile) {
                updateUserProfileData(userProfile);
            }
        });
        // Each stream is observed, and its current value is also applied at once. The update
        // methods ignore null, so an empty stream leaves the layout's defaults in place.
        updateUserProfileData(this.model.getUserProfileViewData().getValue());

        this.model.getWorkOrderViewData().observe(this, new Observer<WorkOrderDetail>() {
            @Override
            public void onChanged(WorkOrderDetail workOrder) {
                updateWorkOrderData(workOrder);
            }
        });
        updateWorkOrderData(this.model.getWorkOrderViewData().getValue());

        this.model.getChatChannelViewData().observe(this, new Observer<IChatChannel>() {
            @Override
            public void onChanged(IChatChannel chatChannel) {
                updateChatChannel(chatChannel);
            }
        });
        updateChatChannel(this.model.getChatChannelViewData().getValue());

        this.model.getNextBookingViewData().observe(this, new Observer<Booking>() {
            @Override
            public void onChanged(Booking booking) {
                updateLatestBooking(booking);
            }
        });
        // Until the view model reports bookings as loaded, this call leaves the activity row
        // showing the loading label.
        updateLatestBooking(this.model.getNextBookingViewData().getValue());

        // start

        this.model.setWorkOrderID(this.workOrderID);

        this.model.getHostProfileViewData().observe(this, new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile clientProfile) {
                // The host profile goes only to the contact helper; nothing on screen shows it.
                contact.setHostProfile(clientProfile);
            }
        });
        contact.setHostProfile(this.model.getHostProfileViewData().getValue());

        // receiver to refresh the page

        this.receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sends the same ID again, which is how a REFRESHBOOKINGS broadcast makes this
                // screen reload.
                model.setWorkOrderID(workOrderID);
            }
        };

        IntentFilter filter = new IntentFilter(Constants.REFRESHBOOKINGS);
        registerReceiverInternal(this.receiver, filter);

        // start as not visible and maintain only if we have forms

        this.formsRow.setVisibility(View.GONE);
        this.clientViewRow.setDrawBottomMargin(false);

        FormListCache.shared.forms(workOrderID, new Callback<Forms>() {
            @Override
            public void success(Forms forms) {
                // An empty list or a failed load leaves the row hidden. There is nothing to open,
                // and the client view row keeps no bottom margin.
                if (forms.getForms().size() > 0) {
                    formsRow.setVisibility(View.VISIBLE);
                    clientViewRow.setDrawBottomMargin(true);
                }
            }

            @Override
            public void failure(NetworkError error) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /// analytics

    @Override
    public void analyticsTrack(String id) {
        // Adds the client and work order IDs when the work order has loaded. Events fired before
        // that are sent with empty properties.
        Properties properties = new Properties();
        WorkOrderDetail workOrder = this.model.getWorkOrderViewData().getValue();
        if (workOrder != null) {
            User user = workOrder.getClient();
            if (user != null) {
                properties.put("client_id", user.getId());
            }
            properties.put("workorder_id", workOrder.getId());
        }
        // Passes to the two-argument overload, so every event on this screen carries the same
        // context.
        analyticsTrack(id, properties);
    }

    /// fill

    private void updateUserProfileData(UserProfile profile) {
        if (profile == null) {
            return;
        }

        // Given to the contact helper first, so the email and call actions use the newest client
        // profile.
        this.contact.setClientProfile(profile);

        // The first profile that arrives ends the loading state; later updates hide it again
        // without effect.
        this.progressBar.setVisibility(View.GONE);

        this.nameSubtitle.setText(profile.getName());
        this.avatarImageView.loadUrlImage(profile.getAvatar());

        // The call button shows only when there is at least one phone number. A null list and an
        // empty list both hide it.
        List<?> array = profile.getPhoneNumberArray();
        if (array == null || array.size() == 0) {
            this.phoneButton.setVisibility(View.GONE);
        } else {
            this.phoneButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateUnreadCount(Integer unread) {
        // Null, zero and negative counts hide the badge. A count of 3 shows it with the text "3".
        if (unread == null || unread <= 0) {
            chatCount.setVisibility(View.GONE);
        } else {
            chatCount.setVisibility(View.VISIBLE);
            chatCount.setText(Integer.toString(unread));
        }
    }

    private void updateChatChannel(IChatChannel channel) {
        if (channel == null) {
            return;
        }

        // Each new channel adds another observer on its unread count. Observers are tied to this
        // activity's lifecycle and are removed when it is destroyed.
        channel.getUnreadCount().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer unread) {
                updateUnreadCount(unread);
            }
        });

        this.updateUnreadCount(channel.getUnreadCount().getValue());
    }

    private void updateWorkOrderData(WorkOrderDetail workOrder) {
        if (workOrder == null) {
            return;
        }

        this.contact.setWorkOrder(workOrder);
        // Held in a field as well as passed to the contact helper.
        this.chatChannelID = workOrder.getChannelUID();

        // Both values print with one decimal in the default locale, so 2.5 hours used of 10
        // allocated reads "2.5 of 10.0".
        String hoursText = String.format("%.1f of %.1f", workOrder.getHoursUsed(), workOrder.getAllocatedHours());
        this.hoursUsedRow.setLabelValue(hoursText);

        String note = workOrder.getNote();
        // Without a note the row keeps its layout visibility and shows an empty value.
        if (note == null) {
            this.notesRow.setLabelValue("");
            this.hoursUsedRow.setDrawBottomMargin(true);
        }
        else {
            this.notesRow.setVisibility(View.VISIBLE);

            // The preview is one line: trimmed, with newlines replaced by spaces, then cut at 50
            // characters plus "...". A 60-character note becomes 53 characters.
            String fixedLength = note.trim().replace('\n', ' ');
            if (fixedLength.length() > 50) {
                fixedLength = fixedLength.substring(0, 50) + "...";
            }

            this.notesRow.setLabelValue(fixedLength);
            // Both branches turn the hours row margin on, so it no longer depends on whether a
            // note exists.
            this.hoursUsedRow.setDrawBottomMargin(true);
        }
    }

    private void updateLatestBooking(Booking booking) {
        Boolean hasDataLoaded = this.model.getHasBookingViewData().getValue();
        // Before bookings have loaded the row says loading. Once loaded, a null booking means
        // there is no future booking, and the row shows no arrow because a tap has nothing to
        // open.
        if (hasDataLoaded) {
            if (booking == null) {
                this.activityRow.setAccessory(ActivityRowView.Accessory.NONE);
                this.activityRow.setLabelText(getResources().getString(R.string.label_no_future_bookings));
                this.activityRow.setLabelValue(null);
            }
            else {
                this.activityRow.setAccessory(ActivityRowView.Accessory.ARROW);
                this.activityRow.setLabelText(booking.getTitle());
                this.activityRow.setLabelValue(
                        DateFormatter.shared.formatNextDateTime(booking.getStartDate())
                );
            }
        } else {
            this.activityRow.setLabelText(getResources().getString(R.string.label_loading));
            this.activityRow.setLabelValue(null);
            this.activityRow.setAccessory(ActivityRowView.Accessory.NONE);
        }
    }

    /// events

    private void doPhoneCall() {
        // When hasRPN is true the call starts at once. Otherwise an action sheet offers to call,
        // to copy the number, or to cancel.
        if (this.contact.hasRPN()) {
            this.contact.startPhoneCall();
            return;
        }

        ActionSheetBuilder builder = new ActionSheetBuilder(this);

        builder.addButton(R.string.action_sheet_call_number, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                contact.startPhoneCall();
            }
        });
        builder.addButton(R.string.action_sheet_copy_number, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                contact.copyClientPhoneNumber();
            }
        });
        // A null listener makes cancel just close the sheet.
        builder.setCancelButton(R.string.button_cancel, null);

        builder.show();
    }

    private void doSeeAllBookings() {
        // Does nothing until both the client profile and the work order have loaded. The booking
        // list needs the client's name and ID together with the work order ID.
        UserProfile user = this.model.getUserProfileViewData().getValue();
        if (user == null) {
            return;
        }

        WorkOrderDetail workOrder = this.model.getWorkOrderViewData().getValue();
        if (workOrder == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("name", user.getName());
        bundle.putString("id", user.getId());
        bundle.putInt("workOrderID", workOrder.getId());
        // Tells the booking list what to do with the booking the user picks.
        bundle.putString("next", "edit");

        Intent intent = new Intent(ClientDetailActivity.this, SelectBookingActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void doSeeLatestBooking() {
        // Does nothing when no next booking exists, matching the activity row, which shows no
        // arrow in that case.
        Booking booking = this.model.getNextBookingViewData().getValue();
        if (booking == null) {
            return;
        }

        WorkOrderDetail workOrder = this.model.getWorkOrderViewData().getValue();
        if (workOrder == null) {
            return;
        }

        // service of the booking
        Bundle bundle = new Bundle();
        // Opens the date picker as the provider editing this booking, not as the client.
        bundle.putBoolean("asClient", false);
        bundle.putInt("workOrder", workOrder.getId());
        bundle.putInt("serviceID", booking.getServiceID());
        bundle.putString("serviceName", booking.getServiceName());
        bundle.putString("serviceDescription", booking.getDescription());

        // fill booking with current selection
        bundle.putInt("bookingID", booking.getId());
        // The same start date is passed in two forms: the day count from GregorianDate and the
        // exact time in epoch milliseconds.
        bundle.putInt("selDate", new GregorianDate(booking.getStartDate()).count);
        bundle.putLong("selTime", booking.getStartDate().getTime());

        // editing mode
        bundle.putBoolean("editing", true);

        Intent intent = new Intent(ClientDetailActivity.this, BookingDatePickerActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    private void openNotes() {
        // Needs the client's name for the notes screen header and the work order's current note
        // text to edit.
        UserProfile user = this.model.getUserProfileViewData().getValue();
        if (user == null) {
            return;
        }

        WorkOrderDetail workOrder = this.model.getWorkOrderViewData().getValue();
        if (workOrder == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("username", user.getName());
        bundle.putString("note", workOrder.getNote());
        bundle.putInt("workOrder", workOrder.getId());

        Intent i = new Intent(ClientDetailActivity.this, NotesActivity.class);
        i.putExtras(bundle);
        // Started for a result so onActivityResult can reload the work order after a saved edit
        // and update the note preview.
        startActivityForResult(i, Constants.REQUEST_UPDATENOTES);
    }

    private void openClientView() {
        WorkOrderDetail workOrder = this.model.getWorkOrderViewData().getValue();
        if (workOrder == null) {
            return;
        }

        // Ignores taps while a request is in flight. The flag is cleared when the success callback
        // runs, whatever its result.
        if (this.isLoadingClientHost) {
            return;
        }
        this.isLoadingClientHost = true;

        ProfileStore.shared.setHosted(workOrder.getClient().getId(), workOrderID, new Finish<Boolean>() {
            @Override
            public void success(Boolean result) {
                isLoadingClientHost = false;
                // A false result leaves the user on this screen. The client view opens only after
                // hosting is set for this client and work order.
                if (!result) {
                    return;
                }

                Intent intent = new Intent(ClientDetailActivity.this, HostClientMainActivity.class);
                startActivity(intent);
            }
        });
    }

    private void openForms() {
        // Waits for the profile and work order to load, although the work order itself is not
        // passed on. The forms list gets this activity's stored ID.
        UserProfile user = this.model.getUserProfileViewData().getValue();
        if (user == null) {
            return;
        }

        WorkOrderDetail workOrder = this.model.getWorkOrderViewData().getValue();
        if (workOrder == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("workOrderID", this.workOrderID);
        bundle.putString("name", user.getName());

        Intent intent = new Intent(ClientDetailActivity.this, FormListActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /// delegate

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1012: notes were edited
        if (requestCode == Constants.REQUEST_UPDATENOTES && resultCode == Activity.RESULT_OK) {
            // Loads the work order again, and its observer then redraws the note preview and the
            // hours row.
            this.model.runNetworkRequest();
        }
        // The base class still receives every result, including the ones handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
