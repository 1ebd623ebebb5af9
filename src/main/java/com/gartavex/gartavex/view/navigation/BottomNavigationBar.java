/*
 * Draws a bottom navigation bar as one custom view. Items come from a NavigationMenu that is
 * filled by inflating a menu resource, and they are laid out in equal-width slots, each with a
 * themed icon, a one-line title and an optional count badge. When the menu holds more than five
 * items, the first four get slots and the fifth slot becomes a More item whose tap opens a
 * PopupMenu listing the rest. Touches resolve to a slot by x position only. The pressed item is
 * highlighted and, on release, becomes the selected item and is reported to the listener.
 * Selection, highlight and overflow state live in fields shared by the touch handler, the popup
 * and onDraw, which repaints everything from them on each invalidate.
 */
package com.gartavex.gartavex.view.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.view.drawable.ThemeVectorDrawable;

public class BottomNavigationBar extends View {
    /**
     * Sizes in dp, multiplied by density before use; ICON_SIZE is the square box that the longer
     * side of an icon is scaled to.
     */
    private static final int ICON_SIZE = 27;
    private static final int ICON_TOP_OFFSET = 8;
    private static final int TEXT_HEIGHT = 23;
    /**
     * Id given to the synthetic More item, distinct from the -1 used for no selection or
     * highlight.
     */
    private static final int MORE_ITEM_ID = -2;
    /**
     * Maximum number of slots; with more items, slot MAX_ICONS - 1 holds the More item, so only
     * MAX_ICONS - 1 menu items are shown directly.
     */
    private static final int MAX_ICONS = 5;
    private static final int HEIGHT = 60;
    private static final int BADGE_TOP_PAD = 2;

    private TextPaint paint;
    private NavigationMenu menu;
    private MenuInflater menuInflater;
    private OnNavigationItemSelectedListener listener;
    private float density;
    /**
     * Id of the item currently under the finger, drawn with a secondary background; set to -1
     * after release or cancel.
     */
    private int highlightId;
    /**
     * Item reported on ACTION_UP; written by touch events and also by setSelectedItemId.
     */
    private MenuItem hitItem;
    /**
     * -1 means nothing is selected.
     */
    private int selectedId;
    private NavigationMenuItem moreItem;
    /**
     * True when more than MAX_ICONS items exist; set in layoutAndInvalidate and onDraw, and read
     * by hit-testing and the touch handler.
     */
    private boolean overflowFlag;
    /**
     * Pixel text sizes for titles and badges, computed once through FontSizes from scaledDensity.
     */
    private float fontSize, badgeSize;

    public BottomNavigationBar(Context context) {
        super(context);
        internalInit(context, null);
    }

    public BottomNavigationBar(Context context, AttributeSet set) {
        super(context, set);
        internalInit(context, set);
    }

    public BottomNavigationBar(Context context, AttributeSet set, int style) {
        super(context, set, style);
        internalInit(context, set);
    }

    public BottomNavigationBar(Context context, AttributeSet set, int style, int styleRes) {
        super(context, set, style, styleRes);
        internalInit(context, set);
    }

