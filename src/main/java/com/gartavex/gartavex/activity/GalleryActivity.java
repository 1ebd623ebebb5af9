/*
 * Shows gallery items in a vertical scrolling list, with the adapter built from the intent extras,
 * and starts at the position given by the "selected" extra. Selecting an item opens
 * ImageViewerActivity with that item's title, caption and URL.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.GalleryListAdapter;
import com.gartavex.gartavex.utils.GalleryItem;

public class GalleryActivity extends BaseNetworkActivity {

    private RecyclerView listView;
    private RecyclerView.LayoutManager listViewManager;
    private GalleryListAdapter listViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Bundle extras = getIntent().getExtras();
        final int selected = extras.getInt("selected");

        listView = (RecyclerView) findViewById(R.id.listView);
        // Tells RecyclerView that changes to its items will not change its own size.
        listView.setHasFixedSize(true);

        listViewManager = new LinearLayoutManager(this);
        listView.setLayoutManager(listViewManager);

        listViewAdapter = new GalleryListAdapter(extras);
        listView.setAdapter(listViewAdapter);
        // Runs after the adapter is set, because the position is an index into the adapter's
        // items.
        listView.scrollToPosition(selected);

        listViewAdapter.setCallback(new GalleryListAdapter.SelectCallback() {
            @Override
            public void doItemSelect(GalleryItem item) {
                // ImageViewerActivity receives the item under the keys "title", "caption" and
                // "url".
                Bundle args = new Bundle();
                args.putString("title", item.getTitle());
                args.putString("caption", item.getCaption());
                args.putString("url", item.getUrl());
                Intent intent = new Intent(GalleryActivity.this, ImageViewerActivity.class);
                intent.putExtras(args);
                startActivity(intent);
            }
        });
    }
}
