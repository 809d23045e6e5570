package com.dalrolin.PhotoViewer.PhotoActivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melterel.gracepointchurchnazarene.R;
import com.squareup.picasso.Picasso;

/**
 * Full-screen viewer for the image at the "url" extra, with a button that closes it.
 */
public class PhotoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);

        ImageView image = (ImageView) findViewById(R.id.photo_image);
        Picasso.with(this).load(getIntent().getStringExtra("url")).into(image);

        findViewById(R.id.photo_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