    /**
     * Shared by all constructors and must run before any measure or draw, since the paint, density
     * and menu are created only here.
     */
    private void internalInit(Context context, AttributeSet attrs) {
        this.paint = new TextPaint();
        // densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT gives the dp-to-pixel factor, e.g. 480 dpi yields 3.0, so HEIGHT of 60
        // becomes 180 px.
        this.density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        float textDensity = getResources().getDisplayMetrics().scaledDensity;
        FontSizes fontSizes = new FontSizes(textDensity);
        this.fontSize = fontSizes.getFontSize(FontSizes.THEME_SIZE_X_SMALL);
        this.badgeSize = fontSizes.getFontSize(FontSizes.THEME_SIZE_XX_SMALL);
        this.menu = new NavigationMenu(context);
        this.selectedId = -1;
        this.menuInflater = new MenuInflater(context);
        if (attrs != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int n = attrs.getAttributeCount();
                for (int i = 0; i < n; i++) {
                    Log.d("TEST", attrs.getAttributeName(i) + ":" + attrs.getAttributeNamespace(i) + ":" + attrs.getAttributeValue(i));
                }
            }
            // Reads the app:menu attribute; -1 is returned when it is absent, so a layout without
            // it leaves the menu empty until inflateMenu is called.
            int resID = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "menu", -1);
            if (resID != -1) {
                inflateMenu(resID);
            }
        }
    }

    /**
     * MenuInflater appends to the existing menu, so calling this twice adds both sets of items;
     * overflow is then recomputed.
     */
    public void inflateMenu(int resId) {
        menuInflater.inflate(resId, menu);
        layoutAndInvalidate();
    }

    public Menu getMenu() {
        return menu;
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when the id is already selected, so no repaint or callback happens. With
     * signalOnSelected the listener runs only if one is set and the id exists in the menu, and the
     * lookup also replaces hitItem.
     */
    public void setSelectedItemId(int itemID, boolean signalOnSelected) {
        if (this.selectedId != itemID) {
            this.selectedId = itemID;
            invalidate();
            if (signalOnSelected) {
                hitItem = menu.findItem(selectedId);
                if ((listener != null) && (hitItem != null))
                    listener.onNavigationItemSelected(hitItem);
            }
        }
    }

    public void setSelectedItemId(int itemID) {
        setSelectedItemId(itemID, true);
    }

    public int getSelectedItemId() {
        return selectedId;
    }

    /**
     * Ids not in the menu are ignored; the More item is not in the menu, and its badge is derived
     * in drawMenu.
     */
    public void setBadgeCount(int itemID, int count) {
        NavigationMenuItem item = (NavigationMenuItem) menu.findItem(itemID);
        if (item != null) {
            item.setBadgeCount(count);
            invalidate();
        }
    }

    /**
     * Width is whatever the parent offers, or Integer.MAX_VALUE when unconstrained. Height
     * defaults to HEIGHT dp and takes the parent's size when that size is exact or is an AT_MOST
     * limit below the default. At density 3 the default is 180, so AT_MOST 150 gives 150 and
     * AT_MOST 300 gives 180.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthValue = MeasureSpec.getSize(widthSpec);
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightValue = MeasureSpec.getSize(heightSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int defaultHeight = (int) (HEIGHT * density);
        int height;

        int width;
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = Integer.MAX_VALUE;
        } else {
            width = widthValue;
        }

        if (heightMode == MeasureSpec.EXACTLY || ((heightMode == MeasureSpec.AT_MOST) && defaultHeight > heightValue)) {
            height = heightValue;
        } else {
            height = defaultHeight;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Checks at most MAX_ICONS slots in order and returns the first whose span contains x, so an x
     * on a shared edge goes to the left slot. With width 1000 and 7 items there are 5 slots of
     * 200; x 850 falls in slot 4, which returns moreItem. Returns null for an empty menu or an x
     * outside the view width.
     */
    private MenuItem findMenuAtXPos(int x) {
        int count = menu.size();
        if (count > MAX_ICONS)
            count = MAX_ICONS;

        for (int i = 0; i < count; ++i) {
            Rect r = calculateRect(i, count);

            if ((r.left <= x) && (x <= r.right)) {
                if ((i == MAX_ICONS - 1) && overflowFlag)
                    return moreItem;
                else
                    return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * The More item is created once, on the first overflow, and reused afterward.
     */
    private void layoutAndInvalidate() {
        if (menu.size() > MAX_ICONS) {
            overflowFlag = true;
            if (moreItem == null) {
                moreItem = new NavigationMenuItem(getContext(), 0, MORE_ITEM_ID, 0, "More");
                moreItem.setIcon(R.drawable.ic_icon_more);
            }
        } else {
            overflowFlag = false;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motion) {
        Point mouse = new Point((int) motion.getX(), (int) motion.getY());
        int action = motion.getAction();

        switch (action){
            case MotionEvent.ACTION_DOWN: {
                MenuItem item = findMenuAtXPos(mouse.x);
                if (item != null) {
                    hitItem = item;
                    highlightId = item.getItemId();
                    invalidate();
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                MenuItem item = findMenuAtXPos(mouse.x);
                // Repaints only when the finger moves into a different slot.
                if ((item != null) && (item.getItemId() != highlightId)) {
                    hitItem = item;
                    highlightId = item.getItemId();
                    invalidate();
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // Nothing is selected without a listener or without an item hit during the
                // gesture.
                if ((listener != null) && (hitItem != null)) {
                    // Tapping More only opens the popup; selectedId stays unchanged until a popup
                    // entry is chosen.
                    if (overflowFlag && (highlightId == MORE_ITEM_ID)) {
                        highlightId = -1;
                        invalidate();
                        popupMoreMenu();
                    } else {
                        // Selection is stored before the listener runs, so getSelectedItemId
                        // already returns the new id inside the callback.
                        selectedId = highlightId;
                        highlightId = -1;
                        invalidate();
                        listener.onNavigationItemSelected(hitItem);
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_CANCEL: {
                highlightId = -1;
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Lists each item from index MAX_ICONS - 1 onward, which are the items not drawn in the bar,
     * and anchors the popup at the view's end edge. Popup entries reuse the original ids, so
     * choosing one sets selectedId to a real menu id; the listener receives the popup's MenuItem,
     * not the NavigationMenuItem.
     */
    private void popupMoreMenu() {
        PopupMenu pMenu = new PopupMenu(getContext(), this, Gravity.END);
        final int N = menu.size();

        for (int i = MAX_ICONS - 1; i < N; ++i) {
            NavigationMenuItem item = (NavigationMenuItem) menu.getItem(i);
            int badge = item.getBadgeCount();
            String title = item.getTitle().toString();
            // A nonzero badge is appended to the title, so Inbox with a count of 3 becomes Inbox
            // (3).
            if (badge != 0)
                title += " (" + badge + ")";

            pMenu.getMenu().add(Menu.NONE, item.getItemId(), Menu.NONE, title);
        }

        pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                selectedId = item.getItemId();
                invalidate();
                if (listener != null) {
                    listener.onNavigationItemSelected(item);
                }
                return true;
            }
        });
        pMenu.show();
    }

    /**
     * Multiplies before dividing so the slots tile the full width with no gaps. With width 1080,
     * count 4 and index 1, left is 270 and right is 540, and the next slot starts at 540.
     */
    private Rect calculateRect(int index, int count) {
        int width = getWidth();
        int height = getHeight();
        int left = (width * index) / count;
        int right = (width * (index + 1)) / count;
        return new Rect(left, 0, right, height);
    }

    private void drawMenu(Canvas canvas, int index) {
        drawMenu(canvas, index, (NavigationMenuItem) menu.getItem(index));
    }

    /**
     * Draws one slot in this order: highlight, title, icon, badge. The index picks the slot and
     * the item supplies the content, which lets the More item occupy slot MAX_ICONS - 1.
     */
    private void drawMenu(Canvas canvas, int index, NavigationMenuItem item) {
        final Theme theme = ThemeStore.shared.getCurrentTheme();
        int count = menu.size();
        Rect r = calculateRect(index, count > MAX_ICONS ? MAX_ICONS : count);
        if (item.getItemId() == highlightId) {
            this.paint.setColor(theme.color.backgroundSecondary);
            canvas.drawRect(r, paint);
        }

        boolean selectFlag = item.getItemId() == selectedId;
        CharSequence str = item.getTitle();
        int width = r.width();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(selectFlag ? theme.color.primary : theme.color.navigationPrimaryDeslect);
        // Text size and typeface are set for each item because the badge step below leaves the
        // paint at badge size and bold.
        this.paint.setTextSize(fontSize);
        this.paint.setTypeface(theme.getFontTypeface());
        // Lays the title out at slot width, centred and cut to one line with a trailing ellipsis.
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(str, 0, str.length(), this.paint, width);

        builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
        builder.setIncludePad(false);
        builder.setMaxLines(1);
        builder.setEllipsize(TextUtils.TruncateAt.END);
        StaticLayout text = builder.build();

        // The text box starts TEXT_HEIGHT dp above the slot bottom.
        int textTop = r.bottom - ((int) (TEXT_HEIGHT * density));
        canvas.save();
        canvas.translate(r.left, textTop);
        text.draw(canvas);
        canvas.restore();

        // Icons must be ThemeVectorDrawable instances, or this cast throws ClassCastException.
        ThemeVectorDrawable drawable = (ThemeVectorDrawable) item.getIcon();
        if (drawable != null) {
            int border = (int) (ICON_SIZE * density);
            int iw = drawable.getIntrinsicWidth();
            int ih = drawable.getIntrinsicHeight();
            int bdx, bdy;

            // Scales the longer side to ICON_SIZE dp and keeps the aspect ratio. At density 2 the
            // border is 54, so a 24x12 icon gets bdx 54 and bdy 27, and ibTop is 16 + 13 = 29,
            // centring it vertically in the icon box.
            if (iw > ih) {
                bdx = border;
                bdy = (int) (ih * ((float) bdx / iw));
            } else {
                bdy = border;
                bdx = (int) (iw * ((float) bdy / ih));
            }

            int ibTop = (int) (ICON_TOP_OFFSET * density) + (border - bdy) / 2;
            int ibBottom = ibTop + bdy;
            int ibLeft = (r.left + r.right - bdx) / 2;
            int ibRight = ibLeft + bdx;

            drawable.setIconColor(selectFlag ? theme.color.primary : theme.color.navigationPrimaryDeslect);
            drawable.setBounds(ibLeft, ibTop, ibRight, ibBottom);
            drawable.draw(canvas);
        }

        int badge;
        // The More item shows the sum of the badges of the items it hides.
        if (item.getItemId() == MORE_ITEM_ID) {
            int n = menu.size();
            badge = 0;
            for (int i = MAX_ICONS - 1; i < n; ++i)
                badge += ((NavigationMenuItem) menu.getItem(i)).getBadgeCount();
        } else {
            badge = item.getBadgeCount();
        }

        if (badge != 0) {
            String bdText = Integer.toString(badge);
            int border = (int) (ICON_SIZE * density);
            // Puts the badge's right edge 20 dp right of the icon's right edge, clamped to the
            // slot's right edge.
            int bdx = (r.left + r.right + border) / 2;
            bdx += (int) (20 * density);

            if (bdx > r.right)
                bdx = r.right;

            this.paint.setTextSize(badgeSize);
            this.paint.setTypeface(theme.getBoldFontTypeface());
            int bdWidth = (int) this.paint.measureText(bdText);
            int cy = (int) ((-this.paint.ascent()) + (this.paint.descent()));
            int cx;
            // Badge width is at least the text height, so short counts give a round badge.
            cx = (bdWidth < cy) ? cy : bdWidth;
            int pad = (int) (BADGE_TOP_PAD * density);
            int radius = cy / 2 + pad;
            bdx -= radius;
            int ty = (int) (r.top + (BADGE_TOP_PAD * density));

            // horizontal offset that centres the text inside the badge
            int ptx = ((radius + cx - bdWidth) / 2);
            this.paint.setColor(theme.color.countBadgeColor);
            this.paint.setStyle(Paint.Style.FILL);
            // The pill spans from bdx - cx to bdx + radius and is cy plus two pads tall, with
            // fully rounded ends.
            canvas.drawRoundRect(bdx - cx, ty, bdx + radius, ty + cy + pad + pad, radius, radius, this.paint);
            this.paint.setColor(theme.color.countBadgeTextColor);
            canvas.drawText(bdText, (bdx - cx) + ptx, ty + pad - this.paint.ascent(), this.paint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        final Theme theme = ThemeStore.shared.getCurrentTheme();
        canvas.drawColor(theme.color.backgroundNavigation);
        final int N = menu.size();

        // Overflow also needs moreItem to exist, because only layoutAndInvalidate creates it.
        overflowFlag = (N > MAX_ICONS) && (moreItem != null);
        if (overflowFlag) {
            for (int i = 0; i < MAX_ICONS - 1; ++i)
                drawMenu(canvas, i);

            drawMenu(canvas, MAX_ICONS - 1, moreItem);
        } else {
            for (int i = 0; i < N; ++i)
                drawMenu(canvas, i);
        }

        paint.setColor(theme.color.navigationPrimaryDeslect);
        // The top border is half a dp and at least 1 px: density 3 gives 1 and density 4 gives 2.
        int borderHeight = (int) (density / 2);
        if (borderHeight < 1)
            borderHeight = 1;

        canvas.drawRect(0, 0, getWidth(), borderHeight, paint);
    }

    /**
     * This view ignores the returned value.
     */
    public interface OnNavigationItemSelectedListener {
         boolean onNavigationItemSelected(MenuItem item);
    }
}
