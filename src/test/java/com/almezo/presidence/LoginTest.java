/*
 * Tests login, registration and the launcher path with Robolectric activities and the harness
 * server. Replies arrive asynchronously, so tests wait on isFinishing before reading the next
 * started activity. The checks cover where a session is kept (MyGlobal values, cookies and the
 * local user table), what the menu header shows, server messages shown as dialog titles, and
 * registering a user who can then log in.
 */
package com.almezo.presidence;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppHarness {

    @Test
    public void launcherWithoutSessionOpensLogin() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Built from the package's launch intent, so the component check below also confirms that
        // MenuActivity is the declared launcher.
        Activity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
        assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());
        // With no session the menu starts LoginActivity and finishes itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void loginStoresUserAndSessionThenOpensMenu() {
        LoginActivity login = submitLogin("alice", "alice123");
        waitFor(login::isFinishing);
        assertEquals(MenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        MyGlobal g = app();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.base_url), g.getGlobalVarValue());
        assertEquals("alice", g.getUserid());
        assertEquals("A-01-02", g.getLot());
        DataHandler dh = new DataHandler(g).open();
        dh.setTblName("user");
        Cursor c = dh.returnData();
        assertTrue(c.moveToFirst());
        // The user row's auth column holds the user_tmp_auth cookie, and md5_auth holds
        // user_tmp_id.
        assertEquals(g.getCookies().getAsString("user_tmp_auth"), c.getString(c.getColumnIndex("auth")));
        assertEquals(g.getCookies().getAsString("user_tmp_id"), c.getString(c.getColumnIndex("md5_auth")));
        assertEquals(g.getName(), c.getString(c.getColumnIndex("user_name")));
        c.close();
        dh.close();

        // A fresh MenuActivity fills its header from the session stored by the login above.
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        assertEquals(g.getName(), text(menu.getWindow().getDecorView(), R.id.menu_name));
        assertEquals("alice", text(menu.getWindow().getDecorView(), R.id.menu_username));
        assertEquals("A-01-02", text(menu.getWindow().getDecorView(), R.id.menu_unit_number));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() {
        LoginActivity login = submitLogin("alice", "wrong");
        String title = dialogTitle();
        // The dialog title carries the server's message, matched only on the word "password" so
        // its exact wording can change.
        assertTrue(title, title.toLowerCase().contains("password"));
        assertFalse(login.isFinishing());
        // A refused login stores no cookies; an empty ContentValues prints as "".
        assertEquals("", app().getCookies().toString());
    }

    @Test
    public void registerThenLogInAsTheNewUser() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.register_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        fillRegistration(register, "dave", "dave1234", "dave1234");
        ((Spinner) register.findViewById(R.id.residence_type)).setSelection(1);
        register.findViewById(R.id.register_button).performClick();
        waitFor(register::isFinishing);
        // The regex keeps only the digit after "owner_tenant":, so a data string containing
        // "owner_tenant":"1" reduces to "1".
        assertEquals("1", request("add_user").get("data").replaceAll(".*\"owner_tenant\":\"(\\d)\".*", "$1"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Registration successful"));

        assertEquals("dave", login("dave", "dave1234").getUserid());
    }

    @Test
    public void registerRefusesDifferentPasswords() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        // No login has stored the base URL for this screen, so it is set directly.
        app().setGlobalVarValue(app().getString(R.string.base_url));
        fillRegistration(register, "eve", "eve12345", "eve54321");
        register.findViewById(R.id.register_button).performClick();
        String title = dialogTitle();
        assertTrue(title, title.toLowerCase().contains("password"));
        assertFalse(register.isFinishing());
    }

    /**
     * Contact fields are fixed; only the user name and the two passwords vary between calls, which
     * lets a password mismatch be the only fault.
     */
    private static void fillRegistration(RegisterActivity register, String user, String password1, String password2) {
        type(register, R.id.fullname, user + " Lim");
        type(register, R.id.contact_number, "0123456789");
        type(register, R.id.email, user + "@example.com");
        type(register, R.id.user_name, user);
        type(register, R.id.password1, password1);
        type(register, R.id.password2, password2);
        type(register, R.id.lot_number, "A-01-01");
    }
}
