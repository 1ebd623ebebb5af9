/*
 * Shows the signed-in host's profile (name, avatar, email, first phone number and an optional RPN
 * number) from a HostProfileViewModel's LiveData, and routes taps to phone editing, avatar change
 * or deletion, logout, account switching and settings. Both avatar sources end in
 * AvatarEditActivity: the camera writes into avatarPhotoFile through a FileProvider URI, while a
 * picked image is first copied to a temp file by TransferDataClass off the main thread. An OK
 * result from AvatarEditActivity makes the model run its network request. avatarPhotoFile is saved
 * and restored across recreation so the camera result can still find its file, and the progress
 * bar shown during network work is hidden when a profile arrives, on abort, or when a copy ends.
 */
package com.gartavex.gartavex.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.HostProfileViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.authentication.GartavexAccountAuthenticator;
import com.gartavex.gartavex.data.PhoneNumber;
import com.gartavex.gartavex.data.RPNPhoneNumber;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.OAuthTokenStore;
import com.gartavex.gartavex.utils.CameraUtil;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.phonenumber.PhoneFormatUtils;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Profile page for the signed-in host.
 */
public class HostProfileActivity extends BaseAccountActivity {


    /**
     * Obtained through ViewModelProvider scoped to this activity, so it outlives configuration
     * changes; its profile LiveData drives the whole screen.
     */
    private HostProfileViewModel model;
    private SettingRowView emailRow;
    private SettingRowView mobileRow;
    private SettingRowView rpnRow;
    private SettingRowView logoutRow;
    private SettingRowView switchAccountRow;
    private SettingRowView settingsRow;
    private AccountManager manager;
    private LabelView nameSubtitle;
    private BorderedImageView avatarImageView;
    private ProgressBar progressBar;
    /**
     * Set on each profile delivery and read when the avatar sheet is built, to decide whether
     * "delete photo" is offered; stays false until a profile arrives.
     */
    private boolean avatarIsDefault;
    /**
     * Destination of the camera capture, set just before the camera is launched and read when
     * REQUEST_AVATARPHOTO returns; it is persisted in onSaveInstanceState because the activity can
     * be recreated while the camera app is in front.
     */
    private File avatarPhotoFile;
    /**
     * Created lazily on the first avatar tap and reused for later taps.
     */
    private CameraUtil cameraUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera destination path under the same "avatarPhotoFile" key that
        // onSaveInstanceState writes; a fresh start leaves the field null.
        String savedPhotoPath = savedInstanceState == null ? null : savedInstanceState.getString("avatarPhotoFile");
        if (savedPhotoPath != null) {
            avatarPhotoFile = new File(savedPhotoPath);
        }

        //setup data
        manager = AccountManager.get(getBaseContext());

        // The layout must be inflated before any of the findViewById lookups below, which would
        // otherwise return null.
        setContentView(R.layout.activity_hostprofile);

        //find all of our UI elements

        DrawableButton closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //name
        nameSubtitle = (LabelView) findViewById(R.id.nameSubtitle);

        //avatar
        avatarImageView = (BorderedImageView) findViewById(R.id.avatarImageView);

