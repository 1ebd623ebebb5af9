/*
 * Turns an array of result cards into a single-section list. Each row's size and layout come from
 * its card, and each row is bound to a card view. Every layout and binding method reads the same
 * cards array, which setData supplies. A null array gives zero rows and full-size fallbacks.
 * layoutResource is derived from layoutSize. initialize passes whether the row is full size to the
 * view and sends taps to the subclass's openCard.
 */
package com.gartavex.gartavex.datasource;

import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.searchresult.CommonResult;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.view.CardProviderView;
import com.gartavex.gartavex.view.ComplexLayoutView;

public abstract class HomeDataSource extends ProviderDataSource {

    /**
     * Null means no data has been set yet. Individual entries may also be null, and layoutSize
     * handles that case.
     */
    private DataResult[] cards;

    // ================================================================================
    // Public
    // ================================================================================

    public void setData(DataResult[] cards) {
        // Keeps the caller's array reference rather than a copy, so later changes to that array
        // show up in the rows.
        this.cards = cards;
    }

    // ================================================================================
    // Layout
    // ================================================================================

    @Override
    public int numberSections() {
        return 1;
    }

    @Override
    public String sectionHeader(int section) {
        return null;
    }

    @Override
    public int numberRows(int section) {
        // The row count follows the array length, so null entries still take a row and fall back
        // to full size.
        return cards == null ? 0 : cards.length;
    }

    @Override
    public int layoutResource(int section, int row) {
        // The resource is derived from layoutSize so the inflated layout always matches the
        // reported size. For example, a HALF_SIZE card gives VIEWLAYOUT_HALF and so
        // card_provider_half.
        ComplexLayoutView.ViewLayout viewLayout = this.layoutSize(section, row);
        switch (viewLayout) {
            case VIEWLAYOUT_HALF:
                return R.layout.card_provider_half;
            case VIEWLAYOUT_QUARTER:
                return R.layout.card_provider_quarter;
            default:
                return R.layout.card_provider;
        }
    }

    @Override
    public ComplexLayoutView.ViewLayout layoutSize(int section, int row) {
        if (cards == null) {
            return ComplexLayoutView.ViewLayout.VIEWLAYOUT_FULL;
        }

        // Expects row within 0..cards.length-1, as numberRows reports. A larger row throws
        // ArrayIndexOutOfBoundsException.
        DataResult result = cards[row];
        if (result == null) {
            return ComplexLayoutView.ViewLayout.VIEWLAYOUT_FULL;
        }

        // Any size other than half or quarter maps to VIEWLAYOUT_FULL.
        switch (result.getSize()) {
            case HALF_SIZE:
                return ComplexLayoutView.ViewLayout.VIEWLAYOUT_HALF;
            case QUARTER_SIZE:
                return ComplexLayoutView.ViewLayout.VIEWLAYOUT_QUARTER;
            default:
                return ComplexLayoutView.ViewLayout.VIEWLAYOUT_FULL;
        }
    }

    // ================================================================================
    // View ID
    // ================================================================================

    @Override
    public Object viewID(int section, int row) {
        // The card object itself is the row's identity.
        return this.cards == null ? null : cards[row];
    }

    // ================================================================================
    // View initialization
    // ================================================================================

    @Override
    public void initialize(final View view, final int section, final int row) {
        if (cards == null) {
            return;
        }

        final DataResult card = cards[row];
        // Only CommonResult cards are bound, and for them the view is cast to CardProviderView.
        // Other card types skip binding but still get a click handler.
        if (card instanceof CommonResult) {
            ((CardProviderView) view).setProvider((CommonResult) card, this.layoutSize(section, row) == ComplexLayoutView.ViewLayout.VIEWLAYOUT_FULL);
        }

        // Each bind replaces the view's previous listener. The captured final card, section and
        // row make a tap report the row this view was last bound to.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View onClickView) {
                HomeDataSource.this.openCard(view, section, row, card);
            }
        });
    }

    // ================================================================================
    // Callbacks
    // ================================================================================

    protected abstract void openCard(View view, int section, int row, DataResult result);
}
