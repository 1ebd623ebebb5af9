/*
 * Lists the forms of one work order and opens the form the user taps. The work order ID and person
 * name come from intent extras, the forms come from FormListCache, and one tappable row per form
 * is added to box. Tapping a row starts FormActivity with the work order, the form's ID and title,
 * and the name.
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
import com.gartavex.gartavex.data.forms.Form;
import com.gartavex.gartavex.data.forms.Forms;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.FormListCache;
import com.gartavex.gartavex.view.layouts.ShadowLinearLayout;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.util.ArrayList;

public class FormListActivity extends BaseNetworkActivity {

    private LabelView nameSubtitleView;
    private ShadowLinearLayout box;
    /**
     * Kept so a row's click can find its form by index.
     */
    private Forms forms;
    private int workOrderID;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formlist);

        nameSubtitleView = (LabelView) findViewById(R.id.nameSubtitle);
        box = (ShadowLinearLayout) findViewById(R.id.box);
        box.removeAllViews();

        Bundle extras = getIntent().getExtras();
        workOrderID = extras.getInt("workOrderID");
        name = extras.getString("name");
        nameSubtitleView.setText(name);

        // The forms arrive through the callback; a failure is passed to handleNetworkError.
        FormListCache.shared.forms(workOrderID, new Callback<Forms>() {
            @Override
            public void success(Forms forms) {
                loadForms(forms);
            }

            @Override
            public void failure(NetworkError error) {
                handleNetworkError(error);
            }
        });
    }

    private void loadForms(Forms f) {
        // With no forms the list stays empty.
        if (f == null) {
            return;
        }
        forms = f;

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Pixels per density-independent pixel: at 480 dpi this is 480 / 160 = 3.0, so each 60 dp
        // row is 180 px tall.
        float densityFactor = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        ArrayList<Form> list = forms.getForms();
        int num = list.size();
        for (int i = 0; i < num; i++) {
            SettingRowView row = (SettingRowView) inflater.inflate(R.layout.cell_layer, null);
            box.addView(row);

            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (densityFactor * 60f));
            row.setLayoutParams(rowLayoutParams);

            Form aForm = list.get(i);
            row.setLabelText(aForm.getTitle());
            row.setAccessory(SettingRowView.Accessory.ARROW);
            // Every row except the last draws a bottom margin, so separators appear only between
            // rows.
            if (i < num - 1) {
                row.setDrawBottomMargin(true);
            }

            // Copied into a final local so each listener keeps its own row's index.
            int index = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFormAtIndex(index);
                }
            });
        }
    }

    private void openFormAtIndex(int index) {
        // Rows were built in list order, so a row's index picks the same form here.
        Form aForm = forms.getForms().get(index);

        Bundle args = new Bundle();
        args.putInt("workOrderID", workOrderID);
        args.putInt("formID", aForm.getId());
        args.putString("formTitle", aForm.getTitle());
        args.putString("name", name);

        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }
}