        //phone, email
        emailRow = (SettingRowView) findViewById(R.id.emailRow);
        mobileRow =  (SettingRowView) findViewById(R.id.mobileRow);
        rpnRow = (SettingRowView) findViewById(R.id.rpnRow);
        settingsRow = (SettingRowView) findViewById(R.id.settingsRow);
        logoutRow = (SettingRowView) findViewById(R.id.logoutRow);
        switchAccountRow = (SettingRowView) findViewById(R.id.switchRow);
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Update Avatar");
                takeAvatarPhoto();
            }
        });
        // The RPN row starts hidden and the mobile row without a bottom margin;
        // updateUserProfileData toggles the two together once a profile says whether an RPN number
        // exists.
        mobileRow.setDrawBottomMargin(false);
        rpnRow.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        //setup button listeners
        logoutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogout();
            }
        });

        switchAccountRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSwitchAccount();
            }
        });

        settingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Show Settings");
                Intent intent = new Intent(HostProfileActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        mobileRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Edit Phone Number");
                editPhoneNumber();
            }
        });

        rpnRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClickRPN();
            }
        });
        
        // The account count is read once here. For example, with two accounts of the app's type
        // the logout row is hidden and switching is offered; with one or none the switch row is
        // hidden and logout stays.
        if (!hasMultipleAccounts()) {
            //no need to display the switch button if there's no other account to switch to.
            switchAccountRow.setVisibility(View.GONE);
        } else {
            //with multiple accounts, the switch button replaces the logout button.
            logoutRow.setVisibility(View.GONE);
        }

        //start loading all the necessary data
        this.model = new ViewModelProvider(this).get(HostProfileViewModel.class);
        addFailureObserver(this.model);

        // The observer is tied to this activity's lifecycle and re-renders on each new profile
        // value.
        this.model.getUserProfileRecord().observe(this, new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile userProfile) {
                updateUserProfileData(userProfile);
            }
        });
        // Renders any profile already held by the model right away; a null value is ignored by
        // updateUserProfileData.
        updateUserProfileData(this.model.getUserProfileRecord().getValue());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (avatarPhotoFile != null) {
            outState.putString("avatarPhotoFile", avatarPhotoFile.getAbsolutePath());
        }
    }

    private void updateUserProfileData(UserProfile userProfile) {
        if (userProfile == null) {
            return;
        }

        // Any non-null profile delivery hides the spinner that the phone edit, avatar upload and
        // delete flows show.
        progressBar.setVisibility(View.GONE);

        nameSubtitle.setText(userProfile.getName());
        avatarImageView.loadUrlImage(userProfile.getAvatar());
        // The server's placeholder avatar is recognised only by its file name suffix. This flag
        // decides whether the avatar sheet offers "delete photo"; a profile with no avatar URL is
        // treated as having the default avatar.
        if (userProfile.getAvatar() == null || userProfile.getAvatar().endsWith("default.png")) {
            avatarIsDefault = true;
        } else {
            avatarIsDefault = false;
        }
        emailRow.setLabelValue(userProfile.getEmail());

        // The first entry of the list is treated as the primary number; a null or empty list
        // leaves no primary number.
        ArrayList<PhoneNumber> phoneNumbers = userProfile.getPhoneNumberArray();
        PhoneNumber primaryPhoneNumber;
        if ((phoneNumbers != null) && (phoneNumbers.size() != 0)) {
            primaryPhoneNumber = phoneNumbers.get(0);
        } else {
            primaryPhoneNumber = null;
        }

        //update phone views
        if (primaryPhoneNumber == null) {
            // With no number, the row falls back to the generic phone label and a blank value
            // instead of a type such as the stored number's label.
            mobileRow.setLabelText(getResources().getString(R.string.label_phone));
            mobileRow.setLabelValue("");

        } else {
            mobileRow.setLabelText(primaryPhoneNumber.getType());
            mobileRow.setLabelValue(primaryPhoneNumber.getUserFriendlyPhoneNumber());
        }

        // The RPN row is shown whenever the profile carries an RPN object, even an invalid one. An
        // invalid number shows a blank value with no accessory, matching doClickRPN, which ignores
        // taps on it. The mobile row draws its bottom margin only while the RPN row sits beneath
        // it.
        RPNPhoneNumber rpnNumber = userProfile.getRpnPhoneNumber();
        if (rpnNumber != null) {
            if (rpnNumber.isValid()) {
                rpnRow.setLabelValue(rpnNumber.getUserFriendlyPhoneNumber());
            } else {
                rpnRow.setLabelValue("");
                rpnRow.setAccessory(SettingRowView.Accessory.NONE);
            }
            mobileRow.setDrawBottomMargin(true);
            rpnRow.setVisibility(View.VISIBLE);
        } else {
            mobileRow.setDrawBottomMargin(false);
            rpnRow.setVisibility(View.GONE);
        }
    }

    /* button actions */

    private void editPhoneNumber() {

        // Nothing happens until the model holds a profile.
        UserProfile userProfile = this.model.getUserProfileRecord().getValue();
        if (userProfile == null) {
            return;
        }

        Bundle activityBundle = new Bundle();
        ArrayList<PhoneNumber> phoneNumbers = userProfile.getPhoneNumberArray();
        //present the first stored number, if any.
        if ((phoneNumbers == null) || (phoneNumbers.size() == 0)) {
            // EditNumberActivity always receives a "phone" extra, empty when there is no stored
            // number.
            activityBundle.putString("phone", "");
        } else {
            activityBundle.putString("phone", phoneNumbers.get(0).getPhoneNumber());
        }

        Intent activityIntent = new Intent(this, EditNumberActivity.class);
        activityIntent.putExtras(activityBundle);
        // The edited number comes back through onActivityResult under REQUEST_EDITPHONENUMBER.
        startActivityForResult(activityIntent, Constants.REQUEST_EDITPHONENUMBER);
    }

    // handles results from the edit number, camera, cropping and photo picker activities
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.REQUEST_EDITPHONENUMBER) {
            if (resultCode == RESULT_OK) {
                // The spinner stays up until a profile delivery or abortNetworkRequest hides it.
                progressBar.setVisibility(View.VISIBLE);
                Bundle b = data.getExtras();

                String newMobile = b.getString("phone");
                if (newMobile == null) {
                    mobileRow.setLabelValue("");
                } else {
                    // The row shows the formatted new number at once, before the model's update
                    // has completed; a null number blanks it.
                    String newMobileFormatted = PhoneFormatUtils.formatE164(newMobile);
                    mobileRow.setLabelValue(newMobileFormatted);
                }

                //User edited number and clicked OK, so the new data bundle is present
                String type = "Mobile";

                // The number is always sent with type "Mobile", whatever label the previous
                // primary number carried.
                this.model.updatePhoneNumber(type, newMobile);
            }

        } else if (requestCode == Constants.REQUEST_AVATARPHOTO) {
            // photo returned from the camera.
            if (resultCode == Activity.RESULT_OK) {

                // The capture went to avatarPhotoFile through EXTRA_OUTPUT, so its path, not the
                // returned intent, is passed on under the "file" key, the same key
                // TransferDataClass uses.
                Bundle activityBundle = new Bundle();
                activityBundle.putString("file", avatarPhotoFile.getAbsolutePath());
                Intent activityIntent = new Intent(this, AvatarEditActivity.class);
                activityIntent.putExtras(activityBundle);
                startActivityForResult(activityIntent, Constants.REQUEST_UPLOADAVATAR);
            }

        } else if (requestCode == Constants.REQUEST_UPLOADAVATAR) {
            // avatar returned from the cropping activity
            if (resultCode == Activity.RESULT_OK) {

                progressBar.setVisibility(View.VISIBLE);
                // After the edit screen returns OK, the model runs its network request with the
                // spinner showing.
                this.model.runNetworkRequest();
            }

        } else if (requestCode == Constants.REQUEST_CHOOSEAVATAR) {
            // photo returned from the photo picker.
            if (resultCode == Activity.RESULT_OK) {
                //queue the copy off the main thread
                new TransferDataClass(this.progressBar, this).execute(data.getData());

            }

        }
    }

    /* RPN interactions */

    private void doClickRPN() {
        //make sure the current state allows interaction

        UserProfile userProfile = this.model.getUserProfileRecord().getValue();
        // The action sheet appears only for a loaded profile whose RPN number exists and is valid;
        // every other case returns silently.
        if (userProfile == null) {
            return;
        }

        RPNPhoneNumber rpnNumber = userProfile.getRpnPhoneNumber();
        if (rpnNumber == null) {
            return;
        }
        if (!rpnNumber.isValid()) {
            return;
        }
        ActionSheetBuilder builder = new ActionSheetBuilder(this);
        builder.setTitle(rpnNumber.getUserFriendlyPhoneNumber());
        builder.addButton(R.string.action_button_copy_number, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                // The clipboard gets the external form of the number, while the sheet title shows
                // the user-friendly form.
                ClipData clip = ClipData.newPlainText("Phone Number", rpnNumber.getExternalPhoneNumber());
                ClipboardManager clipboard = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);

                //show toast message
                Toast.makeText(HostProfileActivity.this, R.string.rpn_number_copied, Toast.LENGTH_LONG).show();
            }
        });
        builder.setCancelButton(R.string.button_cancel, null);
        builder.show();

    }

    /* photo acquisition methods */

    private void takeAvatarPhoto() {

        if (cameraUtil == null) {
            cameraUtil = new CameraUtil(this, false);

        }

        // check for permissions (if we have a camera at all)
        if ((!cameraUtil.hasCamera()) || cameraUtil.hasCameraPermission()){
            takeAvatarPhotoInternal();
            return;
        }

        cameraUtil.askPermissions(new Finish<Boolean>() {
            @Override
            public void success(Boolean result) {
                takeAvatarPhotoInternal();
            }
        });

    }

    private void takeAvatarPhotoInternal(){
        ActionSheetBuilder builder = new ActionSheetBuilder(this);
        builder.setTitle(R.string.label_update_avatar);

        // Tracks whether any option was added; with none, the method returns without showing a
        // sheet, so a cancel-only sheet never appears.
        boolean hasButton = false;

        // The camera option needs camera hardware, granted permission and an installed app that
        // can handle the capture intent.
        if (cameraUtil.hasCamera() && cameraUtil.hasCameraPermission()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                builder.addButton(R.string.button_take_photo, new ActionSheetBuilder.OnClickListener() {
                    @Override
                    public void onClick() {
                        doTakeAvatarPhoto(takePictureIntent);
                    }
                });
                hasButton = true;
            }
        }

        //picking from the gallery requires gallery permission.
        if (cameraUtil.hasGalleryPermission()) {
            // Asks for a single openable image on local storage only.
            Intent photoPicker = new Intent();
            photoPicker.setAction(Intent.ACTION_GET_CONTENT);
            photoPicker.setType("image/*");
            photoPicker.addCategory(Intent.CATEGORY_OPENABLE);
            photoPicker.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            photoPicker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

            // Ensure that there's a photo activity to handle the intent
            if (photoPicker.resolveActivity(getPackageManager()) != null) {
                builder.addButton(R.string.button_choose_photo, new ActionSheetBuilder.OnClickListener() {
                    @Override
                    public void onClick() {
                        doChooseAvatarPhoto(photoPicker);
                    }
                });
                hasButton = true;
            }
        }

        // Deleting is offered only when the current avatar is not the server default.
        if (!this.avatarIsDefault) {
            builder.addDestructiveButton(R.string.button_delete_photo, new ActionSheetBuilder.OnClickListener() {
                @Override
                public void onClick() {
                    doDeletePhoto();
                }
            });
            hasButton = true;
        }

        if (!hasButton) {
            return;
        }

        builder.setCancelButton(R.string.button_cancel, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                //do nothing
            }
        });
        builder.show();
    }

    private void doDeletePhoto() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning_title_deleteavatar);
        builder.setMessage(R.string.warning_message_deleteavatar);
        // The confirming action is the negative button and cancelling is the neutral one;
        // setCancelable(false) means the dialog closes only through one of them.
        builder.setNegativeButton(R.string.warning_button_deleteavatar_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //ask the model to delete the avatar
                progressBar.setVisibility(View.VISIBLE);
                model.deleteAvatarFile();
            }
        });
        builder.setNeutralButton(R.string.warning_button_deleteavatar_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //close dialog
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void doChooseAvatarPhoto(Intent photoPicker) {
        startActivityForResult(photoPicker, Constants.REQUEST_CHOOSEAVATAR);
    }

    private void doTakeAvatarPhoto(Intent takePictureIntent) {
        // Create the File where the photo should go
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_gartavex";

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Creates the pictures directory under the app's external files area if it is not there
        // yet.
        storageDir.mkdirs();
        avatarPhotoFile = new File(storageDir, imageFileName + ".jpg");

        // The authority string must match the authority the FileProvider is registered under, or
        // getUriForFile throws.
        Uri photoURI = FileProvider.getUriForFile(this, "com.gartavex.gartavex.fileprovider", avatarPhotoFile);
        // With EXTRA_OUTPUT the camera writes the full image to this URI, which is why the result
        // branch reads avatarPhotoFile instead of the returned intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(takePictureIntent, Constants.REQUEST_AVATARPHOTO);
    }

    /* base controller methods */

    @Override
    protected void abortNetworkRequest() {
        // Hides the spinner before the base class handles the abort.
        progressBar.setVisibility(View.GONE);
        super.abortNetworkRequest();
    }

    /* authentication & getters & setters */

    private boolean hasMultipleAccounts() {
        // True only when more than one account of the app's type is registered.
        return manager.getAccountsByType(GartavexAccountAuthenticator.ACCOUNT_TYPE).length > 1;
    }

    private void doLogout() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning_title_logout);
        builder.setMessage(R.string.warning_message_logout);
        builder.setPositiveButton(R.string.warning_button_logout_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                analyticsTrack("Logout");
                actuallyLogOut();
            }
        });
        builder.setNegativeButton(R.string.warning_button_logout_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Takes the current account from the token store and passes it with the account manager to the
     * inherited logout handler.
     */
    private void actuallyLogOut() {
        // Load the authentication account

        Account authAccount = OAuthTokenStore.shared.getAuthAccount();

        //the handler does the rest
        handleAccountLogout(manager, authAccount);
    }

    private void doSwitchAccount() {
        // Load the account manager
        final Account[] accounts = manager.getAccountsByType(GartavexAccountAuthenticator.ACCOUNT_TYPE);

        List<String> accountNames = new ArrayList<>();
        for (Account account : accounts) {
            accountNames.add(account.name);
        }

        // Create and show a dialog to pick among the accounts
        String[] namesArray = new String[accountNames.size()];
        namesArray = accountNames.toArray(namesArray);

        AlertDialog.Builder pickUserBuilder = new AlertDialog.Builder(this);
        pickUserBuilder.setTitle(R.string.pick_account);
        pickUserBuilder.setItems(namesArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                analyticsTrack("Switch Account");
                Account selectedAccount = accounts[which];
                handleAccountLogin(manager, selectedAccount, true);
            }
        });
        pickUserBuilder.show();
    }

    /**
     * Shows an authentication error whose OK button starts WelcomeActivity in a cleared task,
     * removing this activity and everything else in the task.
     */
    @Override
    protected void bounceToLogin() {
        //show a UI message and exit
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_title_authentication);
        builder.setMessage(R.string.error_message_authenticatefail);

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(HostProfileActivity.this, WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(intent);
            }
        });

        builder.create().show();
    }

    @Override
    protected void restartLoginTask() {
        // A login restart is answered by the same error dialog and return to the welcome screen.
        bounceToLogin();
    }

    /**
     * Copies a picked image from its content URI into a temp file on a background thread, then
     * opens AvatarEditActivity with that path. It keeps weak references so a finished activity is
     * not kept alive, and each step checks whether they have been cleared.
     */
    private static class TransferDataClass extends AsyncTask<Uri, Void, String> {
        private WeakReference<ProgressBar> progressBar;
        private WeakReference<HostProfileActivity> activity;

        TransferDataClass(ProgressBar progressBar, HostProfileActivity activity) {
            this.progressBar = new WeakReference<ProgressBar>(progressBar);
            this.activity = new WeakReference<HostProfileActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            ProgressBar progressBar = this.progressBar.get();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Uri... uris) {

            HostProfileActivity activity = this.activity.get();
            // If the activity has been collected there is no ContentResolver to read from, so the
            // task returns null.
            if (activity == null) { return null; }

            File tempFile = null;

            InputStream in = null;
            FileOutputStream out = null;
            try {
                // The temp file is created in the default temp directory; note the suffix "tmp" is
                // appended without a dot.
                tempFile = File.createTempFile("avatar", "tmp");
                in = activity.getContentResolver().openInputStream(uris[0]);
                out = new FileOutputStream(tempFile);
                byte[] buffer = new byte[4096];
                int read;
                // Copies in 4096-byte chunks until read returns no more data; for example, a
                // 10000-byte image is written as 4096, 4096 and 1808 bytes.
                while((read = in.read(buffer)) > 0){
                    out.write(buffer,0,read);
                    // Cancellation is checked after each chunk; clearing tempFile makes the method
                    // return null instead of a partial file's path.
                    if (isCancelled()) {
                        //bail immediately
                        tempFile = null;
                        break;
                    }
                }
            }

            catch (Exception e) {Log.d("Gartavex","Unable to transfer file",e); tempFile = null;}

            finally {
                // Each stream is closed in its own try so a failure closing the output still lets
                // the input be closed.
                try { if (out != null) { out.close(); } }  catch (Exception ignored){}
                try { if (in != null) { in.close(); } }  catch (Exception ignored){}
            }

            if (tempFile == null) { return null; }

            return tempFile.getAbsolutePath();
        }

        @Override
        protected void onCancelled(String s) {
            // A cancelled copy only hides the spinner; no edit screen is opened.
            ProgressBar progressBar = this.progressBar.get();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(String pathname) {
            // The spinner is hidden whether or not the copy succeeded.
            ProgressBar progressBar = this.progressBar.get();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            HostProfileActivity activity = this.activity.get();
            // If the activity is gone there is nothing to launch the edit screen from.
            if (activity == null) { return; }

            // A null path, from a failure or an early return, leaves the avatar unchanged with the
            // spinner hidden.
            if (pathname != null) {
                Bundle activityBundle = new Bundle();
                activityBundle.putString("file", pathname);
                Intent activityIntent = new Intent(activity, AvatarEditActivity.class);
                activityIntent.putExtras(activityBundle);
                activity.startActivityForResult(activityIntent, Constants.REQUEST_UPLOADAVATAR);
            }
        }
    }
}
