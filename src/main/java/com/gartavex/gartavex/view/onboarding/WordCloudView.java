/*
 * Lays the words out in a grid where calcRect recomputes each cell from the view's current size,
 * and the same rectangles serve both drawing and hit-testing. onMeasure reserves enough height for
 * the number of rows the word count needs. Setters that change the row count request a new layout,
 * while those that only change appearance invalidate. Taps change the selected set in place and
 * pass that same set to the callback.
 */
package com.gartavex.gartavex.view.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.gartavex.gartavex.themes.ApplicationScheme;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Draws the words as a grid of rounded buttons, `buttonsPerRow` per row, and toggles the selection of a
 * button when a tap ends on it. Selection is held as word indices.
 */
public class WordCloudView extends View {
    /**
     * List order defines the indices stored in the selection set.
     */
    private List<String> words;
    /**
     * Held by reference, so the set given to setSelectedList is the one that later taps change.
     */
    private Set<Integer> selected;
    private int buttonsPerRow = 3;
    private float density;
    private float scaleDensity;
    private TextPaint paint;
    /**
     * Only the drawn text is converted; getWords and getSelectedWords still return the stored
     * strings.
     */
    private boolean desnakify = false;
    private Callback<Set<Integer>> callback;
    /**
     * This affects only later taps and leaves any existing multi-index selection as it is.
     */
    private boolean singleSelect;

    public WordCloudView(Context context) {
        super(context);
        commonInit();
    }

