/*
 * Dropdown-style button that shows the selected option's label in a rounded frame with a chevron,
 * and opens a popup menu of all options when clicked. The options and the selected index live in
 * keyValues and selectedKeyValue. setKeyValues and menu picks both go through setSelectedKeyValue,
 * which refreshes the label, redraws and calls onValueChanged. onDraw clips to the rounded frame,
 * fills it, draws the chevron only while enabled, ellipsizes the label into the space left of it,
 * and strokes the frame after the clip is removed.
 */
package com.gartavex.gartavex.view.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.content.res.ResourcesCompat;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFieldsOptions;
import com.gartavex.gartavex.themes.ApplicationScheme;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.Call;

public class RingDropButton extends View {
    /**************************************************************************************************/
    // Constructors
    public RingDropButton(Context context) {
        super(context);
        commonInit();
    }

    public RingDropButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public RingDropButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public RingDropButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    /**************************************************************************************************/
    private String label = "Label";

    private void commonInit() {
        // This view draws on a software layer, so the clipPath calls in onDraw run on a software
        // canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        density = (float) (getContext().getResources().getDisplayMetrics().densityDpi) / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        // One dp rounded down to whole pixels, but never below 1 px.
        onepix = (int)density;
        if (onepix < 1)
            onepix = 1;
        paint = new TextPaint();
        if (!isInEditMode()) {
            Typeface tf = ResourcesCompat.getFont(getContext(), R.font.avenirbook);
            paint.setTypeface(tf);
        }

        paint.setTextSize(14 * scaleDensity);

        // Every click tries to open the option menu; doPopupMenu returns early while keyValues is
        // null.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doPopupMenu();
            }
        });

    }

    @Override
    public void setEnabled(boolean enabled) {
        // Redraws because the enabled state changes the text color and shows or hides the chevron.
        super.setEnabled(enabled);
        invalidate();
    }

    private TextPaint paint;
    private float scaleDensity;
    private float density;
    private int onepix;

    @SuppressLint("DrawAllocation")
    @Override protected void onDraw(Canvas canvas) {
        int wid = getWidth();
        int hei = getHeight();

        Theme theme = ThemeStore.shared.getCurrentTheme();
        ApplicationScheme.ButtonColors buttonsColors = theme.color.buttonColors[Theme.BUTTON_PRIMARY];
        int bgColor = theme.color.background;
        int frameColor = buttonsColors.select;

        int labelColor = buttonsColors.select;
        int arrowColor = buttonsColors.select;
        int greyoutColor = buttonsColors.disabled;

        int textColor = labelColor;

        if (!isEnabled()) {
            textColor = greyoutColor;
        }

        // Create frame

        int OneDp = (int)density;

        canvas.save();

        Path path = new Path();

        int openPix = (int)(6*density);
        // The frame is inset 1 dp with 6 dp corners; the same path serves as the clip, the fill
        // and the stroked outline.
        path.addRoundRect(OneDp, OneDp, wid - OneDp, hei - OneDp, openPix, openPix, Path.Direction.CW);
        canvas.clipPath(path);

        // Prepare frame rect

        int margin_pix = (int)(10 * density);
        // Text area starting 10 dp from the left and ending 30 dp from the right; the chevron is
        // 14 dp wide and ends 10 dp from the right edge.
        Rect frame_rect = new Rect(margin_pix, 0, wid - margin_pix*3, hei);

        // Fill background

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bgColor);
        canvas.drawPath(path, paint);

        // Draw arrow

        if (isEnabled()) {
            // The chevron is a V 14 dp wide and 7 dp tall, centered vertically and stroked 2 dp
            // wide.
            int arrow_height = (int)(7 * density);
            int arrow_width = arrow_height * 2;
            int arrow_top_y = (getHeight() - arrow_height) / 2;
            int arrow_left_x = getWidth() - margin_pix - arrow_width;
            Path ap = new Path();
            ap.moveTo(arrow_left_x, arrow_top_y);
            ap.lineTo(arrow_left_x + arrow_height, arrow_top_y + arrow_height);
            ap.lineTo(arrow_left_x + arrow_height * 2, arrow_top_y);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(arrowColor);
            canvas.drawPath(ap, paint);
        }
        // Create label text

        Layout textLayout;
        int textWidth = frame_rect.right - frame_rect.left;

        // Single-line text gets a BoringLayout, other text a StaticLayout; both ellipsize at the
        // end to fit the text area width.
        BoringLayout.Metrics hintBoring= BoringLayout.isBoring(label, paint);
        if (hintBoring != null) {
            textLayout = new BoringLayout(label, paint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f, 0.0f, hintBoring, true,
                    TextUtils.TruncateAt.END, textWidth);
        } else {
            textLayout = new StaticLayout(label, 0, label.length(), paint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true,
                    TextUtils.TruncateAt.END, textWidth);
        }

        int text_height = (frame_rect.top + frame_rect.bottom - textLayout.getHeight()) / 2;
        // The layout width equals the area width, so this resolves to the area's left edge: with
        // width 200 and density 1, (10 + (170 - 160)) / 2 = 10. Vertically the text is centered in
        // the view height.
        int text_left = (frame_rect.left + (frame_rect.right  - textLayout.getWidth())) / 2;

        // Draw cell text

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isEnabled() ? textColor : greyoutColor);
        canvas.save();
        canvas.translate(text_left, text_height);
        textLayout.draw(canvas);
        canvas.restore();

        // Drops the clip before stroking, so the full stroke width along the frame path is
        // visible.
        canvas.restore();

        // Draw frame

        paint.setColor(frameColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f * density);
        canvas.drawPath(path, paint);
    }

    /**************************************************************************************************/
    // Selection

    private int selectedKeyValue;
    private MapDataLayerFieldsOptions[] keyValues;

    public int getSelectedKeyValue() {
        return selectedKeyValue;
    }

    public void setSelectedKeyValue(int selectedKeyValue) {
        this.selectedKeyValue = selectedKeyValue;
        // No options or an index out of range gives an empty label, and the callback still fires.
        if (keyValues == null || selectedKeyValue < 0 || selectedKeyValue >= keyValues.length)
            label = "";
        else
            label = keyValues[selectedKeyValue].getLabel();
        invalidate();
        if (onValueChanged != null)
            onValueChanged.invoke(this);
    }

    public Call<RingDropButton> getOnValueChanged() {
        return onValueChanged;
    }

    public void setOnValueChanged(Call<RingDropButton> onValueChanged) {
        this.onValueChanged = onValueChanged;
    }

    public MapDataLayerFieldsOptions[] getKeyValues() {
        return keyValues;
    }

    public void setKeyValues(MapDataLayerFieldsOptions[] keyValues) {
        this.keyValues = keyValues;
        // Reapplies the stored index to the new options, which updates the label and fires the
        // callback.
        setSelectedKeyValue(selectedKeyValue);
    }

    // Dialog mechanism

    private Call<RingDropButton> onValueChanged;

    private void doPopupMenu() {
        if (keyValues == null)
            return;
        PopupMenu popup = new PopupMenu(getContext(), this);
        Menu menu = popup.getMenu();
        menu.clear();
        // Menu item ids are 1-based positions, so the click handler subtracts 1 to get the array
        // index.
        int i = 0;
        for (MapDataLayerFieldsOptions o : keyValues) {
            i++;
            menu.add(0, i, 0, o.getLabel());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                setSelectedKeyValue(item.getItemId()-1);
                return false;
            }
        });
        popup.show(); //showing popup menu
    }
}
