/*
 * Lets the user pick a country from the shared UN list by typing a prefix of its name, code or an
 * alternate name. The choice is returned as "ccode" and "cname". When the "dual" extra is set, a
 * "Not a dual citizen" entry heads every list shown. Each query change rebuilds the filtered array
 * and hands it to the adapter; the "ccode" extra marks the initially selected country.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.CitizenshipAdapter;
import com.gartavex.gartavex.utils.UN;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.ArrayList;
import java.util.List;

public class CitizenshipActivity extends BaseActivity {

    private RecyclerView listView;
    private RecyclerView.LayoutManager listViewManager;
    private CitizenshipAdapter listViewAdapter;
    private LabelView titleView;
    private SearchView searchView;

    private UN countries;
    /**
     * The array most recently given to the adapter, replaced on each search.
     */
    private UN.Country[] filtered;

    /**
     * Read from "dual"; it must be set before the first searchCountries call, because it decides
     * whether the extra entry is added.
     */
    private boolean clearFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_countrysearch);

        loadCountryList();

        searchView = findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                searchCountries(s);
                return true;
            }
        });

        titleView = findViewById(R.id.title);

        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listViewManager = new LinearLayoutManager(this);
        listView.setLayoutManager(listViewManager);
        listViewAdapter = new CitizenshipAdapter();
        listView.setAdapter(listViewAdapter);
        listViewAdapter.setClickHandler((country) -> {
            Bundle extras = new Bundle();
            extras.putString("ccode", country.iso3166_2);
            extras.putString("cname", country.name);

            Intent intent = new Intent();
            intent.putExtras(extras);
            setResult(RESULT_OK, intent);

            finish();
        });

        Bundle extras = getIntent().getExtras();
        // Defaults to an empty code, so with no "ccode" extra the loop finds no match and nothing
        // is selected.
        String startCountry = extras.getString("ccode", "");

        clearFlag = extras.getBoolean("dual");

        String title = extras.getString("title");
        if (title != null)
        {
            titleView.setText(title);
        }

        UN.Country selectedCountry = null;
        for (UN.Country country : countries.list) {
            if (country.iso3166_2.equals(startCountry)) {
                selectedCountry = country;
                break;
            }
        }

        // Fills the adapter with the full list before setSelected marks the starting country.
        searchCountries(null);

        listViewAdapter.setSelected(selectedCountry);
    }

    /**
     * Starts with the whole shared list as the filtered set.
     */
    private void loadCountryList() {
        countries = UN.getShared();
        filtered = countries.list;
    }

    private void searchCountries(final String query) {
        List<UN.Country> list = new ArrayList<>();

        // A null or empty query shows every country, behind the optional dual-citizen entry.
        if (query == null || query.length() == 0) {
            if (clearFlag) list.add(new UN.Country("Not a dual citizen"));
            for (UN.Country c : countries.list) {
                list.add(c);
            }

            UN.Country[] filtered = new UN.Country[list.size()];
            this.filtered = list.toArray(filtered);
            listViewAdapter.setItems(this.filtered);
        } else {
            // Matching is a case-insensitive prefix test. For example, query "un" becomes "UN" and
            // matches any name, code or alternate name starting with "UN". The continue and break
            // each add a country at most once even if several of its names match.
            String find = query.toUpperCase();

            if (clearFlag) list.add(new UN.Country("Not a dual citizen"));
            for (UN.Country c : countries.list) {
                if (c.name.toUpperCase().startsWith(find) || c.iso3166_2.toUpperCase().startsWith(find)) {
                    list.add(c);
                    continue;
                }
                if (c.alt != null) {
                    for (String altName : c.alt) {
                        if (altName.toUpperCase().startsWith(find)) {
                            list.add(c);
                            break;
                        }
                    }
                }
            }

            UN.Country[] filtered = new UN.Country[list.size()];
            this.filtered = list.toArray(filtered);

            listViewAdapter.setItems(this.filtered);
        }
    }
}
