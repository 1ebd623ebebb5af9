/*
 * Lets the user change a phone number and hands it back to the caller. onCreate fills a
 * PhoneNumberEditor from the "phone" extra and sends both the editor's done action and the save
 * button to doSave. Tapping the country code starts CountryCodeActivity with the current prefix,
 * and onActivityResult writes its "prefix" result back into the editor. doSave reads the editor
 * once, sets the result and finishes, so nothing is saved until the caller receives that result.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.phonenumber.PhoneNumberEditor;

/**
 * Edits the user's mobile number. Takes "phone" (possibly empty) and returns RESULT_OK with
 * "phone": the number in E.164 form, or null when the field holds no complete number.
 */
public class EditNumberActivity extends BaseNetworkActivity {

    private PhoneNumberEditor phoneField;
    private SubmitButton saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_number);

        phoneField = findViewById(R.id.phoneNumber);
        saveButton = findViewById(R.id.save_button);

        Bundle extras = getIntent().getExtras();
        // The extras bundle may be missing entirely, so a missing bundle and a missing key both
        // lead to the empty start below.
        String phone = extras == null ? null : extras.getString("phone");
        // An empty number starts from the default country prefix.
        phoneField.setPhoneNumber(phone == null ? "" : phone);

        phoneField.requestFocus();
        // Both paths end in doSave, so there is a single place that builds the result.
        phoneField.setOnPhoneEditorDone(() -> doSave());
        phoneField.setCountryCodeResponder(() -> startCountrySelector());
        saveButton.setOnClickListener(v -> doSave());
    }

    private void startCountrySelector() {
        Intent intent = new Intent(this, CountryCodeActivity.class);
        Bundle extras = new Bundle();
        extras.putString("phone", phoneField.getCountryPrefix());
        intent.putExtras(extras);
        // 1028 is the request code that onActivityResult checks for the country selector.
        startActivityForResult(intent, Constants.REQUEST_PHONEPREFIX);
    }

    private void doSave() {
        String phone = phoneField.getPhoneNumber();

        Bundle extras = new Bundle();
        // An empty string from the editor becomes null, so the caller gets either a number or
        // null, never an empty string.
        extras.putString("phone", phone.isEmpty() ? null : phone);
        Intent intent = new Intent();
        intent.putExtras(extras);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_PHONEPREFIX && resultCode == RESULT_OK) {
            phoneField.setCountryPrefix(data.getExtras().getString("prefix"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
