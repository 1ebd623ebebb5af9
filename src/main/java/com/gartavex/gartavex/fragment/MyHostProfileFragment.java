/*
 * Shows the host's profile: name, avatar, biography, allocated hours, and buttons to chat, video
 * call, phone, email, rate the host or open bookings. An activity-scoped MyHostProfileViewModel
 * supplies host profile, next booking, chat channel and work order data through LiveData. Each
 * observer feeds an update method, and the same methods run once with the current values so cached
 * data shows at once. updateWithHostProfile and updateWorkOrderData also pass their data to a
 * HostContact, which the phone, email and video buttons then use. Chat and video stay hidden until
 * the feature set confirms them, and a REFRESHBOOKINGS broadcast shows the spinner and reloads
 * bookings.
 */
package com.gartavex.gartavex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.MyHostProfileViewModel;
import com.gartavex.gartavex.activity.BaseNetworkActivity;
import com.gartavex.gartavex.activity.BaseTabbedActivity;
import com.gartavex.gartavex.activity.BiographyActivity;
import com.gartavex.gartavex.activity.BookingsActivity;
import com.gartavex.gartavex.activity.RatingsActivity;
import com.gartavex.gartavex.data.Booking;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.HostContact;
import com.gartavex.gartavex.view.buttons.RoundImageButton;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.layouts.ShadowLinearLayout;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;
import com.segment.analytics.Properties;

/**
 * Most contact and rating actions return early unless ProfileStore reports a client profile;
 * opening bookings has no such check.
 */
public class MyHostProfileFragment extends BaseFragment {
    private ProgressBar                         progressBar;
    private LabelView                           nameSubtitle;
    private BorderedImageView                 avatarImage;
    private RoundImageButton                    chatButton, phoneButton, emailButton, videoButton;
    private SettingRowView                      hoursUsedRow, bookingsRow,reviewRow, biographyRow;
    private ShadowLinearLayout box1;

    /**
     * Obtained with ViewModelProvider(getActivity()), so it is shared with other fragments of the
     * same activity and outlives this fragment's view.
     */
    private MyHostProfileViewModel model;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives for the fragment's whole
     * lifetime, not just while its view exists.
     */
    private BroadcastReceiver   receiver;
    /**
     * Built in onCreate, before onCreateView, because the update methods and button handlers call
     * it; the host activity must be a BaseNetworkActivity or the cast throws.
     */
    private HostContact         contact;

    private String              phoneCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // The broadcast can arrive before onCreateView has assigned model, and then it is
                // ignored.
                if (model==null) {
                    return;
                }

                //Start animation on small progress
                progressBar.setVisibility(View.VISIBLE);

