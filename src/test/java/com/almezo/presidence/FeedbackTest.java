/*
 * Covers the feedback tabs and the gallery picker. One account submits feedback with a photo after
 * a refused first submit. Another opens with an entry already in progress that fills the form and
 * hides submit, while the history tab lists entries, each with its own photo pager. Photos chosen
 * in MyGalleryUpload fill the application's five upload slots as Base64 JPEG, and the submit sends
 * slot one as image1. Fragments are looked up only once the activity has attached them.
 */
package com.almezo.presidence;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppHarness {

    @Test
    public void bobSubmitsFeedbackWithPhotoAfterARefusal() throws Exception {
        login("bob", "bob12345");
        FeedbacksActivity screen = Robolectric.buildActivity(FeedbacksActivity.class).setup().get();
        View form = fragment(screen, MyFeedback.class).getView();
        View submit = form.findViewById(R.id.fb_submit_button);
        waitFor(() -> request("get_feedback") != null && submit.getVisibility() == View.VISIBLE);

        submit.performClick();   // no subject: the server refuses
        // The refusal shows as a dialog title, not as a toast.
        assertEquals("Feedback unavailable to submit.", dialogTitle());

        form.findViewById(R.id.fb_browse_button).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyGalleryUpload.class.getName(), next.getComponent().getClassName());
        // Picking image 1 fills the first upload slot, which add_feedback sends as image1 below.
        pick(Robolectric.buildActivity(MyGalleryUpload.class, next).setup().get(), 1);

        type(form, R.id.editText3, "Gym door");
        type(form, R.id.editText4, "The gym door does not close.");
        submit.performClick();
        waitFor(() -> "Uploaded To Server".equals(ShadowToast.getTextOfLatestToast()));
        // A successful submit leads to MenuActivity.
        assertEquals(MenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app().getUpload_photo1(), request("add_feedback").get("image1"));
        assertTrue(request("add_feedback").get("data").contains("\"subject\":\"Gym door\""));

        // Opened again: the new entry is open (no submit), its photo in the pager, first in the history.
        screen = Robolectric.buildActivity(FeedbacksActivity.class).setup().get();
        View form2 = fragment(screen, MyFeedback.class).getView();
        ViewPager photos = form2.findViewById(R.id.viewPager);
        waitFor(() -> photos.getAdapter() != null);
        assertEquals(1, photos.getAdapter().getCount());
        assertEquals(View.INVISIBLE, form2.findViewById(R.id.fb_submit_button).getVisibility());
        assertEquals("Gym door", text(form2, R.id.editText3));
        RecyclerView history = fragment(screen, FeedbackHistoryTab.class).getView().findViewById(R.id.recyclerview1);
        assertEquals(1, rows(history));
        assertEquals("PENDING", text(history.getLayoutManager().findViewByPosition(0), R.id.ImageNameTextView3));
    }

    @Test
    public void openEntryFillsTheFormAndHidesSubmit() {
        login("alice", "alice123");
        FeedbacksActivity screen = Robolectric.buildActivity(FeedbacksActivity.class).setup().get();
        View form = fragment(screen, MyFeedback.class).getView();
        ViewPager photos = form.findViewById(R.id.viewPager);
        // The form's pager gets its two photos from the myfeedback_photo reply, which is requested
        // with the open entry's id 2.
        waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 2);
        assertEquals("2", request("myfeedback_photo").get("id_myfeedback"));
        assertEquals("Corridor lights", text(form, R.id.editText3));
        assertEquals(View.INVISIBLE, form.findViewById(R.id.fb_submit_button).getVisibility());
        FeedbackHistoryTab tab = fragment(screen, FeedbackHistoryTab.class);
        RecyclerView history = tab.getView().findViewById(R.id.recyclerview1);
        assertEquals(2, rows(history));
        // each history entry pages through its own photos: two for Corridor lights, one for the lift
        assertEquals(2, ((ViewPager) history.getChildAt(0).findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(1, ((ViewPager) history.getChildAt(1).findViewById(R.id.viewPager)).getAdapter().getCount());
        // reloads reuse each tab's one request queue
        int threads = volleyThreads();
        tab.JSON_HTTP_CALL();
        tab.JSON_HTTP_CALL();
        fragment(screen, MyFeedback.class).JSON_HTTP_CALL();
        assertEquals(threads, volleyThreads());

        // For this account, the open entry carries a response, shown in feedback_response once
        // loaded.
        login("carol", "carol123");
        form = fragment(Robolectric.buildActivity(FeedbacksActivity.class).setup().get(), MyFeedback.class).getView();
        View response = form.findViewById(R.id.feedback_response);
        waitFor(() -> response.getVisibility() == View.VISIBLE);
        assertEquals("The guard has warned the owner.", text(form, R.id.feedback_response));
        assertEquals("Parking", text(form, R.id.editText3));
        assertEquals(View.INVISIBLE, form.findViewById(R.id.fb_submit_button).getVisibility());
    }

    @Test
    public void galleryKeepsFivePicksAsJpegWithThumbnails() throws Exception {
        MyGalleryUpload gallery = Robolectric.setupActivity(MyGalleryUpload.class);
        int[] views = {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5};
        String[] slots = new String[6];
        // Pick n is a 100n x 50 image; the sixth pick is read back from slot 5 to show the slot is
        // unchanged.
        for (int i = 1; i <= 6; i++) {
            pick(gallery, i);
            slots[i - 1] = slot(i == 6 ? 5 : i);
        }
        for (int i = 0; i < 5; i++) {
            byte[] jpeg = Base64.decode(slots[i], Base64.DEFAULT);
            // The first two decoded bytes must be the JPEG start marker FF D8.
            assertEquals(0xff, jpeg[0] & 0xff);
            assertEquals(0xd8, jpeg[1] & 0xff);
            BitmapDrawable thumb = (BitmapDrawable) ((ImageView) gallery.findViewById(views[i])).getDrawable();
            // Thumbnails are a fifth of the picked width: image 3 is 300 wide, so its thumbnail is
            // 60.
            assertEquals(20 * (i + 1), thumb.getBitmap().getWidth());
        }
        assertEquals("a sixth pick changes nothing", slots[4], slots[5]);

        // A cancelled chooser result leaves slot 5 as it was.
        gallery.findViewById(R.id.fb_browse_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(gallery).getNextStartedActivityForResult();
        shadowOf(gallery).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(slots[4], slot(5));
    }

    /** Picks a 100*n x 50 image through the activity's own chooser (Robolectric's MediaStore takes its size from the hint). */
    private static void pick(MyGalleryUpload gallery, int n) {
        gallery.findViewById(R.id.fb_browse_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/" + n);
        ShadowBitmapFactory.provideWidthAndHeightHints(image, 100 * n, 50);
        shadowOf(gallery).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
    }

    /**
     * Maps slot numbers 1 to 5 onto the application's five upload photo getters; any other i
     * throws ArrayIndexOutOfBoundsException.
     */
    private String slot(int i) {
        MyGlobal g = app();
        return new String[] {g.getUpload_photo1(), g.getUpload_photo2(), g.getUpload_photo3(), g.getUpload_photo4(), g.getUpload_photo5()}[i - 1];
    }

    /**
     * Waits until a fragment of the given type is attached, then returns the first match, so get()
     * always finds a value.
     */
    private static <T extends Fragment> T fragment(FeedbacksActivity screen, Class<T> type) {
        waitFor(() -> screen.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return type.cast(screen.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /**
     * Sets the text directly on the view found under root, so forms inside fragments are filled
     * the same way.
     */
    private static void type(View root, int id, String s) {
        ((android.widget.TextView) root.findViewById(id)).setText(s);
    }
}
