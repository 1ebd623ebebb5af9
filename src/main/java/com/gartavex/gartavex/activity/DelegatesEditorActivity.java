/*
 * Edit form for one delegate, used both to create one and to change an existing one; it never
 * calls the network itself. Every text or phone change runs enableSave, which updates the
 * per-field markers and decides whether save is enabled and visible. Each of the three buttons
 * finishes the activity with an OK result holding exactly one key. Those keys are "delegate" with
 * the edited data, "delete" with the id, or "reinvite" with the id. The caller reads them in that
 * order.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.delegates.Delegate;
import com.gartavex.gartavex.dialogs.DatePickerDialog;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.watchers.EMailUtil;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.layouts.RoundSpotView;
import com.gartavex.gartavex.view.phonenumber.PhoneNumberEditor;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.util.Date;

public class DelegatesEditorActivity extends BaseNetworkActivity {

  private EditText firstNameField;
  private EditText lastNameField;
  private EditText emailField;
  private PhoneNumberEditor phoneNumberEditor;
  private SettingRowView accessUntilEditor;

  private SubmitButton saveButton;
  private SubmitButton deleteButton;
  private SubmitButton reinviteButton;

  private RoundSpotView firstNameSpot;
  private RoundSpotView lastNameSpot;
  private RoundSpotView emailSpot;

  /**
   * delegateID is -1 for a new delegate; accessUntil holds the stored expiry, one day after the
   * date shown to the user, or null for no limit.
   */
  private int delegateID;
  private Date accessUntil;

  @Override protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);

    setContentView(R.layout.activity_delegateeditor);

    saveButton = (SubmitButton) findViewById(R.id.save_button);
    deleteButton = (SubmitButton) findViewById(R.id.delete_button);
    reinviteButton = (SubmitButton) findViewById(R.id.reinvite_button);

    firstNameField = (EditText) findViewById(R.id.firstNameField);
    lastNameField = (EditText) findViewById(R.id.lastNameField);
    emailField = (EditText) findViewById(R.id.emailField);
    phoneNumberEditor = (PhoneNumberEditor) findViewById(R.id.phoneField);
    accessUntilEditor = (SettingRowView) findViewById(R.id.accessUntilRow);

    firstNameSpot = (RoundSpotView) findViewById(R.id.firstNameSpot);
    lastNameSpot = (RoundSpotView) findViewById(R.id.lastNameSpot);
    emailSpot = (RoundSpotView) findViewById(R.id.emailSpot);

    firstNameField.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override public void afterTextChanged(Editable editable) {
        enableSave();
      }
    });

    lastNameField.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override public void afterTextChanged(Editable editable) {
        enableSave();
      }
    });

    emailField.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override public void afterTextChanged(Editable editable) {
        enableSave();
      }
    });

    phoneNumberEditor.setOnPhoneNumberChanged(s -> enableSave());

    Bundle b = getIntent().getExtras();
    // Without a "delegate" extra the screen is in create mode: delete and reinvite are hidden and
    // save starts disabled until the fields are valid.
    Delegate delegate = b == null ? null : b.getParcelable("delegate");

    if (delegate == null) {
      deleteButton.setVisibility(View.GONE);
      reinviteButton.setVisibility(View.GONE);
      saveButton.setEnabled(false);
      delegateID = -1;

    } else {
      try {
        delegateID = delegate.id;
        accessUntil = delegate.expiresAt;

        // These setText calls fire the text watchers, and through them enableSave, which hides
        // reinvite and may show save.
        firstNameField.setText(delegate.firstName);
        lastNameField.setText(delegate.lastName);
        emailField.setText(delegate.email);
        reinviteButton.setVisibility(View.VISIBLE);

        if (accessUntil != null) {
          // the stored expiry is the day after the last day shown to the user
          GregorianDate accessUntilDate = new GregorianDate(accessUntil);
          GregorianDate showDate = new GregorianDate(accessUntilDate.count - 1);
          accessUntilEditor.setLabelValue(showDate.toString());
        }

        if (delegate.phoneNumber != null && delegate.phoneNumber.length() > 0) {
          phoneNumberEditor.setPhoneNumber(delegate.phoneNumber);
        }

        enableSave();

        // Undoes what the watcher-driven enableSave calls did, so an unedited existing delegate
        // shows reinvite and no save button until the user changes something.
        saveButton.setVisibility(View.GONE);
        reinviteButton.setVisibility(View.VISIBLE);

      } catch (Throwable x) {
        // do nothing
      }
    }

    saveButton.setOnClickListener((View v) -> doSave());
    deleteButton.setOnClickListener((View v) -> doDelete());
    reinviteButton.setOnClickListener((View v) -> doReinvite());

    accessUntilEditor.setOnClickListener(view -> doSelectDate());
    phoneNumberEditor.setCountryCodeResponder(() -> startCountrySelector());
  }

  private void doSelectDate() {

    GregorianDate accessUntilDate;
    if (accessUntil == null) {

      accessUntilDate = null;
    } else {

      accessUntilDate = new GregorianDate(accessUntil);
      // The dialog is given the last shown day, one day before the stored expiry, matching the
      // label set in onCreate.
      accessUntilDate = new GregorianDate(accessUntilDate.count - 1);
    }

    DatePickerDialog dialog = new DatePickerDialog(this, accessUntilDate, false, date -> {
      // The picked day is stored as the midnight one day later, keeping the stored expiry one day
      // past the shown date.
      accessUntil = date.midnight(1);

      accessUntilEditor.setLabelValue(date == null ? "" : date.toString());

      enableSave();
    });

    dialog.show();
  }

  private void startCountrySelector() {
    Intent i = new Intent(this, CountryCodeActivity.class);
    Bundle bundle = new Bundle();
    // The current prefix is passed so the country list can start from it; the chosen one comes
    // back under "prefix" in onActivityResult.
    bundle.putString("phone", phoneNumberEditor.getCountryPrefix());
    i.putExtras(bundle);
    startActivityForResult(i, Constants.REQUEST_PHONEPREFIX);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == Constants.REQUEST_PHONEPREFIX && resultCode == Activity.RESULT_OK) {
      Bundle bundle = data.getExtras();
      String countryPrefix = bundle.getString("prefix");
      phoneNumberEditor.setCountryPrefix(countryPrefix);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Both names must be non-empty and the email must pass EMailUtil; the phone number and access
   * date are not checked.
   */
  private boolean canSave() {
    if (firstNameField.getText().length() == 0) {
      return false;
    }

    if (lastNameField.getText().length() == 0) {
      return false;
    }

    if (!EMailUtil.isValidEMail(emailField.getText())) {
      return false;
    }

    return true;
  }

  /**
   * Also hides reinvite on any edit, so an edited delegate offers save rather than a reinvite of
   * the old data. Save is shown once the form is valid but is never hidden again, only disabled.
   */
  private void enableSave() {

    boolean firstNameEmpty = firstNameField.getText().length() == 0;
    boolean lastNameEmpty = lastNameField.getText().length() == 0;
    boolean emailValid = EMailUtil.isValidEMail(emailField.getText());

    firstNameSpot.setVisibility(firstNameEmpty ? View.VISIBLE : View.GONE);
    lastNameSpot.setVisibility(lastNameEmpty ? View.VISIBLE : View.GONE);
    emailSpot.setVisibility(emailValid ? View.GONE : View.VISIBLE);

    reinviteButton.setVisibility(View.GONE);

    if (canSave()) {
      saveButton.setEnabled(true);
      saveButton.setVisibility(View.VISIBLE);
    } else {
      saveButton.setEnabled(false);
    }
  }

  private void doSave() {
    // Checked again here because save stays visible after the form turns invalid, with only its
    // enabled state changing.
    if (!canSave()) {
      return;
    }

    Bundle b = new Bundle();
    // delegateID stays -1 for a new delegate, so the caller, which gets the result under
    // REQUEST_ADD_DELEGATE, passes it on to addDelegate rather than updateDelegate.
    b.putParcelable("delegate",
        new Delegate(delegateID, firstNameField.getText().toString(), lastNameField.getText().toString(), emailField.getText().toString(),
            phoneNumberEditor.getPhoneNumber(), accessUntil));

    Intent i = new Intent();
    i.putExtras(b);

    setResult(Activity.RESULT_OK, i);

    finish();
  }

  private void doDelete() {
    Bundle b = new Bundle();
    // Only the id is returned; the caller's list screen performs the removal through its view
    // model.
    b.putInt("delete", delegateID);

    Intent i = new Intent();
    i.putExtras(b);
    setResult(Activity.RESULT_OK, i);

    finish();
  }

  private void doReinvite() {
    Bundle b = new Bundle();
    b.putInt("reinvite", delegateID);

    Intent i = new Intent();
    i.putExtras(b);
    setResult(Activity.RESULT_OK, i);

    finish();
  }
}
