/*
 * Checks the emergency number and safety list screens. Each test logs in, opens a list screen with
 * an empty started-activity queue, and taps rows to check the toasts, permission requests and
 * intents they produce. Two tests feed partial JSON rows into ParseJSonResponse to confirm that a
 * key missing from one row does not move data onto another, and that a reload in flight leaves
 * taps bound to the rows on screen. One test drives the three RecyclerView adapters directly
 * against a reset image loader, checking that a rebound holder shows its current row's image.
 */
package com.almezo.presidence;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Emergency numbers and safety information. */
public class DirectoryTest extends AppHarness {

    /**
     * Permission name matched against the permission request, and later granted through the shadow
     * application.
     */
    static final String CALL = "android.permission.CALL_PHONE";

    /**
     * Clears earlier started activities so that getNextStartedActivity in each test sees only
     * intents from its own taps, then waits for the list rows before returning.
     */
    private RecyclerView open(Class<? extends Activity> screen) {
        login("alice", "alice123");
        shadowOf(app()).clearNextStartedActivities();
        RecyclerView list = Robolectric.setupActivity(screen).findViewById(R.id.recyclerview1);
        rows(list);
        return list;
    }

    @Test
    public void emergencyNumberTapShowsNumberAndCallsIt() {
        RecyclerView list = open(MyEmergencyNumber.class);
        assertEquals(5, list.getAdapter().getItemCount());
        View guard = list.getChildAt(2);
        assertEquals("Guard House", text(guard, R.id.ImageNameTextView));
        assertEquals("03-1234 0000", text(guard, R.id.textView1));

        // Without the call permission the tap asks for it and calls nothing.
        tap(list, 2, 10);
        assertEquals("03-1234 0000", ShadowToast.getTextOfLatestToast());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals(CALL, shadowOf((Activity) list.getContext()).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app()).grantPermissions(CALL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));   // not a double tap
        // Once the permission is granted, the same tap starts ACTION_CALL with a tel: URI built
        // from the row's number text, spaces kept.
        tap(list, 2, 10);
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:03-1234 0000", call.getData().toString());
    }

    @Test
    public void emergencyRowsKeepTheirNumberAcrossPartialRowsAndReloads() throws Exception {
        RecyclerView list = open(MyEmergencyNumber.class);
        MyEmergencyNumber screen = (MyEmergencyNumber) list.getContext();
        // A first row lacking its title leaves the second row's number on the second row.
        JSONObject clinic = new JSONObject("{\"image_title\":\"Clinic\",\"image_phone\":\"222\",\"image_url\":\"\"}");
        JSONObject untitled = new JSONObject(clinic.toString()).put("image_phone", "111");
        untitled.remove("image_title");
        screen.ParseJSonResponse(new JSONArray().put(untitled).put(clinic));
        // Both rows reach the list even though the first has no title, and tapping the second
        // toasts its own 222.
        assertEquals(2, rows(list));
        tap(list, 1, 10);
        assertEquals("222", ShadowToast.getTextOfLatestToast());

        // A tap while a reload is on its way dials the row still shown; reloads add no request queue.
        int threads = volleyThreads();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Row 0 is tapped while this reload's reply is still unprocessed, so the toast still shows
        // the partial row's 111.
        screen.JSON_HTTP_CALL();
        tap(list, 0, 10);
        assertEquals("111", ShadowToast.getTextOfLatestToast());
        screen.JSON_HTTP_CALL();
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void safetyTapOpensDetailsOfThatItem() {
        RecyclerView list = open(MySafety.class);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Guard patrol schedule", text(list.getChildAt(1), R.id.ImageNameTextView));

        // Safety rows open SafetyDetails; the test rebuilds that activity from the started intent
        // and checks that the title, schedule, days and information each land in their own view.
        tap(list, 1, 10);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(SafetyDetails.class.getName(), intent.getComponent().getClassName());
        View details = Robolectric.buildActivity(SafetyDetails.class, intent).setup().get().getWindow().getDecorView();
        assertEquals("Guard patrol schedule", text(details, R.id.myTextView));
        assertEquals("Every 2 hours from 8 PM", text(details, R.id.textView2));
        assertEquals("Every day", text(details, R.id.textView1));
        assertEquals("Guards patrol every floor and the car park.", text(details, R.id.myTextView2));
    }

    @Test
    public void reboundRowKeepsItsOwnImageInEachListAdapter() throws Exception {
        // A fresh image loader, as in a new process: one from an earlier test holds back its replies.
        Field single = ImageAdapter.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        RecyclerView list = open(MyEmergencyNumber.class);
        // Six image URLs share this prefix, and adapter k binds rows 2k and 2k+1: adapter 0 uses
        // images 0 and 1, adapter 2 uses images 4 and 5.
        String img = app().getString(R.string.base_url) + "img/rebound";
        ImageLoader loader = ImageAdapter.getInstance(app()).getImageLoader();
        List<DataAdapter> rows = new ArrayList<>();
        List<DataAdapter2> rows2 = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            DataAdapter row = new DataAdapter();
            row.setImageUrl(img + i + ".png");
            rows.add(row);
            DataAdapter2 row2 = new DataAdapter2();
            row2.setImageUrl(img + i + ".png");
            row2.setImages(new String[0]);
            rows2.add(row2);
        }
        // The first and third adapters share the same DataAdapter rows but inflate different card
        // layouts.
        RecyclerView.Adapter[] adapters = {new RecyclerViewAdapter(rows, list.getContext(), R.layout.cardview5),
                new RecyclerViewAdapter2(rows2, list.getContext(), R.layout.cardview8),
                new RecyclerViewAdapter3(rows, list.getContext(), R.layout.cardview7)};
        for (int k = 0; k < 3; k++) {
            RecyclerView.ViewHolder holder = adapters[k].onCreateViewHolder(list, 0);
            ImageView shown = new ImageView(app()), late = new ImageView(app());
            // Row 2k+1's image is at hand; row 2k's is still on its way when the holder moves to row 2k+1.
            loader.get(img + (2 * k + 1) + ".png", ImageLoader.getImageListener(shown, 0, 0));
            waitFor(() -> shown.getDrawable() != null);
            // Binding row 2k and then row 2k+1 leaves image 2k's request outstanding for this
            // holder. Loading 2k afterwards into a separate view lets that reply arrive, and the
            // holder must still show image 2k+1's bitmap.
            adapters[k].onBindViewHolder(holder, 2 * k);
            adapters[k].onBindViewHolder(holder, 2 * k + 1);
            loader.get(img + 2 * k + ".png", ImageLoader.getImageListener(late, 0, 0));
            waitFor(() -> late.getDrawable() != null);
            ImageView row = holder.itemView.findViewById(R.id.VolleyImageView);
            assertEquals("adapter " + k, ((BitmapDrawable) shown.getDrawable()).getBitmap(),
                    ((BitmapDrawable) row.getDrawable()).getBitmap());
        }
    }

    @Test
    public void safetyRowsOpenTheirDetailsAcrossPartialRowsAndReloads() throws Exception {
        RecyclerView list = open(MySafety.class);
        MySafety screen = (MySafety) list.getContext();
        // A first row lacking its information still opens the second row's details from the second row.
        JSONObject gym = new JSONObject("{\"id\":\"7\",\"image_title\":\"Gym rules\",\"image_url\":\"\",\"image_url1\":\"\",\"image_url2\":\"\","
                + "\"image_url3\":\"\",\"image_days\":\"Every day\",\"image_time\":\"7 AM\",\"information\":\"No glass.\",\"information_picture\":\"\",\"active\":\"1\"}");
        // Pool (id 6) copies every key of gym and then drops information, so only the first row
        // lacks it.
        JSONObject pool = new JSONObject(gym.toString()).put("id", "6").put("image_title", "Pool rules");
        pool.remove("information");
        screen.ParseJSonResponse(new JSONArray().put(pool).put(gym));
        assertEquals(2, rows(list));
        tap(list, 1, 10);
        // The tapped second row must pass gym's own information as the extra, not a value taken
        // from the row before it.
        assertEquals("No glass.", shadowOf(app()).getNextStartedActivity().getStringExtra("information"));

        // A tap while a reload is on its way opens the row still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        screen.JSON_HTTP_CALL();
        tap(list, 0, 10);
        assertEquals("Pool rules", shadowOf(app()).getNextStartedActivity().getStringExtra("title"));
    }
}
