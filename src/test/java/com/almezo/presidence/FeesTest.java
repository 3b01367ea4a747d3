/*
 * Tests the maintenance-fee screen, MyMaintainancefee. fees() logs in, clears earlier
 * started-activity intents, starts the screen and waits for its list rows, so each test sees only
 * the intents the screen fires itself. One test feeds ParseJSonResponse a row whose bal is the
 * text "null" and checks that the balance banner keeps its amount. The other checks row content
 * and spinner visibility for paid and unpaid rows. It also checks that taps and spinner choices
 * fire ACTION_VIEW intents for invoice and bank pages, which viewed() reads back one at a time.
 */
package com.almezo.presidence;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FeesTest extends AppHarness {

    /**
     * Expected page for both the pay button and the third spinner choice, so the two assertions
     * compare against one string.
     */
    static final String HONG_LEONG = "https://s.hongleongconnect.my/rib/app/fo/login?t=1#1";

    private MyMaintainancefee fees() {
        login("alice", "alice123");
        // Login may leave started activities queued, and viewed() takes the next one, so without
        // this clear a stale intent could be mistaken for a page the fee screen opened.
        shadowOf(app()).clearNextStartedActivities();
        MyMaintainancefee screen = Robolectric.setupActivity(MyMaintainancefee.class);
        rows((RecyclerView) screen.findViewById(R.id.recyclerview1));
        return screen;
    }

    @Test
    public void balanceSentAsTheTextNullLeavesTheBanner() throws Exception {
        MyMaintainancefee screen = fees();
        screen.ParseJSonResponse(new JSONArray("[{\"id\":\"9\",\"image_title\":\"Fee\",\"image_url\":\"\","
                + "\"image_days\":\"\",\"image_fee\":\"RM 1.00\",\"bal\":\"null\",\"pdf\":\"\"}]"));
        // "RM 275.00" is the balance from the initial load, and the reply whose bal is the string
        // "null" must not replace it.
        assertEquals("RM 275.00", text(screen.getWindow().getDecorView(), R.id.textView12));
    }

    /** The page the app asked to view, if any. */
    private String viewed() {
        Intent i = shadowOf(app()).getNextStartedActivity();
        if (i == null) return null;
        // Any started activity here must be a view intent; a different action fails the test
        // instead of being returned.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test
    public void listShowsBalanceAndPayLinksOpenBankAndInvoicePages() {
        MyMaintainancefee screen = fees();
        RecyclerView list = screen.findViewById(R.id.recyclerview1);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textView12).getVisibility());
        assertEquals("RM 275.00", text(screen.getWindow().getDecorView(), R.id.textView12));

        // RecyclerView only binds rows near the visible area, so the test scrolls and waits for
        // position 3 to be laid out before reading it, and does the same for row 1 after scrolling
        // back.
        list.scrollToPosition(3);
        waitFor(() -> list.getLayoutManager().findViewByPosition(3) != null);
        View paid = list.getLayoutManager().findViewByPosition(3);
        assertEquals("Maintenance fee INV-1001", text(paid, R.id.ImageNameTextView));
        // Row 3 is a paid invoice, so its bank spinner is hidden, while unpaid row 1 below shows
        // it.
        assertEquals(View.INVISIBLE, paid.findViewById(R.id.payment_spinner).getVisibility());
        list.scrollToPosition(0);
        waitFor(() -> list.getLayoutManager().findViewByPosition(1) != null);
        View unpaid = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Maintenance fee INV-1003", text(unpaid, R.id.ImageNameTextView));
        assertEquals("RM 250.00", text(unpaid, R.id.ImageNameTextView2));
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.payment_spinner).getVisibility());
        // the spinner's initial "Select bank" opens nothing
        assertNull(viewed());

        unpaid.findViewById(R.id.ImageNameTextView).performClick();
        assertEquals("http://portal.example/invoices/INV-1003.pdf", viewed());
        unpaid.findViewById(R.id.button_pay).performClick();
        assertEquals(HONG_LEONG, viewed());

        Spinner banks = unpaid.findViewById(R.id.payment_spinner);
        String[] pages = {"https://www.maybank2u.com.my/mbb/m2u/common/M2ULogin.do?action=Login",
                "https://www.cimbclicks.com.my/ibk/", HONG_LEONG};
        for (int i = 0; i < pages.length; i++) {
            // Selection i + 1 skips position 0, the "Select bank" prompt; for example i = 0
            // selects position 1 and expects the first page. The wait only peeks, leaving the
            // intent queued for viewed() to consume and check.
            banks.setSelection(i + 1);
            waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
            assertEquals(banks.getSelectedItem().toString(), pages[i], viewed());
        }
    }
}
