/*
 * Tests the client's chat tab against the in-process conversations service. Most tests seed
 * chat.json, create conversation CH501 with participants 101 and 102 and an optional first
 * message, and then sign in. The host's side is a second ConversationsClient, holding identity
 * 102's token, that sends into the same conversation. Assertions read the service's messages and
 * participants directly. Photo sending goes through a test content provider and an activity result
 * that the test supplies itself. Every test signs out afterwards, and the last two cover a
 * conversation the service lacks and a channel lookup that gets an empty answer.
 */
package com.gartavex.gartavex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ImageBrowserActivity;
import com.gartavex.gartavex.activity.WebViewActivity;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.network.WorkOrderChannelSearch;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.view.navigation.BottomNavigationBar;
import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.Conversation;
import com.twilio.conversations.ConversationsClient;
import com.twilio.conversations.ConversationsService;
import com.twilio.conversations.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Chat with the host, participants, video calls, my host, support. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChatJobsTest {
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        // Runs after each test, whether it passed or failed.
        JobSteps.signOut(app);
    }

    /** Signs the seeded client in, with the work-order chat CH501 of Alex (101) and Jordan (102). */
    private ClientMainActivity startClient(String history) {
        // The conversation, both participants and any history message exist before launch, so that
        // message is already in the conversation when the chat tab opens.
        JobSteps.seed(app, "chat.json");
        // createConversation returns the sid used for the participant and message calls.
        // Assertions address the conversation by its name, CH501.
        String sid = ConversationsService.createConversation("chat", "CH501", "Alex Morgan");
        ConversationsService.addParticipant(sid, "101");
        ConversationsService.addParticipant(sid, "102");
        if (history != null) {
            ConversationsService.sendMessage(sid, "102", history);
        }
        app.launchWithStoredAccount();
        return app.waitFor(ClientMainActivity.class);
    }

    private static Message last(String conversation) {
        List<Message> messages = ConversationsService.getMessages(conversation);
        // Returns null for an empty conversation; otherwise it returns the last message in the
        // service's list.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Jordan's own app: a client of the chat service, sending into the conversation. */
    private void hostSends(String text) {
        // Every step runs in a callback and nothing is returned. Callers wait for the text to
        // appear on the client's screen instead.
        ConversationsClient.create(RuntimeEnvironment.getApplication(), ConversationsService.token("chat", "102"),
                ConversationsClient.Properties.newBuilder().createProperties(), new CallbackListener<ConversationsClient>() {
                    @Override
                    public void onSuccess(ConversationsClient client) {
                        client.getConversation("CH501", new CallbackListener<Conversation>() {
                            @Override
                            public void onSuccess(Conversation conversation) {
                                conversation.prepareMessage().setBody(text).buildAndSend(message -> { });
                            }
                        });
                    }
                });
    }

    /** Drawn as on a device (native graphics), so the photo viewer decodes the file itself. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chatWithHost() {
        // The host's first message carries a link on the harness host. The guide's title must then
        // appear in the chat, and tapping it later opens this link.
        String link = JobSteps.host() + "/guides/denver";
        ClientMainActivity main = startClient("Welcome to Denver! Start here: " + link);
        // A phone with a camera, whose user lets the app read images when it asks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        JobSteps.tapTab(app, main, R.id.navigation_chat);
        JobSteps.waitForText(app, "Welcome to Denver!");
        JobSteps.waitForText(app, "Denver starter guide");

        EditText field = main.findViewById(R.id.messageText);
        field.setText("Thanks, see you Monday");
        // Sends through the keyboard's send action. The message must then be authored by the
        // signed-in user 101, and the field must be cleared.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        JobSteps.waitForText(app, "Thanks, see you Monday");
        assertEquals("101", last("CH501").getAuthor());
        assertEquals("", field.getText().toString());

        hostSends("Monday at 10 works");
        JobSteps.waitForText(app, "Monday at 10 works");

        // A photo from the gallery: the user picks one, it goes up as media.
        Robolectric.setupContentProvider(GalleryProvider.class, GalleryProvider.AUTHORITY);
        app.click(main.findViewById(R.id.cameraButton));
        JobSteps.tap(app, main.getString(R.string.action_button_media_gallery));
        // The gallery pick is started for a result. The test answers it itself with RESULT_OK and
        // the provider's image URI.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(GalleryProvider.IMAGE));
        // The photo is sent asynchronously, so the test waits until the last message carries
        // media.
        app.waitUntil("the photo sent", () -> !last("CH501").getAttachedMedia().isEmpty());
        Message photo = last("CH501");
        assertEquals("101", photo.getAuthor());
        assertEquals("image/png", photo.getAttachedMedia().get(0).getContentType());

        RecyclerView list = main.findViewById(R.id.listView);
        // Rows are bound after the message arrives. The photo row is the one whose image view is
        // visible and already laid out.
        app.waitUntil("photo row", () -> photoRow(list) != null);
        app.click(photoRow(list));
        ImageBrowserActivity browser = app.waitFor(ImageBrowserActivity.class);
        app.waitUntil("the photo shown", () -> browser.findViewById(R.id.imageView).getVisibility() == View.VISIBLE);
        // Reads the decoded bitmap from the view's field. With native graphics, its pixel at (8,
        // 8) must match the provider image's colour.
        Bitmap shown = ReflectionHelpers.getField(browser.findViewById(R.id.imageView), "bitmap");
        assertEquals("the photo's own colour", 0xFF2E7D32, shown.getPixel(8, 8));
        browser.finish();
        // Lets the chat screen come back before its link text is tapped.
        app.idle(300);

        JobSteps.tap(app, "Denver starter guide");
        WebViewActivity web = app.waitFor(WebViewActivity.class);
        // The web view must receive exactly the link sent in the first message.
        assertEquals(link, web.getIntent().getStringExtra("url"));
    }

    /** The row showing a photo. */
    private static View photoRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View image = list.getChildAt(i).findViewById(R.id.imageContents);
            // A height above zero skips rows whose image has not been laid out yet.
            if (image != null && image.getVisibility() == View.VISIBLE && image.getHeight() > 0) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Unread messages badge the chat tab until it is opened; an empty message is not sent. */
    @Test
    public void unreadUntilOpenedAndEmptyMessageNotSent() {
        // The messages come while the user looks at the home with its chat tab: a count that the
        // channel has before the tabs are added is not shown on the tab.
        ClientMainActivity main = startClient(null);
        BottomNavigationBar bar = main.findViewById(R.id.nav_view);
        // The host sends only once the chat tab exists.
        app.waitUntil("the chat tab", () -> bar.getMenu().findItem(R.id.navigation_chat) != null);
        hostSends("Your flight lands at 9");
        // Each host message raises the badge by one, so the test waits for one and then for two.
        app.waitUntil("one unread", () -> JobSteps.badge(main, R.id.navigation_chat) == 1);
        hostSends("I will be at arrivals");
        app.waitUntil("two unread", () -> JobSteps.badge(main, R.id.navigation_chat) == 2);

        JobSteps.tapTab(app, main, R.id.navigation_chat);
        JobSteps.waitForText(app, "I will be at arrivals");
        // Opening the tab clears the badge. After settling, the user's last-read index on the
        // service must equal the last message's index.
        app.waitUntil("none unread", () -> JobSteps.badge(main, R.id.navigation_chat) == 0);
        app.settle();
        Long read = null;
        for (com.twilio.conversations.Participant p : ConversationsService.getParticipants("CH501")) {
            if (p.getIdentity().equals("101")) {
                read = p.getLastReadMessageIndex();
            }
        }
        assertEquals(Long.valueOf(last("CH501").getMessageIndex()), read);

        EditText field = main.findViewById(R.id.messageText);
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // After an empty send the conversation must still hold only the two host messages.
        app.settle();
        assertEquals(2, ConversationsService.getMessages("CH501").size());
    }

    /** A work order whose chat the service does not have: the chat tab says it cannot start. */
    @Test
    public void chatThatCannotStart() {
        // No conversation is created for this seed, so opening the tab must show the chat startup
        // error title.
        JobSteps.seed(app, "chat.json");
        app.launchWithStoredAccount();
        ClientMainActivity main = app.waitFor(ClientMainActivity.class);
        JobSteps.tapTab(app, main, R.id.navigation_chat);
        JobSteps.waitForText(app, main.getString(R.string.error_chat_startup_title));
    }

    /** The server answers a chat channel's work order with no data: the lookup fails instead of waiting for ever. */
    @Test
    public void channelWithoutWorkOrder() throws Exception {
        JSONObject seed = new JSONObject(ProfileHostDriver.seed("src/test/resources/seeds/chat.json"));
        // The server answers the CH777 channel lookup with an empty document.
        seed.getJSONObject("documents").put("work-orders/channel/CH777", new JSONObject());
        app.loadSeed(seed.toString());
        app.launchWithStoredAccount();
        app.waitFor(ClientMainActivity.class);
        // A one-element holder that the anonymous callback can write to.
        NetworkError[] failed = new NetworkError[1];
        WorkOrderChannelSearch.shared.channelToWorkOrder("CH777", new Callback<WorkOrderData>() {
            @Override
            public void success(WorkOrderData workOrder) {
            }

            @Override
            public void failure(NetworkError error) {
                failed[0] = error;
            }
        });
        // The test passes only if failure is called. success has an empty body, and no assertion
        // covers that path.
        app.waitUntil("the lookup fails", () -> failed[0] != null);
    }
}
