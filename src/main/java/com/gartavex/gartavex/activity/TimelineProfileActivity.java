/*
 * Shows and edits a client's move profile: preferred name, mobile phone, origin and destination
 * city, move type, three dates, the permanent housing address, and counts of adults, children,
 * dogs and cats. Data arrives from TimelineProfileViewModel LiveData, and each observer copies it
 * into the rows. Each row tap opens another activity for a result, and onActivityResult writes the
 * returned value back into the rows, the date fields or the view model. On back, the activity
 * first PATCHes the user's preferred name if it changed, then PATCHes the client journey from the
 * current row, date and counter values. After that it broadcasts a timeline refresh and finishes.
 * The inBack flag and the three date fields are state shared by these steps.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.TimelineProfileViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.data.ClientJourney;
import com.gartavex.gartavex.data.PhoneNumber;
import com.gartavex.gartavex.data.User;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.address.Address;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.LifecycleAwareTimer;
import com.gartavex.gartavex.utils.ViewRect;
import com.gartavex.gartavex.view.layouts.Scroller;
import com.gartavex.gartavex.view.phonenumber.PhoneFormatUtils;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.CounterButton;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single work order, whose ID arrives in the launching intent; it saves its edits
 * only when the user presses back.
 */
public class TimelineProfileActivity extends BaseNetworkActivity {
    /**
     * Not read anywhere in the code shown here.
     */
    private static final int NUM_LABELS = 6;

    private LabelView destinationLabel;
    private EditText preferredNameField;

    private SettingRowView phoneNumberRow;
    private SettingRowView dependentsRow;
    private SettingRowView originCityRow;
    private SettingRowView destinationCityRow;
    private SettingRowView moveTypeRow;
    private SettingRowView workStartDateRow;
    private SettingRowView destinationDateRow;
    private SettingRowView permHousingDateRow;
    private SettingRowView permHousingAddressRow;
    private SettingRowView adultsRow;
    private SettingRowView childrenRow;
    private CounterButton adultsField;
    private CounterButton childrenField;
    private SettingRowView dogsRow;
    private SettingRowView catsRow;
    private CounterButton dogsField;
    private CounterButton catsField;
    /**
     * The date fields are the working copies of the three dates. setClientJourney seeds them and
     * onActivityResult replaces them, loadDates renders them, and saveData sends them; null means
     * the date is unknown.
     */
    private GregorianDate workStartDate;
    private GregorianDate destinationDate;
    private GregorianDate permanentHousingDate;

    private ViewGroup linearLayout;
    private Scroller scrollView;
    private ViewGroup topPanel;

    private View progressBarContainer;

