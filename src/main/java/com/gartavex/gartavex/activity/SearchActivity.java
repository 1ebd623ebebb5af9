/*
 * Runs a search screen where typed text and a row of service-category buttons feed a shared
 * SearchViewModel, and result cards open through a ResultDispatch. The activity sends user input
 * into the model and observes the model's categories, pre-search flag, result cards and search
 * text to redraw its views. Two flags, doNotSearch and inSetSearch, stop the text listener and the
 * search-text observer from triggering each other in a loop. Scroll positions are saved in
 * SearchState.shared on pause and restored through a delayed task on resume. A second card cannot
 * open while a ResultDispatch is still active.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.SearchViewModel;
import com.gartavex.gartavex.components.homepage.impl.ResultDispatch;
import com.gartavex.gartavex.data.homesupport.Result;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.data.service.ProviderServiceCategory;
import com.gartavex.gartavex.data.service.ProviderServiceCategoryList;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.datasource.SearchDataSource;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.SearchState;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.view.ComplexLayoutView;
import com.gartavex.gartavex.view.LayoutScrollView;
import com.gartavex.gartavex.view.StartCardView;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.segment.analytics.Properties;

public class SearchActivity extends BaseNetworkActivity {

    /**
     * True only while setSearchText pushes model text into the SearchView, so onQueryTextChange
     * ignores that change and neither logs analytics nor writes it back to the model.
     */
    private boolean doNotSearch = false;
    /**
     * True only while the text listener writes into the model, so the search-data observer does
     * not push the same text back into the SearchView.
     */
    private boolean inSetSearch = false;

    /**
     * Screen dpi over the default 160, e.g. 480 dpi gives 3.0; used to turn the category button
     * sizes from dp into pixels.
     */
    private float density;
    private LayoutScrollView scrollView;
    private SearchView searchView;
    private ComplexLayoutView providerCardsView;
    private SearchDataSource dataSource;

    private HorizontalScrollView pickerPanel;
    private ViewGroup serviceLayout;
    private View emptyView;
    /**
     * One button per category, in list order, so an array index matches the model's selected
     * category index; null until categories first arrive.
     */
    private SubmitButton[] serviceButtons;

    private SearchViewModel model;

    /**
     * Non-null while a card is being opened; cleared by the Caller's done() so the next tap can
     * open another card.
     */
    private ResultDispatch resultDispatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        this.density = this.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        this.scrollView = findViewById(R.id.searchCardsScrollView);
        this.searchView = findViewById(R.id.search);
        this.providerCardsView = findViewById(R.id.searchCards);
        // Card taps are routed to openProviderCard; the cast assumes every card view is a
        // StartCardView.
        this.dataSource = new SearchDataSource() {

            @Override
            protected void openCard(View view, int position, int viewId, DataResult dr) {
                SearchActivity.this.openProviderCard(dr, (StartCardView) view);
            }
        };
        providerCardsView.setDataSource(dataSource);

        this.pickerPanel = (HorizontalScrollView) findViewById(R.id.pickerPanel);
        serviceLayout = findViewById(R.id.serviceLayout);
        // Clears any children already in the layout so only the category buttons built in
        // updateCategories appear.
        serviceLayout.removeAllViews();
        emptyView = findViewById(R.id.noResults);
        emptyView.setVisibility(View.GONE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is consumed with no action because the model is updated on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String search) {
                if (doNotSearch) {
                    return true;
                }
                // Analytics is recorded for each text change the user makes, not for changes set
                // by setSearchText.
                Properties properties = new Properties();
                properties.put("search", search);
                analyticsTrack("Search", properties);
                // use inSetSearch to avoid loop everytime we set model search
                inSetSearch = true;
                model.setSearch(search);
                inSetSearch = false;
                return true;
            }
        });

        model = new ViewModelProvider(this).get(SearchViewModel.class);
        addFailureObserver(model);

        // Each observer is followed by a direct call with the current value so the views fill at
        // once; every update method returns early on null.
        model.getCategories().observe(this, list -> {
            updateCategories(list);
        });
        updateCategories(model.getCategories().getValue());
        model.getPreSearchState().observe(this, state -> {
            updatePreSearchState(state);
        });
        updatePreSearchState(model.getPreSearchState().getValue());
        model.getProviderServiceCards().observe(this, results -> {
            updateProviderCards(results);
        });
        updateProviderCards(model.getProviderServiceCards().getValue());
        model.getSearchData().observe(this, search -> {
            setSearchText(search);
        });
        setSearchText(model.getSearchData().getValue());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void openProviderCard(Result result, StartCardView initialView) {

        // Ignores taps while a dispatch is still running.
        if (this.resultDispatch != null) {
            return;
        }
        

        WorkOrderData data = model.getWorkOrderRecord().getValue();
        // Without a work order record there is no ID to pass, so the card is not opened.
        if (data == null) {
            return;
        }
        int workOrderID = data.getId();

        // The Caller sends network errors to handleNetworkError, forwards analytics, and clears
        // resultDispatch on done() to release the guard above.
        this.resultDispatch = new ResultDispatch(result,
                                                 initialView, 
                                                 workOrderID, 
                                                 new ResultDispatch.Caller() {
                                                     @Override
                                                     public void failure(NetworkError error) {
                                                         SearchActivity.this.handleNetworkError(error, null);
                                                     }
                                                     @Override
                                                     public void analyticsTrack(String event, Properties properties) {
                                                         SearchActivity.this.analyticsTrack(event, properties);   
                                                     }
                                                     @Override
                                                     public Activity getActivity() {
                                                         return SearchActivity.this;
                                                     }
                                                     @Override
                                                     public void done() {
                                                         SearchActivity.this.resultDispatch = null;
                                                     }
                                                 }
                                    );
    }

    private void setSearchText(String search) {
        if (this.inSetSearch) {
            // don't update search text if currently in set search
            return;
        }
        // Setting the flag around setQuery makes the listener return before touching the model;
        // false means the query is not submitted.
        this.doNotSearch = true;
        this.searchView.setQuery(search, false);
        this.doNotSearch = false;
    }

    private void updatePreSearchState(Boolean preSearch) {
        // Null until the model has a value; the panel keeps its current visibility.
        if (preSearch == null) {
            return;
        }
        if (preSearch) {
            pickerPanel.setVisibility(View.VISIBLE);
        } else {
            pickerPanel.setVisibility(View.GONE);
        }
    }

    private void updateCategories(ProviderServiceCategoryList list) {
        if (list == null) {
            return;
        }

        ProviderServiceCategory[] categories = list.getList();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The array and the button views are rebuilt on every category update, dropping any
        // earlier buttons.
        serviceButtons = new SubmitButton[list.getList().length];
        int i = 0;
        serviceLayout.removeAllViews();
        for (final ProviderServiceCategory category: categories) {
            // A copy of the counter is captured by the click listener, since i keeps changing in
            // the loop.
            final int buttonIndex = i;
            View serviceCard = inflater.inflate(R.layout.card_onboardingcategory, null);
            SubmitButton button = serviceCard.findViewById(R.id.button);
            button.setText(category.getName());
            // Sizes are in dp scaled to pixels, e.g. density 2.0 gives a 260 by 88 pixel button
            // with a 16 pixel right margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(130 * density), (int)(44 * density));
            params.rightMargin = (int) (8 * density);
            serviceLayout.addView(button, params);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Properties properties = new Properties();
                    properties.put("service_category_name", category.getName());
                    properties.put("service_category_id", category.getIdent());
                    analyticsTrack("Select Service Category", properties);

                    selectCategory(buttonIndex, category);
                }
            });
            serviceButtons[i] = button;
            i++;
        }
        // Selects the first category only when SearchState holds no results, so returning to
        // existing results keeps the earlier choice.
        if (!SearchState.shared.hasSearchResults() && categories.length > 0) {
            selectCategory(0, categories[0]);
        }
    }

    private void updateProviderCards(DataResult[] data) {
        if (data == null) {
            return;
        }

        // New data only shows after refreshContents; an empty array shows the no-results view
        // instead.
        this.dataSource.setData(data);
        this.providerCardsView.refreshContents();

        emptyView.setVisibility(data.length == 0 ? View.VISIBLE : View.GONE);
    }

    private void selectCategory(int index, ProviderServiceCategory category) {
        // Highlights only the chosen button and clears all others.
        for (int i = 0; i < serviceButtons.length; i++) {
            serviceButtons[i].setSelected(i == index);
        }

        Properties properties = new Properties();
        properties.put("category", category.getName());
        properties.put("categoryID", category.getIdent());
        analyticsTrack("Home Select Category", properties);

        // The model takes over from here, using the index to drive the category search.
        model.setSelectedCategoryIndex(index);
    }

    @Override
    protected void onPause() {
        // Vertical result scroll and horizontal category scroll are stored in shared state so they
        // outlast this activity instance.
        int offset = this.scrollView.getScrollY();
        SearchState.shared.setScrollOffset(offset);
        int panelOffset = this.pickerPanel.getScrollX();
        SearchState.shared.setPanelScrollOffset(panelOffset);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        int offset = SearchState.shared.getScrollOffset();
        int panelOffset = SearchState.shared.getPanelScrollOffset();

        // Nothing saved, so there is nothing to restore.
        if (offset == 0 && panelOffset == 0) {
            return;
        }
        // Only the vertical offset is reset; the panel offset stays stored until the next pause
        // overwrites it.
        SearchState.shared.setScrollOffset(0);
        Runnable runnable = () -> {
            this.scrollView.setScrollY(offset);
            this.pickerPanel.setScrollX(panelOffset);
            // Buttons may not exist yet if categories have not arrived, so selection is skipped.
            if (this.serviceButtons == null) {
                return;
            }
            // Selection is reapplied from the model's index, since the buttons may have been
            // rebuilt after the last pause.
            int buttonIndex = this.model.getSelectedCategoryIndex();
            for (int i = 0; i < serviceButtons.length; i++) {
                serviceButtons[i].setSelected(i == buttonIndex);
            }
        };
        // The restore runs later through TimeService2 instead of right away in onResume.
        TimeService2.shared.delay(250L, runnable);
    }

}
