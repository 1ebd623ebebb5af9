/*
 * Lets the user add a new SMS participant or edit or delete an existing one (first name, last
 * name, phone) and hands the outcome back to the calling screen through setResult. The "add" extra
 * picks the mode, and clientNumbers holds the client's own numbers, which get special handling. In
 * add mode, typing one of those numbers locks the name fields and fills them with the client's
 * name. In edit mode, the same match disables Update and shows an error. Every edit to any of the
 * three fields re-runs updateUIState. The country prefix is picked in CountryCodeActivity and
 * applied in onActivityResult.
 */
package com.gartavex.gartavex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.phonenumber.PhoneNumberEditor;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * The result intent carries "add", "id", names and phone on submit, or "delete" and "id" on
 * delete, always with RESULT_OK.
 */
public class ChatSMSParticipantActivity extends BaseNetworkActivity {

    private EditText firstNameField;
    private EditText lastNameField;
    private PhoneNumberEditor phoneField;

    private SubmitButton deleteButton;
    private SubmitButton updateButton;
    private SubmitButton addButton;

    private LabelView title;
    private LabelView subtitle;
    private LabelView errorText;

    /**
     * True when the screen adds a participant, false when it edits one; fixed for the screen's
     * lifetime from the "add" extra.
     */
    private boolean add;
    /**
     * The participant id from the "id" extra, passed back unchanged in both submit and delete
     * results.
     */
    private int ident;

    private String clientFirstName;
    private String clientLastName;
    /**
     * Iterated without a null check here and in updateUIState, so the caller must always supply
     * "client_numbers", even as an empty array.
     */
    private String[] clientNumbers;

