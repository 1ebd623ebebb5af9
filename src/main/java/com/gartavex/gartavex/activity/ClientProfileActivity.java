/*
 * Shows the signed-in user's profile screen: name, avatar, allocated hours, and a set of setting
 * rows that open other screens, log out or switch accounts. onCreate wires every row, then
 * subscribes to ClientProfileViewModel's LiveData. Each handler updates one flag field and calls
 * doShowHideSettings, which recomputes row visibility from all the flags together, so those flags
 * are the shared state. Avatar changes run through onActivityResult: a camera capture or a gallery
 * pick produces a local file, AvatarEditActivity edits it, and only its OK result triggers the
 * model's network request. The camera path needs avatarPhotoFile set before the camera starts, so
 * it is saved and restored across activity recreation.
 */
package com.gartavex.gartavex.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ClientProfileViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.authentication.GartavexAccountAuthenticator;
import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.OAuthTokenStore;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.CameraUtil;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.layouts.ShadowLinearLayout;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class to present the current user, and allow them to edit a bunch of options about themselves
 */
public class ClientProfileActivity extends BaseAccountActivity {
	private BorderedImageView avatarImageView;
	private LabelView nameSubtitle;
	private LabelView versionView;
	private ShadowLinearLayout timelineLayout;
	private SettingRowView timelineRow;
	private SettingRowView delegatesRow;

	private ShadowLinearLayout bookingsLayout;
	private SettingRowView hoursUsedRow;
	private SettingRowView bookingsRow;
	private SettingRowView reviewRow;
	private SettingRowView destinationRow;
	private SettingRowView contactUsRow;
	private SettingRowView legalRow;
	private SettingRowView supportRow;
	private SettingRowView logoutRow;
	private SettingRowView switchAccountRow;

	private AccountManager manager;
	private ProgressBar progressBar;

	/**
	 * Target file the camera writes into; set by doTakeAvatarPhoto, read back in onActivityResult,
	 * and kept across recreation through onSaveInstanceState and onCreate.
	 */
	private File avatarPhotoFile;

	/**
	 * Created on the first avatar tap and reused afterwards; takeAvatarPhotoInternal relies on it
	 * being non-null, which holds because it is only reached through takeAvatarPhoto.
	 */
	private CameraUtil cameraUtil;

	/**
	 * These four are set from launch extras in onCreate; a missing extra reads as false, so by
	 * default every section is allowed and no alert is shown.
	 */
	private boolean hideOrdersFlag;
	private boolean hideBookingsFlag;
	private boolean hideTimelineFlag;
	private boolean alertNoWorkOrders;
	/**
	 * Starts true and keeps its last value when the view model reports null.
	 */
	private boolean hasWorkOrderFlag = true;
	/**
	 * Starts true but is overwritten by showHideSelectDestination, which treats a null count as
	 * not multiple.
	 */
	private boolean hasMultipleOrdersFlag = true;
	private boolean isGartavexOneFlag;
	/**
	 * True when the profile has no avatar URL or one ending in default.png; it removes the delete
	 * option from the avatar sheet.
	 */
	private boolean avatarIsDefault;

	private ClientProfileViewModel model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the camera target path saved in onSaveInstanceState, so a camera result that
		// arrives after the activity was recreated still finds its file.
		if (savedInstanceState != null && savedInstanceState.getString("avatarPhotoFile") != null)
			avatarPhotoFile = new File(savedInstanceState.getString("avatarPhotoFile"));

		manager = AccountManager.get(getBaseContext());

		setContentView(R.layout.activity_clientprofile);

		// Are we in "no orders" mode?
		Bundle extras = getIntent().getExtras();
		// getBoolean returns false for any absent key, so a launch without these extras shows
		// everything and raises no alert.
		if (extras != null) {
			hideOrdersFlag = extras.getBoolean("hideOrders");
			hideBookingsFlag = extras.getBoolean("hideBookings");
			hideTimelineFlag = extras.getBoolean("hideTimeline");
			alertNoWorkOrders = extras.getBoolean("noWorkOrders");
		}

