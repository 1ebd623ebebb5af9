package com.gartavex.gartavex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.VideoChatActivity;
import com.gartavex.gartavex.firebase.MessageListenerService;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.twilio.chat.VideoChannel;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.conversations.ConversationsService;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Video calls between Alex (client) and Jordan (host) on the Twilio Video stand-in. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class VideoCallJobTest {
    private final AppHarness app = new AppHarness();
    /** What Jordan's app hears: "connected", "audio off", "left" ... */
    private final List<String> heard = new ArrayList<>();
    /**
     * Jordan's connected room, set by jordanJoins; a test that disconnects it itself sets it back
     * to null so tearDown does not disconnect it a second time.
     */
    private Room jordan;

    @After
    public void tearDown() {
        if (jordan != null) {
            jordan.disconnect();
        }
        JobSteps.signOut(app);
    }

    /**
     * Seeds chat.json and creates the chat conversation with participants 101 and 102, the
     * identities that later appear in heard and in Jordan's video token.
     */
    private ClientMainActivity startClient() {
        JobSteps.seed(app, "chat.json");
        String sid = ConversationsService.createConversation("chat", "CH501", "Alex Morgan");
        ConversationsService.addParticipant(sid, "101");
        ConversationsService.addParticipant(sid, "102");
        // The user lets the app use the camera and microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        app.launchWithStoredAccount();
        return app.waitFor(ClientMainActivity.class);
    }

    /** Jordan's app joins room CH501 with a microphone and camera, listening to whoever is there. */
    private void jordanJoins() {
        // A dynamic proxy stands in for the listener, so only the named callbacks are handled;
        // every other method returns null, which suits the void callbacks.
        RemoteParticipant.Listener tracks = (RemoteParticipant.Listener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {RemoteParticipant.Listener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAudioTrackDisabled")) {
                        heard.add("audio off");
                    }
                    return null;
                });
        Room.Listener listener = (Room.Listener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Room.Listener.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onConnected":
                            // Participants already in the room when Jordan connects are reported
                            // as "with <identity>", as when the app joined first on an outgoing
                            // call.
                            for (RemoteParticipant p : ((Room) args[0]).getRemoteParticipants()) {
                                p.setListener(tracks);
                                heard.add("with " + p.getIdentity());
                            }
                            break;
                        // A participant who joins after Jordan gets the same track listener, so
                        // its later audio-off events are heard too.
                        case "onParticipantConnected":
                            ((RemoteParticipant) args[1]).setListener(tracks);
                            heard.add("joined " + ((RemoteParticipant) args[1]).getIdentity());
                            break;
                        case "onParticipantDisconnected":
                            heard.add("left " + ((RemoteParticipant) args[1]).getIdentity());
                            break;
                        default:
                    }
                    return null;
                });
        // Jordan publishes one enabled audio track and no video tracks.
        List<LocalAudioTrack> audio = new ArrayList<>();
        audio.add(LocalAudioTrack.create(RuntimeEnvironment.getApplication(), true));
        // The token is requested for identity 102 and the "video" kind, for room CH501.
        jordan = Video.connect(RuntimeEnvironment.getApplication(),
                new ConnectOptions.Builder(ConversationsService.token("video", "102")).roomName("CH501")
                        .audioTracks(audio).videoTracks(new ArrayList<LocalVideoTrack>()).build(), listener);
        // Blocks until the room reports CONNECTED so that later waits on heard start from a joined
        // room.
        app.waitUntil("Jordan in the room", () -> jordan.getState() == Room.State.CONNECTED);
    }

    /** Waits until Jordan's app has heard it. */
    private void hears(String what) {
        // The heard list goes into the wait's description, so a timeout shows what was heard
        // instead.
        app.waitUntil(what + " in " + heard, () -> heard.contains(what));
    }

    /**
     * Number of entries in the stored document's "data" array: 0 when the document or the array is
     * missing, 1 after one request to that path.
     */
    private static int count(String path) {
        org.json.JSONObject stored = JobSteps.stored(path);
        if (stored == null) {
            return 0;
        }
        JSONArray list = stored.optJSONArray("data");
        return list == null ? 0 : list.length();
    }

    @Test
    public void outgoingCallFromMyHost() {
        ClientMainActivity main = startClient();
        JobSteps.tapTab(app, main, R.id.navigation_myhost);
        JobSteps.waitForText(app, "Meet Jordan");
        app.click(main.findViewById(R.id.videoButton));
        VideoChatActivity call = app.waitFor(VideoChatActivity.class);
        // Jordan's app rings once the server has the call and the app its answer (status calling).
        app.waitUntil("the call request", () -> count("work-orders/501/video-call/call") == 1);
        app.settle();
        assertEquals("Jordan L", ((LabelView) call.findViewById(R.id.nameSubtitle)).getText().toString());
        // An outgoing call shows no answer button.
        assertEquals(View.GONE, call.findViewById(R.id.answerButton).getVisibility());

        jordanJoins();
        // The app was in the room before Jordan, so Jordan's onConnected lists 101.
        hears("with 101");
        // The video border turning visible is the screen's connected state.
        app.waitUntil("connected", () -> call.findViewById(R.id.videoBorder).getVisibility() == View.VISIBLE);

        // Muting disables the app's audio track, which Jordan's participant listener receives as
        // onAudioTrackDisabled.
        app.click(call.findViewById(R.id.muteButton));
        hears("audio off");

        // The local preview starts mirrored, and flipping the camera turns mirroring off.
        VideoView preview = call.findViewById(R.id.localVideo);
        assertTrue(preview.getMirror());
        app.click(call.findViewById(R.id.flipButton));
        assertFalse(preview.getMirror());

        // Hanging up leaves the room, so Jordan hears 101 leave, then the screen closes and the
        // end request is stored.
        app.click(call.findViewById(R.id.rejectButton));
        hears("left 101");
        app.waitUntil("closed", call::isFinishing);
        app.waitUntil("the end request", () -> count("work-orders/501/video-call/end") == 1);
    }

    @Test
    public void incomingCallFromPush() {
        startClient();
        VideoChatActivity call = jordanCalls("Jordan Lee");
        assertEquals("Jordan Lee", ((LabelView) call.findViewById(R.id.nameSubtitle)).getText().toString());
        assertEquals(View.VISIBLE, call.findViewById(R.id.answerButton).getVisibility());
        VideoChannel.Status[] atAccept = new VideoChannel.Status[1];
        // The server hook reads the call screen's channel status at the moment the accept request
        // arrives, so the test can check the order of accept and connect.
        AppHarness.server().setHook((method, path, body) -> {
            if (path.equals("work-orders/501/video-call/accept")) {
                atAccept[0] = ((VideoChannel) ReflectionHelpers.getField(call, "videoChannel")).getStatus();
            }
            return null;
        });

        app.click(call.findViewById(R.id.answerButton));
        hears("joined 101");
        app.waitUntil("connected", () -> call.findViewById(R.id.videoBorder).getVisibility() == View.VISIBLE);
        // At least one accept request is enough; repeats are allowed.
        assertTrue(count("work-orders/501/video-call/accept") >= 1);
        // The call showed connected only once the server had accepted it.
        assertTrue(String.valueOf(atAccept[0]), atAccept[0] != null && atAccept[0] != VideoChannel.Status.connected);

        // Jordan hangs up: the app hangs up too and closes the call.
        jordan.disconnect();
        // Cleared so tearDown does not disconnect the room again.
        jordan = null;
        app.waitUntil("closed", call::isFinishing);
        app.waitUntil("the end request", () -> count("work-orders/501/video-call/end") == 1);
    }

    /** Jordan joins the room and Firebase hands the app Jordan's call (with the caller's name, or none). */
    private VideoChatActivity jordanCalls(String callerName) {
        // Jordan is in the room first, so the app's arrival after answering is heard as "joined
        // 101".
        jordanJoins();
        Bundle push = new Bundle();
        push.putString("from", RuntimeEnvironment.getApplication().getString(R.string.secret_firebase_project_id));
        push.putString("call_type", "Video");
        push.putString("work_order_id", "501");
        push.putString("room", "CH501");
        // Without caller_name the screen falls back to the label "Caller", as declineIncomingCall
        // checks.
        if (callerName != null) {
            push.putString("caller_name", callerName);
        }
        // setupService creates the service before the push is delivered, as the system would.
        Robolectric.setupService(MessageListenerService.class).onMessageReceived(new RemoteMessage(push));
        return app.waitFor(VideoChatActivity.class);
    }

    /** Declining a call tells the server and closes the call screen; Jordan's room stays alone. */
    @Test
    public void declineIncomingCall() {
        startClient();
        VideoChatActivity call = jordanCalls(null);
        assertEquals("Caller", ((LabelView) call.findViewById(R.id.nameSubtitle)).getText().toString());
        app.click(call.findViewById(R.id.rejectButton));
        app.waitUntil("closed", call::isFinishing);
        assertEquals(1, count("work-orders/501/video-call/reject"));
        // Declining never joins the room, so Jordan never hears 101 join.
        assertFalse(heard.toString(), heard.contains("joined 101"));
    }

    /** No call token from the server: the call ends with an error. */
    @Test
    public void callWithoutToken() {
        // The token path is passed to seed along with chat.json; per the test's doc, the server
        // then has no call token.
        JobSteps.seed(app, "chat.json", "work-orders/501/video-call/token");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        app.launchWithStoredAccount();
        ClientMainActivity main = app.waitFor(ClientMainActivity.class);
        JobSteps.tapTab(app, main, R.id.navigation_myhost);
        JobSteps.waitForText(app, "Meet Jordan");
        app.click(main.findViewById(R.id.videoButton));
        app.waitFor(VideoChatActivity.class);
        // The screen's error text appears, and the call request never reaches the server.
        JobSteps.waitForText(app, "(#1)");
        assertEquals(0, count("work-orders/501/video-call/call"));
    }
}
