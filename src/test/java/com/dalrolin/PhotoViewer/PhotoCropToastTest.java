/*
 * Robolectric tests that drive three plugins through Host.exec, the way the web app calls them,
 * and check what reaches Android: the toast's text and duration, the bitmap loaded by the photo
 * viewer activity, and the crop screen's result returned to the caller. Each test launches
 * MainActivity first. image writes a real PNG into the cache so the viewer and crop screens read
 * an actual file. crop and click build the started crop activity and feed its result back to
 * MainActivity.
 */
package com.dalrolin.PhotoViewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrolin.PhotoViewer.PhotoActivity.PhotoActivity;
import com.melterel.gracepointchurchnazarene.MainActivity;
import com.melterel.gracepointchurchnazarene.R;
import com.melterel.testing.Host;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The toast, the photo viewer and the image crop, called as the web app calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCropToastTest {

    @Test
    public void toastShowsTextWithShortOrLongDuration() throws Exception {
        Host.launch();
        // A duration of 0 gives LENGTH_SHORT, and the call's success text echoes the message.
        Host.Call call = Host.exec("Toast", "toasted", new JSONObject().put("message", "Saved").put("duration", 0));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        assertEquals("Saved", call.text());

        // Duration 3 gives LENGTH_LONG.
        Host.exec("Toast", "toasted", new JSONObject().put("message", "Later").put("duration", 3));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // Empty text shows nothing but still succeeds; an unknown action is invalid
        assertTrue(Host.exec("Toast", "toasted", new JSONObject().put("message", "").put("duration", 0)).ok());
        // Two toasts so far, Saved and Later; the empty message added none.
        assertEquals(2, ShadowToast.shownToastCount());
        Host.Call unknown = Host.exec("Toast", "burnt", new JSONObject());
        assertFalse(unknown.ok());
        // The count is still two, so an unknown action shows no toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void photoViewerShowsTheImageOfAFileUrl() throws Exception {
        MainActivity main = Host.launch();
        File file = image(main, 40, 30);
        // The argument is a plain file URL string rather than a JSON object. The plugin responds
        // by starting the viewer activity, which is captured on the next line.
        assertTrue(Host.exec("PhotoViewer", "show", "file://" + file.getPath()).ok());

        Intent intent = shadowOf(main).getNextStartedActivity();
        // The viewer is built from the very intent the plugin started, so it sees the same URL
        // extra.
        PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        ImageView image = viewer.findViewById(R.id.photo_image);
        // Picasso batches its completions 200 ms apart on Robolectric's clock
        Host.await(() -> {
            // Each poll moves the clock forward so the queued completion can run; without this the
            // drawable is never set and await never succeeds.
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            return image.getDrawable() instanceof BitmapDrawable;
        });
        // A width of 40 shows the decoded bitmap is the file written above, at full size.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void cropReturnsTheImagePathAndCancelIsAnError() throws Exception {
        MainActivity main = Host.launch();
        File file = image(main, 300, 200);

        // The call stays open with no result until click hands the crop screen's result back.
        Host.Call call = Host.exec("CropImage", "cropImage", file.getPath());
        CropImage crop = crop(main);
        click(main, crop, "Save");
        assertTrue(call.ok());
        // The plugin reports the crop result intent's action string as the image path.
        assertEquals(shadowOf(crop).getResultIntent().getAction(), call.text());

        call = Host.exec("CropImage", "cropImage", file.getPath());
        click(main, crop(main), "Cancel");
        // A count of 1 means the cancelled crop sent exactly one result, and that result is an
        // error.
        assertEquals(1, call.count());
        assertFalse(call.ok());
    }

    /**
     * Every call writes to the same cache file name, so each picture overwrites the previous one;
     * the quality value has no effect on PNG output.
     */
    private static File image(Activity activity, int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static CropImage crop(MainActivity main) {
        // peek leaves the intent queued, so click can still take it with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        return Robolectric.buildActivity(CropImage.class, started.intent).setup().get();
    }

    /** Presses the crop screen's button and hands its result back to the host, as Android does. */
    private static void click(MainActivity main, CropImage crop, String label) {
        ArrayList<View> found = new ArrayList<>();
        crop.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Presses the first view whose text matches the label.
        found.get(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // receiveResult runs MainActivity's result handling with the crop's code and intent, which
        // is what completes the plugin call. Host.idle then runs the work that handling posted.
        shadowOf(main).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Host.idle();
    }
}
