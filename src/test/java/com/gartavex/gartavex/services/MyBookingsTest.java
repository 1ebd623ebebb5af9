package com.gartavex.gartavex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.BookingDatePickerActivity;
import com.gartavex.gartavex.activity.BookingDetailActivity;
import com.gartavex.gartavex.activity.BookingsActivity;
import com.gartavex.gartavex.activity.BookingSuccessActivity;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.RatingsActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** My bookings (list, detail, reschedule, cancel) and rating my host, from the My Host tab. */
@RunWith(ProvidersTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyBookingsTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own harness
     * and no seed or screen state carries over.
     */
    private final AppHarness app = new AppHarness();
    /**
     * Screen wraps this same harness, so its lookups always read the harness's current activity.
     */
    private final Screen screen = new Screen(app);

    /**
     * Signs in, touches the My Host slot of the bottom bar, then taps the row showing the label's
     * string. The label is a string resource id, resolved through the main activity that is
     * returned.
     */
    private Activity openMyHostRow(int label) {
        ClientMainActivity main = app.signIn();
        screen.tapNavigation(R.id.navigation_myhost);
        screen.tap(main.getString(label));
        return main;
    }

    /**
     * The list fills in after its screen opens, so the title is awaited before the tap. It is
     * awaited again on the detail screen so the booking's fields are loaded before callers read
     * them.
     */
    private BookingDetailActivity openBooking(String title) {
        app.waitFor(BookingsActivity.class);
        screen.waitForText(title);
        screen.tap(title);
        BookingDetailActivity detail = app.waitFor(BookingDetailActivity.class);
        screen.waitForText(title);
        return detail;
    }

    @Test
    public void rescheduleABooking() throws Exception {
        // An empty change loads the services seed unaltered.
        screen.seed(docs -> { });
        openMyHostRow(R.string.label_next_booking);
        BookingDetailActivity detail = openBooking("Apartment tour");
        assertTrue(screen.texts().containsAll(Arrays.asList("You and Jordan", "Mon, Jun 2, 2031 at 2:00 PM")));

        // The edit button opens the date picker for this booking. The test then waits on the
        // picker's own class, not on a text.
        app.click(detail.findViewById(R.id.editBooking));
        app.waitFor(BookingDatePickerActivity.class);
        // The day's free times, with the booking's own time kept among them.
        screen.waitForText("6:00 PM");
        app.settle(); // each of the model's loads sets the times again, with the booking's own selected
        assertTrue(screen.texts().containsAll(Arrays.asList("2:00 PM", "4:00 PM", "6:00 PM")));
        // The chosen new time must be selected before the update button sends it.
        screen.tap("6:00 PM");
        screen.tap(detail.getString(R.string.button_update_service));

        app.waitFor(BookingSuccessActivity.class);
        assertEquals(Arrays.asList("You and Jordan", "Apartment tour on Monday, June 2, 2031 at 6:00 PM", "OK"), screen.texts());
        // The stored booking's data after the update. The 6:00 PM slot shown in UTC is stored as
        // 18:00Z, the end is an hour later, and the service id is stored as the string 23.
        JSONObject booking = Screen.stored("work-orders/501/bookings/41").getJSONObject("data");
        assertEquals("2031-06-02T18:00:00Z", booking.getString("start_date"));
        assertEquals("2031-06-02T19:00:00Z", booking.getString("end_date"));
        assertEquals("23", booking.getString("service_id"));

        // Done: the booking screens of the flow are closed; the refreshed list is left.
        screen.tap("OK");
        assertTrue(app.idle(500) instanceof BookingsActivity);
    }

    @Test
    public void aBookingWithAnOffsetShowsItsLocalTime() throws Exception {
        // 08:00 at -06:00 is 14:00 UTC; the tests run in UTC (as rescheduleABooking shows T14:00:00Z at 2:00 PM).
        screen.seed(docs -> {
            try {
                // The first booking in work order 501's list. The change edits this object in
                // place inside the documents, which the seed then loads.
                JSONObject booking = docs.getJSONObject("work-orders/501/bookings").getJSONArray("data").getJSONObject(0);
                booking.put("start_date", "2031-06-02T08:00:00-06:00").put("end_date", "2031-06-02T09:00:00-06:00");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        openMyHostRow(R.string.label_next_booking);
        openBooking("Apartment tour");
        // The screen's texts are the failure message, so a mismatch shows what was displayed
        // instead.
        assertTrue(screen.texts().toString(), screen.texts().contains("Mon, Jun 2, 2031 at 2:00 PM"));
    }

    @Test
    public void onlyAFutureBookingCanBeCancelled() throws Exception {
        screen.seed(docs -> { });
        openMyHostRow(R.string.label_next_booking);
        // Opening the past booking first shows that both edit and cancel start disabled for it.
        // Back then returns to the list for the second openBooking.
        BookingDetailActivity past = openBooking("Welcome call");
        assertFalse(past.findViewById(R.id.editBooking).isEnabled());
        assertFalse(past.findViewById(R.id.cancelBooking).isEnabled());
        past.onBackPressed();

        BookingDetailActivity detail = openBooking("Apartment tour");
        assertTrue(detail.findViewById(R.id.cancelBooking).isEnabled());
        app.idle(600); // at a user's pace: past the 500 ms in which the app answers the list's reload from its cache
        app.click(detail.findViewById(R.id.cancelBooking));
        // Confirms the cancel warning by its title, so an unrelated app dialog on screen is never
        // the one tapped.
        screen.tapDialog(detail.getString(R.string.warning_title_cancelbooking), DialogInterface.BUTTON_POSITIVE);
        // The confirmation dialog follows the server's answer, so the test waits for the deletion
        // before it looks for the dialog.
        app.waitUntil("booking deleted", () -> Screen.stored("work-orders/501/bookings/41") == null);
        app.settle();
        String cancelled = detail.getString(R.string.message_title_canceledbooking);
        assertEquals(detail.getString(R.string.message_message_canceledbooking), Screen.message(screen.dialog(cancelled)));
        screen.tapDialog(cancelled, DialogInterface.BUTTON_POSITIVE);

        app.waitFor(BookingsActivity.class);
        assertNull(Screen.stored("work-orders/501/bookings/41"));
        // Waiting for the remaining booking first proves the reloaded list is on screen. Without
        // it, the absence check could pass against a list that has not filled in yet.
        screen.waitForText("Welcome call");
        assertFalse(screen.texts().contains("Apartment tour"));
    }

    @Test
    public void rateMyHost() throws Exception {
        screen.seed(docs -> { });
        openMyHostRow(R.string.label_reviews);
        RatingsActivity ratings = app.waitFor(RatingsActivity.class);
        screen.waitForText("Jordan Lee");
        app.settle(); // submit waits for the model's word on an existing rating
        assertTrue(screen.texts().contains("Denver"));
        // The seed holds no rating for this host, so not even the first star starts selected.
        assertFalse(ratings.findViewById(R.id.imageButton1).isSelected());

        app.click(ratings.findViewById(R.id.imageButton4));
        // The touched star is selected and the one above it stays clear.
        assertTrue(ratings.findViewById(R.id.imageButton4).isSelected());
        assertFalse(ratings.findViewById(R.id.imageButton5).isSelected());
        ((EditText) ratings.findViewById(R.id.commentText)).setText("Showed us great neighbourhoods");
        app.click(ratings.findViewById(R.id.submit));
        // The ratings screen finishes once the rating is sent, which marks the point where the
        // stored document can be read.
        app.waitUntil("rating sent", ratings::isFinishing);
        JSONObject rating = Screen.stored("work-orders/501/rating").getJSONObject("data");
        // The rating is stored as the text "4", not as a number.
        assertEquals("4", rating.getString("rating"));
        assertEquals("Showed us great neighbourhoods", rating.getString("comment"));
    }

    @Test
    public void editMyRatingWithTheCommentCleared() throws Exception {
        screen.seed(docs -> {
            try {
                // Adds an existing rating, id 3 with two stars, so the screen opens in edit mode.
                docs.put("work-orders/501/rating", new JSONObject()
                        .put("data", new JSONObject().put("id", 3).put("rating", 2).put("comment", "Slow to answer")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        openMyHostRow(R.string.label_reviews);
        RatingsActivity ratings = app.waitFor(RatingsActivity.class);
        // Gives the screen time to load the existing rating into the stars and comment box before
        // they are checked.
        app.idle(1000);
        EditText comment = ratings.findViewById(R.id.commentText);
        assertEquals("Slow to answer", comment.getText().toString());
        // Two stars selected and the third clear shows the stored rating of 2.
        assertTrue(ratings.findViewById(R.id.imageButton2).isSelected());
        assertFalse(ratings.findViewById(R.id.imageButton3).isSelected());

        app.click(ratings.findViewById(R.id.imageButton5));
        comment.setText("");
        app.click(ratings.findViewById(R.id.submit));
        app.idle(500);

        // An edit goes to the same rating; an empty comment is sent as "No Comment".
        assertTrue(ratings.isFinishing());
        JSONObject rating = Screen.stored("work-orders/501/rating").getJSONObject("data");
        // The id stays 3, so the edit updated the existing rating rather than creating a new one.
        assertEquals(3, rating.getInt("id"));
        assertEquals("5", rating.getString("rating"));
        assertEquals("No Comment", rating.getString("comment"));
    }
}
