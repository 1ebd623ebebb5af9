/*
 * Shows a list of strings for single or multiple selection and returns the selection on finish.
 * The caller passes the items, a boolean array of initial selections, the mode and an identifier
 * as extras. The selection lives in ArrayListAdapter as a set of indexes, and finish turns that
 * set back into a boolean array.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.ArrayListAdapter;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.HashSet;

//
// Shows a list of items for single or multiple selection and returns the selection on finish
//

public class ListActivity extends BaseActivity {
    /**
     * An opaque value from the caller, returned unchanged with the result so the caller can match
     * it to its request.
     */
    private long requestCode;

    private RecyclerView listView;
    private RecyclerView.LayoutManager listViewManager;
    private ArrayListAdapter listViewAdapter;

    private LabelView titleView;
    private LabelView subtitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        titleView = findViewById(R.id.textTitle);
        subtitleView = findViewById(R.id.nameSubtitle);

        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);

        listViewManager = new LinearLayoutManager(this);
        listView.setLayoutManager(listViewManager);

        listViewAdapter = new ArrayListAdapter();
        listView.setAdapter(listViewAdapter);

        Bundle extras = getIntent().getExtras();

        String title = extras.getString("title");
        String subtitle = extras.getString("subtitle");
        boolean multiselect = extras.getBoolean("multiselect");
        String[] itemList = extras.getStringArray("items");
        // Requires a "selected" array; it is read by index against the items, so it should be the
        // same length as "items".
        boolean[] selectedList = extras.getBooleanArray("selected");

        requestCode = extras.getLong("identifier");

        titleView.setText(title);
        subtitleView.setText(subtitle);

        HashSet<Integer> selected = new HashSet<>();

        // Turns the flags into an index set; for example, [false, true, true] becomes {1, 2}.
        for (int i = 0, t = selectedList.length; i < t; ++i) {
            if (selectedList[i])
                selected.add(i);
        }

        listViewAdapter.setItems(itemList);
        listViewAdapter.setSelected(selected);

        listViewAdapter.setClickHandler(new ArrayListAdapter.OnItemClickHandler() {
            @Override
            public void onClick(int index) {
                // In single-select mode clearChecked runs before isChecked is read, so the toggle
                // sees the state after clearing.
                if (!multiselect)
                    listViewAdapter.clearChecked();

                boolean isSelected = !listViewAdapter.isChecked(index);

                listViewAdapter.setChecked(index, isSelected);
            }
        });
    }

    /**
     * Every path that calls finish, including default back handling, returns RESULT_OK with one
     * flag per item and the echoed identifier.
     */
    @Override
    public void finish() {
        int count = listViewAdapter.getItemCount();
        boolean[] result = new boolean[count];
        HashSet<Integer> selected = listViewAdapter.getSelected();

        for (int i = 0; i < count; ++i)
            result[i] = selected.contains(i);

        Bundle bundle = new Bundle();
        Intent intent = new Intent();

        bundle.putBooleanArray("selected", result);
        bundle.putLong("identifier", requestCode);

        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);

        super.finish();
    }
}
