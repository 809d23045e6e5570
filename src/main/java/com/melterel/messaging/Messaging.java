/*
 * Lets a signed-in user compose a discussion post with text, one photo or video, and an optional
 * payment request, then sends it to the server. The media buttons check camera and storage
 * permissions, then launch capture or picker activities. Their results land in onActivityResult,
 * which records the chosen Uri and shows a preview. Pressing POST calls sendMessage, which first
 * uploads any attached media; the upload callback stores the returned file name, sets uploaded and
 * calls sendMessage again, which then posts the JSON message and emits a New Post event. The
 * fields pictureUri, videoUri, uploaded, filename, assetId, messageType and paymentRequest carry
 * this state between the callbacks.
 */
package com.melterel.messaging;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.melterel.common.AlertUtil;
import com.melterel.common.RequestUtil;
import com.melterel.gracepointchurchnazarene.R;
import com.melterel.navigation.NavigationActivityDelegate;
import com.melterel.plugins.AtlasCordova;
import com.melterel.plugins.CommonPlugin;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as its own activity but reads login details from the static AtlasCordova.authDetailsMap and
 * reports events through a static plugin callback, so both must already be set up when it starts.
 */
public class Messaging extends CordovaActivity
{

    /**
     * Package-visible rather than private because the binder assigns these fields directly; each
     * stays null until ButterKnife.bind runs in onCreate.
     */
    @Bind(R.id.id_imageView) RoundedImageView imageView;
    @Bind(R.id.id_fullName) TextView fullName;
    @Bind(R.id.id_photo) Button photos;
    @Bind(R.id.id_video) Button video;
    @Bind(R.id.id_payment) Button payment;
    @Bind(R.id.id_payment_layout) FrameLayout paymentLayout;
    @Bind(R.id.id_payment_text) TextView paymentText;
    @Bind(R.id.id_editText) EditText editText;
    @Bind(R.id.selectedImage) ImageView selectedImage;
    @Bind(R.id.imageFrame) FrameLayout imageFrame;
    @Bind(R.id.durationText) TextView durationText;
    @Bind(R.id.id_remove_picture) Button removePicture;