    // while the phone number is not unique, we disable the entry of the name and prepopulate the name cells.
    private boolean tempDisabled;
    /**
     * The user's own typed names, saved while add mode has swapped in the client's name, and
     * restored when the number stops matching.
     */
    private String tempFirstName;
    private String tempLastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_sms);

        firstNameField = findViewById(R.id.first_name);
        lastNameField = findViewById(R.id.last_name);
        phoneField = findViewById(R.id.phoneNumber);
        deleteButton = findViewById(R.id.delete_button);
        updateButton = findViewById(R.id.update_button);
        addButton = findViewById(R.id.add_button);
        title = findViewById(R.id.textTitle);
        subtitle = findViewById(R.id.nameSubtitle);
        errorText = findViewById(R.id.errorText);

        errorText.setVisibility(View.GONE);

        // getExtras() is dereferenced directly, so the screen must be started with extras.
        Bundle args = getIntent().getExtras();
        add = args.getBoolean("add");
        ident = args.getInt("id");

        String firstName = args.getString("first_name");
        String lastName = args.getString("last_name");
        String phone = args.getString("phone");
        clientNumbers = args.getStringArray("client_numbers");
        clientFirstName = args.getString("client_first_name");
        clientLastName = args.getString("client_last_name");

        firstNameField.setText(firstName);
        lastNameField.setText(lastName);
        phoneField.setPhoneNumber(phone);

        if (!add) {
            deleteButton.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);

            title.setText(R.string.title_edit_sms_phone);
            subtitle.setText(R.string.label_sms_edit_participant);

            deleteButton.setOnClickListener(v -> doDelete());
            updateButton.setOnClickListener(v -> submitResults());

            // In edit mode, a participant whose stored number is already a client number opens
            // with the whole form locked. Only Delete stays usable.
            for (String num : clientNumbers) {
                if (num.equalsIgnoreCase(phone)) {
                    updateButton.setEnabled(false);
                    firstNameField.setEnabled(false);
                    lastNameField.setEnabled(false);
                    phoneField.setEnabled(false);

                    errorText.setText(R.string.label_sms_change_error);
                    errorText.setVisibility(View.VISIBLE);
                    break;
                }
            }

        } else {
            deleteButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);

            title.setText(R.string.title_sms_phone);
            subtitle.setText(R.string.label_sms_add_participant);

            addButton.setOnClickListener(v -> submitResults());
        }

        // Sets the initial button and lock state before any listener is attached. For example, an
        // empty add form starts with Add disabled.
        updateUIState();

        // start on the phone field; finishing it moves on to the first name, or submits when the names are locked.
        phoneField.requestFocus();
        phoneField.setOnPhoneEditorDone(() -> {
            if (firstNameField.isEnabled()) {
                firstNameField.selectAll();
                firstNameField.requestFocus();
            } else {
                submitResults();
            }
        });
        // Matching runs on every change of the phone number, so the name lock and error appear and
        // vanish as the user types.
        phoneField.setOnPhoneNumberChanged((phoneNumber) -> {
            updateUIState();
        });
        phoneField.setCountryCodeResponder(() -> {
            startCountrySelector();
        });

        firstNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // handled is never set, so the method returns false and the system still runs its
                // default action after focus moves.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    lastNameField.selectAll();
                    lastNameField.requestFocus();
                }
                return handled;
            }
        });

        firstNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateUIState();
            }
        });

        lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Done or Next on the last field submits only while the shown add or update
                    // button is enabled.
                    SubmitButton activeButton = add ? addButton : updateButton;
                    if (activeButton.isEnabled()) {
                        submitResults();
                    }
                }

                return false;
            }
        });

        lastNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateUIState();
            }
        });
    }

    /**
     * The early return matters because setText below fires the name watchers, which call
     * updateUIState and come back here. Because tempDisabled is set first, that re-entry returns
     * at once and the saved names are not overwritten. Example: the user types "Ann" and "Lee",
     * then enters a client number. "Ann"/"Lee" are saved and the client's names shown. A later
     * change of the number restores "Ann"/"Lee".
     */
    private void temporaryDisable(boolean disable) {
        if (disable == tempDisabled) {
            return;
        }

        tempDisabled = disable;

        if (disable) {
            tempFirstName = firstNameField.getText().toString();
            tempLastName = lastNameField.getText().toString();

            firstNameField.setText(clientFirstName);
            lastNameField.setText(clientLastName);

            firstNameField.setEnabled(false);
            lastNameField.setEnabled(false);
        } else {
            firstNameField.setText(tempFirstName);
            lastNameField.setText(tempLastName);

            firstNameField.setEnabled(true);
            lastNameField.setEnabled(true);
        }
    }

    /**
     * Recomputes the lock and the enabled state of the visible submit button from the current
     * phone and names. tempDisabled means different things by mode: in add mode it tracks the name
     * lock; in edit mode it tracks whether the number matches a client number.
     */
    private void updateUIState() {
        String phoneNumber = phoneField.getPhoneNumber();

        boolean firstNameEmpty = firstNameField.getText().length() == 0;
        boolean lastNameEmpty = lastNameField.getText().length() == 0;

        if (add) {
            boolean disabled = false;
            for (String num : clientNumbers) {
                if (num.equalsIgnoreCase(phoneNumber)) {
                    disabled = true;
                    break;
                }
            }

            temporaryDisable(disabled);

            // With the names locked to the client's name, Add is allowed whatever the name fields
            // hold.
            if (disabled) {
                addButton.setEnabled(true);
            } else if (firstNameEmpty || lastNameEmpty || phoneNumber.length() == 0) {
                addButton.setEnabled(false);
            } else {
                addButton.setEnabled(true);
            }
        } else {
            boolean isClientNumber = false;
            for (String num : clientNumbers) {
                if (num.equalsIgnoreCase(phoneNumber)) {
                    isClientNumber = true;
                    break;
                }
            }

            // The error text and the Update button are set only when the match state flips. While
            // it stays the same, the empty-field check below decides.
            if (tempDisabled != isClientNumber) {
                tempDisabled = isClientNumber;

                if (isClientNumber) {
                    errorText.setText(R.string.label_sms_update_error);
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    errorText.setVisibility(View.GONE);
                }

                updateButton.setEnabled(!isClientNumber);
            } else
            if (firstNameEmpty || lastNameEmpty || phoneNumber.length() == 0) {
                updateButton.setEnabled(false);
            } else {
                updateButton.setEnabled(true);
            }

        }
    }

    private void updateButtonState() {
        if (!add) {
            String phoneNumber = phoneField.getPhoneNumber();

            boolean phoneEmpty = phoneNumber.length() == 0;
            boolean firstNameEmpty = firstNameField.getText().length() == 0;
            boolean lastNameEmpty = lastNameField.getText().length() == 0;
        }
    }

    /**
     * The caller tells add from update by the "add" flag; "id" is the value received at start.
     */
    private void submitResults() {
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String phoneNumber = phoneField.getPhoneNumber();

        Intent intent = new Intent();
        Bundle extras = new Bundle();

        extras.putBoolean("add", add);
        extras.putInt("id", ident);
        extras.putString("first_name", firstName);
        extras.putString("last_name", lastName);
        extras.putString("phone", phoneNumber);

        intent.putExtras(extras);

        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Asks for confirmation first. The negative button, labelled with the ok string, calls
     * submitDelete; the positive button, labelled with the cancel string, only closes the dialog.
     */
    private void doDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_delete_sms_title);
        builder.setMessage(R.string.alert_delete_sms_message);
        builder.setPositiveButton(R.string.alert_delete_sms_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.alert_delete_sms_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitDelete();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A delete result carries only the flag and id, no names or phone.
     */
    private void submitDelete() {
        Intent intent = new Intent();
        Bundle extras = new Bundle();

        extras.putBoolean("delete", true);
        extras.putInt("id", ident);

        intent.putExtras(extras);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The current prefix is sent under the key "phone" so the picker can start from it.
     */
    private void startCountrySelector() {

        Intent phoneIntent = new Intent(ChatSMSParticipantActivity.this, CountryCodeActivity.class);
        Bundle extras = new Bundle();
        extras.putString("phone", phoneField.getCountryPrefix());
        phoneIntent.putExtras(extras);

        startActivityForResult(phoneIntent, Constants.REQUEST_PHONEPREFIX);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a confirmed prefix choice is applied; a cancelled picker or any other request goes
        // to the superclass.
        if (requestCode == Constants.REQUEST_PHONEPREFIX && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();

            String prefix = extras.getString("prefix");
            phoneField.setCountryPrefix(prefix);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