                //Load data
                model.refreshBookings();
            }
        };

        //INTENT FILTER
        IntentFilter filter = new IntentFilter(Constants.REFRESHBOOKINGS);
        //RECEIVE
        registerReceiverInternal(receiver, filter);

        //Call
        contact = new HostContact((BaseNetworkActivity)getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate; the Activity is asked to unregister the same
        // receiver instance.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        //View
        view = inflater.inflate(R.layout.fragment_myhostprofile, null);
        nameSubtitle = view.findViewById(R.id.nameSubtitle);
        avatarImage = view.findViewById(R.id.avatarImageView);
        chatButton = view.findViewById(R.id.chatButton);
        phoneButton = view.findViewById(R.id.phoneButton);
        videoButton = view.findViewById(R.id.videoButton);
        emailButton = view.findViewById(R.id.mailButton);
        box1 = view.findViewById(R.id.box1);
        biographyRow = view.findViewById(R.id.biographyRow);
        hoursUsedRow = view.findViewById(R.id.hoursUsedRow);
        bookingsRow = view.findViewById(R.id.bookingsRow);
        reviewRow = view.findViewById(R.id.ratingsRow);
        progressBar = view.findViewById(R.id.progressBar);

        //Hide biography until proven otherwise
        box1.setVisibility(View.GONE);

        //GET VIEWMODEL
        model = new ViewModelProvider(getActivity()).get(MyHostProfileViewModel.class);
        // addFailureObserver passes the model's failures to BaseFragment.
        addFailureObserver(model);

        // Observers are bound to the view lifecycle owner, so they stop when the view is destroyed
        // and never touch views from an earlier onCreateView.
        model.getHostProfileLiveData().observe(getViewLifecycleOwner(), new Observer<UserProfile>() {

            @Override
            public void onChanged(UserProfile i_UserProfile) {
                updateWithHostProfile(i_UserProfile);
            }
        });

        //Initial
        updateWithHostProfile(model.getHostProfileLiveData().getValue());

        model.getNextBookingLiveData().observe(getViewLifecycleOwner(), new Observer<Booking>() {

            @Override
            public void onChanged(Booking i_Booking) {
                populateBooking(i_Booking);
            }
        });

        model.getChatChannelViewData().observe(getViewLifecycleOwner(), new Observer<IChatChannel>() {

            @Override
            public void onChanged(IChatChannel i_IChatClient) {
                updateChatClient(i_IChatClient);
            }
        });

        model.getWorkOrderLiveData().observe(getViewLifecycleOwner(), new Observer<WorkOrderDetail>() {

            @Override
            public void onChanged(WorkOrderDetail i_WorkOrder) {
                updateWorkOrderData(i_WorkOrder);
            }
        });

        //Initial
        updateWorkOrderData(model.getWorkOrderLiveData().getValue());

        //Initial
        updateWithHostProfile(model.getHostProfileLiveData().getValue());
        // These direct calls render what the shared model already holds; each update method
        // returns or does nothing on null.
        populateBooking(model.getNextBookingLiveData().getValue());
        updateChatClient(model.getChatChannelViewData().getValue());

        //CHAT
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be a BaseTabbedActivity for the cast below; the tap
                // switches to its chat tab instead of starting an activity.
                if (ProfileStore.shared.isClient()==false) {
                    return;
                }

                //Analytics
                analyticsTrack("Chat With Host");
                //Load chat tab page
                ((BaseTabbedActivity)getActivity()).loadTabPage(R.id.navigation_chat, 0);
            }
        });

        //MEET
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ProfileStore.shared.isClient()==false) {
                    return;
                }

                //Analytics
                analyticsTrack("Open Video Call With Host");
                //Call
                contact.startVideoCall();
            }
        });

        //BOOKINGS
        bookingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Analytics
                analyticsTrack("Show Bookings");

                // Opening bookings is logged for analytics but, unlike the other actions here, is
                // not limited to clients.
                Intent intent = new Intent(getActivity(), BookingsActivity.class);
                startActivity(intent);
            }
        });

        //Hide chat and video until proven otherwise
        chatButton.setVisibility(View.GONE);
        // Chat and video start hidden and only the features callback below can show them, so they
        // stay hidden when features are missing.
        videoButton.setVisibility(View.GONE);

        //FEATURES
        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {

            @Override
            public void success(WorkOrderPolicy i_WorkOrderPolicy) {

                // A null policy leaves both buttons hidden.
                if (i_WorkOrderPolicy==null) {
                    return;
                }

                //Chat?
                if ((i_WorkOrderPolicy.getFeatureSet() & WorkOrderFeatures.hasHostChat)!= 0) {
                    chatButton.setVisibility(View.VISIBLE);
                }

                //Videocall
                if ((i_WorkOrderPolicy.getFeatureSet() & WorkOrderFeatures.hasVideoCall)!= 0) {
                    videoButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(NetworkError i_NetworkError) {

            }
        });

        //Start call via Intent
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ProfileStore.shared.isClient()==false) {
                    return;
                }
                contact.startPhoneCall();
            }
        });

        //Only show phone button if the device has a phone
        TelephonyManager telephonyManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // getPhoneType returns PHONE_TYPE_NONE on devices without a telephony radio.
        int phoneType = telephonyManager.getPhoneType();
        switch (phoneType)
        {
            // Devices reporting no phone radio hide the phone button. updateWithHostProfile only
            // sets it back to VISIBLE on devices that report a phone radio.
            case (TelephonyManager.PHONE_TYPE_NONE): {
                phoneButton.setVisibility(View.GONE);
                break;
            }
        }

        //MAIL
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ProfileStore.shared.isClient()==false) {
                    return;
                }
                contact.startEMail();
            }
        });

        //REVIEW
        reviewRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ProfileStore.shared.isClient()==false) {
                    return;
                }

                //Analytics
                analyticsTrack("Rate Host");
                doRatings();
            }
        });

        //Load data
        model.runNetworkRequest();

        //View
        return view;
    }

    @Override
    public Properties getScreenProperties() {
        // Before onCreateView assigns model, or before a host profile loads, this returns null;
        // otherwise the properties carry only host_id.
        if (model==null) {
            return null;
        }

        Properties          properties;

        properties = null;
        UserProfile         userProfile;

        userProfile = model.getHostProfileLiveData().getValue();
        if (userProfile!=null) {

            properties = new Properties();
            properties.put("host_id",userProfile.getId());
        }

        return properties;
    }

    private void updateWorkOrderData(WorkOrderDetail i_WorkOrderDetail) {

        if (i_WorkOrderDetail==null) {
            return;
        }

        //CALL
        contact.setWorkOrder(i_WorkOrderDetail);

        // "%.1f" rounds to one decimal in the default locale, so 7.25 gives "7.3" and some locales
        // use a comma as the separator.
        String allocatedHoursString = String.format("%.1f", i_WorkOrderDetail.getAllocatedHours());
        hoursUsedRow.setLabelValue(allocatedHoursString);
    }

    private void populateBooking(Booking i_Booking) {
        bookingsRow.setLabelValue("");
    }

    private void updateWithHostProfile(UserProfile i_UserProfile) {
        String                  label;
        Properties              properties;
        StringBuilder           nameText;

        if (i_UserProfile==null) {
            // Returning on null skips the analytics event and keeps the spinner showing.
            return;
        }

        //CALL
        contact.setHostProfile(i_UserProfile);

        //ANALYTICS
        properties = new Properties();
        properties.put("host_id", i_UserProfile.getId());
        // The screen event fires on every profile update, not just the first, each time with the
        // current host id.
        analyticsShowScreen(properties);

        //Hide progress
        progressBar.setVisibility(View.GONE);

        //Prepend "Meet"
        label = getResources().getString(R.string.label_meet);
        nameText = new StringBuilder();
        // If the label resource is "Meet" and the first name is N, the subtitle reads "Meet N";
        // without a label only the first name is shown.
        if (label!=null) {
            nameText.append(label).append(' ');
        }
        nameText.append(i_UserProfile.getFirstName());
        nameSubtitle.setText(nameText.toString());
        avatarImage.loadUrlImage(i_UserProfile.getAvatar());
        TelephonyManager telephonyManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Shows the phone button again only on devices that have a telephony radio.
        if (telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE) {
            phoneButton.setVisibility(View.VISIBLE);
        }

        String biography;

        biography = i_UserProfile.getBio();

        //Check biography exists
        if (biography==null||biography.length()<=0) {
            // With no biography the row is cleared and its box hidden, and the method returns
            // before any click listener is set.
            biographyRow.setLabelValue("");
            box1.setVisibility(View.GONE);
            return;
        }

        biographyRow.setLabelValue(biography);
        box1.setVisibility(View.VISIBLE);

        // Each profile with a non-empty biography sets a new listener that replaces the old one,
        // so taps use the latest profile.
        biographyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle          extras;

                extras = new Bundle();
                // The biography is read from the captured profile at tap time and passed to
                // BiographyActivity with the host id.
                extras.putString("biography", i_UserProfile.getBio());
                extras.putString("host_id", i_UserProfile.getId());
                Intent intent = new Intent(getActivity(), BiographyActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
    }

    private void doRatings() {

        // Repeats the client check made by the review row's handler, so the method stays guarded
        // on its own.
        if (ProfileStore.shared.isClient()==false) {
            return;
        }
        Intent intent = new Intent(getActivity(), RatingsActivity.class);
        getActivity().startActivity(intent);
    }

    private void updateChatClient(IChatChannel channel) {

    }
}
