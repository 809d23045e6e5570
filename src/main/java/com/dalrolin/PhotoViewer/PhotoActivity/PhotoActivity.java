package com.dalrolin.PhotoViewer.PhotoActivity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.melterel.gracepointchurchnazarene.R;
import com.squareup.picasso.Picasso;

/**
 * Full-screen viewer for the image at the "url" extra; Back closes it.
 */
public class PhotoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);

        ImageView image = (ImageView) findViewById(R.id.photo_image);
        Picasso.with(this).load(getIntent().getStringExtra("url")).into(image);
    }
}
