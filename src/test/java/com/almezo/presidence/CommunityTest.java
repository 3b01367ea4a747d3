/*
 * Drives the community screens through Robolectric against the harness's test server. Each test
 * logs in, opens MyComminuty through the ServicesTest helpers, and checks the list rows, the
 * next-booking banner and the JSON the app sends. A booking made in CommunityDetails must show up
 * in the banner on the next open. A cancel posts an update and restarts the list screen. The last
 * test feeds a hand-built reply into ParseJSonResponse to check that taps resolve to the rows on
 * screen.
 */
package com.almezo.presidence;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.almezo.presidence.ServicesTest.day;
import static com.almezo.presidence.ServicesTest.open;
import static com.almezo.presidence.ServicesTest.openRow;
import static com.almezo.presidence.ServicesTest.row;
import static com.almezo.presidence.ServicesTest.tapNow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CommunityTest extends AppHarness {

    @Test
    public void listShowsBookingInBannerAndCancelClearsIt() {
        login("alice", "alice123");   // booked the Durian party (in 15 days) for 3
        MyComminuty screen = open(MyComminuty.class);
        RecyclerView list = screen.findViewById(R.id.recyclerview1);
        // The item count and the first row's pager size of two come from this account's server
        // fixture, not from the layout.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Yoga in the park", text(list.getChildAt(0), R.id.ImageNameTextView));
        assertEquals(2, ((ViewPager) list.getChildAt(0).findViewById(R.id.viewPager)).getAdapter().getCount());
        View root = screen.getWindow().getDecorView();
        assertEquals("Next Booked Session (Durian party)", text(root, R.id.textView13));
        assertEquals(day(15) + ", 20:00 (3 pax)", text(root, R.id.textView14));

        // Cancelling sends status 3 for booking id 1, and the screen finishes itself and starts a
        // new MyComminuty; the test builds that screen from the started intent to see the banner
        // and cancel button gone.
        root.findViewById(R.id.mco_button).performClick();
        waitFor(screen::isFinishing);
        assertEquals("[{\"status\":\"3\",\"id\":\"1\"}]", request("update_community").get("data"));
        assertEquals("Uploaded To Server", ShadowToast.getTextOfLatestToast());
        MyComminuty again = Robolectric.buildActivity(MyComminuty.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Lets the reloaded list settle first, so the visibility checks see the state after the
        // server reply.
        rows(again.findViewById(R.id.recyclerview1));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.textView13).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.mco_button).getVisibility());
    }

    @Test
    public void bookFromDetailsThenBannerShowsItAndItsRowCannotBookAgain() {
        login("carol", "carol123");   // no community bookings yet
        MyComminuty screen = open(MyComminuty.class);
        // With no booking the cancel button starts hidden; after booking two pax for item 1, the
        // banner shows it five days ahead at 07:30 and that row's book button is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.mco_button).getVisibility());
        CommunityDetails yoga = openRow(screen, 0, CommunityDetails.class);
        assertEquals("Yoga in the park", text(yoga.getWindow().getDecorView(), R.id.myTextView));
        assertEquals("RM 10 per person", text(yoga.getWindow().getDecorView(), R.id.textView3));
        type(yoga, R.id.editText1, "2");
        yoga.findViewById(R.id.btn_textview).performClick();
        waitFor(yoga::isFinishing);
        assertEquals("[{\"id\":\"1\",\"no_of_pax\":\"2\"}]", request("add_community").get("data"));
        assertEquals("Uploaded To Server", ShadowToast.getTextOfLatestToast());

        MyComminuty after = open(MyComminuty.class);
        assertEquals("Next Booked Session (Yoga in the park)", text(after.getWindow().getDecorView(), R.id.textView13));
        assertEquals(day(5) + ", 07:30 (2 pax)", text(after.getWindow().getDecorView(), R.id.textView14));
        assertEquals(View.INVISIBLE, openRow(after, 0, CommunityDetails.class).findViewById(R.id.btn_textview).getVisibility());
    }

    @Test
    public void tapOpensTheItemShownWhenAnItemLacksAKeyOrAReloadIsPending() throws JSONException {
        login("carol", "carol123");
        MyComminuty screen = open(MyComminuty.class);
        String keys = "image_title image_url image_url1 image_url2 image_url3 image_price image_contact image_unit image_phone";
        // Item 7 lacks image_price and has a JSON null id_community, while item 8 has every key; a
        // reply round-tripped through text keeps these two null forms distinct.
        JSONArray reply = new JSONArray().put(row("7", keys.replace(" image_price", "")).put("id_community", JSONObject.NULL))
                .put(row("8", keys).put("id_community", "null"));   // the text null: not booked either
        screen.ParseJSonResponse(new JSONArray(reply.toString()));   // read from text, as a reply is
        rows(list(screen));
        CommunityDetails second = openRow(screen, 1, CommunityDetails.class);   // the first item lacks image_price
        assertEquals("8", second.curID);
        // The unbooked item reaches the details screen with status "1", and the cancel button
        // stays hidden, so neither null form counts as a booking.
        assertEquals("1", second.status);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.mco_button).getVisibility());

        screen.JSON_HTTP_CALL();   // its reply waits for the main looper
        // tapNow taps row 1 before the pending reply is processed and returns the id the tap
        // opened, which must still be the item on screen.
        assertEquals("8", tapNow(screen, 1));
    }
}
