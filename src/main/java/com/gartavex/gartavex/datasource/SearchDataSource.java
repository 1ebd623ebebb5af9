/*
 * Groups an array of search results into sections by each card's plural type name, keeping
 * categories in the order they first appear, and serves them with size-dependent search card
 * layouts. setData builds the categories list and the sortedCards map together. Every other method
 * looks up the category name for a section and then that category's card list, giving zero, null
 * or a full layout when data is absent. Subclasses handle taps through openCard.
 */
package com.gartavex.gartavex.datasource;

import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.searchresult.CommonResult;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.view.CardProviderView;
import com.gartavex.gartavex.view.ComplexLayoutView.ViewLayout;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SearchDataSource extends ProviderDataSource {

    /**
     * The raw input array is stored, but all lookups go through categories and sortedCards.
     */
    private DataResult[] cards;
    /**
     * Category names in first-seen order. A section number is an index into this list.
     */
    private ArrayList<String> categories;
    /**
     * Maps each category name to its cards, kept in input order.
     */
    private HashMap<String, ArrayList<DataResult>> sortedCards;

    public void setData(DataResult[] cards) {
        this.cards = cards;

        // Fresh collections are created before the null check, so a null input leaves zero
        // sections instead of stale ones.
        this.categories = new ArrayList<String>();
        this.sortedCards = new HashMap<String, ArrayList<DataResult>>();

        if (this.cards == null) return;
        for (DataResult card : cards) {
            String pluralName = card.getPluralTypeName();

            ArrayList<DataResult> existingArray = sortedCards.get(pluralName);

            // The first card of a new category creates its list and records its section. For
            // example, plural names Hotels, Tours, Hotels give categories [Hotels, Tours]: section
            // 0 holds the first and third cards, and section 1 holds the second.
            if (existingArray == null) {
                this.categories.add(pluralName);
                existingArray = new ArrayList<DataResult>();
                this.sortedCards.put(pluralName, existingArray);
            }

            existingArray.add(card);
        }
    }

    @Override
    public int numberSections() {
        if (categories == null) return 0;
        return categories.size();
    }

    @Override
    public String sectionHeader(int section) {
        // With fewer than two categories no header is returned, so results of a single type show
        // no section title.
        if (this.numberSections() < 2) return null;

        return categories.get(section);
    }

    @Override
    public int numberRows(int section) {

        if (categories == null || sortedCards == null) return 0;

        String cat = categories.get(section);
        ArrayList<DataResult> existingArray = sortedCards.get(cat);

        if (existingArray == null) return 0;

        return existingArray.size();
    }

    @Override
    public int layoutResource(int section, int row) {
        ViewLayout vl = this.layoutSize(section,row);

        switch (vl) {
            // These are the search card layouts, chosen by the same size mapping the provider
            // sources use.
            case VIEWLAYOUT_QUARTER: return R.layout.card_search_quarter;
            case VIEWLAYOUT_HALF: return R.layout.card_search_half;
            default: return R.layout.card_search;
        }
    }

    @Override
    public ViewLayout layoutSize(int section, int row) {

        if (categories == null || sortedCards == null) return ViewLayout.VIEWLAYOUT_FULL;

        String cat = categories.get(section);
        ArrayList<DataResult> existingArray = sortedCards.get(cat);

        if (existingArray == null) return ViewLayout.VIEWLAYOUT_FULL;

        // Here row indexes the category's own list, not the original array.
        DataResult card = existingArray.get(row);
        switch (card.getSize()) {
            case HALF_SIZE:
                return ViewLayout.VIEWLAYOUT_HALF;
            case QUARTER_SIZE:
                return ViewLayout.VIEWLAYOUT_QUARTER;
            default:
                return ViewLayout.VIEWLAYOUT_FULL;
        }
    }

    @Override
    public Object viewID(int section, int row) {
        if (categories == null || sortedCards == null) return null;

        String cat = categories.get(section);
        ArrayList<DataResult> existingArray = sortedCards.get(cat);

        if (existingArray == null) return null;

        return existingArray.get(row);
    }

    @Override
    public void initialize(View view, final int section, final int row) {
        if (categories == null || sortedCards == null) return;

        String cat = categories.get(section);
        ArrayList<DataResult> existingArray = sortedCards.get(cat);

        if (existingArray == null) return;

        final DataResult card = existingArray.get(row);
        // Only CommonResult cards are bound to the view, but every card still gets the click
        // listener below.
        if (card instanceof CommonResult) {
            boolean isWideCard = this.layoutSize(section, row) == ViewLayout.VIEWLAYOUT_FULL;
            ((CardProviderView) view).setProvider((CommonResult) card, isWideCard);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCard(view, section, row, card);
            }
        });

    }

    protected abstract void openCard(View view, int section, int row, DataResult card);
}
