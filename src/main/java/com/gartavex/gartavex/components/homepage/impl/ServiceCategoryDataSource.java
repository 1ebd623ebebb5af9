/*
 * Feeds a ComplexLayoutView with a single list of Result rows. For each row it picks a full, half
 * or quarter card layout and fills CommonResult cards into a CardProviderView. The row size comes
 * from the default set by setDefaultSize when there is one, and otherwise from each result's own
 * Size. A tap on any row goes to the OnOpenCard listener, along with the view, section, row and
 * result.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.homesupport.Result;
import com.gartavex.gartavex.data.searchresult.CommonResult;
import com.gartavex.gartavex.view.CardProviderView;
import com.gartavex.gartavex.view.ComplexLayoutView;
import com.gartavex.gartavex.view.ComplexLayoutView.ViewLayout;

public class ServiceCategoryDataSource extends ComplexLayoutView.DataSource {

    /**
     * Null until setElements is called. While it is null, numberRows reports zero and initialize
     * does nothing.
     */
    private Result[] elements;
    /**
     * When non-null, this size overrides every row's own size.
     */
    private ViewLayout cardSize = null;
    private OnOpenCard onOpenCard;

    public ServiceCategoryDataSource() {
    }

    /**
     * The section is ignored, and every section reads the same array.
     */
    public int numberRows(int section) {
        return (this.elements == null) ? 0 : this.elements.length;
    }

    @Override
    public int layoutResource(int section, int row) {

        ViewLayout layoutSize = this.layoutSize(section, row);
        // Starts as the full card, so a layout size that matches no case falls back to the full
        // layout.
        int resource = R.layout.card_provider;
        switch (layoutSize) {
            case VIEWLAYOUT_FULL:     resource = R.layout.card_provider;          break;
            case VIEWLAYOUT_HALF:     resource = R.layout.card_provider_half;     break;
            case VIEWLAYOUT_QUARTER:  resource = R.layout.card_provider_quarter;  break;
        }
        return resource;
    }

    public ViewLayout layoutSize(int section, int row) {

        // Unlike numberRows, the code after this check indexes elements with no null check, so it
        // relies on setElements having been called.
        if (this.cardSize != null)
            return this.cardSize;

        // We check the result object for the correct size.
        Result r = this.elements[row];
        Result.Size size = r.getSize();
        ViewLayout layout = ViewLayout.VIEWLAYOUT_FULL;
        switch (size){
            case FULL_SIZE:
                layout = ViewLayout.VIEWLAYOUT_FULL;
                break;

            case HALF_SIZE:
                layout = ViewLayout.VIEWLAYOUT_HALF;
                break;

            case QUARTER_SIZE:
                layout = ViewLayout.VIEWLAYOUT_QUARTER;
                break;

            default:
                // cardSize is always null at this point, because a non-null value returned
                // earlier, so this always yields full.
                layout = (this.cardSize != null) ? this.cardSize : ViewLayout.VIEWLAYOUT_FULL;
                break;
        }

        return layout;
    }

    public Object viewID(int section, int row) {
        // The row's Result object itself serves as the row's identity.
        return (this.elements == null) ? null : this.elements[row];
    }

    public void initialize(final View view, final int section, final int row) {

        if (this.elements == null)
            return;

        final Result card = this.elements[row];

        // Only CommonResult cards get filled in. Any other result, such as a
        // ProviderResultWrapper, keeps its layout unfilled but still gets the click listener.
        if (card instanceof CommonResult) {
            ViewLayout layoutSize = this.layoutSize(section, row);
            boolean full = (layoutSize == ViewLayout.VIEWLAYOUT_FULL);

            // The cast relies on the inflated layout's root view being a CardProviderView.
            CardProviderView cp = (CardProviderView)view;
            cp.setProvider((CommonResult)card, full);
        }

        // The card and its position are captured when the row is bound, but onOpenCard is read at
        // tap time, so a listener set later still gets the tap.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onOpenCard != null)
                    onOpenCard.openCard(view, section, row, card);
            }
        });
    }

    public void setDefaultSize(String value) {

        // The match ignores case, so "Half" gives the half size. Any other value, including null,
        // clears the default.
        if ("full".equalsIgnoreCase(value))
            this.cardSize = ViewLayout.VIEWLAYOUT_FULL;
        else if ("half".equalsIgnoreCase(value))
            this.cardSize = ViewLayout.VIEWLAYOUT_HALF;
        else if ("quarter".equalsIgnoreCase(value))
            this.cardSize = ViewLayout.VIEWLAYOUT_QUARTER;
        else
            this.cardSize = null;
    }

    public void setElements(Result[] elements) {

        this.elements = elements;
    }

    public OnOpenCard getOnOpenCard() {
        return onOpenCard;
    }

    public void setOnOpenCard(OnOpenCard onOpenCard) {
        this.onOpenCard = onOpenCard;
    }

    public interface OnOpenCard {
        void openCard(View view, int section, int row, Result card);
    }
}
