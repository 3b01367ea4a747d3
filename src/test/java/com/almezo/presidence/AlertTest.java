package com.almezo.presidence;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** At xhdpi, as the app runs here: the row's remove control must lie within the list's right-most 50 pixels. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlertTest extends AppHarness {

    static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    private static String title(RecyclerView list, int position) {
        return text(list.getLayoutManager().findViewByPosition(position), R.id.ImageNameTextView);
    }

    /** A tap on the row's text opens the screen for its code. */
    private static Intent tapOpens(Activity a, int position) {
        tapOn(a, position, R.id.ImageNameTextView);
        return shadowOf(a).getNextStartedActivity();
    }

    /** A tap at the centre of one of the row's views, and time enough after it that the next tap is never taken for a double tap. */
    private static void tapOn(Activity a, int position, int id) {
        while (shadowOf(a).getNextStartedActivity() != null) { }   // forget screens started before
        RecyclerView list = list(a);
        View target = list.getLayoutManager().findViewByPosition(position).findViewById(id);
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        tap(list, position, at[0] - origin[0] + target.getWidth() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void listsAlertsAndTapOpensTheScreenForItsCode() {
        login("alice", "alice123");
        MyAlert alerts = Robolectric.setupActivity(MyAlert.class);
        RecyclerView list = list(alerts);
        assertEquals(4, rows(list));
        assertEquals("Visitor expected today", title(list, 0));
        assertEquals("Aircond servicing approved", title(list, 1));
        assertEquals("Your aircond servicing booking has been approved.", text(list.getLayoutManager().findViewByPosition(1), R.id.textView1));

        // 223 opens the fees and keeps the alert list under it, also when tapped while the list reloads.
        alerts.JSON_HTTP_CALL();
        assertEquals(MyMaintainancefee.class.getName(), tapOpens(alerts, 3).getComponent().getClassName());
        assertFalse(alerts.isFinishing());

        // 219 with id2 "1" opens the circulars with para "1" and closes the list.
        Intent circular = tapOpens(alerts, 2);
        assertEquals(MyCircular.class.getName(), circular.getComponent().getClassName());
        assertEquals("1", circular.getStringExtra("para"));
        assertTrue(alerts.isFinishing());

        // 220 and 222 open services and visitors.
        assertEquals(MyServices2.class.getName(), tapOpens(alerts, 1).getComponent().getClassName());
        assertEquals(MyVisitors.class.getName(), tapOpens(alerts, 0).getComponent().getClassName());
    }

    @Test
    public void cancelButtonRemovesAlertAndReloadsAndStaleRemovalIsRefused() {
        login("alice", "alice123");
        MyAlert alerts = Robolectric.setupActivity(MyAlert.class);
        MyAlert stale = Robolectric.setupActivity(MyAlert.class);
        assertEquals(4, rows(list(alerts)));
        assertEquals(4, rows(list(stale)));

        tapOn(alerts, 0, R.id.button);
        assertEquals("[{\"id\":\"3\"}]", request("remove_alert").get("data"));
        waitFor(() -> list(alerts).getAdapter().getItemCount() == 3 && list(alerts).getChildCount() > 0);
        assertEquals("Aircond servicing approved", title(list(alerts), 0));
        assertNull(shadowOf(alerts).getNextStartedActivity());
        assertFalse(alerts.isFinishing());

        // The other list still shows the removed alert: the server refuses, its message is the dialog title.
        tapOn(stale, 0, R.id.button);
        assertEquals("Alert not found", dialogTitle());
        assertEquals(4, list(stale).getAdapter().getItemCount());
    }

    @Test
    public void badgeFollowsUnreadCountOnlyWhenServerConfirms() throws Exception {
        // ShortcutBadger keeps the badger it picked in a static field: start from none.
        Field badger = ShortcutBadger.class.getDeclaredField("sShortcutBadger");
        badger.setAccessible(true);
        badger.set(null, null);
        // A launcher that takes the default badge broadcast.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(app().getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app().getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));

        login("alice", "alice123");
        ContentValues session = app().getCookies();
        ContentValues expired = new ContentValues(session);
        expired.put("user_tmp_auth", "expired");
        app().setCookies(expired);
        app().updateBadge();
        request("get_alert");
        MenuTest.flushTasks();
        assertEquals("refused: no badge", List.of(), badges());

        app().setCookies(session);
        Robolectric.setupActivity(MyCircular.class);   // loading circulars updates the badge: 2 unread alerts
        waitFor(() -> !badges().isEmpty());
        assertEquals(List.of(2), badges());

        rows(list(Robolectric.setupActivity(MyAlert.class)));   // the alerts are read now
        MenuTest.flushTasks();
        List<Integer> counts = badges();
        assertEquals(0, (int) counts.get(counts.size() - 1));
    }

    private List<Integer> badges() {
        List<Integer> counts = new ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (BADGE.equals(i.getAction())) {
                assertEquals(app().getPackageName(), i.getStringExtra("badge_count_package_name"));
                counts.add(i.getIntExtra("badge_count", -1));
            }
        }
        return counts;
    }

    @Test
    public void withoutSessionOpensLogin() {
        MyAlert alerts = Robolectric.setupActivity(MyAlert.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(alerts).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alerts.isFinishing());
    }
}
