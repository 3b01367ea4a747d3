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
}
