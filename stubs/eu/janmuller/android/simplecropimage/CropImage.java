// Stand-in for the simple-crop-image library's CropImage activity (not served): only what CropImageCordova uses.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the image at "image-path" with Save and Cancel. Save crops the largest centred region with
 * the aspect "aspectX":"aspectY", scales it down to at most MAX_SIZE pixels a side when "scale" is
 * set, writes it as a JPEG to the cache directory and returns RESULT_OK with the saved path as the
 * result intent's action. Cancel returns RESULT_CANCELED.
 */
public class CropImage extends Activity {

    private static final int MAX_SIZE = 1024;

    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("image-path"));
        if (mBitmap == null) {
            Toast.makeText(this, "Could not open the image", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageBitmap(mBitmap);
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);
        setContentView(layout);
    }

    private void save() {
        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();
        int aspectX = getIntent().getIntExtra("aspectX", 0);
        int aspectY = getIntent().getIntExtra("aspectY", 0);
        // Without an aspect the whole image is kept.
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                w = h * aspectX / aspectY;
            } else {
                h = w * aspectY / aspectX;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - w) / 2, (mBitmap.getHeight() - h) / 2, w, h);
        if (getIntent().getBooleanExtra("scale", false) && Math.max(w, h) > MAX_SIZE) {
            float factor = (float) MAX_SIZE / Math.max(w, h);
            cropped = Bitmap.createScaledBitmap(cropped, Math.round(w * factor), Math.round(h * factor), true);
        }

        File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not save the cropped image", Toast.LENGTH_LONG).show();
            return;
        }
        setResult(RESULT_OK, new Intent(out.getAbsolutePath()));
        finish();
    }
}
