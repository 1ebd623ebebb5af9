package com.gartavex.gartavex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.AvatarEditActivity;
import com.gartavex.gartavex.activity.BookingsActivity;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ClientProfileActivity;
import com.gartavex.gartavex.activity.DelegatesActivity;
import com.gartavex.gartavex.activity.LegalActivity;
import com.gartavex.gartavex.activity.SupportActivity;
import com.gartavex.gartavex.activity.TimelineProfileActivity;
import com.gartavex.gartavex.activity.WebViewActivity;
import com.gartavex.gartavex.activity.WelcomeActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Issue 23: the client's profile, avatar, timeline, dependents, delegates and utilities. */
@RunWith(ProvidersTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
    private final AppHarness app = new AppHarness().loadSeed(ProfileHostDriver.seedOverDefault("src/test/resources/seeds/profile.json"));
    private final ProfileHostDriver screen = new ProfileHostDriver(app);

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    /** Signs the seeded client in and opens their profile from the home screen. */
    private ClientProfileActivity openProfile() {
        app.launchWithStoredAccount();
        app.waitFor(ClientMainActivity.class);
        screen.idle(800);
        screen.tap(screen.view(R.id.profileButton));
        ClientProfileActivity profile = app.waitFor(ClientProfileActivity.class);
        screen.idle(800);
        return profile;
    }

    private <T extends Activity> T openRow(int row, Class<T> screenClass) {
        screen.tap(screen.view(row));
        T opened = app.waitFor(screenClass);
        screen.idle(300);
        screen.back();
        app.waitFor(ClientProfileActivity.class);
        return opened;
    }

    /** P1: the profile hub shows the client and each row opens its screen. */
    @Test
    public void profileHub() throws Exception {
        ClientProfileActivity profile = openProfile();
        System.out.println("P1 " + screen.texts());
        assertTrue(screen.texts().containsAll(java.util.Arrays.asList("Alex Morgan", "Hours used: 20.0")));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.delegatesRow).getVisibility());
        // A single work order: no destination switch.
        assertEquals(View.GONE, profile.findViewById(R.id.selectDestinationRow).getVisibility());

        assertEquals(501, openRow(R.id.clientProfileRow, TimelineProfileActivity.class).getIntent().getIntExtra("workOrderID", 0));
        openRow(R.id.delegatesRow, DelegatesActivity.class);
        openRow(R.id.bookingsRow, BookingsActivity.class);
        openRow(R.id.supportRow, SupportActivity.class);
        openRow(R.id.legalRow, LegalActivity.class);
        assertEquals("https://gartavex.com/contact-us", openRow(R.id.contactUsRow, WebViewActivity.class).getIntent().getStringExtra("url"));
        Intent review = screen.tapForIntent(screen.view(R.id.reviewRow));
        assertEquals("market://details?id=com.gartavex.gartavex", review.getDataString());
        // The version copies to the clipboard.
        screen.tap(screen.view(R.id.version));
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("v3.10.4 (258)", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        screen.tap(screen.view(R.id.logoutRow));
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        app.waitFor(WelcomeActivity.class);
    }

    /** P1 rule: without the delegates feature (R024) in the policy the delegates row stays hidden. */
    @Test
    public void delegatesRowFollowsPolicy() throws Exception {
        JSONObject seed = new JSONObject(ProfileHostDriver.seedOverDefault("src/test/resources/seeds/profile.json"));
        seed.getJSONObject("documents").getJSONObject("work-orders/501").getJSONObject("data").getJSONObject("policy")
                .getJSONArray("features").remove(2);
        app.loadSeed(seed.toString());
        ClientProfileActivity profile = openProfile();
        assertEquals(View.GONE, profile.findViewById(R.id.delegatesRow).getVisibility());
    }

    /** P2: a photo picked in the gallery is cropped and uploaded as the avatar; then the photo is removed. */
    @Test
    public void changeAvatar() throws Exception {
        ClientProfileActivity profile = openProfile();
        // The device: photos may be read and a gallery app answers "get content".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        Intent choose = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(profile.getPackageManager()).addResolveInfoForIntent(choose, gallery);

        screen.tap(screen.view(R.id.avatarImageView));
        assertTrue(screen.allTexts().containsAll(java.util.Arrays.asList("Update Photo", "Choose Photo", "Delete Photo")));
        Intent picking = screen.tapForIntent(screen.viewShowing(screen.roots(profile).get(0), "Choose Photo"));
        assertEquals(Intent.ACTION_GET_CONTENT, picking.getAction());
        // The gallery answers with a photo.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://com.example.gallery/photos/1");
        shadowOf(profile.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(picking, Activity.RESULT_OK, new Intent().setData(uri));
        AvatarEditActivity editor = app.waitFor(AvatarEditActivity.class);
        screen.idle(800);
        screen.tap(screen.view(R.id.upload_avatar));
        app.waitFor(ClientProfileActivity.class);
        screen.idle(500);
        JSONObject uploaded = ProfileHostDriver.storedJSON("users/101/avatar").getJSONArray("data").getJSONObject(0);
        assertTrue(uploaded.getString("file"), uploaded.getString("file").matches("https://localhost:\\d+/files/[0-9a-f-]+\\.jpg"));

        // Removing: confirmed in the alert, the avatar is deleted at the server.
        screen.tap(screen.view(R.id.avatarImageView));
        screen.tap("Delete Photo");
        assertEquals("Are you sure you want to delete your photo?", screen.alertMessage());
        screen.alertButton(AlertDialog.BUTTON_NEGATIVE);
        screen.idle(800);
        assertNull(AppHarness.server().document("users/101/avatar"));
    }
}