    /**
     * Permission request codes, matched in onRequestPermissionsResult; the activity request codes
     * further down are matched separately in onActivityResult.
     */
    private final int ACTIVITY_REQUEST_CODE_CAMERA = 1001;
    private final int ACTIVITY_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1002;
    /**
     * Records which media button started the flow, so that a permission grant resumes the same
     * one.
     */
    private boolean videoClicked = false;
    /**
     * Set once a media upload succeeds, so the second sendMessage call posts the message instead
     * of uploading again.
     */
    private boolean uploaded = false;
    /**
     * For camera photos this is the output file chosen before capture; for gallery photos it is
     * the returned content Uri. Null means no photo is attached.
     */
    private Uri pictureUri = null;
    private Uri videoUri = null;
    /**
     * Name returned by the upload; it is put on the message only while the matching Uri is still
     * set.
     */
    private String filename = null;
    /**
     * Identifier returned by the video upload, sent with the message as assetId.
     */
    private String assetId = null;
    private final int ACTION_REQUEST_GALLERY = 1010;
    private final int ACTION_REQUEST_CAMERA = 2020;
    private final int ACTION_REQUEST_GALLERY_VIDEO = 3030;
    private final int ACTION_REQUEST_CAMERA_VIDEO = 4040;
    /**
     * Becomes photo or video after a successful upload and is sent as the message's messageType.
     */
    private String messageType = "message";
    /**
     * Holds amount and an optional infoRequestedText from the payment dialog; null means no
     * payment request is attached.
     */
    private JSONObject paymentRequest = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message);

        // Must follow setContentView: every bound field used below is null until this fills it
        // from the inflated layout.
        ButterKnife.bind(this);

        String firstName = AtlasCordova.authDetailsMap.get("firstname");
        String lastName = AtlasCordova.authDetailsMap.get("lastname");
        fullName.setText(firstName + " " + lastName);

        prepareActionBar();

        String mediaServer = AtlasCordova.authDetailsMap.get("mediaServerUrl");
        String groupKey = AtlasCordova.authDetailsMap.get("groupkey");
        String userId = AtlasCordova.authDetailsMap.get("userid");
        String avatarToken = AtlasCordova.authDetailsMap.get("avatarToken");
        String apiVersion = AtlasCordova.authDetailsMap.get("backendApiVersion");
        NavigationActivityDelegate navActivityDelegate = NavigationActivityDelegate.getInstance();

        // Hides the payment button for users who are not admins; the rest of the layout is
        // unchanged.
        if(!navActivityDelegate.getAdminStatus()) {
            payment.setVisibility(View.GONE);
        }

        // Avatar URL of the form mediaServer/avatar/groupkey/userid with the token, API version,
        // user id and size=medium as query parameters; Picasso loads it asynchronously into the
        // rounded image view.
        String url = mediaServer + "/avatar/" + groupKey + "/" + userId + "?token=" + avatarToken + "&v=" + apiVersion + "&userid=" + userId + "&size=" + "medium";

        Picasso.with(this).load(url).into(imageView);

        // Swaps to the pressed background on down and back on up. Returning false leaves the event
        // unconsumed, so the bound click handler still fires. The video and payment listeners
        // below work the same way.
        photos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    photos.setBackgroundResource(R.drawable.messages_photo_down);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    photos.setBackgroundResource(R.drawable.messages_photo);
                }
                return false;
            }
        });

        video.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    video.setBackgroundResource(R.drawable.messages_video_down);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    video.setBackgroundResource(R.drawable.messages_video);
                }
                return false;
            }
        });
        payment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    payment.setBackgroundResource(R.drawable.messages_payment_down);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    payment.setBackgroundResource(R.drawable.messages_payment);
                }
                return false;
            }
        });
    }

    @OnClick(R.id.id_photo) public void photosClicked() {

        // Cleared before the permission checks so that a later permission callback resumes the
        // photo flow, not the video one.
        videoClicked = false;

        // Permissions are requested one at a time, camera first. Each grant re-enters this method
        // through onRequestPermissionsResult, which then asks for the next missing permission or
        // shows the chooser.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(Messaging.this, new String[]{Manifest.permission.CAMERA}, ACTIVITY_REQUEST_CODE_CAMERA);
            return;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(Messaging.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ACTIVITY_REQUEST_CODE_READ_EXTERNAL_STORAGE);
            return;
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The positive button starts camera capture; any other button opens the
                    // gallery picker.
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        File cameraFolder;

                        // The photo goes to an images folder on external storage when it is
                        // mounted, otherwise to the app cache directory; the folder is created if
                        // missing.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                            cameraFolder = new File(Environment.getExternalStorageDirectory(), "images/");
                        else
                            cameraFolder = getCacheDir();
                        if(!cameraFolder.exists())
                            cameraFolder.mkdirs();

                        // The file name is picture_ followed by the date and time to the second
                        // and .jpg, so captures taken a second apart get different files.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                        String timeStamp = dateFormat.format(new Date());
                        String imageFileName = "picture_" + timeStamp + ".jpg";
                        File photo = new File(cameraFolder, imageFileName);

                        // The camera writes the full image to this file. The Uri is kept in
                        // pictureUri because onActivityResult reads it from there rather than from
                        // the returned intent.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                        pictureUri = Uri.fromFile(photo);

                        startActivityForResult(takePictureIntent, ACTION_REQUEST_CAMERA);

                    } else {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, ACTION_REQUEST_GALLERY);
                    }
                }};

            AlertUtil.showCustomButtonsAlertWithListener(this, "Take a new one", "Choose existing", "Add a photo", "Take a new photo or choose existing?", listener);

        }
    }

    @OnClick(R.id.id_video) public void videosClicked() {

        // Set before the permission checks so that a permission grant resumes the video flow.
        videoClicked = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(Messaging.this, new String[]{Manifest.permission.CAMERA}, ACTIVITY_REQUEST_CODE_CAMERA);
            return;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(Messaging.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ACTIVITY_REQUEST_CODE_READ_EXTERNAL_STORAGE);
            return;
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if(which == DialogInterface.BUTTON_POSITIVE) {

                        // No output file is supplied, so the camera app picks the location and
                        // onActivityResult reads it from the returned intent.
                        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        startActivityForResult(takeVideoIntent, ACTION_REQUEST_CAMERA_VIDEO);

                    } else {
                        // Uses ACTION_GET_CONTENT limited to video types, unlike the photo
                        // picker's ACTION_PICK, so the result may be a document Uri; uploadVideo
                        // tries a document lookup first for that reason.
                        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        photoPickerIntent.setType("video/*");
                        startActivityForResult(photoPickerIntent, ACTION_REQUEST_GALLERY_VIDEO);
                    }
                }};

            AlertUtil.showCustomButtonsAlertWithListener(this, "Take a new one", "Choose existing", "Add a video", "Take a new video or choose existing?", listener);
        }
    }

    @OnClick(R.id.id_remove_picture) public void onRemovePictureClick() {

        // Clearing both Uris makes sendMessage send text only; the preview is hidden and the photo
        // and video buttons come back.
        pictureUri = null;
        videoUri = null;
        selectedImage.setImageURI(null);
        imageFrame.setVisibility(View.GONE);
        durationText.setVisibility(View.GONE);
        removePicture.setVisibility(View.GONE);
        setMediaButtonsVisibility(true);
    }

    @OnClick({R.id.id_payment, R.id.id_payment_text}) public void paymentsClicked() {

        // The paymentEnabled flag is read from the AdminMemberAddFields preferences and defaults
        // to false, so the dialog never opens until true has been stored there.
        SharedPreferences sharedPreference = getSharedPreferences("AdminMemberAddFields", Context.MODE_PRIVATE);
        boolean paymentRequestEnabled = sharedPreference.getBoolean("paymentEnabled", false);

        if(!paymentRequestEnabled) {
            AlertUtil.showOkAlert(this, "Payments not enabled", "Sorry, you need to set up in-app payments on your admin dashboard before you can attach payment requests to posts.");
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.payment_dialog);

        final EditText amount = ButterKnife.findById(dialog, R.id.amount);
        // The checkbox id comes from a different R class than the other dialog views.
        final CheckBox checkBox = ButterKnife.findById(dialog, com.calroto.atlas.R.id.checkbox);
        final EditText question = ButterKnife.findById(dialog, R.id.question);

        question.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // The question field is shown only while the checkbox is ticked.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    question.setVisibility(View.VISIBLE);
                } else {
                    question.setVisibility(View.GONE);
                }
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shared by Attach and Update: validates the input, then replaces paymentRequest
                // with a fresh object and swaps the payment button for the amount label.
                if (amount.getText() != null && amount.getText().toString().trim().length() != 0) {

                    final String amt = amount.getText().toString().trim();
                    Double doubleAmt;
                    try {
                        // Parsing only validates; text such as abc gets the same toast as an empty
                        // field.
                        doubleAmt = new Double(amt);
                    } catch (NumberFormatException e) {
                        Toast.makeText(Messaging.this, "Please enter an amount.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The minimum is inclusive: 0.49 is rejected, 0.50 passes. A ticked box with a
                    // blank question is rejected as well.
                    if(doubleAmt < 0.50) {
                        Toast.makeText(Messaging.this, "Amount cannot be less than $0.50.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if(checkBox.isChecked() && (question.getText() == null || question.getText().toString().trim().length() == 0)) {
                        Toast.makeText(Messaging.this, "Please enter a question.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    paymentRequest = new JSONObject();

                    try {
                        // Stores the trimmed text as typed, not the parsed number, so 12.5 is sent
                        // as 12.5 while the label shows the currency form.
                        paymentRequest.put("amount", amount.getText().toString().trim());
                        if(checkBox.isChecked()) {
                            paymentRequest.put("infoRequestedText", question.getText().toString().trim());
                        }

                        payment.setVisibility(View.GONE);
                        paymentLayout.setVisibility(View.VISIBLE);

                        // Formats with the device locale's currency, so 12.5 shows as $12.50 under
                        // a US locale.
                        NumberFormat format = NumberFormat.getCurrencyInstance();
                        paymentText.setText(format.format(doubleAmt));

                        dialog.dismiss();

                    } catch(JSONException j) {
                        j.printStackTrace();
                    }


                } else {

                    Toast.makeText(Messaging.this, "Please enter an amount.", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        };

        View layout = ButterKnife.findById(dialog, R.id.layout);
        Button attach = ButterKnife.findById(dialog, R.id.attach);
        Button update = ButterKnife.findById(dialog, R.id.update);
        Button remove = ButterKnife.findById(dialog, R.id.remove);


        attach.setOnClickListener(listener);
        update.setOnClickListener(listener);

        remove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                paymentRequest = null;
                payment.setVisibility(View.VISIBLE);
                paymentLayout.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });

        // A new request shows only Attach; an existing one hides Attach, shows layout instead, and
        // prefills amount, checkbox and question from paymentRequest.
        if(paymentRequest == null) {
            attach.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
        } else {
            attach.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);

            try {
                amount.setText(paymentRequest.getString("amount"));

                if(paymentRequest.has("infoRequestedText")) {
                    checkBox.setChecked(true);
                    question.setText(paymentRequest.getString("infoRequestedText"));
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        dialog.show();
    }

    /**
     * Called from the POST button and again from each upload success handler. With media attached
     * and not yet uploaded it only starts the upload; otherwise it builds and posts the message.
     */
    private void sendMessage() {

        if(pictureUri != null && !uploaded)
            uploadPicture();
        else if(videoUri != null && !uploaded)
            uploadVideo();
        else {

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            JSONObject object = new JSONObject();
            try {
                object.put("messageType", messageType);
                object.put("messageText", editText.getText().toString().trim());

                if(paymentRequest != null)
                    object.put("paymentRequest", paymentRequest);

                // filename is set only by an upload, so these checks require both a finished
                // upload and media that is still attached.
                if(filename != null && pictureUri != null) {

                    JSONArray arr = new JSONArray();
                    arr.put(filename);
                    object.put("attachedPhotos", arr);
                }

                if(filename != null && videoUri != null) {

                    object.put("attachedVideo", filename);
                    object.put("assetId", assetId);
                    object.put("hidden", true);

                    // Duration is read from the local video and sent in whole seconds, e.g. 75500
                    // ms becomes 75.
                    object.put("duration", TimeUnit.MILLISECONDS.toSeconds(getDurationInMilliSeconds(videoUri)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Posts asynchronously. The activity finishes only on success, so after a failure the
            // user can press POST again; with uploaded already true, that retry skips the upload
            // and reuses filename.
            RequestUtil.postJson(this, "discussions/", object, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    // Video posts get a different toast and also send a discussion notification
                    // built from the server response.
                    if(videoUri == null)
                        Toast.makeText(Messaging.this, "Message posted", Toast.LENGTH_LONG).show();
                    else {
                        Toast.makeText(Messaging.this, "Message will post when video is ready", Toast.LENGTH_LONG).show();

                        try {
                            CommonPlugin.sendDiscussionNotification(response);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }

                    finish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(Messaging.this, "There was an error posting that message. Please try again later.", Toast.LENGTH_LONG).show();

                }
            });

            // The New Post event is built and sent right after the post is queued, before its
            // result is known, so it fires even when the post later fails.
            JSONObject json = new JSONObject();
            try {
                json.put("event", "New Post");
                JSONObject properties = new JSONObject();
                if(filename != null && pictureUri != null) {
                    properties.put("numAttachedPhotos", 1);
                }
                if(filename != null && videoUri != null) {
                    properties.put("numAttachedVideos", 1);
                }
                json.put("properties", properties);
            } catch(JSONException e) {
                e.printStackTrace();
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
            // keepCallback leaves the Cordova callback open so it can deliver later events as
            // well.
            result.setKeepCallback(true);
            AtlasCordova.sMixPanelLogCallback.sendPluginResult(result);


        }
    }

    private void uploadPicture() {

        // Resolves the Uri to a file path through the media store, falling back to the Uri's own
        // path, which covers the file Uris used for camera photos.
        File f = new File(getRealPathFromUriForImagesAndVideo(pictureUri));
        String mimetype = getContentResolver().getType(pictureUri);

        RequestParams params = new RequestParams();
        try {
            params.put("file", f, mimetype);
        } catch(FileNotFoundException fe) {
            fe.printStackTrace();
            AlertUtil.showOkAlert(this, "Oops", "We are having trouble accessing that file on your device");
            return;
        }

        // Not cancelable, so the user cannot interact while the upload runs; onFinish dismisses it
        // after both success and failure.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading file");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestUtil.post(this, "discussions/photo/upload", params, new TextHttpResponseHandler() {


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                throwable.printStackTrace();
                AlertUtil.showOkAlert(Messaging.this, "Oops", "There was an error uploading that photo. Please try again later.");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Success marks the upload done and re-enters sendMessage, which now posts the
                // message with the returned name as its attached photo.
                uploaded = true;
                messageType = "photo";
                filename = responseString;
                Messaging.this.sendMessage();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);

                // Percentage from bytes sent, e.g. 512 of 2048 bytes gives 25.
                Double uploadProgress = (((double) bytesWritten / (double) totalSize) * 100);
                int percent = uploadProgress.intValue();
                progressDialog.setProgress(percent);

            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog.cancel();
                }
            }
        });
    }

    private void uploadVideo() {

        // First tries the document-id lookup for picked videos; any exception there, such as an id
        // without a colon, falls back to the generic media-store lookup.
        String path = null;
        try {
            path = getRealPathFromUriForSelectedVideos(videoUri);
        } catch (Exception e) {
            e.printStackTrace();
            path = getRealPathFromUriForImagesAndVideo(videoUri);
        }

        File f = null;

        // A null path ends the attempt with an alert and nothing is uploaded.
        if(path == null) {
            AlertUtil.showOkAlert(Messaging.this, "Oops", "We are having trouble accessing that file on your device");
            return;
        } else
            f = new File(path);

        String mimetype = getContentResolver().getType(videoUri);

        RequestParams params = new RequestParams();
        try {
            params.put("file", f, mimetype);
        } catch(FileNotFoundException fe) {
            fe.printStackTrace();
            AlertUtil.showOkAlert(this, "Oops", "We are having trouble accessing that file on your device");
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading file");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestUtil.post(this, "discussions/uploadNewVideo", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A 200 reply counts as success only without an error key. The success key
                    // holds the stored file name and assetId the asset identifier; if either key
                    // is missing, the catch only logs and no alert is shown.
                    if(statusCode == 200 && !response.has("error")) {
                        uploaded = true;
                        messageType = "video";
                        filename = response.getString("success");
                        assetId = response.getString("assetId");
                        Messaging.this.sendMessage();
                    }
                    else
                        AlertUtil.showOkAlert(Messaging.this, "Oops", "There was an error uploading that video. The file may be too big.");
                } catch(Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                throwable.printStackTrace();
                AlertUtil.showOkAlert(Messaging.this, "Oops", "There was an error uploading that video. The file may be too big.");
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);

                // Example: 990 of 1000 bytes gives 99, which switches the dialog as described
                // below and stops updating the bar.
                Double uploadProgress = (((double) bytesWritten / (double) totalSize) * 100);
                int percent = uploadProgress.intValue();

                // Go indeterminate for last percent while video processes
                if(percent >= 99) {
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage("Finishing up");
                } else {
                    progressDialog.setProgress(percent);
                }

            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog.cancel();
                }
            }
        });
    }

    /**
     * Queries the DATA column for the Uri. A null cursor, a missing column or an empty result
     * throws inside the try, and the Uri's own path is returned instead. The cursor is closed in
     * every case.
     */
    private String getRealPathFromUriForImagesAndVideo(Uri contentUri) {
        Cursor cursor = null;
        String result;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getContentResolver().query(contentUri,  proj, null, null, null);

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            result = cursor.getString(column_index);
        } catch (Exception e) {
            result = contentUri.getPath();
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Takes the part after the colon in the document id, e.g. video:42 gives 42, and looks up that
     * _ID in the external video table. Returns an empty string when no row matches; a Uri that is
     * not a document Uri throws, which uploadVideo catches.
     */
    private String getRealPathFromUriForSelectedVideos(Uri selectedVideoUri) {

        String selectedVideoPath = "";
        String wholeID = DocumentsContract.getDocumentId(selectedVideoUri);

        String id = wholeID.split(":")[1];

        String[] column = { MediaStore.Video.Media.DATA };
        String sel = MediaStore.Video.Media._ID + "=?";

        Cursor cursor = getContentResolver().
                query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);

        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            selectedVideoPath = cursor.getString(columnIndex);
        }
        cursor.close();
        return selectedVideoPath;
    }

    /**
     * Sets up the shared action bar views: the left button becomes a back button that finishes the
     * activity, and the right button becomes POST.
     */
    private void prepareActionBar() {

        ((TextView)findViewById(R.id.atlas_actionbar_title_text)).setText("Create new message");

        ImageView btnMenuLeft = ButterKnife.findById(this, R.id.atlas_actionbar_left_btn);
        btnMenuLeft.setImageResource(R.drawable.atlas_ctl_btn_back);
        btnMenuLeft.setVisibility(View.VISIBLE);
        btnMenuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button button = ButterKnife.findById(this, R.id.atlas_actionbar_right_btn3);

        button.setVisibility(View.VISIBLE);

        button.setText("POST");

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Text is required even when media or a payment request is attached; text made
                // only of whitespace counts as empty.
                if(editText.getText() != null && editText.getText().toString().trim().length() != 0)
                    sendMessage();
                else {
                    Toast.makeText(Messaging.this, "Please enter text", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void setMediaButtonsVisibility(boolean visible) {
        photos.setVisibility(visible ? View.VISIBLE : View.GONE);
        video.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

        /**
         * Both cases follow one rule: a denied or empty result shows an alert and stops, while a
         * grant re-runs the handler chosen by videoClicked, which checks the next permission or
         * shows the chooser.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode,
                @NonNull String permissions[], @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            switch (requestCode) {
                case ACTIVITY_REQUEST_CODE_CAMERA: {

                    // An empty result array, which arrives when the request is interrupted, is
                    // treated as a denial.
                    if (grantResults.length == 0
                            || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        AlertUtil.showOkAlert(Messaging.this, "Oops", "We do not have camera permissions on your device. Please update permissions under app settings and try again.");
                        return;
                    } else {

                        if(videoClicked)
                            videosClicked();
                        else
                            photosClicked();

                    }

                    break;
                }

                case ACTIVITY_REQUEST_CODE_READ_EXTERNAL_STORAGE: {

                    if (grantResults.length == 0
                            || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        AlertUtil.showOkAlert(Messaging.this, "Oops", "We do not have storage permissions on your device. Please update permissions under app settings and try again.");
                        return;
                    } else {

                        if(videoClicked)
                            videosClicked();
                        else
                            photosClicked();

                    }

                    break;
                }

                default:
                    break;
            }

        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled capture or pick leaves the preview
        // unchanged.
        if (resultCode == RESULT_OK)
        {

            switch (requestCode) {
                case ACTION_REQUEST_GALLERY:{

                    // Hiding both media buttons limits the post to one attachment until the remove
                    // button brings them back.
                    setMediaButtonsVisibility(false);

                    pictureUri = data.getData();

                    imageFrame.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.GONE);
                    selectedImage.setImageURI(pictureUri);

                    removePicture.setVisibility(View.VISIBLE);
                    break;
                }

                // The returned intent is not read here. The image was written to pictureUri, and
                // the media scanner is told about that file so it is indexed like other pictures.
                case ACTION_REQUEST_CAMERA:{

                    setMediaButtonsVisibility(false);

                    scanFile(new File(pictureUri.getPath()), "image/jpeg");

                    imageFrame.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.GONE);
                    selectedImage.setImageURI(pictureUri);

                    removePicture.setVisibility(View.VISIBLE);
                    break;
                }

                case ACTION_REQUEST_GALLERY_VIDEO:{

                    setMediaButtonsVisibility(false);
                    videoUri = data.getData();

                    // Glide draws a frame of the video into the preview image.
                    Glide.with(this).load(videoUri).into(selectedImage);

                    imageFrame.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                    // Shows the length as minutes:seconds through getImageDuration.
                    durationText.setText(getImageDuration(videoUri));

                    removePicture.setVisibility(View.VISIBLE);
                    break;
                }

                case ACTION_REQUEST_CAMERA_VIDEO: {
                    setMediaButtonsVisibility(false);
                    // Camera videos take their location from the returned intent, since no output
                    // file was requested.
                    videoUri = data.getData();
                    scanFile(new File(videoUri.getPath()), "video/mp4");

                    Glide.with(this).load(videoUri).into(selectedImage);

                    imageFrame.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                    durationText.setText(getImageDuration(videoUri));

                    removePicture.setVisibility(View.VISIBLE);

                    break;
                }
            }
        }
    }

    /**
     * Asks the media scanner to index the file with the given type; no completion callback is
     * registered.
     */
    public void scanFile(File f, String mimeType) {
        MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, new String[]{mimeType}, null);
    }

    private int getDurationInMilliSeconds(Uri videoUri) {

        // Creates a MediaPlayer only to read the length and releases it right away; getDuration
        // reports milliseconds.
        MediaPlayer mp = MediaPlayer.create(this, videoUri);
        int duration = mp.getDuration();
        mp.release();
        return duration;
    }

    private String getImageDuration(Uri videoUri) {

        // Splits the milliseconds into whole minutes and leftover seconds, padding seconds below
        // 10: 65000 ms gives 1:05 and 75000 ms gives 1:15.
        int duration = getDurationInMilliSeconds(videoUri);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));

        return seconds < 10 ? String.format("%d:0%d", minutes, seconds) : String.format("%d:%d", minutes, seconds);
    }
}
