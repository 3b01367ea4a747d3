/*
 * Tests MenuActivity: the screen opened by each navigation row, the token upload, the
 * profile-picture fallback, the alert extra, and logout. trapExit installs a security manager that
 * records System.exit statuses in exits and refuses them; restoreSecurityManager removes it after
 * every test. flushTasks lets a test wait until earlier AsyncTasks have finished, and sentToken
 * reads the token from the recorded update_token request.
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppHarness {

    /** Exit statuses asked for; each exit is refused so the JVM lives on. */
    private final List<Integer> exits = new ArrayList<>();

    @After
    public void restoreSecurityManager() {
        System.setSecurityManager(null);
    }

    private void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            // Both checkPermission overloads allow everything, so only exits are intercepted.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit trapped");
            }
        });
    }

    /** Waits until every AsyncTask started so far has handed its reply over (they run one at a time). */
    @SuppressWarnings("deprecation")
    static void flushTasks() {
        boolean[] done = {false};
        // A no-op task queued behind the earlier ones reaches onPostExecute only after they are
        // done, so done[0] turning true marks them finished.
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... v) { return null; }
            @Override protected void onPostExecute(Void v) { done[0] = true; }
        }.execute();
        waitFor(() -> done[0]);
    }

    /** The token of the last update_token the server received. */
    private String sentToken() {
        // For example, data containing "token":"abc" gives "abc", and an empty token gives "".
        return request("update_token").get("data").replaceAll(".*\"token\":\"([^\"]*)\".*", "$1");
    }

    @Test
    public void navRowsOpenTheirScreensTokenIsSentAndPictureFallsBack() {
        login("alice", "alice123");
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);

        // Starting the menu alone sends the current instance token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sentToken());

        // Rows and screens are paired by index; on a mismatch the failure message names the row,
        // for example "nav_6".
        int[] rows = {R.id.nav_1, R.id.nav_2, R.id.nav_3, R.id.nav_4, R.id.nav_5, R.id.nav_6, R.id.nav_7, R.id.nav_8, R.id.nav_9, R.id.nav_10};
        Class<?>[] screens = {MyAlert.class, MyCircular.class, MyServices2.class, MyFacilities.class, MyVisitors.class,
                MyMaintainancefee.class, MyComminuty.class, FeedbacksActivity.class, MyEmergencyNumber.class, MySafety.class};
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals("nav_" + (i + 1), screens[i].getName(), next.getComponent().getClassName());
            // A non-null resolveActivity shows that the screen is declared in the manifest, not
            // just named in the intent.
            assertNotNull("registered: " + screens[i].getSimpleName(), menu.getPackageManager().resolveActivity(next, 0));
        }
        assertFalse(menu.isFinishing());

        // The picture host is never reached: once AsyncTaskLoadImage is done, the drawable menu_profile_picture shows.
        flushTasks();
        ImageView picture = menu.findViewById(R.id.menu_profile_picture);
        // getCreatedFromResId shows the drawable came from the bundled resource rather than a
        // downloaded image.
        assertEquals(R.drawable.menu_profile_picture, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void alertExtraOpensMyAlert() {
        login("alice", "alice123");
        Intent launch = new Intent(app(), MenuActivity.class).putExtra("alert", "1");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
        assertEquals(MyAlert.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void noSessionOpensOnlyLoginEvenWithAlertExtra() {
        Intent launch = new Intent(app(), MenuActivity.class).putExtra("alert", "1");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Only LoginActivity is started; the alert extra is ignored without a session.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void logOutSendsEmptyTokenDropsTablesAndExitsOnceConfirmed() {
        login("alice", "alice123");
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        request("update_token");
        flushTasks();   // the menu's own token update is answered before logging out
        assertTrue(tableExists("user"));
        trapExit();
        ContentValues session = app().getCookies();

        // A server that no longer knows the session refuses: the process stays.
        ContentValues expired = new ContentValues(session);
        // Replacing user_tmp_auth with a value the server does not know makes it refuse the
        // logout.
        expired.put("user_tmp_auth", "expired");
        app().setCookies(expired);
        menu.findViewById(R.id.nav_11).performClick();
        // Logout first sends an empty token, so the wait ends once that request is recorded.
        waitFor(() -> sentToken().isEmpty());
        flushTasks();
        assertTrue(exits.toString(), exits.isEmpty());
        // The local tables are dropped even though the server refused, and no exit was requested.
        assertFalse(tableExists("user"));

        // Confirmed: the process exits with status 0.
        app().setCookies(session);
        menu.findViewById(R.id.nav_11).performClick();
        waitFor(() -> !exits.isEmpty());
        assertEquals("", sentToken());
        // Exactly one exit, with status 0.
        assertEquals("[0]", exits.toString());
    }

    private boolean tableExists(String name) {
        // Opens the app's database file directly; sqlite_master lists a row for each table, so an
        // empty cursor means the table is gone.
        SQLiteDatabase db = app().openOrCreateDatabase(DataHandler.DATA_BASE_NAME, 0, null);
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] {name})) {
            return c.moveToFirst();
        } finally {
            db.close();
        }
    }
}
