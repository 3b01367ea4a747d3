package com.almezo.presidence;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Emergency numbers and safety information. */
public class DirectoryTest extends AppHarness {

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

        tap(list, 2, 10);
        assertEquals("03-1234 0000", ShadowToast.getTextOfLatestToast());
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:03-1234 0000", call.getData().toString());
    }

    @Test
    public void safetyTapOpensDetailsOfThatItem() {
        RecyclerView list = open(MySafety.class);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Guard patrol schedule", text(list.getChildAt(1), R.id.ImageNameTextView));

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
        java.lang.reflect.Field single = ImageAdapter.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        RecyclerView list = open(MyEmergencyNumber.class);
        String img = app().getString(R.string.base_url) + "img/rebound";
        com.android.volley.toolbox.ImageLoader loader = ImageAdapter.getInstance(app()).getImageLoader();
        java.util.List<DataAdapter> rows = new java.util.ArrayList<>();
        java.util.List<DataAdapter2> rows2 = new java.util.ArrayList<>();
        for (int i = 0; i < 6; i++) {
            DataAdapter row = new DataAdapter();
            row.setImageUrl(img + i + ".png");
            rows.add(row);
            DataAdapter2 row2 = new DataAdapter2();
            row2.setImageUrl(img + i + ".png");
            row2.setImages(new String[0]);
            rows2.add(row2);
        }
        RecyclerView.Adapter[] adapters = {new RecyclerViewAdapter(rows, list.getContext(), R.layout.cardview5),
                new RecyclerViewAdapter2(rows2, list.getContext(), R.layout.cardview8),
                new RecyclerViewAdapter3(rows, list.getContext(), R.layout.cardview7)};
        for (int k = 0; k < 3; k++) {
            RecyclerView.ViewHolder holder = adapters[k].onCreateViewHolder(list, 0);
            android.widget.ImageView shown = new android.widget.ImageView(app()), late = new android.widget.ImageView(app());
            // Row 2k+1's image is at hand; row 2k's is still on its way when the holder moves to row 2k+1.
            loader.get(img + (2 * k + 1) + ".png", com.android.volley.toolbox.ImageLoader.getImageListener(shown, 0, 0));
            waitFor(() -> shown.getDrawable() != null);
            adapters[k].onBindViewHolder(holder, 2 * k);
            adapters[k].onBindViewHolder(holder, 2 * k + 1);
            loader.get(img + 2 * k + ".png", com.android.volley.toolbox.ImageLoader.getImageListener(late, 0, 0));
            waitFor(() -> late.getDrawable() != null);
            android.widget.ImageView row = holder.itemView.findViewById(R.id.VolleyImageView);
            assertEquals("adapter " + k, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap(),
                    ((android.graphics.drawable.BitmapDrawable) row.getDrawable()).getBitmap());
        }
    }
}
