/*
 * Provides a phone dial pad: the digit keys build a number in PhoneNumberView, and the call key
 * places the call through a ClientContact. That contact is created only once the view model
 * delivers the user's profile, and the call button stays disabled until then. Choosing a country
 * prefix opens CountryCodeActivity from the host activity, and its result comes back through the
 * shared ActivityResultRegistry. The fragment registers with that registry in onCreateView and
 * unregisters in onDestroy.
 */
package com.gartavex.gartavex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.PhoneKeyboardModel;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.BaseNetworkActivity;
import com.gartavex.gartavex.activity.CountryCodeActivity;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.utils.ActivityResultListener;
import com.gartavex.gartavex.utils.ActivityResultRegistry;
import com.gartavex.gartavex.utils.ClientContact;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.buttons.RoundImageButton;
import com.gartavex.gartavex.view.phonenumber.PhoneNumberView;
import com.gartavex.gartavex.view.widgets.PhoneButton;
import com.segment.analytics.Properties;

public class PhoneKeyboardFragment extends BaseFragment implements ActivityResultListener {
    private View rootView;
    private PhoneButton button1;
    private PhoneButton button2;
    private PhoneButton button3;
    private PhoneButton button4;
    private PhoneButton button5;
    private PhoneButton button6;
    private PhoneButton button7;
    private PhoneButton button8;
    private PhoneButton button9;
    private PhoneButton button0;
    private RoundImageButton buttonCall;
    private DrawableButton buttonDelete;
    private PhoneNumberView phoneNumberView;
    private ClientContact clientContact;
    private PhoneKeyboardModel model;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_phone_keyboard, null);

        button1 = rootView.findViewById(R.id.button1);
        button2 = rootView.findViewById(R.id.button2);
        button3 = rootView.findViewById(R.id.button3);
        button4 = rootView.findViewById(R.id.button4);
        button5 = rootView.findViewById(R.id.button5);
        button6 = rootView.findViewById(R.id.button6);
        button7 = rootView.findViewById(R.id.button7);
        button8 = rootView.findViewById(R.id.button8);
        button9 = rootView.findViewById(R.id.button9);
        button0 = rootView.findViewById(R.id.button0);
        buttonCall = rootView.findViewById(R.id.buttonCall);
        buttonDelete = rootView.findViewById(R.id.buttonDelete);
        phoneNumberView = rootView.findViewById(R.id.phoneNumber);

        button1.setOnClickListener((v) -> { phoneNumberView.appendDigit('1'); });
        button2.setOnClickListener((v) -> { phoneNumberView.appendDigit('2'); });
        button3.setOnClickListener((v) -> { phoneNumberView.appendDigit('3'); });
        button4.setOnClickListener((v) -> { phoneNumberView.appendDigit('4'); });
        button5.setOnClickListener((v) -> { phoneNumberView.appendDigit('5'); });
        button6.setOnClickListener((v) -> { phoneNumberView.appendDigit('6'); });
        button7.setOnClickListener((v) -> { phoneNumberView.appendDigit('7'); });
        button8.setOnClickListener((v) -> { phoneNumberView.appendDigit('8'); });
        button9.setOnClickListener((v) -> { phoneNumberView.appendDigit('9'); });
        button0.setOnClickListener((v) -> { phoneNumberView.appendDigit('0'); });
        buttonDelete.setOnClickListener((v) -> { phoneNumberView.deleteDigit(); });
        // Returning true consumes the long press, so the normal click does not also append a '0'.
        button0.setOnLongClickListener((v) -> {
            phoneNumberView.longPressZero();
            return true;
        });

        buttonCall.setOnClickListener((view) -> { doCall(); });
        phoneNumberView.setCountryCodeResponder(() -> {
            startCountrySelector();
        });

        // Kept disabled until updateProfileData creates clientContact, so doCall is never reached
        // while it is null.
        buttonCall.setEnabled(false);

        model = new ViewModelProvider(this).get(PhoneKeyboardModel.class);
        addFailureObserver(model);

        // Observes later profile updates and also applies the current value at once, in case it
        // was already loaded, before starting the network request.
        model.getProfileData().observe(getViewLifecycleOwner(), profile -> updateProfileData(profile));
        updateProfileData(model.getProfileData().getValue());
        model.runNetworkRequest();

        // Needed because the country selector is started from the activity, so its result reaches
        // the activity rather than this fragment.
        ActivityResultRegistry.shared.register(this);

        return rootView;
    }

    public void onDestroy() {
        super.onDestroy();
        ActivityResultRegistry.shared.unregister(this);
    }

    /**
     * A null profile is ignored. Only the first non-null profile creates the contact and enables
     * calling; later profiles do not replace the host profile.
     */
    private void updateProfileData(UserProfile profile) {
        if (profile == null) {
            return;
        }

        if (clientContact == null) {
            // The cast requires the host activity to be a BaseNetworkActivity.
            clientContact = new ClientContact((BaseNetworkActivity)getActivity());
            clientContact.setHostProfile(profile);
            buttonCall.setEnabled(true);
        }
    }

    private void startCountrySelector() {
        Intent intent = new Intent(this.getActivity(), CountryCodeActivity.class);
        Bundle bundle = new Bundle();
        // The selector is passed an empty phone value.
        bundle.putString("phone", "");
        intent.putExtras(bundle);
        this.getActivity().startActivityForResult(intent, Constants.REQUEST_PHONEPREFIX);
    }

    /**
     * Only an OK result with a "prefix" extra changes the number's country prefix; a cancelled
     * selection leaves it as it was.
     */
    public void activityResult(BaseActivity baseActivity, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            String countryPrefix = bundle.getString("prefix");
            phoneNumberView.setCountryPrefix(countryPrefix);
        }
    }

    /**
     * Claims only the country-prefix request code, so results for other requests are left to other
     * listeners.
     */
    public boolean requestResult(BaseActivity baseActivity, int requestCode) {
        if (requestCode == Constants.REQUEST_PHONEPREFIX) {
            return true;
        }
        return false;
    }

    private void doCall() {
        String number = phoneNumberView.getPhoneNumber();
        // An empty number does nothing: no analytics event is sent and no call is started.
        if (number.length() > 0) {
            Properties properties = new Properties();
            properties.putValue("number", number);
            analyticsTrack("Host Keyboard Call", properties);
            clientContact.startPhoneCallWithNumber(number);
        }
    }
}
