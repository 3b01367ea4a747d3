/*
 * Starts MyBooking and SideMenu and checks only that each is declared and inflates its layout.
 * start() resolves the intent against the manifest before building, so an undeclared screen fails
 * with a message naming it.
 */
package com.almezo.presidence;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** MyBooking and SideMenu: registered screens that only show their layouts. */
public class ScreensTest extends AppHarness {

    private Activity start(Class<? extends Activity> screen) {
        Intent intent = new Intent(app(), screen);
        assertNotNull(screen.getSimpleName() + " is registered", app().getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void bookingAndSideMenuShowTheirLayouts() {
        Activity booking = start(MyBooking.class);
        assertTrue(booking.findViewById(R.id.myb_submit_button) instanceof ImageView);
        assertTrue(booking.findViewById(R.id.myb_nature_of_events) instanceof ImageView);

        Activity menu = start(SideMenu.class);
        ViewGroup content = menu.findViewById(android.R.id.content);
        // The first child of the content view's root is the header TextView, which reads "Menu".
        View header = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("Menu", ((TextView) header).getText().toString());
    }
}
