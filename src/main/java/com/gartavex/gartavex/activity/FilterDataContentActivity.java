/*
 * Shows and edits the filter settings of one map layer. onCreate finds the layer in the shared
 * explore model and reads which fields, and whether the map, are hidden or locked. It then
 * requests the layer's field descriptions, and on success loadFilterContents builds a map picker,
 * one titled section per data section and one component per filterable field, each filled from the
 * layer's saved filter values. Dropdown and map edits go to ListActivity and MapPolygonActivity
 * and return through onActivityResult, date ranges are edited in a dialog, and other component
 * edits arrive through doUpdate. The dirty flag records whether anything changed; on back, if
 * dirty, the shown values, the values of fields not shown, and any new geometry are handed to the
 * model before the screen closes.
 */
package com.gartavex.gartavex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.fields.FieldComponent;
import com.gartavex.gartavex.components.fields.FieldDateRangeItem;
import com.gartavex.gartavex.components.fields.FieldDropDown;
import com.gartavex.gartavex.components.fields.FieldEmpty;
import com.gartavex.gartavex.components.fields.FieldInput;
import com.gartavex.gartavex.components.fields.FieldMap;
import com.gartavex.gartavex.components.fields.FieldRange;
import com.gartavex.gartavex.components.fields.FieldResetFilter;
import com.gartavex.gartavex.components.fields.FieldSection;
import com.gartavex.gartavex.components.fields.FieldSegment;
import com.gartavex.gartavex.components.fields.FieldSwitchGroup;
import com.gartavex.gartavex.components.fields.FieldSwitchItem;
import com.gartavex.gartavex.data.geojson.GSPoint;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.data.map.MapLayer;
import com.gartavex.gartavex.data.map.filter.MapDataLayer;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFields;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFieldsOptions;
import com.gartavex.gartavex.data.map.filter.MapDataLayerSection;
import com.gartavex.gartavex.models.explore.ExploreMapLayer;
import com.gartavex.gartavex.models.explore.ExploreMapModel;
import com.gartavex.gartavex.models.explore.ExploreMapModelFactory;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Call;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.MapLayerURI;
import com.gartavex.gartavex.view.layouts.ColorView;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.time.DateRangePickerView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FilterDataContentActivity extends BaseNetworkActivity {

    private ProgressBar progressBar;
    /**
     * Screen density as a multiple of the 160 dpi baseline, used as the pixel height of field
     * separators; at 480 dpi this is 3.0, so a separator is 3 px tall.
     */
    private float density;
    private LabelView textLabel;
    private LabelView titleLabel;
    private ViewGroup contents;

    private ArrayList<FieldSection> sections;
    /**
     * Components built for the visible fields of known type, in screen order. It is null until the
     * fields load, and onBackPressed uses that to skip saving.
     */
    private ArrayList<FieldComponent> components;

    private MapLayer layer;
    private MapLayerURI mapLayerURI;
    private MapDataLayer layerData;
    /**
     * Current map selection. It starts from the layer's saved geometry and is replaced by a reset
     * or by the polygon screen's result.
     */
    private GeoJSON mapGeometry;
    private FieldResetFilter resetFilter;
    private FieldMap mapPicker;
    private ExploreMapModel exploreMapModel;

    private int mapIdent;
    private String layerIdent;

    /**
     * Set by user edits; onBackPressed writes the filters back to the model only when this is
     * true.
     */
    private boolean dirty = false;
    /**
     * Saved values of fields that get no component on screen, either hidden or of an unknown
     * filter type, keyed by field id so that saving does not drop them.
     */
    private HashMap<Integer, String> hiddenData = new HashMap<>();
    /**
     * Field ids listed in the layer's hidden_fields; null means every field is visible.
     */
    private BitSet hiddenFields;
    /**
     * Field ids listed in locked_fields; null means every field is editable.
     */
    private BitSet lockedFields;
    private boolean hiddenMap = false;
    private boolean lockedMap = false;
    /**
     * True only after the map selection changes, so onBackPressed passes null geometry when it has
     * not.
     */
    private boolean updatedGeometry = false;
    /**
     * True while loadFilterContents builds components, so doUpdate ignores update callbacks fired
     * while initial values are set.
     */
    private boolean inStartup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mapdatafilter);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = (float) dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        textLabel = (LabelView)findViewById(R.id.nameSubtitle);
        titleLabel = (LabelView)findViewById(R.id.textTitle);
        contents = (ViewGroup)findViewById(R.id.contents);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        Bundle extras = getIntent().getExtras();
        // The extras must carry mapIdent and layerID. The layer is looked up in the shared model
        // registered for that map.
        mapIdent = extras.getInt("mapIdent");
        layerIdent = extras.getString("layerID");
        exploreMapModel = ExploreMapModelFactory.shared.get(mapIdent);
        textLabel.setText(exploreMapModel.getClientDestination());

        ExploreMapLayer exploreMapLayer = exploreMapModel.getLayerByID(layerIdent);
        // Without the layer nothing is loaded and components stays null, so back closes the screen
        // without saving.
        if (exploreMapLayer == null) {
            return;
        }

        layer = exploreMapLayer.layer;
        titleLabel.setText(layer.getName());
        mapLayerURI = new MapLayerURI(layer.getUrl());

        // Each entry is a field id; for example [3, 7] sets bits 3 and 7, hiding fields 3 and 7
        // and showing all others. A missing array leaves the set null instead of empty.
        JSONArray jsonHiddenFields = layer.getFilters().optJSONArray("hidden_fields");
        if (jsonHiddenFields != null) {
            hiddenFields = new BitSet();
            int num = jsonHiddenFields.length();
            for (int i = 0; i < num; i++) {
                int fidx = jsonHiddenFields.optInt(i);
                hiddenFields.set(fidx);
            }
        } else {
            hiddenFields = null;
        }

        JSONArray jsonLockedFields = layer.getFilters().optJSONArray("locked_fields");
        if (jsonLockedFields != null) {
            lockedFields = new BitSet();
            int num = jsonLockedFields.length();
            for (int i = 0; i < num; i++) {
                int fidx = jsonLockedFields.optInt(i);
                lockedFields.set(fidx);
            }
        } else {
            lockedFields = null;
        }

        // Both map flags default to false, so the map is shown and editable unless the filters say
        // otherwise.
        hiddenMap = layer.getFilters().optBoolean("hidden_map", false);
        lockedMap = layer.getFilters().optBoolean("locked_map", false);

        String url = layer.getFieldsURL();
        progressBar.setVisibility(View.VISIBLE);

        // The field descriptions come from the layer's fields URL. The progress bar stays visible
        // until either callback runs.
        Network.shared.requestMapData(url, true, new Network.Callback() {
            @Override
            public void success(int code, Object result) {
                progressBar.setVisibility(View.GONE);
                layerData = new MapDataLayer((JSONObject)result);
                loadFilterContents();
                // Cleared after building, so filling in the initial values never counts as an
                // edit.
                dirty = false;
            }

            @Override
            public void failure(NetworkError e) {
                progressBar.setVisibility(View.GONE);
                handleNetworkError(e);
            }
        });
    }

    private boolean isMapVisible() {
        return !hiddenMap;
    }

    private boolean isMapEnabled() {
        return !lockedMap;
    }

    /**
     * A null set means no restriction and a set bit means hidden. Ids past the set's last bit read
     * as false and count as visible.
     */
    private boolean isFieldVisible(int idx) {
        if (hiddenFields == null) {
            return true;
        }
        return !hiddenFields.get(idx);
    }

    private boolean isFieldEnabled(int idx) {
        if (lockedFields == null) {
            return true;
        }
        return !lockedFields.get(idx);
    }

    /**
     * Builds the whole filter screen from layerData and the layer's saved filters. It runs only
     * after the fields have loaded and does nothing while layerData is null.
     */
    private void loadFilterContents() {
        if (layerData == null) {
            return;
        }

        inStartup = true;
        // Starts from an empty container so the rebuilt views are not added next to old ones.
        contents.removeAllViews();

        boolean anyField = false;
        boolean anyComponent = false;
        if (isMapVisible()) {
            mapPicker = new FieldMap(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contents.addView(mapPicker.getRootView(), params);
            // An enabled map counts as something to reset, so the reset row appears even when no
            // field is editable.
            anyField = isMapEnabled();
            mapPicker.onCreate();
            mapPicker.setMapLayerURI(mapLayerURI);
            mapPicker.setEnabled(isMapEnabled());
            // If parsing the saved geometry throws, the location and the click handler are both
            // skipped, but the picker stays on screen.
            try {
                mapGeometry = GeoJSON.parse(layer.getFilters().optJSONObject("geometry"));
                mapPicker.setLocation(mapGeometry);
                mapPicker.setClick(new Call<FieldMap>() {
                    @Override
                    public void invoke(FieldMap fieldChoosePosition) {
                        // Opens the polygon editor with the current geometry as JSON text (null if
                        // none), plus the ids needed to find the layer again; the result comes
                        // back in onActivityResult.
                        Intent intent = new Intent(FilterDataContentActivity.this, MapPolygonActivity.class);
                        String geometry = null;
                        if (mapGeometry != null) {
                            geometry = mapGeometry.getJSON().toString();
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("url", mapLayerURI.toString());
                        bundle.putString("geometry", geometry);
                        bundle.putInt("mapIdent", mapIdent);
                        bundle.putString("layerID", layerIdent);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, Constants.REQUEST_MAPPOLYGON);
                    }
                });
            } catch (Exception e) {
                // Ignore
            }
            anyComponent = true;
        }

        sections = new ArrayList<>();
        components = new ArrayList<>();

        // Saved values are stored under filters.fields, keyed by field id as a string such as
        // "12". When that object is missing, an empty one takes its place so the lookups still
        // have an object to read.
        JSONObject filterData = layer.getFilters();
        if (filterData != null) {
            filterData = filterData.optJSONObject("fields");
        }
        if (filterData == null) {
            filterData = new JSONObject();
        }

        hiddenData = new HashMap<>();
        for (MapDataLayerSection section : this.layerData.getData()) {
            MapDataLayerFields[] fields = section.getFields();
            FieldSection fieldSection = null;
            // after turns true once a section holds a field, so a separator goes between fields
            // and never before the first one.
            boolean after = false;
            for (MapDataLayerFields field : fields) {
                // Fields without extra data or a filter type are skipped completely and are not
                // kept in hiddenData either.
                if (field.getExtra() == null) {
                    continue;
                }
                String filterType = field.getExtra().getFilterType();
                if (filterType == null) {
                    continue;
                }
                int fidx = field.getId();
                String fieldData = JSONUtils.getStringWithNull(filterData, Integer.toString(fidx));

                // Hidden fields keep their saved value so that it is written back unchanged on
                // save.
                if (!isFieldVisible(fidx)) {
                    hiddenData.put(fidx, fieldData);
                    continue;
                }

                // Add separator for after field.
                if (after && fieldSection != null) {
                    ColorView separator = new ColorView(this);
                    separator.setColorTheme(11);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)density);
                    fieldSection.getStackView().addView(separator, params);
                }

                // Maps the filter type string to a component class; any other type leaves prop
                // null.
                FieldComponent prop = null;
                if (filterType.contentEquals("segment")) {
                    prop = new FieldSegment();
                }
                else if (filterType.contentEquals("dropdown")) {
                    prop = new FieldDropDown();
                }
                else if (filterType.contentEquals("input")) {
                    prop = new FieldInput();
                }
                else if (filterType.contentEquals("range")) {
                    prop = new FieldRange();
                }
                else if (filterType.contentEquals("switch-group")) {
                    prop = new FieldSwitchGroup();
                }
                else if (filterType.contentEquals("switch")) {
                    prop = new FieldSwitchItem();
                }
                else if (filterType.contentEquals("date-range")) {
                    String dateRangeType = field.getExtra().getDateRangeType();
                    prop = new FieldDateRangeItem(dateRangeType);
                }

                // Unknown types are handled like hidden fields: the value is kept and nothing is
                // shown.
                if (prop == null) {
                    hiddenData.put(fidx, fieldData);
                    continue;
                }

                after = true;
                prop.setEnabled(isFieldEnabled(fidx));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = prop.create(this, field);

                // The section header is added on the first shown field, so a section whose fields
                // are all hidden or skipped gets no header.
                if (fieldSection == null) {
                    fieldSection = new FieldSection(this, section.getTitle());
                    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    contents.addView(fieldSection.getRootView(), params);
                    anyComponent = true;
                }

                fieldSection.getStackView().addView(view, params);
                // Only enabled fields count here, so locked fields alone do not make the reset row
                // appear.
                anyField |= isFieldEnabled(fidx);

                // Clicks go to doClick, which acts only on dropdown and date-range fields.
                prop.setClicked(new Call<FieldComponent>() {
                    @Override
                    public void invoke(FieldComponent field) {
                        doClick(field);
                    }
                });

                prop.setUpdated(new Call<FieldComponent>() {
                    @Override
                    public void invoke(FieldComponent field) {
                        doUpdate();
                    }
                });

                // The value is set after the callbacks are attached; inStartup stops any update
                // this fires from marking the screen dirty.
                prop.setValue(fieldData);

                components.add(prop);
            }
        }

        // The reset row appears only if the map or at least one field can be edited.
        if (anyField) {
            resetFilter = new FieldResetFilter(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contents.addView(resetFilter.getRootView(), params);
            resetFilter.setClick(new Call<FieldResetFilter>() {
                @Override
                public void invoke(FieldResetFilter fieldResetFilter) {
                    askReset();
                }
            });
        }

        // With no map and no section added, a placeholder is shown instead.
        if (!anyComponent) {
            FieldEmpty empty = new FieldEmpty(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contents.addView(empty.getRootView(), params);
        }

        inStartup = false;
    }

    /**
     * Asks for confirmation first; only the positive button calls doReset, and cancel does
     * nothing.
     */
    private void askReset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_resetfilter_title);
        builder.setMessage(R.string.alert_resetfilter_message);
        builder.setNegativeButton(R.string.alert_resetfilter_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.alert_resetfilter_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doReset();
            }
        });
        builder.show();
    }

    /**
     * Puts the map back at the destination point and clears every enabled field. Locked fields
     * keep their values. Resetting the map sets dirty itself; cleared fields count as edits only
     * if they call doUpdate.
     */
    private void doReset() {
        if (isMapVisible() && isMapEnabled() && exploreMapModel != null) {
            GSPosition dstpos = exploreMapModel.getDestinationPoint();
            GSPoint pt = new GSPoint(dstpos.getLatitude(), dstpos.getLongitude());
            updatedGeometry = true;
            dirty = true;
            mapGeometry = pt;
            if (mapPicker != null) {
                mapPicker.setLocation(mapGeometry);
            }
        }
        for (FieldComponent cp : components) {
            if (cp.isEnabled()) {
                cp.setValue(null);
            }
        }
    }

    /**
     * Opens the editor that matches the field's type: dropdowns go to ListActivity and date ranges
     * to a dialog. Other types do nothing here.
     */
    private void doClick(final FieldComponent component) {
        String filterType = component.getField().getExtra().getFilterType();
        if (filterType.contentEquals("dropdown")) {
            Bundle bundle = new Bundle();
            bundle.putString("title", layer.getName());
            bundle.putString("subtitle", component.getField().getTitle());
            bundle.putBoolean("multiselect", component.getField().getExtra().getMultiselect());
            // The field id travels as identifier and comes back with the result, so the same
            // dropdown can be found again.
            bundle.putLong("identifier", component.getField().getId());
            FieldDropDown dd = (FieldDropDown)component;
            MapDataLayerFieldsOptions[] options = dd.getOptions();
            HashSet<Integer> selected = dd.getSelected();
            // Builds parallel arrays by option index; for example, three options with selection
            // {0, 2} give selected [true, false, true].
            String[] ditems = new String[options.length];
            boolean[] bselected = new boolean[options.length];
            for (int i = 0; i < options.length; i++) {
                ditems[i] = options[i].getLabel();
                bselected[i] = selected.contains(i);
            }
            bundle.putStringArray("items", ditems);
            bundle.putBooleanArray("selected", bselected);
            Intent intent = new Intent(this, ListActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, Constants.REQUEST_LIST);
        }
        else if (filterType.contentEquals("date-range")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_daterangepicker, null);
            final DateRangePickerView drpv = (DateRangePickerView)dialogView.findViewById(R.id.daterange);
            final LabelView drange = (LabelView)dialogView.findViewById(R.id.textRange);
            builder.setView(dialogView);

            FieldDateRangeItem drp = (FieldDateRangeItem)component;
            GregorianDate startingDate = drp.getFromDate();
            GregorianDate endingDate = drp.getToDate();

            drpv.setStartDate(startingDate);
            drpv.setEndDate(endingDate);
            drpv.setCanPickOpenEnded(true);

            final String starting = getString(R.string.label_starting);

            // The label is empty with no start date, shows "Starting" plus the start date for an
            // open-ended range, and shows the full range otherwise.
            if (startingDate == null) {
                drange.setText(R.string.empty);
            } else if (endingDate == null)  {
                drange.setText(starting + " " + DateFormatter.shared.formatShortDate(startingDate));
            } else {
                drange.setText(DateFormatter.shared.formatDateRange(startingDate, endingDate));
            }

            // The label follows the picks live, but the field itself changes only when OK is
            // pressed.
            drpv.setOnSelectDateRange(new DateRangePickerView.OnSelectDateRange() {
                @Override
                public void selectDateStart(GregorianDate d) {
                    drange.setText(starting + " " + DateFormatter.shared.formatShortDate(d));
                }

                @Override
                public void selectDateRange(GregorianDate d1, GregorianDate d2) {
                    drange.setText(DateFormatter.shared.formatDateRange(d1, d2));
                }
            });

            // Clear removes the field's date range directly and does not set dirty here.
            builder.setNeutralButton(R.string.alert_setdaterange_clear, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FieldDateRangeItem drp = (FieldDateRangeItem)component;
                    drp.clearDateRange();
                }
            });

            builder.setPositiveButton(R.string.alert_setdaterange_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    GregorianDate d1 = drpv.getStartDate();
                    GregorianDate d2 = drpv.getEndDate();
                    // OK marks the screen dirty and then copies the picker's start and end dates
                    // into the field.
                    dirty = true;
                    FieldDateRangeItem drp = (FieldDateRangeItem)component;
                    drp.setDateRange(d1, d2);
                }
            });

            builder.setNegativeButton(R.string.alert_setdaterange_canel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.show();
        }
    }

    /**
     * Handles value changes reported by components. It marks the screen dirty, rebuilds the layer
     * URI's attributes from all components, and hands the URI to the map picker so that its
     * preview uses the new filters.
     */
    private void doUpdate() {
        if (inStartup) {
            return;
        }
        dirty = true;
        mapLayerURI.updateAttributes(components);
        if (mapPicker != null) {
            mapPicker.setMapLayerURI(mapLayerURI);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_LIST) {
            if (resultCode == RESULT_OK) {
                dirty = true;
                // On an OK result this reads extras from data without checking for null.
                Bundle bundle = data.getExtras();
                long long_id = bundle.getLong("identifier");
                boolean[] bselected = bundle.getBooleanArray("selected");
                HashSet<Integer> selected = new HashSet<>();
                // Turns the returned flags back into option indexes; for example, [false, true,
                // true] becomes {1, 2}.
                for (int i = 0; i < bselected.length; i++) {
                    if (bselected[i]) {
                        selected.add(i);
                    }
                }
                // Only the component whose field id equals the returned identifier is updated. The
                // cast depends on that id belonging to a dropdown.
                for (FieldComponent cp : components) {
                    if (cp.getField().getId() != long_id) {
                        continue;
                    }
                    FieldDropDown dd = (FieldDropDown)cp;
                    dd.setSelected(selected);
                    break;
                }
            }
        }
        else if (requestCode == Constants.REQUEST_MAPPOLYGON) {
            if (resultCode == RESULT_OK) {
                dirty = true;
                Bundle bundle = data.getExtras();
                String geoStr = bundle.getString("geometry");
                GeoJSON obj = null;
                // Geometry that is missing or cannot be parsed falls back to a point at the
                // model's destination, the same point that reset uses.
                if (geoStr != null) {
                    try {
                        obj = GeoJSON.parse((JSONObject) new JSONTokener(geoStr).nextValue());
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                if (obj == null) {
                    GSPosition dstpos = exploreMapModel.getDestinationPoint();
                    obj = new GSPoint(dstpos.getLatitude(), dstpos.getLongitude());
                }
                if (mapPicker != null) {
                    mapPicker.setLocation(obj);
                }
                mapGeometry = obj;
                updatedGeometry = true;
            }
        }
    }

    /**
     * Saves only when the fields were loaded and something changed; otherwise it simply goes back.
     */
    @Override
    public void onBackPressed() {
        if (components == null) {
            super.onBackPressed();
            return;
        }
        if (!dirty) {
            super.onBackPressed();
            return;
        }

        // Collects field id to value and skips null values; for example, field 12 holding "a"
        // becomes {"12":"a"}.
        JSONObject filterData = new JSONObject();
        for (FieldComponent cp : components) {
            String value = cp.getValue();
            if (value == null) {
                continue;
            }
            try {
                filterData.put(Integer.toString(cp.getField().getId()), value);
            } catch (JSONException e) {
                // Ignore
            }
        }

        // Values of fields not shown are added as well. During loading, each field went either to
        // a component or to hiddenData, never to both.
        for (Map.Entry<Integer, String> hdd : hiddenData.entrySet()) {
            String value = hdd.getValue();
            if (value == null) {
                continue;
            }
            try {
                filterData.put(Integer.toString(hdd.getKey()), value);
            } catch (JSONException e) {
                // Ignore
            }
        }

        JSONObject geoJSON = null;
        // Geometry is sent only when it changed on this screen; otherwise null is passed.
        if (updatedGeometry) {
            geoJSON = mapGeometry.getJSON();
        }

        // The model receives the complete set of values in a single call before the screen closes.
        exploreMapModel.updateDataContentLayer(layerIdent, filterData, geoJSON);

        super.onBackPressed();
    }

}
