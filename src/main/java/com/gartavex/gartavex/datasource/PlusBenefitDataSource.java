/*
 * Shows an array of benefit records as quarter-size cells, each with a cover image and a title.
 * Tapping the image opens the record's URL through the shared URLDispatcher, using the activity
 * given at construction. Until setData supplies an array there are zero rows, viewID returns null
 * and initialize does nothing.
 */
package com.gartavex.gartavex.datasource;

import android.app.Activity;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.relocationbenefits.BenefitsRecord;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.AnimatedImageView;
import com.gartavex.gartavex.view.ComplexLayoutView;
import com.gartavex.gartavex.view.ComplexLayoutView.ViewLayout;
import com.gartavex.gartavex.view.text.LabelView;

public class PlusBenefitDataSource extends ComplexLayoutView.DataSource {

    /**
     * Kept only to pass to URLDispatcher when a cell is tapped.
     */
    private Activity activity;

    private BenefitsRecord[] data;

    public PlusBenefitDataSource(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public int numberRows(int section) {
        if (data == null) {
            return 0;
        }

        return data.length;
    }

    @Override
    public ViewLayout layoutSize(int section, int row) {
        // Every record is laid out at quarter size, with the single cell_benefit_plus resource.
        return ViewLayout.VIEWLAYOUT_QUARTER;
    }

    @Override
    public Object viewID(int section, int row) {
        return data == null ? null : data[row];
    }

    @Override
    public void initialize(View view, int section, int row) {
        if (data == null) return;

        final BenefitsRecord record = data[row];
        AnimatedImageView backgroundImage = (AnimatedImageView) view.findViewById(R.id.backgroundImage);
        // Uses the entry stored under the key "cover" in the record's media map.
        backgroundImage.setMedia(record.media.get("cover"));

        LabelView titleLabel = (LabelView) view.findViewById(R.id.titleText);
        titleLabel.setText(record.title);

        // The click is registered on the background image rather than on the whole cell. The
        // lambda captures this row's record.
        backgroundImage.setOnClickListener( (v) -> {
            URLDispatcher.shared.openURL(record.url, record.urlType, activity);
        });
    }

    public void setData(BenefitsRecord[] data) {
        this.data = data;
    }

    @Override
    public int layoutResource(int section, int row) {
        return R.layout.cell_benefit_plus;
    }
}
