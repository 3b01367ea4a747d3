/*
 * Drives the circulars screen against the test server. It checks the rows, the next-event banner
 * and its attend buttons, and the add_attend form each button sends. It also checks which details
 * screen a row tap or a para extra opens. A last test covers rows missing fields, taps during
 * reloads, and reloads that create no new Volley queue.
 */
package com.almezo.presidence;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CircularTest extends AppHarness {

    /** The add_attend answer last sent, as {"attend":..,"id":..}. */
    private JSONObject attend() throws Exception {
        // request waits for the latest add_attend post, and its data field is a JSON array whose
        // first element is read.
        return new org.json.JSONArray(request("add_attend").get("data")).getJSONObject(0);
    }

    /** Opens the details the intent asks for and checks it shows that circular, with its main picture. */
    private static void assertDetails(Intent intent, String title, String text, String person) throws Exception {
        assertEquals(CircularDetails.class.getName(), intent.getComponent().getClassName());
        // The details screen is built from the very intent the list started, so the checks test
        // the extras that were passed on.
        View details = Robolectric.buildActivity(CircularDetails.class, intent).setup().get().getWindow().getDecorView();
        assertEquals(title, text(details, R.id.myTextView));
        assertEquals(text, text(details, R.id.myTextView2));
        assertEquals(person, text(details, R.id.textView1));
        // NetworkImageView keeps its URL in the private field mUrl, read here by reflection; it
        // must equal the intent's url extra.
        Field url = NetworkImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        assertEquals(intent.getStringExtra("url"), url.get(details.findViewById(R.id.VolleyImageView)));
    }

    @Test
    public void listAndNextEventBannerWithAttendYesAndNo() throws Exception {
        login("alice", "alice123");
        MyCircular circulars = Robolectric.setupActivity(MyCircular.class);
        RecyclerView list = list(circulars);
        assertEquals(4, rows(list));
        assertEquals("Hari Raya open house", text(list.getLayoutManager().findViewByPosition(0), R.id.ImageNameTextView));
        assertEquals("Residents Committee", text(list.getLayoutManager().findViewByPosition(0), R.id.textView1));

        // The next event is the AGM in 6 days, not answered yet.
        String when = LocalDate.now().plusDays(6).format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.US)) + ", 10:00";
        assertEquals("Next Annual General Meeting 2025", text(circulars.getWindow().getDecorView(), R.id.textView5));
        assertEquals(when, text(circulars.getWindow().getDecorView(), R.id.textView6));
        View yes = circulars.findViewById(R.id.myc_button_1), no = circulars.findViewById(R.id.myc_button_2);
        assertEquals(View.VISIBLE, yes.getVisibility());
        assertEquals(View.VISIBLE, no.getVisibility());

        // No sends attend "0" for circular id "1", toasts the answer and closes the screen.
        no.performClick();
        waitFor(circulars::isFinishing);
        assertEquals("0", attend().getString("attend"));
        assertEquals("1", attend().getString("id"));
        assertEquals("Noted, you will not attend Annual General Meeting 2025", ShadowToast.getTextOfLatestToast());

        // The button still works on the closing screen: it sends attend "1", then the screen
        // reopens itself.
        yes.performClick();
        waitFor(() -> "Thank you, see you at Annual General Meeting 2025".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", attend().getString("attend"));
        assertEquals("1", attend().getString("id"));

        // The screen opens itself again: the banner stays, the question is gone.
        Intent again = shadowOf(circulars).getNextStartedActivity();
        assertEquals(MyCircular.class.getName(), again.getComponent().getClassName());
        MyCircular reopened = Robolectric.buildActivity(MyCircular.class, again).setup().get();
        rows(list(reopened));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.textView5).getVisibility());
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.myc_button_1).getVisibility());
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.myc_button_2).getVisibility());
    }

    @Test
    public void rowTapOpensThatCircularsDetails() throws Exception {
        login("alice", "alice123");
        MyCircular circulars = Robolectric.setupActivity(MyCircular.class);
        rows(list(circulars));
        // Drains earlier started screens, so the next one read comes from the tap.
        while (shadowOf(circulars).getNextStartedActivity() != null) { }
        // A tap 10 pixels from the left lands on the row's left side, which opens that row's
        // details.
        tap(list(circulars), 1, 10);
        assertDetails(shadowOf(circulars).getNextStartedActivity(), "Annual General Meeting 2025",
                "All owners are invited to the AGM at the function hall. Agenda: accounts, sinking fund, new security contract.",
                "Management Office");
    }

    @Test
    public void paraExtraOpensThatCircularsDetails() throws Exception {
        login("alice", "alice123");
        // Drains the menu screen that login started, so the next started screen must come from the
        // para extra.
        while (shadowOf(app()).getNextStartedActivity() != null) { }
        Intent fromAlert = new Intent(app(), MyCircular.class).putExtra("para", "3");
        MyCircular circulars = Robolectric.buildActivity(MyCircular.class, fromAlert).setup().get();
        rows(list(circulars));
        // The details open on their own once the list loads, with no tap, and the list stays open
        // under them.
        waitFor(() -> shadowOf(circulars).peekNextStartedActivity() != null);
        assertDetails(shadowOf(circulars).getNextStartedActivity(), "Hari Raya open house",
                "Join your neighbours for food and games at the courtyard.", "Residents Committee");
        assertFalse(circulars.isFinishing());
    }

    @Test
    public void paraNotInTheListOpensNoDetails() {
        login("alice", "alice123");
        while (shadowOf(app()).getNextStartedActivity() != null) { }
        Intent stale = new Intent(app(), MyCircular.class).putExtra("para", "99");
        MyCircular circulars = Robolectric.buildActivity(MyCircular.class, stale).setup().get();
        rows(list(circulars));
        // An empty list gives no match either, so still no screen starts.
        circulars.ParseJSonResponse(new JSONArray());   // nor in an empty list
        assertNull(shadowOf(circulars).getNextStartedActivity());
    }

    @Test
    public void rowsOpenTheirDetailsAcrossPartialRowsAndReloads() throws Exception {
        login("alice", "alice123");
        MyCircular circulars = Robolectric.setupActivity(MyCircular.class);
        rows(list(circulars));
        while (shadowOf(circulars).getNextStartedActivity() != null) { }
        // A first row lacking its second picture still opens the second row's details from the second row.
        JSONObject lift = new JSONObject("{\"id\":\"8\",\"image_title\":\"Lift upgrade\",\"image_url\":\"\",\"image_person\":\"Management Office\","
                + "\"image_text\":\"Lift B is closed.\",\"image_url1\":\"\",\"alert\":\"0\",\"title\":\"Lift upgrade\",\"showdate\":\"\",\"attend\":\"0\"}");
        // The parking row copies the lift row with id 7 and a new title, then drops image_url1
        // altogether, while the lift row keeps it as "".
        JSONObject parking = new JSONObject(lift.toString()).put("id", "7").put("image_title", "Parking stickers");
        parking.remove("image_url1");
        // Calling the parser directly replaces the list with these two rows without going to the
        // server.
        circulars.ParseJSonResponse(new JSONArray().put(parking).put(lift));
        assertEquals(2, rows(list(circulars)));
        tap(list(circulars), 1, 10);
        // Despite the first row's missing key, the second row opens its own details.
        assertEquals("Lift upgrade", shadowOf(circulars).getNextStartedActivity().getStringExtra("title"));

        // A tap while a reload is on its way opens the row still shown; reloads add no request queue.
        int threads = volleyThreads();
        // The idle gap of 400 ms keeps this tap from counting as a double tap with the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        circulars.JSON_HTTP_CALL();
        // The reload's reply has not arrived yet, so row 0 is still the parking row and its
        // details open.
        tap(list(circulars), 0, 10);
        assertEquals("Parking stickers", shadowOf(circulars).getNextStartedActivity().getStringExtra("title"));
        circulars.JSON_HTTP_CALL();
        // Two reloads leave the Volley thread count unchanged, so the screen reuses one request
        // queue.
        assertEquals(threads, volleyThreads());
    }
}
