/*
 * Lets the user pick an address from live search results and hands the choice back to the screen
 * that launched it. Each change of the search text goes to the view model, whose result LiveData
 * feeds the list adapter. Tapping a row returns that row's name and place ID as a RESULT_OK intent
 * and closes the screen. The first query comes from the launching intent's "query" extra.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.AddressSearchViewModel;
import com.gartavex.gartavex.listadapter.SelectAddressListAdapter;
import com.gartavex.gartavex.view.text.LabelView;

public class AddressSearchActivity extends BaseNetworkActivity {
    private RecyclerView.LayoutManager listViewManager;
    private RecyclerView listView;
    private SearchView searchView;
    private SelectAddressListAdapter listViewAdapter;
    private AddressSearchViewModel model;
    private LabelView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addresssearch);
        // ViewModelProvider scoped to this activity returns the same view model across
        // configuration changes, so results already found survive a rotation.
        model = new ViewModelProvider(this).get(AddressSearchViewModel.class);
        addFailureObserver(model);
        searchView = (SearchView) findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, because every keystroke already triggers a search;
                // returning true consumes the event.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Searches on every text change; results arrive later through the observed
                // LiveData rather than as a return value.
                model.search(query);
                return true;
            }
        });

        listView = (RecyclerView) findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listViewManager = new LinearLayoutManager(this);
        listView.setLayoutManager(listViewManager);
        listViewAdapter = new SelectAddressListAdapter();
        listView.setAdapter(listViewAdapter);
        listViewAdapter.setClickHandler(new SelectAddressListAdapter.OnItemClickHandler() {
            @Override
            public void onClickItem(AddressSearchViewModel.Result item) {
                // The caller reads the choice from the "name" and "place_id" extras of the result
                // intent.
                Bundle bundle = new Bundle();
                bundle.putString("name", item.getName());
                bundle.putString("place_id", item.getPlaceID());
                Intent data = new Intent();
                data.putExtras(bundle);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        titleView = (LabelView) findViewById(R.id.title);

        // Precondition: the launching intent carries extras; a missing "query" key falls back to
        // an empty string.
        Bundle bundle = getIntent().getExtras();
        String query = bundle.getString("query", "");
        searchView.setQuery(query, false);

        model.getSearchResultData().observe(this, new Observer<AddressSearchViewModel.Result[]>() {
            @Override
            public void onChanged(AddressSearchViewModel.Result[] results) {
                updateSearchResults(results);
            }
        });
        // Fills the list at once from any value the view model already holds, such as results kept
        // across a rotation, because the observer only delivers once the activity is started.
        updateSearchResults(model.getSearchResultData().getValue());
    }

    private void updateSearchResults(@Nullable AddressSearchViewModel.Result[] searchResults) {
        // A null value, before any search has produced results, is shown as an empty list instead
        // of being handed to the adapter.
        if (searchResults == null) searchResults = new AddressSearchViewModel.Result[0];
        listViewAdapter.setResults(searchResults);
    }
}
