/*
 * Robolectric tests for the Messaging post screen that MainActivity starts when the web host calls
 * Common createNewPost. The open helper signs a member in, sends custom fields with the payments
 * flag and the admin status, registers the log callback and grants permissions, then compose
 * builds the screen from the intent MainActivity started. The post helper clicks the post button,
 * waits for the screen to finish and returns the single new backend post. The choose helper goes
 * through the chooser dialog and a gallery result. The fields are set by open and compose and
 * shared by each test's steps; compose replaces mScreen with a fresh screen for every new post.
 */
package com.melterel.messaging;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melterel.gracepointchurchnazarene.MainActivity;
import com.melterel.gracepointchurchnazarene.R;
import com.melterel.testing.Chat;
import com.melterel.testing.Host;

import backend.GroupBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Common's createNewPost opens the post screen, which posts text, media and payment requests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagingTest {
    private final GroupBackend mBackend = GroupBackend.shared();
    private GroupBackend.Member mUser;
    private MainActivity mMain;
    private Host.Call mLog;
    private Messaging mScreen;

    @Test
    public void textPostReachesTheBackendAndTheLog() throws Exception {
        open(true, true);
        assertEquals("Lydia Purple", mScreen.fullName.getText().toString());
        // The surrounding spaces are trimmed before posting.
        mScreen.editText.setText("  Picnic on Sunday  ");
        JSONObject post = post();
        assertEquals("message", post.getString("messageType"));
        assertEquals("Picnic on Sunday", post.getString("messageText"));
        assertEquals(mUser.id, post.getString("userId"));
        // The version-2 Accept header the backend last received shows the API version the post
        // request asked for.
        assertEquals("vnd.melterel.app+json; version=2", mBackend.lastHeaders().getFirst("Accept"));
        assertEquals("Message posted", ShadowToast.getTextOfLatestToast());
        assertEquals("New Post", mLog.json().getString("event"));
    }

    @Test
    public void photoAndVideoAreUploadedThenPosted() throws Exception {
        open(true, true);
        // The discussion callback is registered before posting: the photo post leaves it uncalled,
        // while the video post calls it once with the post's id.
        Host.Call discussions = Host.exec("Common", "registerDiscussionCallback");
        File photo = file("photo.jpg");
        choose(mScreen.photos, photo);
        assertEquals(View.GONE, mScreen.video.getVisibility());
        mScreen.editText.setText("Our picnic");
        JSONObject post = post();
        // attachedPhotos holds upload names; the bytes stored under that name match the chosen
        // file exactly.
        String name = post.getJSONArray("attachedPhotos").getString(0);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), mBackend.uploads().get(name).bytes);
        assertEquals("photo", post.getString("messageType"));
        assertEquals(1, mLog.json().getJSONObject("properties").getInt("numAttachedPhotos"));
        assertEquals(0, discussions.count());

        // The first post finished its screen, so a new one is composed for the video.
        compose();
        File video = file("clip.mp4");
        // The player reports 65400 ms for this file: 65400 ms is 65 s, shown as "1:05" and posted
        // as duration 65.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mScreen, Uri.fromFile(video)), new ShadowMediaPlayer.MediaInfo(65400, 0));
        choose(mScreen.video, video);
        assertEquals("1:05", mScreen.durationText.getText().toString());
        mScreen.editText.setText("Our picnic, the film");
        post = post();
        assertEquals("video", post.getString("messageType"));
        assertTrue(post.getBoolean("hidden"));
        assertEquals(65, post.getInt("duration"));
        assertEquals(mBackend.uploads().get(post.getString("attachedVideo")).assetId, post.getString("assetId"));
        assertEquals(post.getString("id"), discussions.json().getString("id"));
        assertTrue(discussions.keep());
    }

    @Test
    public void paymentRequestNeedsHalfADollarAndTheQuestionWhenTicked() throws Exception {
        open(true, true);
        mScreen.payment.performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText amount = dialog.findViewById(R.id.amount);
        EditText question = dialog.findViewById(R.id.question);
        // The checks run in order: "." is not an amount, 0.49 is under the 0.50 minimum, and 5
        // passes but then needs a question because the box is ticked.
        amount.setText(".");
        dialog.findViewById(R.id.attach).performClick();
        assertEquals("Please enter an amount.", ShadowToast.getTextOfLatestToast());
        amount.setText("0.49");
        dialog.findViewById(R.id.attach).performClick();
        assertEquals("Amount cannot be less than $0.50.", ShadowToast.getTextOfLatestToast());
        amount.setText("5");
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        assertEquals(View.VISIBLE, question.getVisibility());
        dialog.findViewById(R.id.attach).performClick();
        assertEquals("Please enter a question.", ShadowToast.getTextOfLatestToast());
        question.setText("T-shirt size?");
        dialog.findViewById(R.id.attach).performClick();
        // Once all checks pass, the dialog closes and the payment summary appears on the screen.
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, mScreen.paymentLayout.getVisibility());

        mScreen.editText.setText("Retreat fee");
        JSONObject request = post().getJSONObject("paymentRequest");
        // The amount is posted as the string the user typed.
        assertEquals("5", request.getString("amount"));
        assertEquals("T-shirt size?", request.getString("infoRequestedText"));
    }

    @Test
    public void emptyTextNonAdminDisabledPaymentsAndFailedUploadKeepTheScreen() throws Exception {
        open(false, false);
        // For a non-admin the payment button is hidden, and empty text is refused with a toast.
        assertEquals(View.GONE, mScreen.payment.getVisibility());
        int posts = mBackend.posts().size();
        clickPost();
        assertEquals("Please enter text", ShadowToast.getTextOfLatestToast());

        // Admin status changes after the first screen opened, so a new screen is composed; it
        // shows the payment button, but tapping it reports that payments are disabled.
        Host.exec("Navigation", "adminStatus", true);
        compose();
        mScreen.payment.performClick();
        Host.idle();
        assertEquals("Payments not enabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With a stale token stored in "AdminMemberAddFields", the photo post fails with an "Oops"
        // alert; the screen stays open and the backend post count is unchanged.
        mScreen.getSharedPreferences("AdminMemberAddFields", 0).edit().putString("userauthtoken", "stale").commit();
        choose(mScreen.photos, file("photo.jpg"));
        mScreen.editText.setText("Our picnic");
        clickPost();
        // The failure arrives asynchronously, so the test waits for the alert title.
        Host.await(() -> "Oops".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertFalse(mScreen.isFinishing());
        assertEquals(posts, mBackend.posts().size());
    }

    /** Signed in, the web app has sent the group's fields, admin flag and log callback; then it asks for a new post. */
    private void open(boolean admin, boolean paymentEnabled) throws Exception {
        mUser = mBackend.addMember("Lydia", "Purple");
        mMain = Chat.signIn(mUser);
        Chat.customFields(mUser, false, new JSONArray(), paymentEnabled);
        Host.exec("Navigation", "adminStatus", admin);
        mLog = Host.exec("Atlas", "registerLogCallback");
        shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        compose();
    }

    private void compose() {
        Host.exec("Common", "createNewPost");
        // createNewPost makes MainActivity start an activity for a result; the assertion confirms
        // it is the Messaging screen.
        Intent intent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        assertEquals(Messaging.class.getName(), intent.getComponent().getClassName());
        mScreen = Robolectric.buildActivity(Messaging.class, intent).setup().get();
    }

    /** Picks an existing file through the chooser dialog and the gallery's result. */
    private void choose(Button button, File file) {
        button.performClick();
        Host.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult picker = shadowOf(mScreen).getNextStartedActivityForResult();
        shadowOf(mScreen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.idle();
    }

    /** A small PNG (the video stand-in only needs bytes; its duration comes from the media player's info). */
    private File file(String name) throws Exception {
        // The file goes in the current screen's cache folder, so it can only be made after a
        // screen exists.
        File file = new File(mScreen.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void clickPost() {
        // The post button is the action bar's third right-hand button.
        mScreen.findViewById(R.id.atlas_actionbar_right_btn3).performClick();
        Host.idle();
    }

    private JSONObject post() {
        // The count is taken before the click: a successful post finishes the screen, after which
        // exactly one post is added, found at the old count's index.
        int before = mBackend.posts().size();
        clickPost();
        Host.await(() -> mScreen.isFinishing());
        assertEquals(before + 1, mBackend.posts().size());
        return mBackend.posts().get(before);
    }
}
