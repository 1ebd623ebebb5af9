/*
 * Loads a vector drawable XML resource into one Path by appending the pathData of each path
 * element, then renders it in a single solid color. The path stays in viewport units. redrawCache
 * scales a copy to the current bounds and paints it into an ARGB bitmap, which draw then blits.
 * The bitmap is rebuilt when bounds are set and when the icon color changes, and draw builds it
 * lazily if none exists yet. Group and clip-path elements are skipped, so their transforms and
 * clipping have no effect.
 */
package com.gartavex.gartavex.view.drawable;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.graphics.PathParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeVectorDrawable extends Drawable {

    private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final String SHAPE_VECTOR = "vector";
    private static final String SHAPE_PATH = "path";
    private static final String SHAPE_CLIP_PATH = "clip-path";
    private static final String SHAPE_GROUP = "group";

    private Bitmap cached;
    private Paint paint;
    private Path path;

    private int color;
    private float viewportWidth;
    private float viewportHeight;
    private float width;
    private float height;

    /**
     * The defaults give a 1x1 viewport and size, and an opaque red color until setIconColor
     * supplies a real one.
     */
    private ThemeVectorDrawable() {
        color = 0xffff0000;

        path = new Path();
        paint = new Paint();

        viewportWidth = 1;
        viewportHeight = 1;

        width = 1;
        height = 1;
    }

    /**
     * Returns null when no parser is returned or when parsing throws, so callers must check the
     * result. Even-odd filling is set after all paths are merged, so overlapping subpaths cut
     * holes in each other.
     */
    public static ThemeVectorDrawable create(Resources resources, int resId) {
        XmlResourceParser parser = resources.getXml(resId);
        if (parser == null) {
            return null;
        }
        ThemeVectorDrawable drawable = new ThemeVectorDrawable();

            try {
                drawable.inflate(resources, parser);
                drawable.path.setFillType(Path.FillType.EVEN_ODD);
            } catch (Exception e) {
                return null;
            }

        return drawable;
    }

    /**
     * Walks the pull parser to the end of the document and acts only on start tags, reading each
     * element's attributes through a fresh wrapper.
     */
    private void inflate(Resources resources, XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                AttributeWrapper attributes = new AttributeWrapper(parser);

                if (name.contentEquals(SHAPE_VECTOR)) {
                    // Missing viewport and size attributes fall back to 1, which avoids a zero
                    // viewport in the scale division in redrawCache.
                    viewportWidth = attributes.getFloat("viewportWidth", 1);
                    viewportHeight = attributes.getFloat("viewportHeight", 1);

                    width = attributes.getDimension(resources, "width", 1);
                    height = attributes.getDimension(resources, "height", 1);

                    int count = parser.getAttributeCount();

                    for (int i = 0; i < count; ++i) {
                        Log.d("Test", "Item " + i + ": " + parser.getAttributeName(i) + " (" + parser.getAttributeNamespace(i) + ") = " + parser.getAttributeValue(i));
                    }
                } else if (name.contentEquals(SHAPE_PATH)) {
                    String pathData = attributes.getString("pathData", null);
                    Path pth = PathParser.createPathFromPathData(pathData);
                    if (pth != null) {
                        path.addPath(pth);
                    }
                } else if (name.contentEquals(SHAPE_GROUP)) {
                    // groups are not handled
                } else if (name.contentEquals(SHAPE_CLIP_PATH)) {
                    // clip paths are not handled
                }
            }
            eventType = parser.next();
        }

    }

    /**
     * The parsed dimension is truncated to whole pixels, so 23.7 becomes 23.
     */
    @Override
    public int getIntrinsicWidth() {
        return (int)width;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int)height;
    }

    @Override
    public void setBounds(Rect r) {
        setBounds(r.left, r.top, r.right, r.bottom);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        redrawCache();
    }

    public void setIconColor(int color) {
        if (this.color != color) {
            this.color = color;
            redrawCache();
        }
    }

    /**
     * Zero-sized bounds leave any previous bitmap in place. The scale maps viewport units to bound
     * pixels on each axis: a 24-unit viewport drawn into 48x36 bounds scales by 2 and 1.5. The
     * path is copied before it is transformed, so the stored path stays in viewport units for the
     * next rebuild.
     */
    private void redrawCache() {
        Rect bounds = getBounds();

        int width = bounds.width();
        int height = bounds.height();

        if (width == 0 || height == 0) {
            return;
        }

        Bitmap cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cache);
        canvas.drawColor(Color.TRANSPARENT);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        float scaleX = bounds.width() / viewportWidth;
        float scaleY = bounds.height() / viewportHeight;

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);

        Path duplicate = new Path(path);
        duplicate.transform(matrix);

        canvas.drawPath(duplicate, paint);

        this.cached = cache;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // Covers bounds that were empty when set. If the bounds are still empty, redrawCache
        // returns early and nothing is drawn.
        if (cached == null) {
            redrawCache();
        }

        if (cached != null) {
            // The bitmap already matches the bounds size, so it is placed at the bounds origin
            // without scaling.
            canvas.drawBitmap(cached, bounds.left, bounds.top, paint);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

}