		DrawableButton close = findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		nameSubtitle = findViewById(R.id.textTitle);
		avatarImageView = findViewById(R.id.avatarImageView);
		timelineLayout = findViewById(R.id.box1);
		timelineRow = findViewById(R.id.clientProfileRow);
		delegatesRow = findViewById(R.id.delegatesRow);

		bookingsLayout = findViewById(R.id.box2);
		hoursUsedRow = findViewById(R.id.hoursUsedRow);
		bookingsRow = findViewById(R.id.bookingsRow);
		reviewRow = findViewById(R.id.reviewRow);
		destinationRow = findViewById(R.id.selectDestinationRow);
		supportRow = findViewById(R.id.supportRow);
		legalRow = findViewById(R.id.legalRow);
		contactUsRow = findViewById(R.id.contactUsRow);
		logoutRow = findViewById(R.id.logoutRow);
		switchAccountRow = findViewById(R.id.switchRow);
		versionView = findViewById(R.id.version);

		// Runs before the click listener below is attached, so the label already holds the text
		// that gets copied.
		populateVersion();
		// Copies the version label exactly as displayed, including any debug prefix, to the
		// clipboard under the label Application Version.
		versionView.setOnClickListener(view -> {
			String vers = versionView.getText().toString();
			ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData myClip = ClipData.newPlainText("Application Version", vers);
			myClipboard.setPrimaryClip(myClip);
			Toast.makeText(ClientProfileActivity.this, R.string.label_version_pasteboard, Toast.LENGTH_SHORT).show();
		});


		// This first pass uses only the launch flags and field defaults. The destination row it
		// may show is hidden again just below, and each view-model handler calls this method again
		// once its data arrives.
		doShowHideSettings();

		avatarImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				analyticsTrack("Update Avatar");
				takeAvatarPhoto();
			}
		});

		// We're not ready yet
		destinationRow.setVisibility(View.GONE);

		progressBar = findViewById(R.id.progressBar);

		logoutRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogout();
			}
		});

		// Leave a review in the store
		reviewRow.setOnClickListener(v -> {
			// Launch the URL?
			analyticsTrack("Leave a Review");
			String packageName = getPackageName();
			try {
				// The market scheme opens an installed store app; when no app handles it,
				// startActivity throws ActivityNotFoundException and the catch opens the web page
				// for the same package id instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			}
		});

		// item selector
		destinationRow.setOnClickListener(v -> {
			Intent intent = new Intent(ClientProfileActivity.this, WorkOrderPickerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("onStartup",false);
			intent.putExtras(bundle);
			startActivity(intent);
		});

		// account switcher
		switchAccountRow.setOnClickListener(v -> doSwitchAccount());

		// utilities
		supportRow.setOnClickListener(v -> {
			analyticsTrack("Show Utilities");
			Intent intent = new Intent(ClientProfileActivity.this, SupportActivity.class);
			startActivity(intent);
		});

		// legal
		legalRow.setOnClickListener(v -> {
			analyticsTrack("Show Legal");
			Intent intent = new Intent(ClientProfileActivity.this, LegalActivity.class);
			startActivity(intent);
		});

		contactUsRow.setOnClickListener(v -> {
			analyticsTrack("Show Support Page");
			Bundle bundle = new Bundle();
			bundle.putString("url", "https://gartavex.com/contact-us");
			Intent intent = new Intent(ClientProfileActivity.this, WebViewActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		});

		// timeline & profile
		timelineRow.setOnClickListener(v -> {
			analyticsTrack("Timeline & Profile");
			openClientProfile();
		});

		// delegates page
		delegatesRow.setOnClickListener(view -> {
			analyticsTrack("Show Delegates");
			Intent intent = new Intent(ClientProfileActivity.this, DelegatesActivity.class);
			startActivity(intent);
		});
		// Stays hidden until showHideByPolicy sees the delegates feature bit; the timeline row's
		// bottom margin is switched together with it.
		delegatesRow.setVisibility(View.GONE);

		timelineRow.setDrawBottomMargin(false);

		// bookings page
		bookingsRow.setOnClickListener(v -> {
			analyticsTrack("Show Bookings");
			openBookings();
		});


			// If we have multiple accounts, do multiple account switcher widget, otherwise just do a logout widget
		if (!hasMultipleAccounts())
			switchAccountRow.setVisibility(View.GONE);
		else
			logoutRow.setVisibility(View.GONE);

		// ViewModelProvider scopes the model to this activity, so the model survives configuration
		// changes and its LiveData may already hold values here.
		model = new ViewModelProvider(this).get(ClientProfileViewModel.class);
		addFailureObserver(model);

		// Each LiveData is observed and also applied at once with its current value, so data
		// already in the model shows during onCreate; every handler returns early on null or
		// treats it as no data, so the direct call does no harm before loading finishes.
		model.getUserProfileRecord().observe(this, this::updateUserProfileData);
		updateUserProfileData(model.getUserProfileRecord().getValue());

		model.getWorkOrderCount().observe(this,this::showHideSelectDestination);
		showHideSelectDestination(model.getWorkOrderCount().getValue());

		model.getWorkOrderDetail().observe(this,this::updateWorkOrderData);
		updateWorkOrderData(model.getWorkOrderDetail().getValue());

		model.getHasWorkOrder().observe(this,this::setHasWorkOrderFlag);
		setHasWorkOrderFlag(model.getHasWorkOrder().getValue());

		model.getIsGartavexOne().observe(this,this::showHideGartavexOne);
		showHideGartavexOne(model.getIsGartavexOne().getValue());

		model.getWorkOrderPolicy().observe(this,this::showHideByPolicy);
		showHideByPolicy(model.getWorkOrderPolicy().getValue());

		// Shown each time onCreate runs with noWorkOrders set; the OK button has no listener and
		// only dismisses the dialog.
		if (alertNoWorkOrders) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.error_no_work_orders)
				.setMessage(R.string.message_no_work_orders);

			alertBuilder.setCancelable(true);
			alertBuilder.setPositiveButton(R.string.button_ok, null);
			alertBuilder.show();
		}
	}

	/**
	 * Shows the delegates row only when the policy's feature set has the hasDelegates bit; any
	 * other bits are ignored. The timeline row draws its bottom margin only while the delegates
	 * row follows it. A null policy leaves the current state unchanged.
	 */
	private void showHideByPolicy(WorkOrderPolicy workOrderPolicy) {
			if (workOrderPolicy == null)
				return;

		// Do we show delegates?
		if ((workOrderPolicy.getFeatureSet() & WorkOrderFeatures.hasDelegates) != 0) {
			delegatesRow.setVisibility(View.VISIBLE);
			timelineRow.setDrawBottomMargin(true);
		}
		else {
			delegatesRow.setVisibility(View.GONE);
			timelineRow.setDrawBottomMargin(false);
		}
	}

	private void populateVersion() {
		// Debug builds, as reported by Secrets, get a Testing prefix on the same fixed version
		// text.
		String vers = Secrets.shared().isDebugVersion() ? "Testing v3.10.4 (258)" : "v3.10.4 (258)";
		versionView.setText(vers);
	}

	/**
	 * Null or 1 gives false, and 2 or more gives true. The result is stored in the shared flag and
	 * all visibility is recomputed, because the destination row also depends on other flags.
	 */
	private void showHideSelectDestination(Integer workOrderCount) {
		// Only show this item if we have multiple orders to select from
		boolean hasMultipleOrders = workOrderCount != null && workOrderCount > 1;

		hasMultipleOrdersFlag = hasMultipleOrders;

		// Update UI to reflect this
		doShowHideSettings();
	}

	/**
	 * Hides the spinner whenever a profile arrives, which also ends a spinner started for an
	 * avatar upload or delete once the model publishes a profile afterwards. A null profile leaves
	 * the name, avatar and spinner untouched.
	 */
	private void updateUserProfileData(UserProfile userProfile) {
		if (userProfile == null)
			return;

		// Update name subtitle
		progressBar.setVisibility(View.GONE);

		nameSubtitle.setText(userProfile.getName());

		// Update the avatar?
		avatarImageView.loadUrlImage(userProfile.getAvatar());
		// A profile with no avatar URL is treated as having the default avatar.
		if (userProfile.getAvatar() == null || userProfile.getAvatar().endsWith("default.png"))
			avatarIsDefault = true;
		else
			avatarIsDefault = false;
	}

	/**
	 * Recomputes visibility from all flags at once, so handlers can call it repeatedly and in any
	 * order. The destination row needs more than one work order, no hideOrders extra, and a client
	 * profile in ProfileStore. The bookings box needs a work order, no hideBookings extra and
	 * isGartavexOneFlag false. When isGartavexOneFlag is set, the contact row is hidden and the
	 * legal row drops its bottom margin.
	 */
	private void doShowHideSettings() {
		// Show/hide timeline
		if (hideTimelineFlag)
			timelineLayout.setVisibility(View.GONE);
		else
			timelineLayout.setVisibility(View.VISIBLE);

		if (hasMultipleOrdersFlag && !hideOrdersFlag && ProfileStore.shared.isClient())
			destinationRow.setVisibility(View.VISIBLE);
		else
			destinationRow.setVisibility(View.GONE);

		// Show/hide bookings
		if (hasWorkOrderFlag && !hideBookingsFlag && !isGartavexOneFlag)
			bookingsLayout.setVisibility(View.VISIBLE);
		else
			bookingsLayout.setVisibility(View.GONE);


		if (isGartavexOneFlag) {
			contactUsRow.setVisibility(View.GONE);
			legalRow.setDrawBottomMargin(false);
		}
		else {
			contactUsRow.setVisibility(View.VISIBLE);
			legalRow.setDrawBottomMargin(true);
		}
	}

	/**
	 * A null value leaves the flag at its last value, initially true, rather than hiding bookings.
	 */
	private void setHasWorkOrderFlag(Boolean hasWorkOrder) {
		if (hasWorkOrder == null)
			return;

		hasWorkOrderFlag = hasWorkOrder;

		// Show/hide the bookings layout
		doShowHideSettings();
	}

	/**
	 * A null value leaves the flag as it was; true hides both the bookings box and the contact row
	 * through doShowHideSettings.
	 */
	private void showHideGartavexOne(Boolean isGartavexOne) {
		if (isGartavexOne == null)
			return;
		isGartavexOneFlag = isGartavexOne;

		// Show/hide the bookings layout
		doShowHideSettings();
	}

	/**
	 * Formats the allocated hours to one decimal place using the default locale, so 3.14159 shows
	 * as 3.1, and the separator follows the locale; a null work order leaves the row's current
	 * value.
	 */
	private void updateWorkOrderData(WorkOrderDetail workOrder) {
		if (workOrder == null)
			return;

		String hours = String.format("%.1f", workOrder.getAllocatedHours());

		// Update the allocatations
		hoursUsedRow.setLabelValue(hours);
	}

	private void openBookings() {
		Intent intent = new Intent(this, BookingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Reads the work order from the model at tap time; nothing opens if none is loaded yet, and
	 * only its id is passed, under workOrderID.
	 */
	private void openClientProfile() {
		WorkOrderDetail workOrder = model.getWorkOrderDetail().getValue();

		if (workOrder != null) {
			Bundle bundle = new Bundle();

			bundle.putInt("workOrderID", workOrder.getId());
			Intent intent = new Intent(this, TimelineProfileActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Saves the camera target path so onCreate can restore it if the system recreates the activity
	 * while the camera app is in front.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (avatarPhotoFile != null)
			outState.putString("avatarPhotoFile", avatarPhotoFile.getAbsolutePath());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Routes results by request code. A camera capture or a gallery pick each lead to
		// AvatarEditActivity under REQUEST_UPLOADAVATAR, and only its OK result starts the upload.
		// Any result other than RESULT_OK ends the flow with no message.
		super.onActivityResult(requestCode, resultCode, intent);

		// All done if we're canceled
		if (requestCode == Constants.REQUEST_AVATARPHOTO) {
			if (resultCode == RESULT_OK) {
				// Pop off an edit activity
				Bundle bundle = new Bundle();
				// avatarPhotoFile is set in doTakeAvatarPhoto before the camera starts; if the
				// activity is recreated in between, it is restored from the saved instance state.
				bundle.putString("file", avatarPhotoFile.getAbsolutePath());
				Intent intentEdit = new Intent(ClientProfileActivity.this, AvatarEditActivity.class);
				intentEdit.putExtras(bundle);
				startActivityForResult(intentEdit, Constants.REQUEST_UPLOADAVATAR);
			}
		}
		else if (requestCode == Constants.REQUEST_UPLOADAVATAR) {
			// See if we were happy with the edit
			if (resultCode == RESULT_OK) {
				// The spinner stays visible until updateUserProfileData receives a profile or
				// abortNetworkRequest hides it.
				progressBar.setVisibility(View.VISIBLE);
				model.runNetworkRequest();
			}
		}
		else if (requestCode == Constants.REQUEST_CHOOSEAVATAR) {
			if (resultCode == RESULT_OK) {
				// Read the photo in the background
				AsyncTask<Uri,Void,String> copyStream = new AsyncTask<Uri, Void, String>() {

					@Override
					protected void onPreExecute() {
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					protected String doInBackground(Uri... params) {
						File temp = null;
						InputStream inStream = null;
						FileOutputStream outStream = null;
						try {
							// createTempFile adds its own unique part between prefix and suffix,
							// so repeated picks get distinct files in the default temp directory.
							temp = File.createTempFile("avatar", "tmp");
							inStream = getContentResolver().openInputStream(params[0]);
							outStream = new FileOutputStream(temp);
							// Copies in 4096-byte chunks; the loop ends when read returns 0, or -1
							// at end of stream.
							byte[] buffer = new byte[4096];
							int readSize;

							while((readSize = inStream.read(buffer)) > 0) {
								outStream.write(buffer, 0, readSize);

								// Short circuit
								if (isCancelled()) {
									temp = null;
									break;
								}
							}
							// Success!
						} catch (Exception e) {
							Log.d("Gartavex","Unable to transfer file",e);
							temp = null;
						}
						finally {
							try {
								if (outStream != null)
									outStream.close();
								if (inStream != null)
									inStream.close();
							} catch (Exception e) {
								// ignored
							}
						}

						// Null means the copy failed or was cancelled; onPostExecute then only
						// hides the spinner and opens nothing.
						return (temp != null) ? temp.getAbsolutePath() : null;
					}

					@Override
					protected void onCancelled(String s) {
						// After cancellation AsyncTask calls this instead of onPostExecute, so the
						// spinner is hidden here.
						progressBar.setVisibility(View.GONE);
					}

					@Override
					protected void onPostExecute(String s) {
						progressBar.setVisibility(View.GONE);
						if (s != null) {
							Bundle bundle = new Bundle();
							bundle.putString("file", s);
							Intent intentEdit = new Intent(ClientProfileActivity.this, AvatarEditActivity.class);
							intentEdit.putExtras(bundle);
							startActivityForResult(intentEdit, Constants.REQUEST_UPLOADAVATAR);
						}
					}
				};

				// intent.getData() carries the picked content Uri, which doInBackground receives
				// as params[0].
				copyStream.execute(intent.getData());
			}
		}
	}

	/**
	 * Asks for camera permission only when the device has a camera and the permission is missing.
	 * Whatever the user answers, the callback continues to the sheet, which offers only the
	 * options the current permissions allow.
	 */
	private void takeAvatarPhoto() {
		// See if we should even ask about a camera access
		if (cameraUtil == null)
			cameraUtil = new CameraUtil(this, false);

		if (cameraUtil.hasCamera()) {
			if (!cameraUtil.hasCameraPermission()) {
				cameraUtil.askPermissions(new Finish<Boolean>() {
					@Override
					public void success(Boolean obj) {

						// Complete with the permission state we got
						takeAvatarPhotoInternal();
					}
				});
				return;
			}
		}

		// Bring this up regardless
		takeAvatarPhotoInternal();
	}

	/**
	 * Builds the sheet from what is available now. Take photo needs a camera, the camera
	 * permission and an app for ACTION_IMAGE_CAPTURE. Choose photo needs gallery permission and an
	 * app for ACTION_GET_CONTENT. Delete needs an avatar that is not the default. If none of the
	 * three qualifies, the method returns without showing anything, not even a cancel option.
	 */
	private void takeAvatarPhotoInternal() {
		// Make an action sheet with all the fun in one go
		ActionSheetBuilder actionSheetBuilder = new ActionSheetBuilder(this);

		actionSheetBuilder.setTitle(R.string.label_update_avatar);
		boolean hasButton = false;

		// See if there looks to be a camera to access
		if (cameraUtil.hasCamera() && cameraUtil.hasCameraPermission()) {
			Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (photo.resolveActivity(getPackageManager()) != null) {
				hasButton = true;

				// Offer to take a photo
				actionSheetBuilder.addButton(R.string.button_take_photo, new ActionSheetBuilder.OnClickListener() {
					@Override
					public void onClick() {
						// The output file path is chosen inside doTakeAvatarPhoto only when this
						// option is tapped.
						doTakeAvatarPhoto(photo);
					}
				});
			}
		}

		// Let's see if we have a gallery too
		if (cameraUtil.hasGalleryPermission()) {
			Intent choose = new Intent();
			choose.setAction(Intent.ACTION_GET_CONTENT);
			choose.setType("image/*");
			choose.addCategory(Intent.CATEGORY_OPENABLE);
			// Limits the picker to content on the device and to a single item, so onActivityResult
			// only needs to read intent.getData().
			choose.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			choose.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			if (choose.resolveActivity(getPackageManager()) != null) {
				hasButton = true;
				actionSheetBuilder.addButton(R.string.button_choose_photo, new ActionSheetBuilder.OnClickListener() {
					@Override
					public void onClick() {
						doChooseAvatarPhoto(choose);
					}
				});
			}
		}

		// See if we can even delete it
		if (!avatarIsDefault) {
			hasButton = true;
			actionSheetBuilder.addDestructiveButton(R.string.button_delete_photo, new ActionSheetBuilder.OnClickListener() {
				@Override
				public void onClick() {
					doDeletePhoto();
				}
			});
		}

		if (!hasButton) {
			return;
		}

		actionSheetBuilder.setCancelButton(R.string.button_cancel,new ActionSheetBuilder.OnClickListener() {
			@Override
			public void onClick() {

			}
		});
		actionSheetBuilder.show();
	}

	/**
	 * Deletion runs only after confirmation. The yes label is on the negative button and no is on
	 * the neutral one, and setCancelable(false) stops the back key or an outside tap from
	 * dismissing the dialog.
	 */
	private void doDeletePhoto() {
		// Confirm before deleting the avatar
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.warning_title_deleteavatar);
		alertBuilder.setMessage(R.string.warning_message_deleteavatar);
		alertBuilder.setNegativeButton(R.string.warning_button_deleteavatar_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Show progress while the avatar is deleted
				progressBar.setVisibility(View.VISIBLE);
				// The spinner shown just before is later hidden by updateUserProfileData or
				// abortNetworkRequest.
				model.deleteAvatarFile();
			}
		});
		alertBuilder.setNeutralButton(R.string.warning_button_deleteavatar_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alertBuilder.setCancelable(false);
		alertBuilder.show();
	}

	private void doChooseAvatarPhoto(Intent choose) {

		// Bring up the photo library to let you choose a file
		startActivityForResult(choose,Constants.REQUEST_CHOOSEAVATAR);
	}

	/**
	 * Names the file JPEG_ plus a yyyyMMdd_HHmmss timestamp plus _gartavex.jpg inside the app's
	 * external Pictures directory; mkdirs does nothing when the directory already exists. Two
	 * captures within the same second get the same name.
	 */
	private void doTakeAvatarPhoto(Intent photo) {
		// Ok, we have permissions and a camera presumably, synthesize a temporary file we can write to
		String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_gartavex";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		storageDir.mkdirs();
		avatarPhotoFile = new File(storageDir, imageFileName + ".jpg");

		// See if we can get to this file
		Uri photoURI = FileProvider.getUriForFile(this, "com.gartavex.gartavex.fileprovider", avatarPhotoFile);
		photo.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

		// Bring up the camera
		startActivityForResult(photo, Constants.REQUEST_AVATARPHOTO);
	}

	/**
	 * Hides the spinner before delegating, so an aborted upload or delete does not leave it
	 * spinning.
	 */
	@Override
	protected void abortNetworkRequest() {
		// Shut down the progress spinner too
		progressBar.setVisibility(View.GONE);

		super.abortNetworkRequest();
	}

	// Figure out if we have multiple user accounts (and therefore an account switcher widget)
	private boolean hasMultipleAccounts() {
		Account[] accounts = manager.getAccountsByType(GartavexAccountAuthenticator.ACCOUNT_TYPE);
		return (accounts.length > 1);
	}

	// Call this when the logout button is triggered
	private void doLogout() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.warning_title_logout);
		alert.setMessage(R.string.warning_message_logout);
		alert.setPositiveButton(R.string.warning_button_logout_continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				analyticsTrack("Logout");
				actuallyLogOut();
			}
		});
		alert.setNegativeButton(R.string.warning_button_logout_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		// Bring this up, wont you?
		AlertDialog alertToShow = alert.create();
		alertToShow.show();
	}

	// Actually log the current user out
	private void actuallyLogOut() {
		Account account = OAuthTokenStore.shared.getAuthAccount();
		handleAccountLogout(manager, account);
	}

	// Call this when the account switcher is tapped
	private void doSwitchAccount() {

		// Get the accounts on this device
		Account[] accounts = manager.getAccountsByType(GartavexAccountAuthenticator.ACCOUNT_TYPE);
		ArrayList<String> accountList = new ArrayList<>();
		for (Account account : accounts) {
			accountList.add(account.name);
		}

		// Fill in all the account names
		String accountNames[] = accountList.toArray(new String[accountList.size()]);

		// Good time to show it, innit
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.pick_account);

		alertBuilder.setItems(accountNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				analyticsTrack("Switch Account");
				Account account = accounts[which];

				// Use a similar process for switch account
				handleAccountLogin(manager, account, true);
			}
		});

		// Bring this business up
		alertBuilder.show();
	}

	/**
	 * The two flags start WelcomeActivity as the root of a fresh task and clear this activity and
	 * the rest of its back stack, so back cannot return here.
	 */
	@Override
	protected void bounceToLogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error_title_authentication)
				.setMessage(R.string.error_message_authenticatefail);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Should return us back to the login screen now
				Intent intent = new Intent(ClientProfileActivity.this, WelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
		builder.show();
	}

	@Override
	protected void restartLoginTask() {
		// Send the user back to the login screen
		bounceToLogin();
	}
}
