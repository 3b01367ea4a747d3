/*
 * Tests the services list MyServices2 and the booking screen ServicesDetails, using harness users
 * with different bookings. Static helpers build expected dates and reply rows and drive taps and
 * pickers. open() waits for list rows, openRow() scrolls, taps and builds the screen the tap
 * started, and pickDate and pickTime work the date and time dialogs. Tests cover the booking
 * banner and its arrows, cancelling, which dates are offered, a refused date, rows with a missing
 * key or a reload in flight, booking before dates arrive, and time entry in the ar locale.
 */
package com.almezo.presidence;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServicesTest extends AppHarness {

    /** Today + offset as the banners show it, e.g. "Tue, 3 Jun 2025". */
    static String day(int offset) {
        // Locale.US fixes English day and month names whatever the test locale is.
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.US));
    }

    /** A reply row with the given id that holds each of keys (space-separated) as its own value. */
    static JSONObject row(String id, String keys) throws JSONException {
        JSONObject row = new JSONObject().put("id", id);
        // For example row("7", "image_title image_url") gives
        // {"id":"7","image_title":"image_title","image_url":"image_url"}.
        for (String key : keys.split(" ")) row.put(key, key);
        return row;
    }

    /** Taps the list's row at position without running the main looper; the extra "para" it sends. */
    static String tapNow(Activity screen, int position) {
        tap(list(screen), position, 10);
        // The para extra identifies the row that was opened; the tests compare it with a row id
        // such as "8".
        return shadowOf(screen).getNextStartedActivity().getStringExtra("para");
    }

    /** Whether the banner's next and previous buttons show. */
    static void arrows(View root, boolean next, boolean previous) {
        // The message names which arrow failed.
        assertEquals("next", next ? View.VISIBLE : View.INVISIBLE, root.findViewById(R.id.close_button_notify).getVisibility());
        assertEquals("previous", previous ? View.VISIBLE : View.INVISIBLE, root.findViewById(R.id.close_button_notify2).getVisibility());
    }

    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.setupActivity(screen);
        rows(activity.findViewById(R.id.recyclerview1));
        return activity;
    }

    /** Scrolls to the list row at position, taps it and opens the screen it starts. */
    static <T extends Activity> T openRow(Activity list, int position, Class<T> details) {
        RecyclerView rows = list.findViewById(R.id.recyclerview1);
        rows.scrollToPosition(position);
        // Rows that are not laid out have no view to tap, so the test waits until the row at this
        // position is bound.
        waitFor(() -> rows.getLayoutManager().findViewByPosition(position) != null);
        tap(rows, position, 10);
        // The details screen is built from the intent the tap started, so it gets that row's
        // extras.
        return Robolectric.buildActivity(details, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Focuses the date field, checks the picker it opens offers exactly offered, picks one of them. */
    static void pickDate(Activity screen, int field, List<String> offered, String day) {
        screen.findViewById(field).requestFocus();
        // The picker is a fragment tagged "Datepickerdialog" that may appear after the focus
        // change, so the test waits for it.
        waitFor(() -> screen.getFragmentManager().findFragmentByTag("Datepickerdialog") != null);
        DatePickerDialog picker = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("Datepickerdialog");
        List<String> days = new ArrayList<>();
        // Each selectable Calendar becomes an ISO date in the system zone, the same form as
        // LocalDate.toString, so it compares with offered.
        for (Calendar c : picker.getSelectableDays()) days.add(c.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString());
        assertEquals(offered, days);
        LocalDate d = LocalDate.parse(day);
        // The picker takes a zero-based month, hence getMonthValue() - 1.
        picker.onDayOfMonthSelected(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());   // a tap on the day
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        // The field receives the picked day in ISO form.
        assertEquals(day, ((EditText) screen.findViewById(field)).getText().toString());
    }

    /** Focuses the time field and sets hour:minute in the time picker it opens. */
    static void pickTime(Activity screen, int field, int hour, int minute) {
        screen.findViewById(field).requestFocus();
        // The test reads the latest dialog right after focusing, expecting the time picker the
        // focus opened.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsBookingInBannerAndCancelShowsCancelled() {
        login("alice", "alice123");   // Aircond servicing in 3 days, approved
        MyServices2 screen = open(MyServices2.class);
        RecyclerView list = screen.findViewById(R.id.recyclerview1);
        assertEquals(4, list.getAdapter().getItemCount());   // 3 services + the booking
        assertEquals("Aircond servicing", text(list.getChildAt(0), R.id.ImageNameTextView));
        View root = screen.getWindow().getDecorView();
        assertEquals("Next Aircond servicing Service", text(root, R.id.sample_text_notify));
        // The banner joins the booking day and time with ", ", for example day(3) + ", 10:00".
        assertEquals(day(3) + ", 10:00", text(root, R.id.sample_text_notify2));
        assertEquals("APPROVED", text(root, R.id.sample_text_status));
        // With a single booking neither arrow shows.
        arrows(root, false, false);

        root.findViewById(R.id.button_notify).performClick();
        waitFor(screen::isFinishing);
        // Cancelling sends status "3" for booking id 1.
        assertEquals("[{\"status\":\"3\",\"id\":\"1\"}]", request("update_service").get("data"));
        assertEquals("Booking cancelled", ShadowToast.getTextOfLatestToast());
        // The screen restarts itself, and the list is rebuilt from that intent to read the new
        // status.
        MyServices2 again = Robolectric.buildActivity(MyServices2.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        rows(again.findViewById(R.id.recyclerview1));
        assertEquals("CANCELLED", text(again.getWindow().getDecorView(), R.id.sample_text_status));
    }

    @Test
    public void bannerStepsBetweenBookings() {
        login("bob", "bob12345");   // House cleaning in 2 and in 3 days
        View root = open(MyServices2.class).getWindow().getDecorView();
        assertEquals(day(2) + ", 09:00", text(root, R.id.sample_text_notify2));
        assertEquals("PENDING", text(root, R.id.sample_text_status));
        // Bob has two bookings and the first shows, so only the next arrow is visible.
        arrows(root, true, false);

        root.findViewById(R.id.close_button_notify).performClick();
        // The banner text changes asynchronously, so the test waits for the later day to appear.
        waitFor(() -> text(root, R.id.sample_text_notify2).startsWith(day(3)));
        arrows(root, false, true);

        root.findViewById(R.id.close_button_notify2).performClick();
        waitFor(() -> text(root, R.id.sample_text_notify2).startsWith(day(2)));
        arrows(root, true, false);
    }

    @Test
    public void detailsOffersOnlyTheServersDatesThenBooks() {
        login("alice", "alice123");
        ServicesDetails details = openRow(open(MyServices2.class), 0, ServicesDetails.class);   // Aircond: Mon-Sat
        assertEquals("Aircond servicing", text(details.getWindow().getDecorView(), R.id.myTextView));
        assertEquals("[{\"id\":\"1\"}]", request("available_date2").get("data"));
        // start_calander turns true once the dates reply has been handled.
        waitFor(() -> details.start_calander);

        List<String> offered = new ArrayList<>();
        // Expected offer: the next 14 days minus day 3 and every Sunday. Any 14 days hold two
        // Sundays, so this yields 11 dates, or 12 when day 3 is itself a Sunday.
        for (int i = 1; i <= 14; i++) {
            LocalDate d = LocalDate.now().plusDays(i);
            if (i != 3 && d.getDayOfWeek() != DayOfWeek.SUNDAY) offered.add(d.toString());   // day 3: alice's own
        }
        pickDate(details, R.id.editText5, offered, offered.get(0));
        pickTime(details, R.id.editText6, 14, 5);
        details.findViewById(R.id.btn_textview).performClick();
        waitFor(details::isFinishing);
        // The picked time is sent zero-padded as "14:05".
        assertEquals("[{\"id\":\"1\",\"date\":\"" + offered.get(0) + "\",\"time\":\"14:05\"}]", request("add_service").get("data"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your booking of Aircond servicing on"));
    }

    @Test
    public void dateNotOfferedShowsServersMessageAndBookedRowCannotBook() {
        login("alice", "alice123");
        MyServices2 screen = open(MyServices2.class);
        ServicesDetails details = openRow(screen, 0, ServicesDetails.class);
        waitFor(() -> details.start_calander);   // the dates are in: the next reply is the booking's
        String taken = LocalDate.now().plusDays(3).toString();
        // Typing bypasses the picker, so the server receives a date it did not offer, and its
        // refusal becomes the dialog title.
        type(details, R.id.editText5, taken);
        type(details, R.id.editText6, "10:00");
        details.findViewById(R.id.btn_textview).performClick();
        assertEquals("Booking is not allowed on " + taken, dialogTitle());
        assertFalse(details.isFinishing());

        ServicesDetails booked = openRow(screen, 3, ServicesDetails.class);   // the booking row
        // Row 3 is alice's existing booking, and its details screen hides the book button.
        assertEquals(View.INVISIBLE, booked.findViewById(R.id.btn_textview).getVisibility());
    }

    @Test
    public void tapOpensTheRowShownWhenARowLacksAKeyOrAReloadIsPending() throws JSONException {
        login("alice", "alice123");
        MyServices2 screen = open(MyServices2.class);
        String keys = "image_title image_url image_days image_time image_jobscope image_price";
        // Row 7 lacks image_days, and id_services is JSON null in both rows.
        screen.ParseJSonResponse(new JSONArray().put(row("7", keys.replace(" image_days", "")).put("id_services", JSONObject.NULL))
                .put(row("8", keys).put("id_services", JSONObject.NULL)));
        assertEquals("8", openRow(screen, 1, ServicesDetails.class).curID);   // the first row lacks image_days

        screen.JSON_HTTP_CALL();   // its reply waits for the main looper
        // Even with the reload's reply pending, position 1 still opens row 8.
        assertEquals("8", tapNow(screen, 1));
    }

    @Test
    public void bookTappedBeforeTheDatesArriveKeepsTheDates() {
        login("alice", "alice123");
        MyServices2 screen = open(MyServices2.class);
        tap(list(screen), 0, 10);
        // Only create() runs, so the screen is not started or resumed before the tap.
        ServicesDetails details = Robolectric.buildActivity(ServicesDetails.class, shadowOf(screen).getNextStartedActivity()).create().get();
        details.findViewById(R.id.btn_textview).performClick();   // the dates reply is still on its way
        // Booking without a chosen date shows this title, and the dates reply still arrives
        // afterwards.
        assertEquals("Please choose a date", dialogTitle());
        waitFor(() -> details.start_calander);
        assertFalse(details.isFinishing());
    }

    @Test
    @Config(qualifiers = "ar")   // a locale with digits of its own
    public void firstTapOnTheTimeFieldOpensThePickerAndTheTimeKeepsAsciiDigits() {
        login("alice", "alice123");
        ServicesDetails details = openRow(open(MyServices2.class), 0, ServicesDetails.class);
        View time = details.findViewById(R.id.editText6);
        assertTrue(time.isFocused());   // so the tap gains no focus
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later form a tap; idling the main looper runs the
        // click handling it posts.
        time.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        time.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(14, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time is stored in ASCII digits even under the ar locale.
        assertEquals("14:05", ((EditText) time).getText().toString());
    }
}
