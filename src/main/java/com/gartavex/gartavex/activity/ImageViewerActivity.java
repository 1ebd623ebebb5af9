/*
 * Loads one image by URL through ImageCache, with this activity registered as the observer, and
 * shows the progress bar until the callback fires. onDestroy unregisters the activity from
 * ImageCache.
 */
package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.network.ImageCache;
import com.gartavex.gartavex.view.ScrollableImageView;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * Full-screen, zoomable view of one gallery image: "url", with "title" and "caption" below it.
 */
public class ImageViewerActivity extends BaseNetworkActivity {

    private ScrollableImageView imageView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        imageView = findViewById(R.id.imageView);
        progressBar = findViewById(R.id.progressBar);
        LabelView titleView = findViewById(R.id.title);
        LabelView captionView = findViewById(R.id.caption);

        Bundle extras = getIntent().getExtras();
        String url = extras.getString("url");
        String title = extras.getString("title");
        String caption = extras.getString("caption");

        titleView.setText(title);
        // A missing or empty title or caption hides its label instead of leaving a blank line.
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        captionView.setText(caption);
        captionView.setVisibility(caption == null || caption.isEmpty() ? View.GONE : View.VISIBLE);

        // Without a url there is nothing to load, so only the labels are shown.
        if (url == null) {
            progressBar.setVisibility(View.GONE);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // The full-size image is loaded; the view scales it to fit and lets the user zoom.
        ImageCache.shared.requestBitmap(url, this, (path, width, height, bitmap) -> {
            progressBar.setVisibility(View.GONE);
            // A null bitmap still hides the progress bar but leaves the image view empty.
            if (bitmap != null) {
                imageView.setBitmap(bitmap);
            }
        });
    }

    @Override
    protected void onDestroy() {
        ImageCache.shared.removeObserver(this);
        super.onDestroy();
    }
}
