/*
 * Checks the work the app does away from its screens. A boot broadcast or a push message must
 * rebuild the session from the stored login, and a boot must also start the foreground service. A
 * push posts notifications and asks the server for alerts, and a token refresh sends the new
 * token. Each session test logs in through the screen first, then wipes the in-memory session to
 * mimic a fresh process.
 */
package com.almezo.presidence;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends AppHarness {

    /** Logs in, then forgets the session in memory, as after a restart of the process; returns the stored cookies. */
    private ContentValues loginThenRestart() {
        // The cookies are copied before the wipe, so later setCookies calls cannot change what the
        // test compares against.
        ContentValues stored = new ContentValues(login("alice", "alice123").getCookies());
        // Every session value MyGlobal keeps in memory is blanked, so any value seen later must
        // come from the stored user row or from resources.
        app().setGlobalVarValue("");
        app().setCookies(new ContentValues());
        app().setName(null);
        app().setUserid(null);
        app().setLot(null);
        return stored;
    }

    private void assertSessionRestored(ContentValues stored) {
        // The base url comes back from resources, while the other values must match what the login
        // stored.
        assertEquals(app().getString(R.string.base_url), app().getGlobalVarValue());
        assertEquals("Alice Tan", app().getName());
        assertEquals("alice", app().getUserid());
        assertEquals("A-01-02", app().getLot());
        assertEquals(stored, app().getCookies());
    }

    @Test
    public void bootRestoresSessionAndRunsForegroundNotification() {
        ContentValues stored = loginThenRestart();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the registered boot receiver run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSessionRestored(stored);

        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(MyNotification.class.getName(), start.getComponent().getClassName());
        assertEquals("com.marothiatechs.foregroundservice.action.startforeground", start.getAction());

        // The service is built with the intent the receiver started, so onStartCommand sees the
        // start action.
        MyNotification service = Robolectric.buildService(MyNotification.class, start).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertFalse(shadow.isForegroundStopped());
        Notification shown = shadow.getLastForegroundNotification();
        // 101 is MyNotification.NOTIFICATION_ID.
        assertEquals(101, shadow.getLastForegroundNotificationId());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MenuActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.marothiatechs.foregroundservice.action.main", open.getAction());
    }

    @Test
    public void bootWithoutStoredUserStartsNothing() {
        // The receiver is called directly with no prior login, so no user row exists and the
        // cookies stay empty; an empty ContentValues prints as "".
        new BootCompleteReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals("", app().getCookies().toString());

        // Started without its start action the service stays in the background.
        MyNotification service = Robolectric.buildService(MyNotification.class, new Intent()).create().startCommand(0, 1).get();
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pushMessageNotifiesReloadsSessionAndAsksForBadge() {
        ContentValues stored = loginThenRestart();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Visitor arrived");
        data.put("message", "Your visitor is at the gate");
        service.onMessageReceived(new RemoteMessage(data, "Circular", "New circular posted"));
        assertSessionRestored(stored);
        // Handling the push sends a get_alert request, which shows the restored cookies being
        // used.
        assertTrue(request("get_alert").containsKey("widget"));

        ShadowNotificationManager manager = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(2, manager.size());   // one for the data payload, one for the notification payload
        // The data payload's notification has id 1 and the notification payload's has id 2.
        Notification first = manager.getNotification(1);
        assertEquals("Visitor arrived", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your visitor is at the gate", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New circular posted", manager.getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MenuActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("alert"));

        // A message with neither data nor notification payload adds nothing, so the count stays at
        // 2.
        service.onMessageReceived(new RemoteMessage(Collections.emptyMap(), null, null));
        assertEquals(2, manager.size());
    }

    @Test
    public void tokenRefreshSendsTheInstanceToken() {
        login("alice", "alice123");
        // Clearing the log makes request return only the update_token sent after the refresh.
        server.requests.clear();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals("[{\"token\":\"" + FirebaseInstanceId.getInstance().getToken() + "\"}]", request("update_token").get("data"));
    }

    @Test
    public void sendNotificationPostsIt() {
        // Even a null argument posts a fixed title and text under id 1.
        app().sendNotification(null);
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("My notification", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello World!", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
