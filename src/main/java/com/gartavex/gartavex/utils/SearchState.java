/*
 * The process-wide shared instance keeps the values so a recreated search screen can restore its
 * previous results and scroll positions.
 */
package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.data.service.ProviderServiceCategoryList;

// Holds the current search screen state in memory.

public class SearchState {
    private boolean preSearchState;
    private boolean hasSearchResults;
    private DataResult[] providerServiceCards;
    private ProviderServiceCategoryList categories;
    private String searchData;
    /**
     * Both offsets and selectedCategoryIndex start at 0 because no constructor line sets them.
     */
    private int scrollOffset;
    private int panelScrollOffset;
    private int selectedCategoryIndex;

    static final public SearchState shared = new SearchState();

    private SearchState() {
        // True until a caller clears it, marking that no search has been run yet.
        preSearchState = true;
        hasSearchResults = false;
        providerServiceCards = null;
        categories = null;
        searchData = null;
    }

    public String getSearchData() {
        return searchData;
    }
    public void setSearchData(String searchData) {
        this.searchData = searchData;
    }

    public DataResult[] getProviderServiceCards() {
        return providerServiceCards;
    }

    /**
     * hasSearchResults becomes true even when serviceCards is null, and nothing in this class sets
     * it back to false.
     */
    public void setProviderServiceCards(DataResult []serviceCards) {
        hasSearchResults = true;
        providerServiceCards = serviceCards;
    }

    public ProviderServiceCategoryList getCategories() {
        return categories;
    }

    public void setCategories(ProviderServiceCategoryList categories) {
        this.categories = categories;
    }

    public boolean getPreSearchState() {
        return preSearchState;
    }

    public void setPreSearchState(boolean preSearchState) {
        this.preSearchState = preSearchState;
    }

    public boolean hasSearchResults() {
        return hasSearchResults;
    }

    public void setScrollOffset(int offset) {
        scrollOffset = offset;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setPanelScrollOffset(int p) {
        panelScrollOffset = p;
    }

    public int getPanelScrollOffset() {
        return panelScrollOffset;
    }

    public int getSelectedCategoryIndex() {
        return selectedCategoryIndex;
    }

    public void setSelectedCategoryIndex(int selectedCategoryIndex) {
        this.selectedCategoryIndex = selectedCategoryIndex;
    }
}
