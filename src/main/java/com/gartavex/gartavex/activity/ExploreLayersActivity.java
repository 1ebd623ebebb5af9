/*
 * Lists one explore map's polygon layers as toggle rows, lets the user flip each layer's selected
 * flag or all of them at once, and opens filter screens for some layer types. The map model comes
 * from ExploreMapModelFactory using the "mapIdent" extra; refreshList rebuilds the rows from it at
 * start and whenever the model reports MAPDATALOADED, and pulling to refresh asks the model to
 * load again. Selection lives on the ExploreMapLayer objects themselves, and updateShowHide
 * relabels the show/hide button after every change. Pressing back returns RESULT_OK.
 */
package com.gartavex.gartavex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.models.explore.ExploreMapLayer;
import com.gartavex.gartavex.models.explore.ExploreMapModel;
import com.gartavex.gartavex.models.explore.ExploreMapModelFactory;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.view.SwipeToRefresh;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.layouts.ShadowLinearLayout;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.util.ArrayList;
import java.util.List;

public class ExploreLayersActivity extends BaseNetworkActivity {
    private ExploreMapModel exploreMapModel;
    private ShadowLinearLayout box;
    private SwipeToRefresh swipeToRefresh;
    /**
     * Polygon layers only, in model order; each one matches the row at the same position in rows.
     */
    private ArrayList<ExploreMapLayer> rowData;
    private int mapIdent;
    private SubmitButton showHideButton;
    /**
     * Rebuilt by refreshList; doShowHide updates every row in it.
     */
    private ArrayList<SettingRowView> rows = new ArrayList<SettingRowView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layerpicker);

        box = (ShadowLinearLayout)findViewById(R.id.box1);
        // Rows are added in code, so any children from the layout are removed first.
        box.removeAllViews();
        showHideButton = (SubmitButton)findViewById(R.id.showHide);
        showHideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doShowHide();
            }
        });

        Bundle extras = getIntent().getExtras();
        this.mapIdent = extras.getInt("mapIdent");
        exploreMapModel = ExploreMapModelFactory.shared.get(mapIdent);

        // If the layers are not loaded yet, the screen starts empty and fills in through the
        // MAPDATALOADED observer once they arrive.
        swipeToRefresh = (SwipeToRefresh)findViewById(R.id.swipeToRefresh);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                if (exploreMapModel != null) {
                    exploreMapModel.load();
                }
                // The spinner is hidden after a fixed 250 ms whether or not loading has finished.
                TimeService2.shared.delay(250, () -> {
                    swipeToRefresh.setRefreshing(false);
                });
            }
        });

        // Shows what is already loaded before the observer is attached; an unloaded model leaves
        // the box empty.
        refreshList();

        this.exploreMapModel.addObserver(this, new ExploreMapModel.ExploreCallback() {
            @Override
            public void handleExploreEvent(ExploreMapModel nexus, ExploreMapModel.EventID eventID, Object object) {
                if (eventID == ExploreMapModel.EventID.MAPDATALOADED) {
                    refreshList();
                }
            }
            @Override
            public void handleExploreCount(ExploreMapModel model, int loadedCount, int totalCount) {
            }
        });
    }

    private void refreshList() {
        // Cleared first so a reload does not stack a second set of rows, and so an unloaded model
        // shows nothing.
        this.box.removeAllViews();
        if (!this.exploreMapModel.areLayersLoaded()) {
            return;
        }
        List<ExploreMapLayer> allMapLayers = this.exploreMapModel.getAllMapLayers();
        rowData = new ArrayList<ExploreMapLayer>();
        for (int i = 0; i < allMapLayers.size(); i++) {
            ExploreMapLayer layer = allMapLayers.get(i);
            if (!layer.layer.isPolygon()) {
                continue;
            }
            rowData.add(layer);
        }

        rows = new ArrayList<SettingRowView>();
        final LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Scale from dp to pixels, dpi divided by 160: at 480 dpi d is 3.0, so each 60 dp row is
        // 180 px tall.
        final float d = this.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        int count = rowData.size();
        for (int i = 0; i < count; i++) {
            final ExploreMapLayer layer = rowData.get(i);
            final SettingRowView row = (SettingRowView)inflater.inflate(R.layout.cell_layer, null);
            row.setTagIdentifier(layer.layer.getId());
            rows.add(row);
            box.addView(row);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(d * 60));
            row.setLayoutParams(params);

            row.setLabelText(layer.layer.getName());
            row.setHasVisibleIcon(true);
            final String ident = layer.layer.getId();
            row.setIsVisible(layer.isSelected);

            // Every row but the last draws a bottom margin, e.g. with 3 rows only the first two
            // do.
            if (i < count - 1) {
                row.setDrawBottomMargin(true);
            }

            // Only some layer types have further views (e.g., filter screens), and the tap
            // behavior (or accessor looks accordingly)
            String type = layer.layer.getType();
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Flips the model's layer flag directly; the row and the show/hide label then
                    // follow it.
                    layer.isSelected = !layer.isSelected;
                    row.setIsVisible(layer.isSelected);
                    updateShowHide();
                }
            });
            // Matching ignores case. commute_radius rows get an arrow that opens the commute
            // filter for this map and layer.
            if (type.equalsIgnoreCase("commute_radius")) {
                row.setAccessory(SettingRowView.Accessory.ARROW);
                row.setOpenClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Go to a new view for commute picker
                        final Intent intent = new Intent(ExploreLayersActivity.this, FilterCommuteActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putInt("mapIdent", mapIdent);
                        bundle.putString("layerID", ident);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            } else if ((type.equalsIgnoreCase("data_content") || type.equalsIgnoreCase("category-layer")) ){
                row.setAccessory(SettingRowView.Accessory.ARROW);
                row.setOpenClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        final Intent intent = new Intent(ExploreLayersActivity.this, FilterDataContentActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putInt("mapIdent", mapIdent);
                        bundle.putString("layerID", ident);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }
        }
        updateShowHide();
    }

    /**
     * areAll stays true only when every polygon layer is selected, and also when there are none;
     * e.g. 2 of 3 selected gives "show all", 3 of 3 gives "hide all".
     */
    private void updateShowHide() {
        boolean areAll = true;
        for (ExploreMapLayer mapLayer : exploreMapModel.getAllMapLayers()) {
            if (mapLayer.layer.isPolygon()) {
                areAll &= mapLayer.isSelected;
            }
        }
        if (!areAll) {
            showHideButton.setText(R.string.label_show_all);
        } else {
            showHideButton.setText(R.string.label_hide_all);
        }
    }

    /**
     * If every polygon layer is selected, all are cleared; otherwise, including a mixed state, all
     * are selected. Rows and model flags change together, then the label is refreshed.
     */
    private void doShowHide() {
        // Nothing to show or hide until the layers have loaded.
        if (!exploreMapModel.areLayersLoaded()) {
            return;
        }
        boolean areAll = true;
        for (ExploreMapLayer mapLayer : exploreMapModel.getAllMapLayers()) {
            if (mapLayer.layer.isPolygon()) {
                areAll &= mapLayer.isSelected;
            }
        }
        if (areAll) {
            // All of them are visible
            for (ExploreMapLayer mapLayer : exploreMapModel.getAllMapLayers()) {
                if (mapLayer.layer.isPolygon()) {
                    mapLayer.isSelected = false;
                }
            }
            for (SettingRowView row : rows) {
                row.setIsVisible(false);
            }
        } else {
            // Not all of them are visible
            for (ExploreMapLayer mapLayer : exploreMapModel.getAllMapLayers()) {
                if (mapLayer.layer.isPolygon()) {
                    mapLayer.isSelected = true;
                }
            }
            for (SettingRowView row : rows) {
                row.setIsVisible(true);
            }
        }
        updateShowHide();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super, which finishes the activity and delivers RESULT_OK to
        // the caller.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
