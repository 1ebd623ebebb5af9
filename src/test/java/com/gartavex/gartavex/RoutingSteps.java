package com.gartavex.gartavex;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.platform.AndroidUiDispatcher;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.gartavex.gartavex.authentication.GartavexAccountAuthenticator;
import com.gartavex.gartavex.network.Authentication;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.utils.PKCEHelper;
import com.gartavex.standin.StandInServer;

import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.collections.ArrayDeque;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Steps the launch, destination and account tests share, on top of AppHarness. */
final class RoutingSteps {
    /**
     * Only static steps, never instantiated.
     */
    private RoutingSteps() {
    }

    /**
     * The default seed with seeds/launch.json added: users/profile answers for the user id given,
     * and the client's work-order list keeps only the work orders named.
     */
    static String seed(int profileID, int... workOrderIDs) {
        // Checked JSON and I/O exceptions become an IllegalStateException, so callers can pass the
        // result straight to loadSeed.
        try {
            JSONObject seed = new JSONObject(StandInServer.readSeedFile(StandInServer.DEFAULT_SEED));
            JSONObject documents = seed.getJSONObject("documents");
            JSONObject added = new JSONObject(StandInServer.readSeedFile("src/test/resources/seeds/launch.json"))
                    .getJSONObject("documents");
            // Documents from launch.json replace the default ones at the same path.
            for (Iterator<String> it = added.keys(); it.hasNext(); ) {
                String path = it.next();
                documents.put(path, added.get(path));
            }
            JSONArray all = documents.getJSONObject("users/101/work-orders").getJSONArray("data");
            JSONArray kept = new JSONArray();
            // Kept work orders follow the order of the ids given. An id not in the list is
            // skipped, a repeated id is kept twice, and no ids leave an empty list.
            for (int id : workOrderIDs) {
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getInt("id") == id) {
                        kept.put(all.get(i));
                    }
                }
            }
            documents.put("users/101/work-orders", new JSONObject().put("data", kept));
            // For example profileID 102 makes users/profile answer with users/102.
            seed.getJSONObject("aliases").put("users/profile", "users/" + profileID);
            return seed.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An account signed in earlier under the name given, as AppHarness.launchWithStoredAccount stores one. */
    static Account storeAccount(String name) {
        PKCEHelper pkce = new PKCEHelper();
        // The authorize URL is followed through its redirect to pick up the code that the token
        // request needs.
        String code = Uri.parse(AppHarness.followRedirect(pkce.getAuthUrl())).getQueryParameter("code");
        JSONObject token = Authentication.shared.authenticateToken(code, pkce.getCodeVerifier());
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(name, AppHarness.ACCOUNT_TYPE);
        // The account is added with no password and no user data; tokens are set next.
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, GartavexAccountAuthenticator.TOKEN_TYPE, token.optString("access_token"));
        am.setUserData(account, GartavexAccountAuthenticator.REFRESH_TOKEN, token.optString("refresh_token"));
        // Expiry is in milliseconds: expires_in 3600 gives now plus 3,600,000. A missing
        // expires_in makes it expire at once.
        am.setUserData(account, GartavexAccountAuthenticator.EXPIRE_KEY,
                Long.toString(System.currentTimeMillis() + token.optLong("expires_in") * 1000));
        return account;
    }

    /**
     * The dialog showing the message (a string id), after letting the app run until it shows.
     * Dialogs are looked up by message: firebase-sessions' service, absent here, can fail on a
     * background thread, and MainApplication then shows its warning dialog as well.
     */
    static AlertDialog dialog(AppHarness app, int messageID) {
        String text = RuntimeEnvironment.getApplication().getString(messageID);
        // The search gives up after 100 rounds of app.idle(50).
        for (int i = 0; i < 100; i++) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Dismissed dialogs stay in getShownDialogs, so only one still showing counts.
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && text.contentEquals(shadowOf((AlertDialog) dialog).getMessage())) {
                    return (AlertDialog) dialog;
                }
            }
            app.idle(50);
        }
        throw new AssertionError("no dialog \"" + text + "\" on " + app.describe());
    }

    /** The dialog with a list and the title (a string id). */
    static AlertDialog listDialog(AppHarness app, int titleID) {
        String text = RuntimeEnvironment.getApplication().getString(titleID);
        for (int i = 0; i < 100; i++) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // List dialogs are found by title, because their body is the list.
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && text.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                    return (AlertDialog) dialog;
                }
            }
            app.idle(50);
        }
        throw new AssertionError("no dialog \"" + text + "\" on " + app.describe());
    }

    /** Taps a button of the dialog (AlertDialog.BUTTON_POSITIVE ...). */
    static void press(AppHarness app, AlertDialog dialog, int which) {
        app.click(dialog.getButton(which));
    }

    /** Taps the list item of the dialog at the index. */
    static void pick(AppHarness app, AlertDialog dialog, int index) {
        // ListView children are the rows on screen, so the index only reaches items that are laid
        // out.
        app.click(dialog.getListView().getChildAt(index));
    }

    /** Taps the view of the current screen with the id that is shown (layouts may reuse an id). */
    static void tap(AppHarness app, int id) {
        // The search is depth-first, and the first shown view with the id wins.
        View view = shown(app.currentActivity().getWindow().getDecorView(), id);
        if (view == null) {
            throw new AssertionError("no view " + id + " shown on " + app.describe());
        }
        app.click(view);
    }

    private static View shown(View view, int id) {
        // isShown is false if the view or any ancestor is not visible, so hidden copies of a
        // reused id are passed over.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the app run until the text shows on screen. */
    static void waitForText(AppHarness app, String text) {
        // The search gives up after 200 rounds of app.idle(50).
        for (int i = 0; i < 200 && !app.texts().contains(text); i++) {
            app.idle(50);
        }
        if (!app.texts().contains(text)) {
            throw new AssertionError("no \"" + text + "\" on " + app.describe());
        }
    }

    /** Taps the Compose row (a clickable node that merges several texts) that shows the text. */
    static void tapRow(AppHarness app, String text) {
        waitForText(app, text);
        RootForTest root = composeRoot(app.currentActivity().getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(root, "measureAndLayout", ReflectionHelpers.ClassParameter.from(boolean.class, true)); // as a touch does first: rows composed since the last frame get their place
        // With merging on, a clickable row carries the texts of all its children, so a text inside
        // the row matches.
        for (SemanticsNode node : SemanticsOwnerKt.getAllSemanticsNodes(root.getSemanticsOwner(), true, true)) {
            AccessibilityAction<Function0<Boolean>> click = node.getConfig().getOrElseNullable(
                    SemanticsActions.INSTANCE.getOnClick(), () -> null);
            List<AnnotatedString> texts = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
            // Only nodes that can be clicked and carry text can be the row.
            if (click == null || texts == null) {
                continue;
            }
            for (AnnotatedString s : texts) {
                if (s.getText().equals(text)) {
                    androidx.compose.ui.geometry.Rect at = node.getBoundsInRoot();
                    // The tap lands at the middle of the node's bounds in root coordinates; left 0
                    // and right 1080 give x 540.
                    app.tap((View) root, (at.getLeft() + at.getRight()) / 2, (at.getTop() + at.getBottom()) / 2);
                    app.idle(100);
                    return;
                }
            }
        }
        throw new AssertionError("no row \"" + text + "\" on " + app.describe());
    }

    private static RootForTest composeRoot(View view) {
        if (view instanceof RootForTest) {
            return (RootForTest) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RootForTest root = composeRoot(((ViewGroup) view).getChildAt(i));
                if (root != null) {
                    return root;
                }
            }
        }
        return null;
    }

    /**
     * Compose's main dispatcher (AndroidUiDispatcher.Main) lives as long as the sandbox. A test that
     * ends while it waits for its posted trampoline or frame callback leaves it waiting for ever,
     * since Robolectric clears the main looper and the Choreographer between tests; then no
     * composition of a later test updates. The waits are let go, as a new process would start.
     */
    static void freshComposeDispatcher() {
        // If the lazy main dispatcher was never created, no composition ran in this sandbox and
        // there is nothing to let go.
        Lazy<CoroutineContext> lazy = ReflectionHelpers.callStaticMethod(AndroidUiDispatcher.class, "access$getMain$delegate$cp");
        if (!lazy.isInitialized()) {
            return;
        }
        Object dispatcher = lazy.getValue().get(ContinuationInterceptor.Key);
        // The dispatcher's own lock is held, so its queues and flags change together.
        synchronized (ReflectionHelpers.<Object>getField(dispatcher, "lock")) {
            ReflectionHelpers.<ArrayDeque<?>>getField(dispatcher, "toRunTrampolined").clear();
            ReflectionHelpers.<List<?>>getField(dispatcher, "toRunOnFrame").clear();
            // With both flags false, the next dispatch schedules a new trampoline and frame
            // instead of waiting on lost ones.
            ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false);
            ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false);
        }
    }

    /** Back: the current screen finishes and the one under it comes to the front again. */
    static void back(AppHarness app) {
        app.currentActivity().finish();
        app.idle(100);
        // The harness keeps the controllers of the activities it started.
        List<ActivityController<? extends Activity>> controllers = ReflectionHelpers.getField(app, "controllers");
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get() == app.currentActivity()) {
                // Only the activity now on top is moved through restart and resume, as it would be
                // when coming to the front.
                c.restart().resume();
            }
        }
        app.idle(300);
    }
}
