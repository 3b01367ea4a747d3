/*
 * Tests the visitor list (MyVisitors) and the visitor details screen (VisitorDetails) through the
 * helpers inherited from AppHarness. Each test logs in as alice and builds MyVisitors. It then
 * reads the rows, the next-visitor banner and each row's arrival-status image. It presses the
 * cancel, arrived, gone and new-visitor buttons and checks the update_visitor data sent, the toast
 * or dialog shown, and the screen started next. The status changes made by one press show up only
 * after MyVisitors is rebuilt, so several tests build it again.
 */
package com.almezo.presidence;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class VisitorsTest extends AppHarness {

    private void loginAlice() {
        login("alice", "alice123");
        // Drops any activity starts queued during login, so each later getNextStartedActivity
        // returns a start made by the screen under test.
        shadowOf(app()).clearNextStartedActivities();
    }

    private MyVisitors visitors(Intent intent) {
        MyVisitors screen = Robolectric.buildActivity(MyVisitors.class, intent).setup().get();
        rows(list(screen));
        return screen;
    }

    private static String banner(Activity a) {
        View root = a.getWindow().getDecorView();
        // An empty string when textView9 is not visible, otherwise both texts joined, e.g. "NEXT
        // VISITOR Ahmad Ali / WXY 1234".
        return a.findViewById(R.id.textView9).getVisibility() != View.VISIBLE ? "" : text(root, R.id.textView9) + " / " + text(root, R.id.textView10);
    }

    /** The arrival status image bound to the list row of vehicle. */
    private static String state(Activity a, String vehicle) {
        // This reads the adapter's data rather than the views, so rows that are not laid out are
        // found too.
        for (DataAdapter row : ((RecyclerViewAdapter) list(a).getAdapter()).dataAdapters) {
            // The regex keeps only the status digit: ".../img/arrival_status3.png" gives "3". A
            // URL that does not match is returned whole and fails the caller's comparison.
            if (row.getImageTitle().equals(vehicle)) return row.getImageUrl().replaceAll(".*img/arrival_status(\\d)\\.png", "$1");
        }
        throw new AssertionError("no row " + vehicle);
    }

    /** Taps the list row of vehicle and opens the VisitorDetails it starts. */
    private VisitorDetails details(Activity a, String vehicle) {
        RecyclerView list = list(a);
        // Only the children laid out at the moment are searched. The loop does not stop, so every
        // child with that vehicle text is tapped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.ImageNameTextView).equals(vehicle)) tap(list, i, 10);
        }
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(VisitorDetails.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VisitorDetails.class, intent).setup().get();
    }

    private void press(VisitorDetails d, int button, String id, String isArrived, String toast) {
        assertEquals(View.VISIBLE, d.findViewById(button).getVisibility());
        d.findViewById(button).performClick();
        // Waits until the details screen finishes, so the update_visitor request is recorded
        // before it is read.
        waitFor(d::isFinishing);
        // The data is compared as an exact string, so the key order (id, then is_arrived) must
        // match what the details screen sends.
        assertEquals("[{\"id\":\"" + id + "\",\"is_arrived\":\"" + isArrived + "\"}]", request("update_visitor").get("data"));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listShowsNextVisitorBannerWhoseCancelMovesItOn() {
        loginAlice();
        MyVisitors screen = visitors(new Intent(app(), MyVisitors.class));
        // The three rows expected for alice's unit. The banner names the next expected visitor,
        // which is a different person from the first row.
        assertEquals(3, list(screen).getAdapter().getItemCount());
        View first = list(screen).getChildAt(0);
        assertEquals("PKR 9012", text(first, R.id.ImageNameTextView));
        assertEquals("Kumar Raj", text(first, R.id.textView1));
        assertEquals("4", text(first, R.id.ImageNameTextView3));
        assertEquals("NEXT VISITOR Ahmad Ali / WXY 1234", banner(screen));

        // Cancels the visitor named in the banner (id 1, is_arrived 3). The list then finishes and
        // starts itself again.
        screen.findViewById(R.id.myv_close_button).performClick();
        waitFor(screen::isFinishing);
        // The list sends is_arrived before id, unlike the details screen, and the string
        // comparison holds it to that order.
        assertEquals("[{\"is_arrived\":\"3\",\"id\":\"1\"}]", request("update_visitor").get("data"));
        assertEquals("Visit cancelled", ShadowToast.getTextOfLatestToast());
        Intent reopened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MyVisitors.class.getName(), reopened.getComponent().getClassName());
        MyVisitors again = visitors(reopened);
        // The cancelled visit shows status 3, and the banner moves on to the other expected
        // visitor.
        assertEquals("3", state(again, "WXY 1234"));
        assertEquals("NEXT VISITOR Kumar Raj / PKR 9012", banner(again));

        again.findViewById(R.id.btn_newvisitor).performClick();
        Intent add = shadowOf(app()).getNextStartedActivity();
        assertEquals(NewVisitor.class.getName(), add.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(NewVisitor.class, add).setup().get();
        assertFalse(form.isFinishing());
    }

    @Test
    public void detailsMarkArrivedLeftAndCancelledAndListFollows() {
        loginAlice();
        MyVisitors screen = visitors(new Intent(app(), MyVisitors.class));

        VisitorDetails ahmad = details(screen, "WXY 1234");
        assertEquals("Ahmad Ali", text(ahmad.getWindow().getDecorView(), R.id.textView3));
        // While the visitor is expected, the gone button is hidden, and pressing arrived sends
        // is_arrived 1.
        assertEquals(View.INVISIBLE, ahmad.findViewById(R.id.btn_textview2).getVisibility());
        press(ahmad, R.id.btn_textview1, "1", "1", "Visitor marked as arrived");
        // The old list has finished, so a new one is built to read the updated status image.
        screen = visitors(new Intent(app(), MyVisitors.class));
        assertEquals("1", state(screen, "WXY 1234"));

        ahmad = details(screen, "WXY 1234");
        // Once the visitor has arrived, the arrived and cancel buttons are hidden and only gone
        // (is_arrived 2) is offered.
        assertEquals(View.INVISIBLE, ahmad.findViewById(R.id.btn_textview1).getVisibility());
        assertEquals(View.INVISIBLE, ahmad.findViewById(R.id.btn_textview).getVisibility());
        press(ahmad, R.id.btn_textview2, "1", "2", "Visitor marked as gone");

        // The details are opened from the old screen's rows, which still list PKR 9012. Its cancel
        // button sends id 3 with is_arrived 3.
        press(details(screen, "PKR 9012"), R.id.btn_textview, "3", "3", "Visit cancelled");
        screen = visitors(new Intent(app(), MyVisitors.class));
        assertEquals("2", state(screen, "WXY 1234"));
        assertEquals("3", state(screen, "PKR 9012"));
        // nobody is expected any more: no banner and no cancel button
        assertEquals("", banner(screen));
        // With no visitor expected, the list's cancel button is hidden as well.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.myv_close_button).getVisibility());
    }

    @Test
    public void reloadKeepsOneQueueAndRowsTappedBeforeItsReplyOpenTheirDetails() {
        loginAlice();
        MyVisitors screen = visitors(new Intent(app(), MyVisitors.class));
        // Two reloads in a row must leave the count from volleyThreads unchanged, so the requests
        // share one queue instead of each starting its own.
        int threads = volleyThreads();
        screen.JSON_HTTP_CALL();
        screen.JSON_HTTP_CALL();
        assertEquals(threads, volleyThreads());

        // the main looper has not run, so no reply is parsed yet and the old rows still show
        String vehicle = text(list(screen).getChildAt(1), R.id.ImageNameTextView);
        // The row is tapped before either reply is parsed. The VisitorDetails intent must still
        // carry that row's vehicle as its "title" extra.
        tap(list(screen), 1, 10);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(VisitorDetails.class.getName(), intent.getComponent().getClassName());
        assertEquals(vehicle, intent.getStringExtra("title"));
    }

    @Test
    public void refusedChangeShowsServerMessageOnceAndStays() {
        loginAlice();
        MyVisitors screen = visitors(new Intent(app(), MyVisitors.class));
        // The server now holds visit 1 as cancelled, while this screen's rows still show it as
        // expected.
        screen.findViewById(R.id.myv_close_button).performClick();
        waitFor(screen::isFinishing);

        // the old list still offers Ahmad Ali as expected; the server knows the visit is cancelled
        VisitorDetails stale = details(screen, "WXY 1234");
        // Counting the dialogs already shown lets the stream below look only at those shown by
        // this click.
        int shown = ShadowDialog.getShownDialogs().size();
        // The server refuses the change. Its message becomes the title of exactly one support
        // AlertDialog, and the details screen stays open.
        stale.findViewById(R.id.btn_textview1).performClick();
        assertEquals("This visitor is already marked cancelled", dialogTitle());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().skip(shown)
                .filter(d -> d instanceof android.support.v7.app.AlertDialog).count());
        assertFalse(stale.isFinishing());
    }
}
