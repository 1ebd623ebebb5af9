/*
 * Lets the user find a city by typing. Each query change is forwarded to CitySearchViewModel,
 * whose LiveData result list drives the RecyclerView. Tapping a result returns its "name" and
 * "placeID" with RESULT_OK and closes the screen. The title and a starting query come from the
 * launch extras.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.CitySearchViewModel;
import com.gartavex.gartavex.listadapter.SelectCityListAdapter;
import com.gartavex.gartavex.network.CitySearch;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.ArrayList;
import java.util.List;

public class CitySearchActivity extends BaseNetworkActivity {

    private RecyclerView listView;
    private RecyclerView.LayoutManager listViewManager;
    private SelectCityListAdapter listViewAdapter;
    private LabelView titleView;
    private SearchView searchView;

    private CitySearchViewModel model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_citysearch);

        // The model is scoped to this activity through ViewModelProvider, so results survive a
        // configuration change. addFailureObserver hooks its failures into the base class.
        model = new ViewModelProvider(this).get(CitySearchViewModel.class);
        addFailureObserver(model);

        searchView = findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke starts a search; no debouncing is done here.
                model.search(s);
                return true;
            }
        });

        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listViewManager = new LinearLayoutManager(this);
        listView.setLayoutManager(listViewManager);
        listViewAdapter = new SelectCityListAdapter();
        listView.setAdapter(listViewAdapter);
        listViewAdapter.setClickHandler(new SelectCityListAdapter.OnItemClickHandler() {
            @Override
            public void onClickItem(CitySearch.Result result) {
                Bundle extras = new Bundle();
                extras.putString("name", result.getName());
                extras.putString("placeID", result.getPlaceID());

                Intent intent = new Intent();
                intent.putExtras(extras);
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        titleView = findViewById(R.id.title);

        Bundle extras = getIntent().getExtras();
        // Falls back to "Select City" when no title extra is given.
        titleView.setText(extras.getString("title", "Select City"));

        String startText = extras.getString("query", "");

        // Setting the text also fires onQueryTextChange, so a non-empty starting query triggers a
        // search right away. Passing false keeps it from being submitted.
        searchView.setQuery(startText, false);

        model.getSearchResultData().observe(this, new Observer<List<CitySearch.Result>>() {
            @Override
            public void onChanged(List<CitySearch.Result> items) {
                updateSearchResults(items);
            }
        });
        // Shows whatever result list the model already holds, which may be null before any search.
        updateSearchResults(model.getSearchResultData().getValue());
    }

    /**
     * A null list from the model becomes an empty list, so the adapter never receives null.
     */
    private void updateSearchResults(List<CitySearch.Result> items) {
        if (items == null) {
            items = new ArrayList<>();
        }
        listViewAdapter.setResults(items);
    }
}
