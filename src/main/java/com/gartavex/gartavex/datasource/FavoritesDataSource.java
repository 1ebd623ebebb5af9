/*
 * Presents a favorites list as sectioned cards, one section per favorite section that has data.
 * Custom map entries get a map card layout, and other cards are sized like provider cards. setData
 * rebuilds the kept sections, so section indices here can differ from those in the source list.
 * Every lookup goes from the section to its data array to the row, and subclasses handle taps
 * through openCard.
 */
package com.gartavex.gartavex.datasource;

import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.favorites.FavoriteList;
import com.gartavex.gartavex.data.favorites.FavoriteSection;
import com.gartavex.gartavex.data.searchresult.CommonResult;
import com.gartavex.gartavex.data.searchresult.CustomMapResult;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.view.CardProviderView;
import com.gartavex.gartavex.view.ComplexLayoutView.ViewLayout;
import com.gartavex.gartavex.view.cards.CustomMapCardView;

import java.util.ArrayList;

public abstract class FavoritesDataSource extends ProviderDataSource {

    /**
     * Created in the constructor so queries made before setData see zero sections instead of a
     * null list.
     */
    private ArrayList<FavoriteSection> sections;

    public FavoritesDataSource() {
        super();

        this.sections = new ArrayList<FavoriteSection>();
    }

    public void setData(FavoriteList list) {
        // Clearing first makes each setData call replace the previous sections rather than append
        // to them.
        sections.clear();

        for (FavoriteSection section:list.getSections()) {
            DataResult[] data = section.getData();
            // Sections with a null array are skipped so later getData()[row] and length lookups
            // never dereference null. Empty ones are dropped too, so every kept section has at
            // least one row.
            if (data == null || data.length <= 0) {
                continue;
            }

            this.sections.add(section);
        }
    }

    @Override
    public int numberSections() {
        return this.sections.size();
    }

    @Override
    public String sectionHeader(int section) {
        return sections.get(section).getTitle();
    }

    @Override
    public int numberRows(int section) {
        return sections.get(section).getData().length;
    }

    @Override
    public int layoutResource(int section, int row) {
        ViewLayout vl = this.layoutSize(section, row);

        // This check runs before the size switch, so a CUSTOM_MAP entry gets card_map_allres
        // whatever size it reports.
        if (sections.get(section).getData()[row].getType() == DataResult.Type.CUSTOM_MAP) {
            return R.layout.card_map_allres;
        }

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
        DataResult[] result = sections.get(section).getData();
        DataResult card = result[row];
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
        return sections.get(section).getData()[row];
    }

    @Override
    public void initialize(View view, final int section, final int row) {
        final DataResult card = sections.get(section).getData()[row];

        // The CommonResult branch is tested first, so the map branch is reached only by cards that
        // are not CommonResult.
        if (card instanceof CommonResult) {
            boolean isWideCard = this.layoutSize(section, row) == ViewLayout.VIEWLAYOUT_FULL;
            ((CardProviderView) view).setProvider((CommonResult) card, isWideCard);
        } else if (card.getType() == DataResult.Type.CUSTOM_MAP) {
            ((CustomMapCardView) view).setMapData((CustomMapResult) card);
        }

        // Set for every card type, capturing this row's card for openCard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCard(view, section, row, card);
            }
        });

    }

    protected abstract void openCard(View view, int section, int row, DataResult card);
}
