package com.gartavex.gartavex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.gartavex.gartavex.view.layouts.ShadowLinearLayout;
import com.gartavex.gartavex.view.text.ResizableTextView;
import com.gartavex.gartavex.view.widgets.CompressedHorizontalPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Colour and layout rules that the themed screens rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the rules need none of the app's start
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
public class ColorAndLayoutRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The theme's disabled colours are desaturated ones: a see-through colour stays see-through. */
    @Test
    public void desaturatingKeepsTransparency() {
        assertEquals(0x80, Color.alpha(ColorUtils.desaturateColor(0x80FF0000, 0.5f)));
    }

    /** An exactly sized shadow box stacks its children each at its own height, all inside it. */
    @Test
    public void shadowBoxOfExactHeightStacksItsChildren() {
        ShadowLinearLayout box = new ShadowLinearLayout(context);
        View first = new View(context);
        View second = new View(context);
        box.addView(first, new LayoutParams(LayoutParams.MATCH_PARENT, 50));
        box.addView(second, new LayoutParams(LayoutParams.MATCH_PARENT, 50));
        box.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        box.layout(0, 0, 300, 400);
        assertEquals(50, first.getHeight());
        assertTrue(second.getBottom() + " > 400", second.getBottom() <= 400);
    }

    /** A new label lays the text out again, so that its font size is found for the new text. */
    @Test
    public void resizableTextIsMeasuredAgainForANewLabel() {
        ResizableTextView text = new ResizableTextView(context);
        text.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        text.layout(0, 0, 200, 40);
        text.setLabel("A much longer label than the one measured, which has to shrink to fit the same box");
        assertTrue(text.isLayoutRequested());
    }

    /** Reloaded with more items, a picker already on screen shares its width among them. */
    @Test
    public void reloadedPickerSharesItsWidthAmongTheNewItems() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CompressedHorizontalPickerView picker = new CompressedHorizontalPickerView(activity);
        int[] count = {1};
        picker.setDelegate(new CompressedHorizontalPickerView.Delegate() {
            public String compressedHorizontalPickerViewText(CompressedHorizontalPickerView view, int index) { return "Item " + index; }
            public void compressedHorizontalPickerViewSelectedItem(CompressedHorizontalPickerView view, int selectedItem) { }
            public int compressedHorizontalPickerViewItemCount(CompressedHorizontalPickerView view) { return count[0]; }
        });
        picker.reloadData();
        activity.setContentView(picker);
        shadowOf(Looper.getMainLooper()).idle();
        count[0] = 2;
        picker.reloadData();
        shadowOf(Looper.getMainLooper()).idle();
        View first = ((ViewGroup) picker.getChildAt(0)).getChildAt(0);
        assertEquals((picker.getWidth() - 2 * first.getLeft()) / 2, first.getWidth());
    }
}
