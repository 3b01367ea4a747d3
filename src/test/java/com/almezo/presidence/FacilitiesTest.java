/*
 * Exercises the facilities list, its booking banner and the details form against the test server.
 * The list mixes facility cards with booking cards. The banner steps between bookings with two
 * buttons and cancels the booking it shows. Each facility's display_option decides whether details
 * show the information text and the booking form, and whether available dates are requested. The
 * last test feeds a hand-built reply to check that taps open the card on screen.
 */
package com.almezo.presidence;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.almezo.presidence.ServicesTest.arrows;
import static com.almezo.presidence.ServicesTest.day;
import static com.almezo.presidence.ServicesTest.open;
import static com.almezo.presidence.ServicesTest.openRow;
import static com.almezo.presidence.ServicesTest.row;
import static com.almezo.presidence.ServicesTest.tapNow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FacilitiesTest extends AppHarness {

    /**
     * Scrolls the position into view, waits for the layout manager to attach that card, and
     * returns its pager adapter's image URLs in order.
     */
    private static List<String> pagerImages(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.getLayoutManager().findViewByPosition(position) != null);
        ViewPager pager = list.getLayoutManager().findViewByPosition(position).findViewById(R.id.viewPager);
        return Arrays.asList(((MyCustomPagerAdapter) pager.getAdapter()).images_url);
    }

    @Test
    public void listPagersAndBannerStepThroughBookingsThenCancelTheOneShown() {
        login("alice", "alice123");   // Tennis Court tomorrow (approved), Function Hall in 5 days (pending)
        MyFacilities screen = open(MyFacilities.class);
        RecyclerView list = screen.findViewById(R.id.recyclerview1);
        assertEquals(6, list.getAdapter().getItemCount());   // 4 facilities + 2 bookings
        String img = server.base() + "img/";
        assertEquals(Arrays.asList(img + "fac_hall1.png", img + "fac_hall2.png", img + "fac_hall3.png"), pagerImages(list, 0));
        assertEquals(Arrays.asList(img + "fac_gym1.png"), pagerImages(list, 2));

        View root = screen.getWindow().getDecorView();
        assertEquals("Next Booked Session (Tennis Court)", text(root, R.id.textView7));
        assertEquals(day(1) + ", 07:00 (2 pax)", text(root, R.id.textView8));
        assertEquals("APPROVED", text(root, R.id.sample_text_status));
        // The two flags track which banner step buttons apply; they swap once the banner moves to
        // the second booking and swap back on the return.
        arrows(root, true, false);

        root.findViewById(R.id.close_button_notify).performClick();
        waitFor(() -> text(root, R.id.textView7).contains("Function Hall"));
        assertEquals(day(5) + ", 18:00 (40 pax)", text(root, R.id.textView8));
        assertEquals("PENDING", text(root, R.id.sample_text_status));
        arrows(root, false, true);

        // close_button_notify2 steps back, so the banner returns to the first booking.
        root.findViewById(R.id.close_button_notify2).performClick();
        waitFor(() -> text(root, R.id.textView7).contains("Tennis Court"));
        arrows(root, true, false);

        root.findViewById(R.id.close_button_notify).performClick();
        waitFor(() -> text(root, R.id.textView7).contains("Function Hall"));
        // Cancel acts on the booking the banner currently shows, here the Function Hall booking
        // with id 2, and the screen then restarts itself.
        root.findViewById(R.id.myf_button).performClick();
        waitFor(screen::isFinishing);
        assertEquals("[{\"status\":\"3\",\"id\":\"2\"}]", request("update_facilities").get("data"));
        assertEquals("Booking cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(MyFacilities.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void displayOptionDecidesInformationFormAndDates() {
        login("alice", "alice123");
        MyFacilities screen = open(MyFacilities.class);
        FacilitiesDetails gym = openRow(screen, 2, FacilitiesDetails.class);   // display_option 1
        assertEquals("Walk in with your access card. No booking needed.", text(gym.getWindow().getDecorView(), R.id.myTextView2));
        assertEquals(View.INVISIBLE, gym.findViewById(R.id.booking_form).getVisibility());

        FacilitiesDetails tennis = openRow(screen, 3, FacilitiesDetails.class);   // display_option 3
        // Facility 4's details request its available dates with only the id in the payload.
        assertEquals("[{\"id\":\"4\"}]", request("available_date").get("data"));
        // Locked while streamed, because requests may be recorded from another thread during the
        // count.
        synchronized (server.requests) {   // none for display_option 1
            assertEquals(1, server.requests.stream().filter(r -> "available_date".equals(r.get("widget"))).count());
        }
        assertEquals("", text(tennis.getWindow().getDecorView(), R.id.myTextView2));
        assertEquals(View.VISIBLE, tennis.findViewById(R.id.booking_form).getVisibility());

        FacilitiesDetails booked = openRow(screen, 5, FacilitiesDetails.class);   // a booking not in the banner
        // A booking card opens details with the book button hidden.
        assertEquals(View.INVISIBLE, booked.findViewById(R.id.btn_textview).getVisibility());
    }

    @Test
    public void detailsOffersOnlyTheServersDatesThenBooks() {
        login("alice", "alice123");
        FacilitiesDetails hall = openRow(open(MyFacilities.class), 0, FacilitiesDetails.class);   // display_option 2
        View root = hall.getWindow().getDecorView();
        assertEquals("Function Hall", text(root, R.id.myTextView));
        assertEquals("A deposit of RM 300 is paid at the office. Music ends at 10 pm.", text(root, R.id.myTextView2));
        assertEquals("[{\"id\":\"1\"}]", request("available_date").get("data"));
        Dialog wait = ShadowDialog.getLatestDialog();   // "Please wait..." until the dates are in
        waitFor(() -> !wait.isShowing());

        // The expected dates are the next 14 days minus days 4 and 5, and pickDate is given
        // exactly this list. Index 5 is day 8: the list runs 1, 2, 3, 6, 7, 8.
        List<String> offered = new ArrayList<>();
        for (int i = 1; i <= 14; i++) {
            if (i != 4 && i != 5) offered.add(LocalDate.now().plusDays(i).toString());   // bob's and alice's days: full
        }
        ServicesTest.pickDate(hall, R.id.editText3, offered, offered.get(5));
        ServicesTest.pickTime(hall, R.id.editText4, 19, 30);
        type(hall, R.id.editText1, "50");
        type(hall, R.id.editText2, "Wedding dinner");
        hall.findViewById(R.id.btn_textview).performClick();
        waitFor(hall::isFinishing);
        // The payload carries the date as LocalDate's ISO yyyy-MM-dd text and the time as HH:mm,
        // here 19:30.
        assertEquals("[{\"id\":\"1\",\"no_of_pax\":\"50\",\"purpose\":\"Wedding dinner\",\"date\":\"" + offered.get(5) + "\",\"time\":\"19:30\"}]",
                request("add_facilities").get("data"));
        assertEquals("Uploaded To Server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensTheCardShownWhenACardLacksAKeyOrAReloadIsPending() throws JSONException {
        login("alice", "alice123");
        MyFacilities screen = open(MyFacilities.class);
        // Replacing " information " with " " removes only the standalone key; the surrounding
        // spaces keep information_picture in place.
        String keys = "image_title image_url image_url1 image_url2 image_url3 image_days image_time image_status image_charge information information_picture display_option";
        screen.ParseJSonResponse(new JSONArray().put(row("7", keys.replace(" information ", " ")).put("id_facilities", JSONObject.NULL))
                .put(row("8", keys).put("id_facilities", JSONObject.NULL)));
        assertEquals("8", openRow(screen, 1, FacilitiesDetails.class).curID);   // the first row lacks information

        screen.JSON_HTTP_CALL();   // its reply waits for the main looper
        assertEquals("8", tapNow(screen, 1));
    }
}
