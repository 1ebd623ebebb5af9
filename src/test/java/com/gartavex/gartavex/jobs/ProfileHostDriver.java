package com.gartavex.gartavex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the profile and host job tests need on top of AppHarness: the texts of the app's own drawn
 * views (LabelView, SettingRowView, buttons), returning to the activity below a finished one as
 * Android does (its result delivered, then resumed), dialogs and action sheets.
 */
public class ProfileHostDriver {
    private final AppHarness app;
    private final Set<Activity> returned = new HashSet<>();

    public ProfileHostDriver(AppHarness app) {
        this.app = app;
        allowPatch();
        openJavaIo();
    }

    /**
     * Robolectric's native graphics closes the file descriptors BitmapFactory.decodeFile opened
     * through java.io.FileDescriptor's private field, which needs java.io open to it (the
     * surefire option --add-opens java.base/java.io=ALL-UNNAMED); opened here, as that option does.
     */
    static synchronized void openJavaIo() {
        try {
            java.lang.reflect.Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            java.lang.reflect.Field lookupField = java.lang.invoke.MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
            java.lang.invoke.MethodHandles.Lookup lookup = (java.lang.invoke.MethodHandles.Lookup)
                    unsafe.getObject(unsafe.staticFieldBase(lookupField), unsafe.staticFieldOffset(lookupField));
            lookup.findVirtual(Module.class, "implAddOpensToAllUnnamed", java.lang.invoke.MethodType.methodType(void.class, String.class))
                    .invoke(Object.class.getModule(), "java.io");
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's HttpURLConnection (OkHttp) sends PATCH; the JDK's, which the app uses here, accepts
     * only the methods of its list. TRACE, which the app never sends, gives its place to PATCH.
     */
    static synchronized void allowPatch() {
        try {
            java.lang.reflect.Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            java.lang.reflect.Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
            String[] list = (String[]) unsafe.getObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods));
            for (int i = 0; i < list.length; i++) {
                if (list[i].equals("TRACE")) {
                    list[i] = "PATCH";
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in server's stored document at the path (its JSON classes are outside the sandbox), or null. */
    public static org.json.JSONObject storedJSON(String path) throws org.json.JSONException {
        Object doc = AppHarness.server().document(path);
        return doc == null ? null : new org.json.JSONObject(doc.toString());
    }

    /** The default seed with the sections of the seed file laid over it (entries of the same name replaced). */
    public static String seedOverDefault(String path) {
        try {
            org.json.JSONObject base = AppHarness.defaultSeed();
            org.json.JSONObject over = new org.json.JSONObject(seed(path));
            for (String section : new String[] {"documents", "aliases", "files"}) {
                org.json.JSONObject from = over.optJSONObject(section);
                if (from == null) {
                    continue;
                }
                org.json.JSONObject to = base.optJSONObject(section);
                if (to == null) {
                    base.put(section, to = new org.json.JSONObject());
                }
                for (java.util.Iterator<String> it = from.keys(); it.hasNext(); ) {
                    String key = it.next();
                    to.put(key, from.get(key));
                }
            }
            return base.toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A seed file's text with its times made relative to now, as a server's data is: {{day+N@HH:MM}}
     * is local day today+N at HH:MM and {{now+Nm}} is N minutes from now (both as ISO UTC
     * date-times), {{date+N}} is the local date today+N (yyyy-MM-dd).
     */
    public static String seed(String path) {
        String text;
        try {
            text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\\{\\{(day|now|date)([+-]\\d+)(?:@(\\d\\d):(\\d\\d)|m)?\\}\\}").matcher(text);
        java.time.format.DateTimeFormatter iso = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            int n = Integer.parseInt(m.group(2));
            String value;
            if (m.group(1).equals("now")) {
                value = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).plusMinutes(n).format(iso);
            } else if (m.group(1).equals("date")) {
                value = java.time.LocalDate.now().plusDays(n).toString();
            } else {
                value = java.time.LocalDate.now().plusDays(n)
                        .atTime(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)))
                        .atZone(java.time.ZoneId.systemDefault()).withZoneSameInstant(java.time.ZoneOffset.UTC).format(iso);
            }
            m.appendReplacement(out, value);
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The text a view shows, for the app's own drawn views too; null for none. */
    public static String text(View v) {
        List<String> all = textsOf(v);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * The texts a view shows: a TextView's, a LabelView's, a SettingRowView's "label: value", or
     * the label fields of the app's other drawn views (ThreeRowView's three lines, a button's
     * text).
     */
    public static List<String> textsOf(View v) {
        List<String> texts = new ArrayList<>();
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof LabelView) {
            CharSequence text = ((LabelView) v).getText();
            if (text != null) {
                texts.add(text.toString());
            }
        } else if (v instanceof SettingRowView) {
            SettingRowView row = (SettingRowView) v;
            texts.add(row.getLabelText() + (row.getLabelValue() == null ? "" : ": " + row.getLabelValue()));
        } else if (v.getClass().getName().startsWith("com.gartavex.")) {
            for (Class<?> c = v.getClass(); c != View.class && c != null; c = c.getSuperclass()) {
                for (String name : new String[] {"text", "labelText", "labelValue", "labelTime"}) {
                    try {
                        java.lang.reflect.Field f = c.getDeclaredField(name);
                        if (f.getType() == String.class) {
                            f.setAccessible(true);
                            String t = (String) f.get(v);
                            if (t != null) {
                                texts.add(t);
                            }
                        }
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            }
        }
        return texts;
    }

    static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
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

    /** The visible view showing the text under root (its clickable ancestor), or null. */
    public static View viewShowing(View root, String text) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            String t = text(v);
            if (t != null && (textsOf(v).contains(text) || (v instanceof SettingRowView && t.startsWith(text + ":")))) {
                View target = v;
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                return target;
            }
        }
        return null;
    }

    /** Taps the view (on the current activity, its dialogs or sheets) showing the text. */
    public void tap(String text) {
        Activity activity = app.currentActivity();
        for (View root : roots(activity)) {
            View v = viewShowing(root, text);
            if (v != null) {
                tap(v);
                return;
            }
        }
        throw new AssertionError("nothing showing \"" + text + "\" on " + activity.getClass().getSimpleName() + " " + allTexts());
    }

    public void tap(View v) {
        app.click(v);
        settle();
    }

    public <T extends View> T view(int id) {
        T v = app.currentActivity().findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + id + " on " + app.currentActivity().getClass().getSimpleName());
        }
        return v;
    }

    /** The current activity's window, then its shown dialogs and dialog fragments. */
    public List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    roots.add(((DialogFragment) f).getDialog().getWindow().getDecorView());
                }
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            roots.add(dialog.getWindow().getDecorView());
        }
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
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                texts.add(String.valueOf(shadow.getTitle()));
                texts.add(String.valueOf(shadow.getMessage()));
            }
        }
        return texts;
    }

    /** The latest alert dialog, which must be showing. */
    public AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // The app's "something went wrong" notice for an exception on a background thread
            // (firebase-sessions fails that way here, see the report) is not the job's dialog.
            if (dialog instanceof AlertDialog && dialog.isShowing() && !app.currentActivity()
                    .getString(com.gartavex.gartavex.R.string.error_title_restart).contentEquals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no alert showing on " + app.currentActivity().getClass().getSimpleName());
    }

    public String alertTitle() {
        return String.valueOf(shadowOf(alert()).getTitle());
    }

    public String alertMessage() {
        return String.valueOf(shadowOf(alert()).getMessage());
    }

    /** Taps a button of the latest alert (AlertDialog.BUTTON_POSITIVE ...). */
    public void alertButton(int which) {
        alert().getButton(which).performClick();
        settle();
    }

    /** Taps an item of the latest alert's list. */
    public void alertItem(int index) {
        shadowOf(alert()).clickOnItem(index);
        settle();
    }

    /** Runs the app a while, then returns to the activity below any that finished. */
    public Activity idle(long ms) {
        app.idle(ms);
        return settle();
    }

    /**
     * What Android does when the top activity finishes: the one below it is restarted, gets the
     * finished one's result (if it asked for one) and is resumed.
     */
    @SuppressWarnings("unchecked")
    public Activity settle() {
        app.idle(100);
        List<ActivityController<? extends Activity>> controllers = ReflectionHelpers.getField(app, "controllers");
        for (int i = controllers.size() - 1; i > 0; i--) {
            Activity done = controllers.get(i).get();
            if (!done.isDestroyed() || returned.contains(done)) {
                continue;
            }
            returned.add(done);
            for (int j = i - 1; j >= 0; j--) {
                ActivityController<? extends Activity> below = controllers.get(j);
                Activity parent = below.get();
                if (parent.isFinishing() || parent.isDestroyed()) {
                    continue;
                }
                if (!(parent instanceof FragmentActivity)
                        || !((FragmentActivity) parent).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    boolean stopped = !(parent instanceof FragmentActivity)
                            || !((FragmentActivity) parent).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
                    if (stopped) {
                        below.restart();
                    }
                    try {
                        shadowOf(parent).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // started without a request code: no result to deliver
                    }
                    below.resume();
                }
                break;
            }
        }
        app.idle(100);
        return app.currentActivity();
    }

    /**
     * What Firebase Messaging does when the server's test push reaches the device: a
     * notification-only message titled "Notification" from the app's sender, handed to the app's
     * FirebaseMessagingService.
     */
    public void receiveTestPush() {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("from", app.currentActivity().getString(com.gartavex.gartavex.R.string.secret_firebase_project_id));
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Notification");
        bundle.putString("gcm.n.body", "Test notification");
        org.robolectric.Robolectric.buildService(com.gartavex.gartavex.firebase.MessageListenerService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(bundle));
        idle(300);
    }

    /**
     * Taps the view and takes the intent it starts before anything is brought up for it (an
     * intent for another app, or a screen the test need not run); null if none.
     */
    public Intent tapForIntent(View view) {
        view.performClick();
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The user answers the system's permission prompt the activity asked for.
     */
    public void answerPermission(Activity activity, int requestCode, String permission, boolean grant) {
        if (grant) {
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(requestCode, new String[] {permission},
                new int[] {grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED});
        idle(200);
    }

    /** Types into a view as the soft keyboard does, replacing what it held. */
    public void type(View view, String text) {
        view.requestFocus();
        android.view.inputmethod.InputConnection ic = view.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
        ic.deleteSurroundingText(1000, 1000);
        ic.commitText(text, 1);
        idle(100);
    }

    /** The Compose semantics nodes on the current screen (merged as a user sees them, or not). */
    public List<androidx.compose.ui.semantics.SemanticsNode> composeNodes(boolean merged) {
        List<androidx.compose.ui.semantics.SemanticsNode> nodes = new ArrayList<>();
        List<View> all = new ArrayList<>();
        collect(app.currentActivity().getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof androidx.compose.ui.node.RootForTest) {
                nodes.addAll(androidx.compose.ui.semantics.SemanticsOwnerKt.getAllSemanticsNodes(
                        ((androidx.compose.ui.node.RootForTest) v).getSemanticsOwner(), merged, true));
            }
        }
        return nodes;
    }

    private static List<String> composeTexts(androidx.compose.ui.semantics.SemanticsNode node) {
        List<String> texts = new ArrayList<>();
        List<androidx.compose.ui.text.AnnotatedString> text = node.getConfig().getOrElseNullable(
                androidx.compose.ui.semantics.SemanticsProperties.INSTANCE.getText(), () -> null);
        if (text != null) {
            for (androidx.compose.ui.text.AnnotatedString t : text) {
                texts.add(t.getText());
            }
        }
        return texts;
    }

    /** Taps the Compose element (a row, a button) one of whose texts is the text. */
    public void composeTap(String text) {
        for (androidx.compose.ui.semantics.SemanticsNode node : composeNodes(true)) {
            androidx.compose.ui.semantics.AccessibilityAction<kotlin.jvm.functions.Function0<Boolean>> click =
                    node.getConfig().getOrElseNullable(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getOnClick(), () -> null);
            if (click != null && click.getAction() != null && composeTexts(node).contains(text)) {
                click.getAction().invoke();
                settle();
                return;
            }
        }
        throw new AssertionError("no Compose element showing \"" + text + "\"");
    }

    /** Types the text into the Compose text field at the index (in screen order), as the keyboard does. */
    public void composeType(int index, String text) {
        int at = 0;
        for (androidx.compose.ui.semantics.SemanticsNode node : composeNodes(false)) {
            androidx.compose.ui.semantics.AccessibilityAction<kotlin.jvm.functions.Function1<androidx.compose.ui.text.AnnotatedString, Boolean>> set =
                    node.getConfig().getOrElseNullable(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getSetText(), () -> null);
            if (set != null && set.getAction() != null && at++ == index) {
                set.getAction().invoke(new androidx.compose.ui.text.AnnotatedString(text, new ArrayList<>(), new ArrayList<>()));
                idle(200);
                return;
            }
        }
        throw new AssertionError("no Compose text field " + index);
    }

    /** Presses back on the current activity and returns to the one below if it finished. */
    public Activity back() {
        app.currentActivity().onBackPressed();
        return settle();
    }
}
