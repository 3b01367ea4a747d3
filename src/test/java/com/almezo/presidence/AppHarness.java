package com.almezo.presidence;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server stand-in, started fresh on the app's
 * base_url port for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    static {
        // Each test has a new server: no connection may be kept from an earlier one.
        System.setProperty("http.keepAlive", "false");
    }

    BackendServer server;

    @Before
    public void startServer() {
        server = BackendServer.start(BackendServer.port());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    MyGlobal app() {
        return (MyGlobal) RuntimeEnvironment.getApplication();
    }

    /** Logs in through LoginActivity, as a user does. */
    MyGlobal login(String user, String password) {
        LoginActivity login = submitLogin(user, password);
        waitFor(login::isFinishing);
        return app();
    }

    /** Opens LoginActivity, types the user name and password and taps the log-in button. */
    static LoginActivity submitLogin(String user, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.user_name, user);
        type(login, R.id.password1, password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static RecyclerView list(android.app.Activity screen) {
        return screen.findViewById(R.id.recyclerview1);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds: replies arrive on other threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits until the list shows rows, lays them out and returns how many there are. */
    static int rows(RecyclerView list) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list.getAdapter().getItemCount();
    }

    /** A finger tap on the row at position, at x (pixels from the left). */
    static void tap(RecyclerView list, int position, float x) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Live Volley network threads: a screen that keeps one request queue adds none on a reload. */
    static int volleyThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof com.android.volley.NetworkDispatcher && t.isAlive()) {
                n++;
            }
        }
        return n;
    }

    /** The title of the newest dialog once it shows, e.g. the message of a refused action. */
    static String dialogTitle() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The last request the server received for widget, waiting for it to arrive. */
    Map<String, String> request(String widget) {
        waitFor(() -> last(widget) != null);
        return last(widget);
    }

    private Map<String, String> last(String widget) {
        synchronized (server.requests) {
            for (int i = server.requests.size() - 1; i >= 0; i--) {
                if (widget.equals(server.requests.get(i).get("widget"))) {
                    return server.requests.get(i);
                }
            }
        }
        return null;
    }
}