    private TimelineProfileViewModel model;
    /**
     * Set while a save started by back is running, so repeated back presses do not send duplicate
     * requests; each failure callback clears it so the user can retry.
     */
    private boolean inBack;
    /**
     * Row chosen from the launch extras for onResume to scroll to; it is cleared after one scroll
     * so later resumes do not jump again.
     */
    private SettingRowView selectField = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timelineprofile);

        /* Watch for keyboard changes to layout */
        View root = findViewById(R.id.root);
        // Runs on every global layout pass, so the top panel is hidden or shown again each time
        // the keyboard changes the layout.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                changeKeyboardLayout();
            }
        });

        destinationLabel = findViewById(R.id.destinationLabel);

        linearLayout = findViewById(R.id.scrollComponents);
        scrollView = findViewById(R.id.scrollView);
        topPanel = findViewById(R.id.topPanel);
        progressBarContainer = findViewById(R.id.progressBarContainer);

        preferredNameField = findViewById(R.id.preferredNameField);

        phoneNumberRow = findViewById(R.id.phoneNumberRow);
        dependentsRow = findViewById(R.id.dependentsRow);
        originCityRow = findViewById(R.id.originCityRow);
        destinationCityRow = findViewById(R.id.destinationCityRow);
        moveTypeRow = findViewById(R.id.moveTypeRow);
        workStartDateRow = findViewById(R.id.workStartDateRow);
        destinationDateRow = findViewById(R.id.destinationDateRow);
        permHousingDateRow = findViewById(R.id.permHousingDateRow);

        adultsRow = findViewById(R.id.adultsRow);
        childrenRow = findViewById(R.id.childrenRow);
        adultsField = findViewById(R.id.adultCount);
        childrenField = findViewById(R.id.childCount);

        dogsRow = findViewById(R.id.dogsRow);
        catsRow = findViewById(R.id.catsRow);
        dogsField = findViewById(R.id.dogCount);
        catsField = findViewById(R.id.catCount);
        permHousingAddressRow = findViewById(R.id.permHousingAddressRow);

        // Upper limits for the counters; the values loaded later through setValue are subject to
        // whatever CounterButton does with them.
        adultsField.setMaxValue(10);
        childrenField.setMaxValue(20);
        dogsField.setMaxValue(20);
        catsField.setMaxValue(20);

        phoneNumberRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPhoneNumber();
            }
        });
        originCityRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editOriginCityField();
            }
        });
        destinationDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDestinationField();
            }
        });
        workStartDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editStartField();
            }
        });
        permHousingDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPermanentHousingField();
            }
        });

        permHousingAddressRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPersonalAddressField();
            }
        });

        dependentsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDependents();
            }
        });

        // A counter reporting to its listener clears the highlight ring on its row, so a row
        // picked through the launch extras stops looking selected once the user touches it.
        adultsField.addListener((button) -> {
            adultsRow.setShowSelectionRing(false);
        });
        childrenField.addListener((button) -> {
            childrenRow.setShowSelectionRing(false);
        });
        dogsField.addListener((button) -> {
            dogsRow.setShowSelectionRing(false);
        });
        catsField.addListener((button) -> {
            catsRow.setShowSelectionRing(false);
        });

        /* Setup view model and observers */
        model = new ViewModelProvider(this).get(TimelineProfileViewModel.class);
        // Network failures in the view model are routed to the base activity's failure handling.
        addFailureObserver(model);

        // Each observer is registered and then also called with the current value, so the views
        // fill right away from data the view model already holds; each setter ignores null, so
        // nothing is drawn before data arrives.
        model.getWorkOrderData().observe(this, new Observer<WorkOrderDetail>() {
            @Override
            public void onChanged(WorkOrderDetail detail) {
                setWorkOrderDetail(detail);
            }
        });
        setWorkOrderDetail(model.getWorkOrderData().getValue());

        model.getClientJourneyData().observe(this, new Observer<ClientJourney>() {
            @Override
            public void onChanged(ClientJourney journey) {
                setClientJourney(journey);
            }
        });
        setClientJourney(model.getClientJourneyData().getValue());

        model.getUserProfileData().observe(this, new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile profile) {
                setUserProfileData(profile);
            }
        });
        setUserProfileData(model.getUserProfileData().getValue());

        model.getIsLoading().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                if (isLoading) {
                    progressBarContainer.setVisibility(View.VISIBLE);
                } else {
                    progressBarContainer.setVisibility(View.GONE);
                }
            }
        });
        // Matches the progress overlay to the current loading state before the first change is
        // observed.
        progressBarContainer.setVisibility(model.getIsLoading().getValue() ? View.VISIBLE : View.GONE);

        /* Setup data */
        Bundle extras = getIntent().getExtras();
        // The extras must be present, because the work order ID is read without a null check;
        // setting it on the model presumably starts the loads that the observers above receive.
        int workOrderID = extras.getInt("workOrderID");
        model.setWorkOrderID(workOrderID);

        String field = extras.getString("field");
        String differentiator = extras.getString("differentiator");
        // "field" and the optional "differentiator" name one row to highlight and scroll to.
        setSelectedField(field, differentiator);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scroll is put off through the lifecycle-aware timer, presumably so the row has been
        // laid out and its position inside the scroll view can be measured; if getChildPosition
        // returns null, no scroll happens.
        if (selectField != null) {
            LifecycleAwareTimer.shared.schedule(this, 250, () -> {
                ScrollView view = findViewById(R.id.scrollView);
                Point pos = ViewRect.getChildPosition(selectField, view);
                if (pos != null) {
                    view.smoothScrollTo(0, pos.y);
                }
                selectField = null;
            });
        }
    }

    /**
     * Maps a server-side field key to its row. Unknown keys and a null field highlight nothing.
     * "phone_number" only matches when the differentiator is "client.phone_number.mobile"; the
     * string literal comes first, so a null differentiator gives false rather than a call on null.
     */
    private void setSelectedField(String field, String differentiator) {
        if (field == null) {
            return;
        }
        SettingRowView row = null;

        if (field.contentEquals("phone_number")) {
            if ("client.phone_number.mobile".contentEquals(differentiator)) {
                row = phoneNumberRow;
            }
        } else if (field.contentEquals("permanent_housing_date")) {
            row = permHousingDateRow;
        } else if (field.contentEquals("full_addresss")) {
            row = permHousingAddressRow;
        } else if (field.contentEquals("total_adults")) {
            row = adultsRow;
        } else if (field.contentEquals("total_children")) {
            row = childrenRow;
        } else if (field.contentEquals("client_from_location")) {
            row = originCityRow;
        } else if (field.contentEquals("destination_date")) {
            row = destinationDateRow;
        } else if (field.contentEquals("start_date")) {
            row = workStartDateRow;
        } else if (field.contentEquals("total_dogs")) {
            row = dogsRow;
        } else if (field.contentEquals("total_cats")) {
            row = catsRow;
        }

        // The ring marks the row now, and selectField keeps it for onResume to scroll to.
        if (row != null) {
            row.setShowSelectionRing(true);
            selectField = row;
        }
    }

    /**
     * Only the first phone number in the profile is shown, formatted through formatE164; a null or
     * empty list leaves the row blank.
     */
    private void setUserProfileData(UserProfile profile) {
        if (profile == null) {
            return;
        }

        String phoneLabel = "";
        ArrayList<PhoneNumber> numbers = profile.getPhoneNumberArray();
        if (numbers != null && numbers.size() >= 1) {
            phoneLabel = PhoneFormatUtils.formatE164(numbers.get(0).getPhoneNumber());
        }
        phoneNumberRow.setLabelValue(phoneLabel);
    }

    /**
     * Opens the number editor with the first stored number, or an empty string when the list is
     * empty. The result comes back in onActivityResult under REQUEST_EDITPHONENUMBER. Nothing
     * opens until the profile has loaded.
     */
    private void editPhoneNumber() {
        UserProfile profile = model.getUserProfileData().getValue();
        if (profile == null) {
            return;
        }

        Bundle extras = new Bundle();
        ArrayList<PhoneNumber> numbers = profile.getPhoneNumberArray();
        if (numbers.size() == 0) {
            extras.putString("phone", "");
        } else {
            extras.putString("phone", numbers.get(0).getPhoneNumber());
        }

        Intent intent = new Intent(this, EditNumberActivity.class);
        intent.putExtras(extras);
        this.startActivityForResult(intent, Constants.REQUEST_EDITPHONENUMBER);
    }

    private void openDependents() {
        Intent intent = new Intent(this, DependentsActivity.class);
        startActivity(intent);
    }

    /**
     * The city search is seeded with the row's current text as its query; the chosen name and
     * place ID come back under REQUEST_FINDCITY.
     */
    private void editOriginCityField() {
        String origin = originCityRow.getLabelValue();
        Bundle bundle = new Bundle();
        bundle.putString("title", "Origin City");
        bundle.putString("query", origin);

        Intent intent = new Intent(this, CitySearchActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, Constants.REQUEST_FINDCITY);
    }

    private void editPersonalAddress(String address) {
        Bundle bundle = new Bundle();
        bundle.putString("query", address);

        Intent intent = new Intent(this, AddressSearchActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, Constants.REQUEST_FINDADDRESS);
    }

    private void deletePersonalAddress() {
        model.deletePersonalAddress();
    }

    /**
     * With no address on the row, the search opens directly. Otherwise an action sheet offers
     * Delete, which asks the view model to remove the address, or Update, which opens the search
     * seeded with the current address.
     */
    private void editPersonalAddressField() {
        String address = permHousingAddressRow.getLabelValue();
        if (address == null || address.isEmpty()) {
            editPersonalAddress(address);
            return;
        }

        ActionSheetBuilder builder = new ActionSheetBuilder(this);
        builder.addDestructiveButton(R.string.button_delete, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                deletePersonalAddress();
            }
        });
        builder.addButton(R.string.button_update, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                editPersonalAddress(address);
            }
        });
        builder.setCancelButton(R.string.button_cancel, null);
        builder.show();
    }

    /**
     * The three date editors differ only in their title, formID and current date. formID 2 is the
     * permanent housing date, 1 the destination date and 3 the work start date. onActivityResult
     * uses the formID to decide which field gets the picked date. The "date" extra is left out
     * when the field is null, so the picker starts with no date.
     */
    private void editPermanentHousingField() {
        if (model.getClientJourneyData().getValue() == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", "Permanent Housing Date");
        bundle.putInt("formID", 2);
        if (permanentHousingDate != null) {
            bundle.putInt("date", permanentHousingDate.count);
        }

        Intent intent = new Intent(this, DateUnknownPickerActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, Constants.REQUEST_FORMDATE);
    }

    /**
     * Does nothing until the client journey has loaded, like the other date editors.
     */
    private void editDestinationField() {
        if (model.getClientJourneyData().getValue() == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", "Destination Date");
        bundle.putInt("formID", 1);
        if (destinationDate != null) {
            bundle.putInt("date", destinationDate.count);
        }

        Intent intent = new Intent(this, DateUnknownPickerActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, Constants.REQUEST_FORMDATE);
    }

    private void editStartField() {
        if (model.getClientJourneyData().getValue() == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", "Work Start Date");
        bundle.putInt("formID", 3);
        if (workStartDate != null) {
            bundle.putInt("date", workStartDate.count);
        }

        Intent intent = new Intent(this, DateUnknownPickerActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, Constants.REQUEST_FORMDATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Phone result: the row shows the formatted number, or blank when the editor returned no
        // "phone" extra, and the model is asked to save it as the "Mobile" number right away
        // rather than on back.
        if (requestCode == Constants.REQUEST_EDITPHONENUMBER) {
            if (resultCode == Activity.RESULT_OK) {
                String phoneNumber = data.getExtras().getString("phone");
                if (phoneNumber == null) {
                    phoneNumberRow.setLabelValue("");
                } else {
                    phoneNumberRow.setLabelValue(PhoneFormatUtils.formatE164(phoneNumber));
                }
                phoneNumberRow.setShowSelectionRing(false);
                model.updatePhoneNumber("Mobile", phoneNumber);
            }
        } else if (requestCode == Constants.REQUEST_FORMDATE) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                // A returned date of 0 means "unknown" and becomes null. Otherwise the int goes to
                // GregorianDate, the same form read from the count field when the picker was
                // opened. Any formID other than 1 or 2 falls to the work start date, so formID 3
                // sets workStartDate. loadDates then redraws all three date rows.
                int formID = extras.getInt("formID");
                int date = extras.getInt("date");
                GregorianDate newDate;
                if (date == 0) {
                    newDate = null;
                } else {
                    newDate = new GregorianDate(date);
                }

                if (formID == 1) {
                    destinationDate = newDate;
                    destinationDateRow.setShowSelectionRing(false);
                } else if (formID == 2) {
                    permanentHousingDate = newDate;
                    permHousingDateRow.setShowSelectionRing(false);
                } else {
                    workStartDate = newDate;
                    workStartDateRow.setShowSelectionRing(false);
                }
                loadDates();
            }
        } else if (requestCode == Constants.REQUEST_FINDCITY) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                // The city name goes only into the row label, which saveData later sends as
                // client_from_location; the place ID goes to the model right away.
                originCityRow.setLabelValue(extras.getString("name", ""));
                model.setOriginCityPlaceID(extras.getString("placeID"));
                originCityRow.setShowSelectionRing(false);
            }
        } else if (requestCode == Constants.REQUEST_FINDADDRESS) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                // Address results default to empty strings when the extras are missing. The model
                // is updated right away, not on back.
                String name = extras.getString("name", "");
                String placeID = extras.getString("place_id", "");
                permHousingAddressRow.setLabelValue(name);
                model.setPersonalAddress(name, placeID);
                permHousingAddressRow.setShowSelectionRing(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the input method window height through reflection on
     * InputMethodManager.getInputMethodWindowVisibleHeight; a height above zero counts as visible.
     * Any failure, such as the method not existing, is caught and reported as not visible, so the
     * top panel stays shown.
     */
    private boolean isSystemKeyboardVisible() {
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            Method m = InputMethodManager.class.getMethod("getInputMethodWindowVisibleHeight");
            Integer res = (Integer) m.invoke(imm);
            if (res > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hides the top panel while the keyboard is up, presumably to leave more room for the
     * scrolling rows.
     */
    private void changeKeyboardLayout() {
        if (isSystemKeyboardVisible()) {
            topPanel.setVisibility(View.GONE);
        } else {
            topPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the first address whose type equals "permanent-house", ignoring case; if there is
     * none, the address row is cleared to an empty string.
     */
    private void setWorkOrderDetail(WorkOrderDetail data) {
        if (data == null) {
            return;
        }

        destinationLabel.setText(data.getClientDestination());

        String permanentAddy = "";
        Address[] addresses = data.getAddresses();
        for (Address address : addresses) {
            if (address.type.equalsIgnoreCase("permanent-house")) {
                permanentAddy = address.fullAddress;
                break;
            }
        }
        permHousingAddressRow.setLabelValue(permanentAddy);
    }

    /**
     * Fills the name field, cities, move type, dates and counters from the journey. A missing
     * preferred name shows as empty text; a missing client leaves the name field unchanged.
     */
    private void setClientJourney(ClientJourney data) {
        if (data == null) {
            return;
        }

        User client = data.getClient();
        if (client != null) {
            String name = client.getPreferredName();
            if (name == null) {
                name = "";
            }
            preferredNameField.setText(name);
        }
        originCityRow.setLabelValue(data.getOriginCity());
        destinationCityRow.setLabelValue(data.getDestinationCity());

        moveTypeRow.setLabelValue(data.getMoveType());

        /* Dates */
        workStartDate = data.getStartDate();
        destinationDate = data.getDestinationDate();
        permanentHousingDate = data.getPermanentHousingDate();
        loadDates();

        adultsField.setValue(data.getAdults());
        childrenField.setValue(data.getChildren());
        dogsField.setValue(data.getDogs());
        catsField.setValue(data.getCats());
    }

    /**
     * Each null date shows the "unknown date" string resource; any other date shows in
     * DateFormatter's medium format.
     */
    private void loadDates() {
        String unknownDateLabel = getResources().getString(R.string.label_unknown_date);

        if (destinationDate == null) {
            destinationDateRow.setLabelValue(unknownDateLabel);
        } else {
            destinationDateRow.setLabelValue(DateFormatter.shared.formatMediumDate(destinationDate));
        }

        if (workStartDate == null) {
            workStartDateRow.setLabelValue(unknownDateLabel);
        } else {
            workStartDateRow.setLabelValue(DateFormatter.shared.formatMediumDate(workStartDate));
        }

        if (permanentHousingDate == null) {
            permHousingDateRow.setLabelValue(unknownDateLabel);
        } else {
            permHousingDateRow.setLabelValue(DateFormatter.shared.formatMediumDate(permanentHousingDate));
        }
    }

    /**
     * Back does not close the screen right away. When the work order is loaded, it starts the save
     * chain, and the activity finishes only after the client journey PATCH succeeds. If the work
     * order never loaded, there is nothing to save and the normal back runs.
     */
    @Override
    public void onBackPressed() {
        if (inBack) {
            return;
        }
        inBack = true;

        WorkOrderDetail data = model.getWorkOrderData().getValue();
        if (data == null) {
            super.onBackPressed();
            return;
        }

        saveUserData(data);
    }

    /**
     * The user PATCH is skipped when there is no client ID or the typed name equals the stored
     * preferred name, and the chain goes straight to saveData. Otherwise users/<id> is patched
     * with preferred_name. On success the profile store is refreshed before the journey is saved;
     * on failure the error is shown and back is re-enabled.
     */
    private void saveUserData(WorkOrderDetail data) {
        String userID = null;
        String oldName = null;
        ClientJourney journey = model.getClientJourneyData().getValue();
        if (journey != null) {
            User user = journey.getClient();
            if (user != null) {
                oldName = user.getPreferredName();
                userID = user.getId();
            }
        }
        String name = preferredNameField.getText().toString();
        if (userID == null || name.equals(oldName)) {
            saveData(data);
            return;
        }

        String path = "users/" + userID;
        JSONObject requestData = new JSONObject();
        try {
            // A JSONException here is ignored, so the PATCH would go out with whatever the object
            // holds.
            requestData.put("preferred_name", name);
        } catch (JSONException ignore) {
        }

        Network.shared.request("PATCH", path, true, requestData, new Network.Callback() {
            @Override
            public void success(int statusCode, Object response) {
                ProfileStore.shared.refreshUserData();
                saveData(data);
            }

            @Override
            public void failure(NetworkError error) {
                inBack = false;
                handleNetworkError(error);
            }
        });
    }

    /**
     * Builds the client journey body from what the screen shows, not from the model: origin city
     * label text, the three dates as ISO dates or JSON null when unknown, and the four counter
     * values.
     */
    private void saveData(WorkOrderDetail data) {
        JSONObject requestData;
        try {
            requestData = new JSONObject();
            requestData.put("work_order_id", data.getId());
            requestData.put("client_from_location", originCityRow.getLabelValue());

            if (destinationDate == null) {
                requestData.put("destination_date", JSONObject.NULL);
            } else {
                requestData.put("destination_date", DateTimeUtils.formatISODate(destinationDate));
            }

            if (permanentHousingDate == null) {
                requestData.put("permanent_housing_date", JSONObject.NULL);
            } else {
                requestData.put("permanent_housing_date", DateTimeUtils.formatISODate(permanentHousingDate));
            }

            if (workStartDate == null) {
                requestData.put("start_date", JSONObject.NULL);
            } else {
                requestData.put("start_date", DateTimeUtils.formatISODate(workStartDate));
            }
        } catch (JSONException error) {
            finish();
            return;
        }

        // A failure while putting the counts is ignored, and the request still goes out without
        // the missing values.
        try {
            requestData.put("total_adults", adultsField.getValue());
            requestData.put("total_children", childrenField.getValue());
            requestData.put("total_dogs", dogsField.getValue());
            requestData.put("total_cats", catsField.getValue());
        } catch (JSONException ignore) {
        }

        inBack = true;

        // PATCH work-orders/<id>/client-journey. On success a REFRESHTIMELINE broadcast, limited
        // to this app's package, tells listeners to reload, and then the activity finishes. On
        // failure back is re-enabled and the error is shown.
        String path = "work-orders/" + data.getId() + "/client-journey";
        Network.shared.request("PATCH", path, true, requestData, new Network.Callback() {
            @Override
            public void success(int statusCode, Object data) {
                Intent intent = new Intent(Constants.REFRESHTIMELINE);
                intent.setPackage(MainApplication.getPackage());
                sendBroadcast(intent);
                finish();
            }

            @Override
            public void failure(NetworkError error) {
                inBack = false;
                handleNetworkError(error);
            }
        });
    }
}