    public WordCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public WordCloudView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WordCloudView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        paint = new TextPaint();
        // Both branches start with the same six sample words and index 1 selected, until setWords
        // and setSelectedList replace them.
        if(isInEditMode()) {
            words = new ArrayList<>();
            words.add("Test 1");
            words.add("Test 2");
            words.add("Test 3");
            words.add("Test 4");
            words.add("Test 5");
            words.add("Test 6");
            selected = new HashSet<>();
            selected.add(1);
        } else {
            words = new ArrayList<>();
            words.add("Test 1");
            words.add("Test 2");
            words.add("Test 3");
            words.add("Test 4");
            words.add("Test 5");
            words.add("Test 6");
            selected = new HashSet<>();
            selected.add(1);
        }
    }

    /**
     * The row count, and so the height from onMeasure, depends on this value.
     */
    public void setButtonsPerRow(int buttonsPerRow) {
        this.buttonsPerRow = buttonsPerRow;
        requestLayout();
    }

    public void setDesnakify(boolean desnakify) {
        this.desnakify = desnakify;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pixelWidth = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int pixelHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if(widthMode == MeasureSpec.UNSPECIFIED)
            pixelWidth = (int)(320 * density);
        int buttons = words == null ? 0 : words.size();
        int rows = (buttons + buttonsPerRow - 1) / buttonsPerRow;
        // Each row is budgeted 44 dp plus an 8 dp gap, minus one gap overall. For example, six
        // words at three per row give 2 rows and 2 × 52 − 8 = 96 dp. With no words the row count
        // is 0 and the result would be −8 dp, hence the clamp to 0.
        int minHeight = Math.max(0, (int)((rows * (44 + 8) - 8) * density));
        // AT_MOST takes the smaller of the budget and the limit, UNSPECIFIED takes the budget, and
        // EXACTLY keeps the given size.
        if(heightMode == MeasureSpec.AT_MOST)
            pixelHeight = minHeight < pixelHeight ? minHeight : pixelHeight;
        else if(heightMode == MeasureSpec.UNSPECIFIED)
            pixelHeight = minHeight;
        setMeasuredDimension(pixelWidth, pixelHeight);
    }

    /**
     * Cells share the actual view size, not the budget from onMeasure. One gap is added to the
     * total and removed from each cell's right and bottom edge, so gaps fall only between cells
     * and the last column ends flush with the edge. For example, at density 1 with width 300 and
     * three per row, totalWidth is 308 and the columns span 0–94, 102–197 and 205–300.
     */
    private Rect calcRect(int buttonNumber) {
        int pixelSpaceX = (int)(8 * density);
        int pixelSpaceY = (int)(4 * density);
        // With no words the whole view is one rectangle, which also avoids dividing by a row count
        // of zero.
        if(words.isEmpty())
            return new Rect(0, 0, getWidth(), getHeight());
        int totalWidth = getWidth() + pixelSpaceX;
        int totalHeight = getHeight() + pixelSpaceY;
        int column = buttonNumber % buttonsPerRow;
        int row = buttonNumber / buttonsPerRow;
        int rows = (words.size() + buttonsPerRow - 1) / buttonsPerRow;
        int left = totalWidth * column / buttonsPerRow;
        int right = totalWidth * (column + 1) / buttonsPerRow - pixelSpaceX;
        int top = totalHeight * row / rows;
        int bottom = totalHeight * (row + 1) / rows - pixelSpaceY;
        return new Rect(left, top, right, bottom);
    }

    private void drawButton(Canvas canvas, ApplicationScheme.ButtonColors colors, Rect rect, String title, boolean status) {
        float borderRadius = 4 * density;
        Path path = new Path();
        path.addRoundRect(rect.left, rect.top, rect.right, rect.bottom, borderRadius, borderRadius, Path.Direction.CCW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(status ? colors.select : colors.normal);
        canvas.drawPath(path, paint);

        paint.setTypeface(ThemeStore.shared.getCurrentTheme().getFontTypeface());
        paint.setTextSize(12 * scaleDensity);
        paint.setColor(status ? colors.onSelect : colors.onNormal);
        paint.setStyle(Paint.Style.FILL);
        Layout layout;
        {
            BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(title, paint);
            if(boringMetrics != null) {
                layout = new BoringLayout(title, paint, rect.width(), Layout.Alignment.ALIGN_CENTER, 1, 0, boringMetrics, true, TextUtils.TruncateAt.END, rect.width());
            } else {
                layout = new StaticLayout(title, 0, title.length(), paint, rect.width(), Layout.Alignment.ALIGN_CENTER, 1, 0, true, TextUtils.TruncateAt.END, rect.width());
            }
        }
        // y centres the layout vertically. The layout is built with the rect's width, so x comes
        // out as rect.left, and ALIGN_CENTER does the horizontal centring.
        int y = (rect.bottom + rect.top - layout.getHeight()) / 2;
        int x = (rect.left + rect.right - layout.getWidth()) / 2;
        canvas.save();
        // Clipping to the rounded shape keeps ellipsized or tall text inside the button.
        canvas.clipPath(path);
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Theme currentTheme = ThemeStore.shared.getCurrentTheme();
        ApplicationScheme.ButtonColors colors = currentTheme.color.buttonColors[Theme.BUTTON_PRIMARY];
        if(words == null)
            return;
        // i follows list order, so it matches the indices stored in selected.
        int i = 0;
        for(String word : words) {
            Rect rect = calcRect(i);
            boolean selectStatus = selected != null && selected.contains(i);
            if(desnakify) {
                word = StringUtils.desnakifiy(word);
            }
            drawButton(canvas, colors, rect, word, selectStatus);
            i++;
        }
    }

    public List<String> getWords() {
        return words;
    }

    public void setWords(List<String> words) {
        this.words = words;
        invalidate();
        requestLayout();
    }

    public Set<Integer> getSelectedList() {
        return selected;
    }

    /**
     * Results follow word order, not the order in which indices were selected.
     */
    public ArrayList<String> getSelectedWords() {
        ArrayList<String> selectedWords = new ArrayList<>();
        Set<Integer> selectedList = getSelectedList();
        if(words != null) {
            int size = words.size();
            for (int i = 0; i < size; i++) {
                if (selectedList.contains(i)) {
                    selectedWords.add(words.get(i));
                }
            }
        }
        return selectedWords;
    }

    public void setSelectedList(Set<Integer> selected) {
        this.selected = selected;
        invalidate();
    }

    /**
     * Each given word selects only the first index holding equal text, and unknown words are
     * ignored. A null argument or a null word list yields an empty selection. A new set is built
     * and installed, so later taps change it rather than any earlier set.
     */
    public void setSelectedWords(Collection<String> selectedWords) {
        Set<Integer> selected = new HashSet<>();
        if(words != null && selectedWords != null) {
            int size = words.size();
            for (String selectedWord : selectedWords) {
                for (int i = 0; i < size; i++) {
                    if (words.get(i).contentEquals(selectedWord)) {
                        selected.add(i);
                        break;
                    }
                }
            }
        }
        setSelectedList(selected);
    }

    public Callback<Set<Integer>> getCallback() {
        return callback;
    }

    public void setCallback(Callback<Set<Integer>> callback) {
        this.callback = callback;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN keeps the rest of the gesture, including ACTION_UP, coming
        // to this view.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                int count = words.size();
                for(int i = 0; i < count; i++) {
                    Rect rect = calcRect(i);
                    // Rect.contains excludes the right and bottom edges, and the cells do not
                    // overlap, so a tap toggles at most one index.
                    if(rect.contains((int)event.getX(), (int)event.getY())) {
                        // Because the set is cleared first, tapping the already-selected word in
                        // single-select mode removes it and adds it back, so it stays selected.
                        if(singleSelect)
                            selected.clear();
                        if(selected.contains(i))
                            selected.remove(i);
                        else
                            selected.add(i);
                        invalidate();
                        // The callback gets the view's own set, not a copy, so later taps change
                        // what it holds.
                        if(callback != null)
                            callback.success(selected);
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
