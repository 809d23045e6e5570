// Stand-in for the Atlas UI library (not served): only the members this app calls.
package com.calroto.atlas.messagetypes.threepartimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessageOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds an image message of three parts: the full image, a small preview and an info part with
 * the full image's size and EXIF orientation.
 */
public class ThreePartImageUtils {
    public static final String MIME_TYPE_FULL = "image/jpeg";
    public static final String MIME_TYPE_PREVIEW = "image/jpeg+preview";
    public static final String MIME_TYPE_INFO = "application/json+imageSize";
    /** Longest side of the preview, in pixels. */
    public static final int PREVIEW_MAX_SIZE = 512;

    public static Message newThreePartImageMessage(Context context, LayerClient layerClient, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        return newThreePartImageMessage(layerClient, readAll(in));
    }

    public static Message newThreePartImageMessage(Context context, LayerClient layerClient, File file) throws IOException {
        return newThreePartImageMessage(layerClient, readAll(new FileInputStream(file)));
    }

    private static Message newThreePartImageMessage(LayerClient layerClient, byte[] image) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Not an image");

        // Halve the size until the preview fits, then compress it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > PREVIEW_MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap preview = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        if (preview == null) throw new IOException("Cannot decode the image");
        ByteArrayOutputStream previewBytes = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.JPEG, 70, previewBytes);
        preview.recycle();

        int orientation = new ExifInterface(new ByteArrayInputStream(image))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        String info;
        try {
            info = new JSONObject().put("width", bounds.outWidth).put("height", bounds.outHeight)
                    .put("orientation", orientation).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return layerClient.newMessage(new MessageOptions(),
                layerClient.newMessagePart(MIME_TYPE_FULL, image),
                layerClient.newMessagePart(MIME_TYPE_PREVIEW, previewBytes.toByteArray()),
                layerClient.newMessagePart(MIME_TYPE_INFO, info.getBytes("UTF-8")));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
