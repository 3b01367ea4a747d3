/*
 * Tests MainActivityProfile's password change and photo upload after a harness login. Password
 * tests type into editText1, submit, check the update_profile request, then try logging in with
 * the new or the old password. Photo tests go through the chooser intent and feed a picked Uri
 * back with receiveResult. They then check the shown bitmap and the Base64 image sent to
 * update_photo.
 */
package com.almezo.presidence;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppHarness {

    private MainActivityProfile profile() {
        login("alice", "alice123");
        return Robolectric.setupActivity(MainActivityProfile.class);
    }

    @Test
    public void newPasswordIsSavedAndLogsIn() {
        MainActivityProfile screen = profile();
        type(screen, R.id.editText1, "sunrise9");
        screen.findViewById(R.id.fb_submit_button).performClick();
        waitFor(screen::isFinishing);
        // Only the new password is sent, as a one-element data array.
        assertEquals("[{\"pwd\":\"sunrise9\"}]", request("update_profile").get("data"));
        assertEquals("Uploaded To Server", ShadowToast.getTextOfLatestToast());

        assertEquals("alice", login("alice", "sunrise9").getUserid());
    }

    @Test
    public void refusedPasswordShowsOneDialogAndStays() {
        MainActivityProfile screen = profile();
        type(screen, R.id.editText1, "abc");
        // Dialogs shown before the click are counted, so the check below looks only at new ones
        // and finds exactly one support AlertDialog.
        int shown = ShadowDialog.getShownDialogs().size();
        screen.findViewById(R.id.fb_submit_button).performClick();
        assertNotNull(dialogTitle());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().skip(shown)
                .filter(d -> d instanceof android.support.v7.app.AlertDialog).count());
        assertFalse(screen.isFinishing());
        // the old password still works
        assertEquals("alice", login("alice", "alice123").getUserid());
    }

    @Test
    public void photoSubmitWithNoPictureIsRefusedAndStays() {
        MainActivityProfile screen = profile();
        screen.findViewById(R.id.fb_submit_button2).performClick();
        assertEquals("Feedback unavailable to submit.", dialogTitle());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void chosenPhotoIsShownAndUploaded() throws Exception {
        MainActivityProfile screen = profile();
        // Robolectric's MediaStore gives a bitmap for any picked content Uri
        Uri uri = Uri.parse("content://media/external/images/media/7");
        screen.findViewById(R.id.fb_browse_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageView2)).getDrawable()).getBitmap();
        // Robolectric describes a bitmap it creates from a Uri as "Bitmap for " followed by the
        // Uri.
        assertEquals("Bitmap for " + uri, shadowOf(shown).getDescription());

        screen.findViewById(R.id.fb_submit_button2).performClick();
        waitFor(screen::isFinishing);
        // The MIME decoder accepts Base64 with line breaks in it.
        byte[] sent = Base64.getMimeDecoder().decode(request("update_photo").get("image"));
        // JPEG data starts with bytes FF D8; masking with 0xff lets the signed bytes compare as
        // 255 and 216.
        assertTrue((sent[0] & 0xff) == 0xff && (sent[1] & 0xff) == 0xd8);   // a JPEG
        assertEquals("Uploaded To Server", ShadowToast.getTextOfLatestToast());
    }
}
