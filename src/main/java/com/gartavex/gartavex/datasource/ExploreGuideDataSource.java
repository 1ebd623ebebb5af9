/*
 * Supplies a flat list of result cards to a ComplexLayoutView as a single section, choosing each
 * card's layout from its declared size and binding it to a card view. Until setData is called,
 * every query reports zero rows, a full layout or a null id. Subclasses decide what a tap on a
 * card does through openCard.
 */
package com.gartavex.gartavex.datasource;

import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.searchresult.CommonResult;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.view.CardProviderView;
import com.gartavex.gartavex.view.ComplexLayoutView.ViewLayout;

public abstract class ExploreGuideDataSource extends ProviderDataSource {

    /**
     * Null until setData is called. Each entry is one row, and the row index is used directly as
     * the array index whatever the section number.
     */
    private DataResult[] cards;

    public void setData(DataResult[] cards) {
        this.cards = cards;
    }

    @Override
    public int numberRows(int section) {
        if (cards == null) {
            return 0;
        }

        return this.cards.length;
    }

    @Override
    public int layoutResource(int section, int row) {
        // The resource comes from layoutSize so the inflated layout always matches the reported
        // size. For example, a HALF_SIZE card maps to VIEWLAYOUT_HALF and so to
        // card_provider_half.
        ViewLayout vl = this.layoutSize(section, row);

        switch (vl) {
            case VIEWLAYOUT_QUARTER:
                return R.layout.card_provider_quarter;
            case VIEWLAYOUT_HALF:
                return R.layout.card_provider_half;
            default:
                return R.layout.card_provider;
        }
    }

    @Override
    public ViewLayout layoutSize(int section, int row) {

        if (cards == null) {
            return ViewLayout.VIEWLAYOUT_FULL;
        }

        DataResult card = this.cards[row];
        // A null entry in the array is laid out full width instead of failing on getSize.
        if (card == null) return ViewLayout.VIEWLAYOUT_FULL;

        switch (card.getSize()) {
            case HALF_SIZE:
                return ViewLayout.VIEWLAYOUT_HALF;
            case QUARTER_SIZE:
                return ViewLayout.VIEWLAYOUT_QUARTER;
            default:
                return ViewLayout.VIEWLAYOUT_FULL;
        }
    }

    public Object viewID(int section, int row) {
        if (cards == null) {
            return null;
        }

        return cards[row];
    }

    @Override
    public void initialize(View view, final int section, final int row) {
        if (cards == null) {
            return;
        }

        final DataResult card = cards[row];
        if (card instanceof CommonResult) {
            // Only full-width cards are bound as wide cards.
            boolean isWideCard = this.layoutSize(section, row) == ViewLayout.VIEWLAYOUT_FULL;
            ((CardProviderView) view).setProvider((CommonResult) card, isWideCard);
        }

        // The listener is attached for every card, including ones that are not CommonResult and
        // get no provider binding.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCard(view, section, row, card);
            }
        });

    }

    protected abstract void openCard(View view, int section, int row, DataResult card);
}
