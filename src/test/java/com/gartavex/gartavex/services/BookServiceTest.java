/*
 * Drives the booking flow from the client home page. It covers listing services, picking a slot
 * from the host's free times, and buying hours on a purchase web page when that is required. It
 * also covers requesting a time of day when calendar booking is not in the policy, and confirming
 * a requested booking. Each test edits the seeded documents through Screen.seed, signs in, and
 * taps by visible text. It then reads back what the app wrote with Screen.stored. Native graphics
 * mode lets drawn compare real pixel colours.
 */
package com.gartavex.gartavex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.View;
import android.webkit.WebView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.BookingSuccessActivity;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.NewBookingDateActivity;
import com.gartavex.gartavex.activity.NewBookingServiceActivity;
import com.gartavex.gartavex.activity.PurchaseActivity;
import com.gartavex.gartavex.activity.RequestBookingActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.utils.NewBookingSegue;
import com.gartavex.gartavex.testing.TestSupport;
import com.gartavex.gartavex.testing.ProvidersTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Booking a service from the home page's link, with its can-book check and purchase; a requested booking. */
@RunWith(ProvidersTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookServiceTest {
    private final AppHarness app = new AppHarness();
    /**
     * Screen wraps the same harness, and all taps, waits and text reads go through it.
     */
    private final Screen screen = new Screen(app);

    @Before
    public void freshBookingFlow() {
        // The sandbox keeps the app's singletons from test to test: no flow left running, and
        // the work order is looked up again for this test's sign-in.
        ReflectionHelpers.setField(NewBookingSegue.shared, "inProgress", false);
        ReflectionHelpers.setField(NewBookingSegue.shared, "workOrder", null);
    }

    /**
     * Builds [{"code": c}, …] in argument order; for example, features("R002") gives
     * [{"code":"R002"}]. Map.of rejects a null code by throwing.
     */
    private static JSONArray features(String... codes) {
        JSONArray list = new JSONArray();
        for (String code : codes) {
            list.put(new JSONObject(java.util.Map.of("code", code)));
        }
        return list;
    }

    /** The colour a button draws inside its left edge, beside its text. */
    private static int drawn(View view) {
        // Renders the whole view into an ARGB bitmap and samples one pixel at a tenth of the width
        // and half the height. For a 200×48 view that pixel is (20, 24). A view with zero width or
        // height makes createBitmap throw, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 10, view.getHeight() / 2);
    }

    private NewBookingServiceActivity openServices() {
        // Signs in, opens the service list, and waits for "Airport pickup" so the list is loaded
        // before callers read texts.
        app.signIn();
        screen.tap("Book a service");
        NewBookingServiceActivity services = app.waitFor(NewBookingServiceActivity.class);
        screen.waitForText("Airport pickup");
        return services;
    }

    @Test
    public void bookAService() throws Exception {
        // The host is free tomorrow at 3, 4 and 6 PM (the app offers only times still ahead).
        String tomorrow = LocalDate.now().plusDays(1).toString();
        // Appends three slots to user 102's seeded free times, all tomorrow. They are in UTC, and
        // the screen's zone is Coordinated Universal Time, so 15:00Z is shown as 3:00 PM.
        screen.seed(docs -> {
            JSONArray times = docs.optJSONObject("users/102/calendar/free-times").optJSONArray("data");
            times.put(tomorrow + "T15:00:00Z").put(tomorrow + "T16:00:00Z").put(tomorrow + "T18:00:00Z");
        });
        openServices();
        // Texts are read in screen order: the category tabs first, then each service followed by
        // its button. Tapping Housing swaps the list, and tapping Moving switches it back.
        assertEquals(Arrays.asList("Moving", "Housing", "Airport pickup", "Book Now", "Furniture shopping", "Book Now"), screen.texts());
        screen.tap("Housing");
        assertEquals(Arrays.asList("Moving", "Housing", "Apartment tour", "Book Now"), screen.texts());
        screen.tap("Moving");

        screen.tap("Airport pickup");
        NewBookingDateActivity date = app.waitFor(NewBookingDateActivity.class);
        // Today's answer comes first: the host has no time left today.
        screen.waitForText(date.getString(R.string.booking_label_no_times));
        // After today's empty answer, selecting the next day in the calendar view loads tomorrow's
        // slots.
        TestSupport.tapTomorrow(app, date.findViewById(R.id.calendar));
        screen.waitForText("3:00 PM");
        assertEquals(Arrays.asList("Book Service", "Service", "Airport pickup", "Time zone: Coordinated Universal Time",
                "3:00 PM", "4:00 PM", "6:00 PM", "Book Service"), screen.texts());
        // A time button shows its whole time, AM/PM included.
        View time = screen.viewShowing("3:00 PM");
        TextPaint paint = ReflectionHelpers.getField(time, "paint");
        // The measured text must fit inside the button width less 16dp of padding; at density 2
        // that is the width minus 32 pixels.
        assertTrue(paint.measureText("3:00 PM") <= time.getWidth() - 16 * time.getResources().getDisplayMetrics().density);
        // Book before a time is chosen: the button is off, and the screen ignores the press.
        assertFalse(date.findViewById(R.id.book_button).isEnabled());
        app.click(date.findViewById(R.id.book_button));
        // idle returns the foreground activity after 300 ms. If that is still the date screen, the
        // disabled button opened nothing.
        assertTrue(app.idle(300) instanceof NewBookingDateActivity);

        // No time shows as picked until one is tapped; then it alone does.
        assertEquals(drawn(screen.viewShowing("3:00 PM")), drawn(screen.viewShowing("4:00 PM")));
        screen.tap("3:00 PM");
        assertNotEquals(drawn(screen.viewShowing("3:00 PM")), drawn(screen.viewShowing("4:00 PM")));
        assertEquals(drawn(screen.viewShowing("6:00 PM")), drawn(screen.viewShowing("4:00 PM")));
        assertTrue(date.findViewById(R.id.book_button).isEnabled());
        app.click(date.findViewById(R.id.book_button));
        app.waitFor(BookingSuccessActivity.class);
        // Formats tomorrow as weekday, month name, day and year in US English, matching the
        // success screen's sentence.
        String day = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US));
        assertEquals(Arrays.asList("You and Jordan", "Airport pickup on " + day + " at 3:00 PM", "OK"), screen.texts());

        // Stored under id 42 because the seeded bookings already use ids 40 and 41.
        JSONObject booking = Screen.stored("work-orders/501/bookings/42").getJSONObject("data"); // after 40 and 41
        assertEquals("Airport pickup", booking.getString("title"));
        // The stored booking carries the service id 21 along with the chosen service's name.
        assertEquals("21", booking.getString("service_id"));
        assertEquals("Airport pickup", booking.getJSONObject("service").getString("name"));
        assertEquals(tomorrow + "T15:00:00Z", booking.getString("start_date"));
        // The end is one hour after the chosen start: 15:00Z to 16:00Z.
        assertEquals(tomorrow + "T16:00:00Z", booking.getString("end_date"));
        assertEquals("[{\"email\":\"alex.morgan@example.com\"},{\"email\":\"jordan.lee@example.com\"}]",
                booking.getJSONArray("attendees").toString());

        // Done: the booking screens have closed behind the success screen.
        screen.tap("OK");
        // OK leads back to the main screen, which means the service and date screens finished as
        // well.
        assertTrue(app.idle(300) instanceof ClientMainActivity);
    }

    @Test
    public void withoutHoursThePurchasePageDecides() {
        // An empty edit still runs seed, so the default documents are used as they are.
        screen.seed(docs -> { });
        NewBookingServiceActivity services = openServices();
        String title = services.getString(R.string.alert_bookhours_title);

        // The page answers that the purchase failed: no result, no date screen.
        screen.tap("Furniture shopping");
        assertEquals(services.getString(R.string.alert_bookhours_message), Screen.message(screen.dialog(title)));
        // The positive button of the buy-hours alert opens the purchase page.
        screen.tapDialog(title, DialogInterface.BUTTON_POSITIVE);
        PurchaseActivity purchase = app.waitFor(PurchaseActivity.class);
        WebView page = purchase.findViewById(R.id.webView);
        // The page URL is built from the harness server's port, work order 501 and currency USD.
        assertEquals("https://localhost:" + AppHarness.server().getPort() + "/purchase/hours?work_order_id=501&currency=USD", shadowOf(page).getLastLoadedUrl());
        assertTrue(screen.navigate(page, "gartavex://purchase?success=false"));
        assertTrue(purchase.isFinishing());
        screen.returnResult(purchase, services);
        assertTrue(app.idle(300) instanceof NewBookingServiceActivity);

        // Bought: the date screen opens without asking again.
        screen.tap("Furniture shopping");
        screen.tapDialog(title, DialogInterface.BUTTON_POSITIVE);
        purchase = app.waitFor(PurchaseActivity.class);
        // With success=true, the returned result leads straight to the date screen without the
        // alert.
        assertTrue(screen.navigate(purchase.findViewById(R.id.webView), "gartavex://purchase?success=true"));
        screen.returnResult(purchase, services);
        app.waitFor(NewBookingDateActivity.class);
        screen.waitForText("Furniture shopping");
    }

    @Test
    public void withoutTheHostsCalendarAServiceIsRequested() throws Exception {
        // No R001 (booking in the host's calendar) and no R007 (buying hours).
        screen.seed(docs -> {
            try {
                docs.getJSONObject("work-orders/501").getJSONObject("data").getJSONObject("policy")
                        .put("features", features("R002", "R006", "R022"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        NewBookingServiceActivity services = openServices();

        // Out of hours and nothing to buy: only the alert.
        screen.tap("Furniture shopping");
        String title = services.getString(R.string.alert_nohours_title);
        assertEquals(services.getString(R.string.alert_nohours_message), Screen.message(screen.dialog(title)));
        // The negative button only dismisses the alert; nothing opens and the services screen
        // stays.
        screen.tapDialog(title, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.idle(300) instanceof NewBookingServiceActivity);

        screen.tap("Airport pickup");
        NewBookingDateActivity date = app.waitFor(NewBookingDateActivity.class);
        // Without calendar booking, the date screen offers times of day instead of slots, and its
        // button reads Request Service.
        screen.waitForText("Afternoon");
        assertEquals(Arrays.asList("Request Service", "Service", "Airport pickup", "Time zone: Coordinated Universal Time",
                "Morning", "Afternoon", "Evening", "Request Service"), screen.texts());
        screen.tap("Afternoon");
        app.click(date.findViewById(R.id.book_button));
        app.waitFor(BookingSuccessActivity.class);
        assertEquals(date.getString(R.string.requested_booking), screen.texts().get(0));

        // The request stores tomorrow's date, the time of day in lower case, and the device's
        // default time-zone id.
        JSONObject request = Screen.stored("work-orders/501/requested-bookings").getJSONArray("data").getJSONObject(0);
        assertEquals("21", request.getString("service_id"));
        assertEquals(LocalDate.now().plusDays(1).toString(), request.getString("preferred_date"));
        assertEquals("afternoon", request.getString("preferred_time_of_day"));
        assertEquals(TimeZone.getDefault().getID(), request.getString("preferred_timezone"));
    }

    @Test
    public void confirmARequestedBooking() throws Exception {
        screen.seed(docs -> { });
        app.signIn();
        screen.tap("Confirm your consultation");
        RequestBookingActivity request = app.waitFor(RequestBookingActivity.class);
        screen.waitForText("4:00 PM");
        assertEquals(Arrays.asList("First consultation with Jordan Lee", "Time zone: Coordinated Universal Time",
                "3:00 PM", "4:00 PM", "6:00 PM", "Request Service"), screen.texts());
        // The button stays disabled until a time is picked.
        assertFalse(request.findViewById(R.id.book_button).isEnabled());

        screen.tap("4:00 PM");
        app.click(request.findViewById(R.id.book_button));
        app.waitFor(BookingSuccessActivity.class);
        assertEquals(Arrays.asList("First consultation at May 12, 2031 at 4:00 PM", "With Jordan Lee", "OK"), screen.texts());
        // Confirming writes a booking under request 7 for the picked hour, 16:00Z to 17:00Z, and
        // then finishes the request screen.
        JSONObject booking = Screen.stored("work-orders/501/requested-bookings/7/booking");
        assertEquals("2031-05-12T16:00:00Z", booking.getString("start_date"));
        assertEquals("2031-05-12T17:00:00Z", booking.getString("end_date"));
        assertTrue(request.isFinishing());
    }

    @Test
    public void onlyAnOpenRequestOfMyOwnWorkOrderIsOffered() throws Exception {
        screen.seed(docs -> {
            try {
                // Walks to the links of the second group's first component in the first home
                // subsection.
                JSONArray links = docs.getJSONObject("app-home/work-orders/501/subsections").getJSONArray("data")
                        .getJSONObject(0).getJSONArray("groups").getJSONObject(1).getJSONArray("components")
                        .getJSONObject(0).getJSONArray("links");
                // The fourth link now points to request 8 of work order 501, and the added link
                // points to request 7 of work order 499.
                links.getJSONObject(3).put("url", "gartavex://requested-booking?requested_booking_id=8&work_order_id=501");
                links.put(new JSONObject().put("id", 5).put("title", "Last year's consultation")
                        .put("url", "gartavex://requested-booking?requested_booking_id=7&work_order_id=499"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ClientMainActivity main = app.signIn();

        // Another work order's request opens nothing.
        screen.tap("Last year's consultation");
        // After a full second the main screen is still in front, so the other work order's link
        // was ignored.
        assertTrue(app.idle(1000) instanceof ClientMainActivity);

        // A request already booked is refused and its screen closes.
        screen.tap("Confirm your consultation");
        RequestBookingActivity request = app.waitFor(RequestBookingActivity.class);
        // Gives the request screen time to load request 8 and raise the already-booked alert.
        app.idle(500);
        String title = main.getString(R.string.error_alreadybooked);
        assertEquals(main.getString(R.string.message_alreadybooked), Screen.message(screen.dialog(title)));
        screen.tapDialog(title, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(request.isFinishing());
        // stored returns null when nothing was written at the path, so no booking was created for
        // request 8.
        assertNull(Screen.stored("work-orders/501/requested-bookings/8/booking"));
    }
}
