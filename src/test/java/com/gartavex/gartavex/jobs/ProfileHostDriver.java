package com.gartavex.gartavex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.firebase.MessageListenerService;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

/**
 * What the profile and host job tests need on top of AppHarness: texts of the app's own drawn
 * views, returning to the activity below a finished one as Android does (result delivered, then
 * resumed), dialogs, action sheets, Compose taps and typing, seeds with times relative to now.
 */
public class ProfileHostDriver {
    private final AppHarness app;
    /**
     * Destroyed activities already handed back to. Each is handled once, so a later settle() does
     * not resume or feed a result to the one below it twice.
     */
    private final Set<Activity> returned = new HashSet<>();

    public ProfileHostDriver(AppHarness app) {
        this.app = app;
        // Runs on every construction. After the first run it changes nothing, because TRACE is
        // already gone and the package is already open.
        jdkAsOnAndroid();
        // Compose's main dispatcher outlives a test; one left waiting for a frame would stall this test's compositions.
        ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.gartavex.gartavex.RoutingSteps"), "freshComposeDispatcher");
    }

    /**
     * Two differences of this JVM from Android, made good as the harness's host: Android's
     * HttpURLConnection (OkHttp) sends PATCH, the JDK's list of methods lacks it (TRACE, which the
     * app never sends, gives PATCH its place); Robolectric's native graphics closes the file
     * descriptors of BitmapFactory.decodeFile through java.io internals, which needs what the
     * surefire option --add-opens java.base/java.io=ALL-UNNAMED gives.
     */
    static synchronized void jdkAsOnAndroid() {
        // These patches hold for the whole JVM. They stay in place for every later test in the
        // same process.
        try {
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
            // The field is private to java.base, so it is read through Unsafe. The array is then
            // edited in place, and every later method check in HttpURLConnection sees the change.
            String[] list = (String[]) unsafe.getObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods));
            // A second run finds no TRACE and leaves the list unchanged.
            for (int i = 0; i < list.length; i++) {
                if (list[i].equals("TRACE")) {
                    list[i] = "PATCH";
                }
            }
            // IMPL_LOOKUP has full access, so it can call Module's private
            // implAddOpensToAllUnnamed, which code outside java.base cannot reach otherwise.
            Field lookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
            MethodHandles.Lookup lookup = (MethodHandles.Lookup) unsafe.getObject(unsafe.staticFieldBase(lookupField),
                    unsafe.staticFieldOffset(lookupField));
            lookup.findVirtual(Module.class, "implAddOpensToAllUnnamed", MethodType.methodType(void.class, String.class))
                    .invoke(Object.class.getModule(), "java.io");
        } catch (Throwable e) {
            // Any failure here, including a JVM without these fields, stops construction of the
            // driver. The JVM is never left only partly patched without notice.
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in server's stored document at the path (its JSON classes are outside the sandbox), or null. */
    public static JSONObject storedJSON(String path) {
        Object doc = AppHarness.server().document(path);
        try {
            // A document absent at the server gives null, which callers test for (a deleted
            // dependent or delegate).
            return doc == null ? null : new JSONObject(doc.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The default seed with the sections of the seed file laid over it (same names replaced). */
    public static String seedOverDefault(String path) {
        try {
            return overDefault(path);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only these three sections are merged, one level deep. A key in the seed file replaces the
     * default's whole value under that key; it is not merged field by field. Example: default
     * documents {users/101, work-orders/501} overlaid with {work-orders/501} keeps the default
     * users/101 and takes the file's work-orders/501. A section missing from the default makes
     * getJSONObject throw.
     */
    private static String overDefault(String path) throws Exception {
        JSONObject base = AppHarness.defaultSeed();
        JSONObject over = new JSONObject(seed(path));
        for (String section : new String[] {"documents", "aliases", "files"}) {
            JSONObject from = over.optJSONObject(section);
            // A section absent from the seed file gives a null iterator, so the loop ends at once
            // and the default section is kept.
            for (Iterator<String> it = from == null ? null : from.keys(); it != null && it.hasNext(); ) {
                String key = it.next();
                base.getJSONObject(section).put(key, from.get(key));
            }
        }
        return base.toString();
    }

    /**
     * A seed file's text with its times relative to now, as a server's data is: {{day+N@HH:MM}} is
     * local day today+N at HH:MM, {{now+Nm}} N minutes from now (ISO UTC date-times), {{date+N}}
     * the local date today+N.
     */
    public static String seed(String path) {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Group 1 is the kind, group 2 the signed offset, and groups 3 and 4 the hour and minute
        // after "@". A day placeholder must carry @HH:MM, or parseInt receives null. now and date
        // ignore the suffix.
        Matcher m = Pattern.compile("\\{\\{(day|now|date)([+-]\\d+)(?:@(\\d\\d):(\\d\\d)|m)?\\}\\}").matcher(text);
        // The literal 'Z' is right only because every value is converted to UTC before formatting.
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Matcher.appendReplacement takes a StringBuffer here. The replacements are digits, '-',
        // ':', 'T' and 'Z', with no '$' or '\', so they need no quoting.
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            int n = Integer.parseInt(m.group(2));
            // Today's date in the JVM's default zone. It is computed for every kind but used only
            // by date and day.
            LocalDate day = LocalDate.now().plusDays(n);
            m.appendReplacement(out, m.group(1).equals("now") ? ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(n).format(iso)
                    : m.group(1).equals("date") ? day.toString()
                    : day.atTime(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))).atZone(ZoneId.systemDefault())
                            .withZoneSameInstant(ZoneOffset.UTC).format(iso));
        }
        // Copies the text after the last placeholder, or the whole text if there was none.
        m.appendTail(out);
        // Links in the seeds name port 8443; the server may have had to take another one.
        return out.toString().replace("localhost:8443", "localhost:" + AppHarness.server().getPort());
    }

    /**
     * The texts a view shows: a TextView's, a LabelView's, a SettingRowView's "label: value", or
     * the label fields of the app's other drawn views (ThreeRowView's lines, a button's text).
     */
    public static List<String> textsOf(View v) {
        List<String> texts = new ArrayList<>();
        // The branches are tried in order, and a view yields texts from the first one that
        // matches.
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof LabelView) {
            texts.add(String.valueOf(((LabelView) v).getText()));
        } else if (v instanceof SettingRowView) {
            SettingRowView row = (SettingRowView) v;
            // Gives "label: value", or the label alone when the value is null. viewShowing finds a
            // row by its label through this ": " form.
            texts.add(row.getLabelText() + (row.getLabelValue() == null ? "" : ": " + row.getLabelValue()));
        } else if (v.getClass().getName().startsWith("com.gartavex.")) {
            // Walks every class from the view's own up to View and reads the four field names in
            // each. A field declared in several classes adds one text per class. Missing fields
            // and null or non-String values add nothing.
            for (Class<?> c = v.getClass(); c != View.class; c = c.getSuperclass()) {
                for (String name : new String[] {"text", "labelText", "labelValue", "labelTime"}) {
                    try {
                        Field f = c.getDeclaredField(name);
                        f.setAccessible(true);
                        if (f.get(v) instanceof String) {
                            texts.add((String) f.get(v));
                        }
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            }
        }
        return texts;
    }

    static void collect(View view, List<View> out) {
        // An INVISIBLE or GONE view is skipped along with all its children. Visible views are
        // listed depth-first, each parent before its children.
        if (view.getVisibility() == View.VISIBLE) {
            out.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Texts of the visible views under root, in order. */
    public static List<String> texts(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        List<String> texts = new ArrayList<>();
        for (View v : all) {
            for (String t : textsOf(v)) {
                // Empty labels are dropped so they never count as shown texts.
                if (!t.isEmpty()) {
                    texts.add(t);
                }
            }
        }
        return texts;
    }

    public List<String> texts() {
        return texts(app.currentActivity().getWindow().getDecorView());
    }

    /** The visible view under root showing the text (a SettingRowView its label), as its clickable ancestor; or null. */
    public static View viewShowing(View root, String text) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            List<String> t = textsOf(v);
            // A SettingRowView always yields exactly one text, so get(0) is safe. Matching on
            // "label:" finds a row whatever its value. The first match in depth-first order wins.
            if (t.contains(text) || (v instanceof SettingRowView && t.get(0).startsWith(text + ":"))) {
                // Climbs to the nearest clickable ancestor. If none is clickable, it stops at the
                // decor view, whose parent is not a View.
                while (!v.isClickable() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                return v;
            }
        }
        return null;
    }

    /** Taps what shows the text on the current activity, a dialog or a sheet over it, once it shows. */
    public void tap(String text) {
        // An array, because the lambda cannot assign a local. Once found, the view is kept on
        // later polls.
        View[] found = new View[1];
        app.waitUntil("\"" + text + "\"", () -> {
            // Between screens there may be no current activity. Polling then simply continues.
            for (View root : app.currentActivity() == null ? new ArrayList<View>() : roots(app.currentActivity())) {
                // Roots come dialogs first, so a match in a dialog or sheet wins over the same
                // text on the screen below.
                found[0] = found[0] != null ? found[0] : viewShowing(root, text);
            }
            return found[0] != null;
        });
        tap(found[0]);
    }

    /**
     * A user's pace between seeing a list and changing it: the app answers a load repeated within
     * 500 ms from its cache (NetworkCache's guard against rapid calls), so a change made faster
     * than a user makes it would reload the list as it was.
     */
    public void userPace() {
        // 600 ms clears the 500 ms window with 100 ms to spare.
        app.idle(600);
    }

    /** Runs the app until the screen no longer shows the text (a list reloaded). */
    public void waitForGone(String text) {
        // A moment with no current activity does not count as the text being gone.
        app.waitUntil("no " + text, () -> app.currentActivity() != null && !allTexts().contains(text));
    }

    /** Runs the app until the screen (with a dialog over it) shows all the texts. */
    public void waitForTexts(String... texts) {
        app.waitUntil("texts " + java.util.Arrays.toString(texts),
                () -> app.currentActivity() != null && allTexts().containsAll(java.util.Arrays.asList(texts)));
    }

    public void tap(View v) {
        app.click(v);
        // Settling after the click returns to the screen below if the tap finished the current
        // one.
        settle();
    }

    public <T extends View> T view(int id) {
        T v = app.currentActivity().findViewById(id);
        // The id is looked up only on the current activity, not in dialogs over it.
        if (v == null) {
            throw new AssertionError("no view " + id + " on " + app.describe());
        }
        return v;
    }

    /** Shown dialog fragments (action sheets) and the latest dialog of the activity, then its window. */
    public List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        // The activity must be a FragmentActivity, or the cast fails.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (d != null && d.isShowing()) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        // Only the latest dialog is checked, and only if this activity owns it. allTexts adds
        // title and message of every shown alert separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            roots.add(dialog.getWindow().getDecorView());
        }
        // The activity's own window comes last, after anything drawn over it.
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    public List<String> allTexts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots(app.currentActivity())) {
            texts.addAll(texts(root));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                // Each showing AlertDialog adds one entry, "title: message", read from its shadow.
                texts.add(shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        return texts;
    }

    /**
     * The latest alert showing. The app's "something went wrong" notice for an exception on a
     * background thread (firebase-sessions fails that way here, see the report) is not the job's.
     */
    public AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        String restart = app.currentActivity().getString(R.string.error_title_restart);
        // Searched newest first, so an alert raised over an older one is the one returned. If only
        // the restart notice is showing, this fails.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
                    && !restart.contentEquals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle()))) {
                return (AlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("no alert on " + app.describe());
    }

    public String alertTitle() {
        return String.valueOf(shadowOf(alert()).getTitle());
    }

    public String alertMessage() {
        return String.valueOf(shadowOf(alert()).getMessage());
    }

    /** Taps a button of the latest alert (AlertDialog.BUTTON_POSITIVE ...). */
    public void alertButton(int which) {
        app.click(alert().getButton(which));
        settle();
    }

    /** Runs the app a while, then until its work has settled, returning to the activity below any that finished. */
    public Activity idle(long ms) {
        app.idle(ms);
        return settle();
    }

    /**
     * What Android does when the top activity finishes: the one below it is restarted, gets the
     * finished one's result (if it asked for one) and is resumed.
     */
    public Activity settle() {
        app.settle();
        // The harness's private list of activity controllers. It is taken to be in launch order,
        // with the top activity last.
        List<ActivityController<? extends Activity>> controllers = ReflectionHelpers.getField(app, "controllers");
        // Stops above index 0, since the bottom activity has nothing below it.
        for (int i = controllers.size() - 1; i > 0; i--) {
            Activity done = controllers.get(i).get();
            // Skips activities still alive. returned.add is false for one already handled.
            if (!done.isDestroyed() || !returned.add(done)) {
                continue;
            }
            // Only the nearest activity below that is neither finishing nor destroyed is revived.
            for (int j = i - 1; j >= 0; j--) {
                ActivityController<? extends Activity> below = controllers.get(j);
                Lifecycle.State state = ((FragmentActivity) below.get()).getLifecycle().getCurrentState();
                if (below.get().isFinishing() || below.get().isDestroyed()) {
                    continue;
                }
                // An activity already resumed needs nothing. A stopped one is restarted first, and
                // a paused one is only resumed.
                if (!state.isAtLeast(Lifecycle.State.RESUMED)) {
                    if (!state.isAtLeast(Lifecycle.State.STARTED)) {
                        below.restart();
                    }
                    try {
                        // The result goes to the activity below before it resumes, the order
                        // Android uses.
                        shadowOf(below.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // started without a request code: no result to deliver
                    }
                    below.resume();
                }
                // Only the nearest live activity is handled, even when nothing had to be done to
                // it.
                break;
            }
        }
        // Settles again so work started by the result or the resume runs before returning.
        return app.settle();
    }

    /**
     * What Firebase Messaging does when the server's test push reaches the device: a
     * notification-only message titled "Notification" from the app's sender, handed to the app's
     * FirebaseMessagingService.
     */
    public void receiveTestPush() {
        Bundle bundle = new Bundle();
        bundle.putString("from", app.currentActivity().getString(R.string.secret_firebase_project_id));
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Notification");
        // The service is built fresh and the message handed to it directly. The 300 ms lets the
        // app show what the push triggers.
        Robolectric.buildService(MessageListenerService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        idle(300);
    }

    /** Taps the view and takes the intent it starts before it is brought up (another app's, or not needed); or null. */
    public Intent tapForIntent(View view) {
        AppHarness.press(view);
        // Robolectric removes the intent it returns, so the target screen is never started. Null
        // if the tap started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The user answers the system's permission prompt the activity asked for. */
    public void answerPermission(Activity activity, int requestCode, String permission, boolean grant) {
        // A denial leaves the granted permissions as they were.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        // The result goes straight to the activity's callback. requestCode must be the one the
        // activity asked with.
        activity.onRequestPermissionsResult(requestCode, new String[] {permission},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle(200);
    }

    /** Types into a view as the soft keyboard does, replacing what it held. */
    public void type(View view, String text) {
        view.requestFocus();
        InputConnection ic = view.onCreateInputConnection(new EditorInfo());
        // Clears up to 1000 characters on each side of the cursor. A longer text would keep its
        // remainder.
        ic.deleteSurroundingText(1000, 1000);
        // A cursor position of 1 puts the cursor after the committed text.
        ic.commitText(text, 1);
        idle(100);
    }

    /** The Compose semantics nodes on the current screen (merged as a user sees them, or not). */
    public List<SemanticsNode> composeNodes(boolean merged) {
        List<SemanticsNode> nodes = new ArrayList<>();
        List<View> all = new ArrayList<>();
        collect(app.currentActivity().getWindow().getDecorView(), all);
        for (View v : all) {
            // Only Compose roots in the visible view tree are searched, so content of hidden views
            // is left out.
            if (v instanceof RootForTest) {
                nodes.addAll(SemanticsOwnerKt.getAllSemanticsNodes(((RootForTest) v).getSemanticsOwner(), merged, true));
            }
        }
        return nodes;
    }

    public static List<String> composeTexts(SemanticsNode node) {
        List<String> texts = new ArrayList<>();
        for (AnnotatedString t : node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), ArrayList::new)) {
            texts.add(t.getText());
        }
        return texts;
    }

    /** Taps the Compose element (a row, a button) one of whose texts is the text. */
    public void composeTap(String text) {
        for (SemanticsNode node : composeNodes(true)) {
            // Only nodes with a click action count, and the first in tree order whose merged texts
            // include the text is tapped. Merging lets a row match on a label drawn by its child.
            AccessibilityAction<Function0<Boolean>> click = node.getConfig().getOrElseNullable(SemanticsActions.INSTANCE.getOnClick(), () -> null);
            if (click != null && click.getAction() != null && composeTexts(node).contains(text)) {
                androidx.compose.ui.geometry.Rect at = node.getBoundsInWindow();
                // A real tap at the centre of the node's window bounds, sent through the decor
                // view. It passes through touch dispatch instead of calling the action directly.
                app.tap(app.currentActivity().getWindow().getDecorView(), (at.getLeft() + at.getRight()) / 2, (at.getTop() + at.getBottom()) / 2);
                settle();
                return;
            }
        }
        throw new AssertionError("no Compose element showing \"" + text + "\"");
    }

    /**
     * Types the text into the Compose text field at the index (in screen order), as the keyboard
     * does, and waits until the field shows it (the screen recomposed, as between a user's inputs).
     */
    public void composeType(int index, String text) {
        // textField returns only nodes that carry a SetText action, so the chain has a value.
        textField(index).getConfig().getOrElseNullable(SemanticsActions.INSTANCE.getSetText(), () -> null)
                .getAction().invoke(new AnnotatedString(text, new ArrayList<>(), new ArrayList<>()));
        // SetText only asks for the change. The field shows it after the screen recomposes, hence
        // the wait.
        app.waitUntil("field " + index + " showing " + text, () -> {
            AnnotatedString shown = textField(index).getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getEditableText(), () -> null);
            return shown != null && shown.getText().equals(text);
        });
        settle();
    }

    private SemanticsNode textField(int index) {
        int at = 0;
        // Unmerged, so each field is its own node. Because of the short-circuit, at++ counts only
        // nodes with a SetText action, making index the field's position among text fields in tree
        // order.
        for (SemanticsNode node : composeNodes(false)) {
            AccessibilityAction<Function1<AnnotatedString, Boolean>> set =
                    node.getConfig().getOrElseNullable(SemanticsActions.INSTANCE.getSetText(), () -> null);
            if (set != null && set.getAction() != null && at++ == index) {
                return node;
            }
        }
        throw new AssertionError("no Compose text field " + index);
    }

    /** Presses back on the current activity and returns to the one below if it finished. */
    public Activity back() {
        // settle() then revives the activity below if back finished this one.
        app.currentActivity().onBackPressed();
        return settle();
    }
}
