/*
 * A country-code picker: a search field filters the CountryPrefix.shared entries on each
 * keystroke, and tapping an entry returns its prefix under "prefix" with RESULT_OK. The search
 * starts out holding the caller's "phone" extra. Matches are ranked so that prefix matches come
 * before substring matches, and each country appears at most once.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.SelectCountryListAdapter;
import com.gartavex.gartavex.view.phonenumber.CountryPrefix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CountryCodeActivity extends BaseActivity {
    private SearchView searchView;
    private RecyclerView listView;
    private SelectCountryListAdapter listViewAdapter;
    private RecyclerView.LayoutManager listViewManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countrysearch);

        searchView = (SearchView)findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                searchCountries(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit (String query) {
                return true;
            }
        });

        listView = (RecyclerView)findViewById(R.id.listView);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        listView.setHasFixedSize(true);
        // use a linear layout manager
        listViewManager = new LinearLayoutManager(this);
        listView.setLayoutManager(listViewManager);
        listViewAdapter = new SelectCountryListAdapter();
        listView.setAdapter(listViewAdapter);

        listViewAdapter.setClickHandler(new SelectCountryListAdapter.OnItemClickHandler() {
            @Override
            public void onClickItem(CountryPrefix.Entry item) {
                Bundle b = new Bundle();
                b.putString("prefix", item.getPrefix());
                Intent resultIntent = new Intent();
                resultIntent.putExtras(b);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        // The intent must carry extras; "phone" falls back to an empty string.
        Bundle b = getIntent().getExtras();
        String phone = b.getString("phone", "");
        searchView.setQuery(phone, true);
    }

    /**
     * An empty or null query lists every entry in the shared order. Otherwise four passes append
     * results in rank order: the name or dialing prefix starts with the query; an alternate name
     * starts with it; the name contains it; an alternate name contains it. The countries set skips
     * a country already added, and upper-casing both sides makes every test case-insensitive.
     * Example: "ger" becomes "GER"; a name that begins with "Ger" is added in the first pass,
     * while "Niger" only contains it and is added in the third.
     */
    private void searchCountries(String query) {
        List<CountryPrefix.Entry> results = new ArrayList<>();
        if (null == query || query.length() == 0) {
            for (CountryPrefix.Entry entry : CountryPrefix.shared.getEntries())
                results.add(entry);
            updateSearchResults(results);
            return;
        }

        String compare = query.toUpperCase();
        Set<String> countries = new HashSet<>();
        Map<String, CountryPrefix.Entry> lookup = new HashMap<>();

        for(CountryPrefix.Entry entry : CountryPrefix.shared.getEntries()) {
            // Filled during the first pass so the alternate-name passes can map a country back to
            // its entry.
            lookup.put(entry.getCountry(), entry);
            if (entry.getCountry().toUpperCase().startsWith(compare) || entry.getPrefix().toUpperCase().startsWith(compare)) {
                results.add(entry);
                countries.add(entry.getCountry());
            }
        }
        for(CountryPrefix.AlternateNames entry : CountryPrefix.shared.getAlternateNames()) {
            if (entry.getAlternate().toUpperCase().startsWith(compare) && !countries.contains(entry.getCountry())) {
                countries.add(entry.getCountry());
                results.add(lookup.get(entry.getCountry()));
            }
        }
        for(CountryPrefix.Entry entry : CountryPrefix.shared.getEntries()) {
            lookup.put(entry.getCountry(), entry);
            if (entry.getCountry().toUpperCase().contains(compare) && !countries.contains(entry.getCountry())) {
                results.add(entry);
                countries.add(entry.getCountry());
            }
        }
        for(CountryPrefix.AlternateNames entry : CountryPrefix.shared.getAlternateNames()) {
            if (entry.getAlternate().toUpperCase().contains(compare) && !countries.contains(entry.getCountry())) {
                countries.add(entry.getCountry());
                results.add(lookup.get(entry.getCountry()));
            }
        }

        updateSearchResults(results);
    }

    private void updateSearchResults(List<CountryPrefix.Entry> search) {
        // A null list is replaced with an empty one, so the adapter always receives a list.
        if (null == search)
            search = new ArrayList<CountryPrefix.Entry>();
        listViewAdapter.setResults(search);
    }
}
