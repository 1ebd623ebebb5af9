/*
 * Lets the user choose one or more options from a list passed in the intent extras and returns the
 * choice to the caller. loadContents builds one row per option, and rows and options share
 * indexes, so setChecks marks each row from the selected set. In single-select mode a tap replaces
 * the choice and finishes at once; in multi-select mode taps toggle options until back is pressed.
 * A result is RESULT_OK with formIndex and the selected strings only after a tap; otherwise it is
 * RESULT_CANCELED.
 */
package com.gartavex.gartavex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.StringUtils;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.util.ArrayList;
import java.util.HashSet;

public class FormSelectorActivity extends BaseNetworkActivity {

    private LabelView titleView;
    private LabelView subtitleView;
    private ViewGroup box;
    private int formIndex;
    private String[] options;
    private HashSet<String> selected;
    /**
     * True lets several options be ticked; false makes a tap pick one option and close the screen.
     */
    private boolean multiSelect = false;
    private ArrayList<SettingRowView> rows;
    private String titleString;
    private String promptString;
    private boolean required;
    private int minSelect;
    private int maxSelect;
    /**
     * Set by any tap; decides whether finishing returns a result or cancels.
     */
    private boolean hasChanged;
    private boolean desnakeify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formlist);

        titleView = (LabelView) findViewById(R.id.textTitle);
        subtitleView = (LabelView) findViewById(R.id.nameSubtitle);
        box = (ViewGroup) findViewById(R.id.box);
        box.removeAllViews();

        Bundle extras = getIntent().getExtras();
        formIndex = extras.getInt("formIndex");
        options = extras.getStringArray("options");
        // The "selected" extra must be present; duplicate entries collapse into one in the set.
        String[] selectedArray = extras.getStringArray("selected");
        selected = new HashSet<>();
        for (String sel : selectedArray) {
            selected.add(sel);
        }
        multiSelect = extras.getBoolean("multiSelect");
        titleString = extras.getString("titleString");
        promptString = extras.getString("promptString");
        required = extras.getBoolean("required");
        minSelect = extras.getInt("minSelect");
        maxSelect = extras.getInt("maxSelect");
        // Defaults to false when the caller leaves it out.
        desnakeify = extras.getBoolean("desnakeify", false);
        titleView.setText(titleString);
        subtitleView.setText(promptString);

        loadContents();
    }

    private void loadContents() {
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        float densityFactor = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        rows = new ArrayList<>();

        int num = options.length;
        for (int i = 0; i < num; i++) {

            SettingRowView row = (SettingRowView) inflater.inflate(R.layout.cell_layer, null);
            box.addView(row);

            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (densityFactor * 60f));
            row.setLayoutParams(rowLayoutParams);

            String setting = options[i];
            // Only the shown label is converted; selected and the result keep the raw option
            // strings.
            if (desnakeify) {
                setting = StringUtils.desnakifiy(setting);
            }
            row.setLabelText(setting);
            row.setAccessory(SettingRowView.Accessory.NONE);
            if (i < num - 1) {
                row.setDrawBottomMargin(true);
            }

            int index = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickOption(index);
                }
            });
            rows.add(row);
        }
        setChecks();
    }

    private void setChecks() {
        int num = rows.size();
        for (int i = 0; i < num; i++) {
            SettingRowView row = rows.get(i);
            // rows.get(i) belongs to options[i] because rows are added in option order.
            String option = options[i];
            if (selected.contains(option)) {
                row.setAccessory(SettingRowView.Accessory.CHECK);
            } else {
                row.setAccessory(SettingRowView.Accessory.NONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before the activity finishes
        finishWithResults();
        super.onBackPressed();
    }

    private void finishWithResults() {
        Intent intent;
        // Nothing tapped, so the caller gets RESULT_CANCELED and no data.
        if (!hasChanged) {
            setResult(RESULT_CANCELED, null);
        } else {
            // The array follows HashSet iteration order, not the order of options.
            String[] selectedArray = selected.toArray(new String[selected.size()]);
            intent = new Intent();
            intent.putExtra("formIndex", formIndex);
            intent.putExtra("selected", selectedArray);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void clickOption(int indexOfOption) {
        // Set before any check, so even a tap refused by the maxSelect cap makes the result
        // RESULT_OK.
        hasChanged = true;
        if (multiSelect) {
            String option = options[indexOfOption];
            if (selected.contains(option)) {
                selected.remove(option);
            } else {
                // Removing is always allowed, but adding stops at the cap. Example: with maxSelect
                // 2 and two options ticked, tapping a third does nothing; with maxSelect 0 no
                // option can be added.
                if (selected.size() >= maxSelect) {
                    return;
                }
                selected.add(option);
            }
            setChecks();
        } else {
            // Single-select: the tapped option replaces any earlier choice and the screen closes
            // at once with RESULT_OK.
            selected.clear();
            selected.add(options[indexOfOption]);
            setChecks();
            finishWithResults();
        }
    }
}
