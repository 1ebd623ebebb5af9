/*
 * Renders map marker bitmaps: a teardrop-shaped outline filled with a chosen color, holding
 * centered text, a drawable resource or a recolored SVG icon, plus up to two heart badges in the
 * top-right corner. The public create methods size a bitmap from a 44-unit pin scaled by the
 * display's scaled density, draw the outline through drawPinBackground, add the content, and wrap
 * the bitmap as a map BitmapDescriptor. Density is read once, from the first context passed in,
 * and then reused. The single shared instance reuses one Paint, one TextPaint, a cached text
 * layout and static paths on every call, and each call rewrites them before it draws.
 */
package com.gartavex.gartavex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import androidx.core.content.res.ResourcesCompat;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.network.SVGImageCache;

public class PinFactory {
    private Paint paint = new Paint();
    private TextPaint textPaint = new TextPaint();
    /**
     * Pin edge in density-independent units, multiplied by density to get pixels: 44 at density
     * 2.0 gives 88 px.
     */
    private static final int pinSize = 44;
    /**
     * Text size in the same units, scaled with the pin's height in drawPin.
     */
    private static final int fontSize = 13;
    private RectF textRect = new RectF();
    private float density;
    private float scaleDensity;
    private boolean hasDensity = false;
    private PaintCodeStaticLayout paintCodeStaticLayout = new PaintCodeStaticLayout();
    public static final PinFactory shared = new PinFactory();

    private PinFactory() {
    }

    /**
     * Reads the display metrics only on the first call. Later calls ignore the context, so density
     * stays fixed for the life of the shared instance even if the configuration changes.
     */
    private void loadDensity(Context context) {
        if (hasDensity) return;
        hasDensity = true;
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Uses scaledDensity, which includes the user's font scale, for both pin geometry and text
        // size, so density and scaleDensity always hold the same value.
        density = metrics.scaledDensity;
        scaleDensity = density;
    }

    /**
     * Draws the outline into bounds, then draws the text centered horizontally and vertically
     * inside it, with the font scaled to the height of the bounds.
     */
    public void drawPin(Canvas canvas, Context context, RectF bounds, String text, int fillColor) {
        loadDensity(context);
        drawPinBackground(canvas, bounds, fillColor);
        // Ratio of these bounds to a standard pin. A pin 88 px high at density 2.0 gives (88 / 2)
        // / 44 = 1, so fontScaled = 13 * 2 * 1 = 26 px; a pin twice as tall doubles the text.
        float scale = (bounds.height() / density) / PinFactory.pinSize;
        float fontScaled = PinFactory.fontSize * scaleDensity * scale;
        // The text area is the full bounds less 3 px at the bottom, which moves the vertical
        // center up 1.5 px, away from the tip.
        textRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom - 3f);

        // draw number
        textPaint.reset();
        // The shared TextPaint has just been reset, so antialiasing, white color and the scaled
        // size are all set again here.
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(fontScaled);
        // If the bundled font can't be loaded, any Throwable is swallowed and the text uses the
        // default typeface left by reset.
        try {
            Typeface typeface = ResourcesCompat.getFont(context, R.font.avenirbook);
            textPaint.setTypeface(typeface);
        } catch (Throwable ignored) {}

        // Layout width is the text rect width truncated to int. The helper returns its previous
        // layout when width, alignment, text and paint all match.
        StaticLayout layout = paintCodeStaticLayout.get((int) textRect.width(), Layout.Alignment.ALIGN_CENTER, text, textPaint);
        canvas.save();
        // The clip cuts text that overflows the text rect; save and restore undo the clip and the
        // translate before any later drawing.
        canvas.clipRect(textRect);
        // Moves the origin so the layout's top sits half the spare height down: a 30 px layout in
        // an 85 px rect starts 27.5 px below the top.
        canvas.translate(textRect.left, textRect.top + (textRect.height() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Scratch geometry shared by every call to drawPinBackground. Each call resets it before use,
     * so nothing carries over from one pin to the next.
     */
    private static RectF relocityredmarker = new RectF();
    private static RectF markershadowRect = new RectF();
    private static Path markershadowPath = new Path();
    private static RectF markerRect = new RectF();
    private static Path markerPath = new Path();

    /**
     * Traces a teardrop outline scaled to bounds. It starts at the top center, widens to the full
     * width at about 45% of the height, and narrows to a tip at the bottom near the horizontal
     * middle. The outline is stroked in gray first and then filled with fillColor.
     */
    private void drawPinBackground(Canvas canvas, RectF bounds, int fillColor) {
        ///// Color Declarations
        int relocityobjectcopyShadowBlur = Color.argb(255, 155, 155, 155);

        ////// Variable Declarations
        float relocityobjectcopyLeftRight = bounds.width() * 0.07182f;
        // Insets keep the outline inside bounds. For an 88 px square this is 0.07182 * 88 ≈ 6.3 px
        // on each side and 0.02432 * 88 ≈ 2.1 px at top and bottom.
        float relocityobjectcopyTopBottom = bounds.height() * 0.02432f;

        ////// Rectangle Drawing
        relocityredmarker.set(bounds.left + relocityobjectcopyLeftRight, bounds.top + relocityobjectcopyTopBottom, bounds.right - relocityobjectcopyLeftRight, bounds.bottom - relocityobjectcopyTopBottom);
        markershadowRect.set(relocityredmarker.left, relocityredmarker.top, relocityredmarker.left + ((float) java.lang.Math.floor(relocityredmarker.width() + 0.09f) + 0.41f), relocityredmarker.top + ((float) java.lang.Math.floor(relocityredmarker.height() + 0.22f) + 0.28f));
        markershadowPath.reset();
        // Every point is a fraction of the inset rect's width and height, so the shape scales to
        // any bounds, including non-square ones.
        markershadowPath.moveTo(relocityredmarker.left + 0.50000f * relocityredmarker.width(), relocityredmarker.top + 0.00000f * relocityredmarker.height());
        markershadowPath.cubicTo(relocityredmarker.left + 0.77614f * relocityredmarker.width(), relocityredmarker.top + 0.00000f * relocityredmarker.height(), relocityredmarker.left + 1.00000f * relocityredmarker.width(), relocityredmarker.top + 0.20156f * relocityredmarker.height(), relocityredmarker.left + 1.00000f * relocityredmarker.width(), relocityredmarker.top + 0.45019f * relocityredmarker.height());
        markershadowPath.cubicTo(relocityredmarker.left + 1.00000f * relocityredmarker.width(), relocityredmarker.top + 0.67896f * relocityredmarker.height(), relocityredmarker.left + 0.81049f * relocityredmarker.width(), relocityredmarker.top + 0.86787f * relocityredmarker.height(), relocityredmarker.left + 0.56510f * relocityredmarker.width(), relocityredmarker.top + 0.89660f * relocityredmarker.height());
        markershadowPath.cubicTo(relocityredmarker.left + 0.52785f * relocityredmarker.width(), relocityredmarker.top + 0.96553f * relocityredmarker.height(), relocityredmarker.left + 0.50295f * relocityredmarker.width(), relocityredmarker.top + 1.00000f * relocityredmarker.height(), relocityredmarker.left + 0.49040f * relocityredmarker.width(), relocityredmarker.top + 1.00000f * relocityredmarker.height());
        markershadowPath.cubicTo(relocityredmarker.left + 0.47767f * relocityredmarker.width(), relocityredmarker.top + 1.00000f * relocityredmarker.height(), relocityredmarker.left + 0.45226f * relocityredmarker.width(), relocityredmarker.top + 0.96459f * relocityredmarker.height(), relocityredmarker.left + 0.41416f * relocityredmarker.width(), relocityredmarker.top + 0.89376f * relocityredmarker.height());
        markershadowPath.cubicTo(relocityredmarker.left + 0.17892f * relocityredmarker.width(), relocityredmarker.top + 0.85712f * relocityredmarker.height(), relocityredmarker.left + 0.00000f * relocityredmarker.width(), relocityredmarker.top + 0.67247f * relocityredmarker.height(), relocityredmarker.left + 0.00000f * relocityredmarker.width(), relocityredmarker.top + 0.45019f * relocityredmarker.height());
        markershadowPath.cubicTo(relocityredmarker.left + 0.00000f * relocityredmarker.width(), relocityredmarker.top + 0.20156f * relocityredmarker.height(), relocityredmarker.left + 0.22386f * relocityredmarker.width(), relocityredmarker.top + 0.00000f * relocityredmarker.height(), relocityredmarker.left + 0.50000f * relocityredmarker.width(), relocityredmarker.top + 0.00000f * relocityredmarker.height());
        markershadowPath.close();

        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The 0.7 px stroke is centered on the path. The fill drawn afterwards covers its inner
        // half, which leaves a thin gray rim outside the colored shape.
        paint.setStrokeWidth(0.7f);
        canvas.save();

        ////// Color Inner Shadow Drawing
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(relocityobjectcopyShadowBlur);
        canvas.drawPath(markershadowPath, paint);
        canvas.restore();

        ////// Color Drawing
        markerRect.set(relocityredmarker.left, relocityredmarker.top, relocityredmarker.left + ((float) java.lang.Math.floor(relocityredmarker.width() + 0.09f) + 0.41f), relocityredmarker.top + ((float) java.lang.Math.floor(relocityredmarker.height() + 0.22f) + 0.28f));
        markerPath.reset();
        // Same outline as the shadow path, rebuilt in its own path so it can take the even-odd
        // fill type.
        markerPath.moveTo(relocityredmarker.left + 0.50000f * relocityredmarker.width(), relocityredmarker.top + 0.00000f * relocityredmarker.height());
        markerPath.cubicTo(relocityredmarker.left + 0.77614f * relocityredmarker.width(), relocityredmarker.top + 0.00000f * relocityredmarker.height(), relocityredmarker.left + 1.00000f * relocityredmarker.width(), relocityredmarker.top + 0.20156f * relocityredmarker.height(), relocityredmarker.left + 1.00000f * relocityredmarker.width(), relocityredmarker.top + 0.45019f * relocityredmarker.height());
        markerPath.cubicTo(relocityredmarker.left + 1.00000f * relocityredmarker.width(), relocityredmarker.top + 0.67896f * relocityredmarker.height(), relocityredmarker.left + 0.81049f * relocityredmarker.width(), relocityredmarker.top + 0.86787f * relocityredmarker.height(), relocityredmarker.left + 0.56510f * relocityredmarker.width(), relocityredmarker.top + 0.89660f * relocityredmarker.height());
        markerPath.cubicTo(relocityredmarker.left + 0.52785f * relocityredmarker.width(), relocityredmarker.top + 0.96553f * relocityredmarker.height(), relocityredmarker.left + 0.50295f * relocityredmarker.width(), relocityredmarker.top + 1.00000f * relocityredmarker.height(), relocityredmarker.left + 0.49040f * relocityredmarker.width(), relocityredmarker.top + 1.00000f * relocityredmarker.height());
        markerPath.cubicTo(relocityredmarker.left + 0.47767f * relocityredmarker.width(), relocityredmarker.top + 1.00000f * relocityredmarker.height(), relocityredmarker.left + 0.45226f * relocityredmarker.width(), relocityredmarker.top + 0.96459f * relocityredmarker.height(), relocityredmarker.left + 0.41416f * relocityredmarker.width(), relocityredmarker.top + 0.89376f * relocityredmarker.height());
        markerPath.cubicTo(relocityredmarker.left + 0.17892f * relocityredmarker.width(), relocityredmarker.top + 0.85712f * relocityredmarker.height(), relocityredmarker.left + 0.00000f * relocityredmarker.width(), relocityredmarker.top + 0.67247f * relocityredmarker.height(), relocityredmarker.left + 0.00000f * relocityredmarker.width(), relocityredmarker.top + 0.45019f * relocityredmarker.height());
        markerPath.cubicTo(relocityredmarker.left + 0.00000f * relocityredmarker.width(), relocityredmarker.top + 0.20156f * relocityredmarker.height(), relocityredmarker.left + 0.22386f * relocityredmarker.width(), relocityredmarker.top + 0.00000f * relocityredmarker.height(), relocityredmarker.left + 0.50000f * relocityredmarker.width(), relocityredmarker.top + 0.00000f * relocityredmarker.height());
        markerPath.close();

        ////// Color Fill Drawing
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        markerPath.setFillType(Path.FillType.EVEN_ODD);
        paint.setStyle(Paint.Style.FILL);
        // fillColor is used as given, alpha included; a translucent fill lets the inner half of
        // the gray stroke show through.
        paint.setColor(fillColor);
        canvas.drawPath(markerPath, paint);
    }

    /**
     * Shortcut for a text pin with no heart badges.
     */
    public BitmapDescriptor createPin(String text, int fillColor) {
        return createPin(text, fillColor, false, false);
    }

    public BitmapDescriptor createPin(String text, int fillColor, boolean isFavorite, boolean isRecommended) {
        Context context = MainApplication.getContext();
        loadDensity(context);

        // The bitmap is larger than the pin so the hearts fit above and beside it. At density 2.0
        // the pin is 88 px and the bitmap 132 x 110, and the pin fills (22, 22) to (110, 110):
        // centered horizontally and flush with the bottom edge.
        int pinPixelSize = (int) (PinFactory.pinSize * density);
        int w = (int) (pinPixelSize * 1.5);
        int h = (int) (pinPixelSize * 1.25);
        int l = (w - pinPixelSize) / 2;
        int t = h - pinPixelSize;
        int r = l + pinPixelSize;
        int b = t + pinPixelSize;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);

        drawPin(canvas, context, new RectF(l, t, r, b), text, fillColor);

        // Hearts are half the pin size (44 px at density 2.0) and are drawn after the pin, so they
        // sit on top of it.
        drawHearts(canvas, w, h, pinPixelSize / 2, isFavorite, isRecommended);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Draws a text pin into a canvas the caller supplies, at the given pixel bounds, taking the
     * context from the application.
     */
    public void drawPin(Canvas canvas, int l, int t, int r, int b, String text, int fillColor) {
        Context context = MainApplication.getContext();
        loadDensity(context);

        Bitmap bitmap = Bitmap.createBitmap(r, b, Bitmap.Config.ARGB_8888);
        canvas.drawColor(Color.TRANSPARENT);

        drawPin(canvas, context, new RectF(l, t, r, b), text, fillColor);
    }

    /**
     * Square bitmap holding only the colored outline, with no text or icon. loadSVGPin delivers it
     * while the icon is not yet cached.
     */
    private Bitmap createBlankBitmap(int fillColor) {
        Context context = MainApplication.getContext();
        loadDensity(context);

        int w = (int) (PinFactory.pinSize * density);
        int h = (int) (PinFactory.pinSize * density);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        drawPinBackground(canvas, new RectF(0, 0, w, h), fillColor);
        return bitmap;
    }

    /**
     * Shortcut for a resource pin with no heart badges.
     */
    public BitmapDescriptor createResourcePin(int id) {
        return createResourcePin(id, false, false);
    }

    /**
     * Returns at once unless at least one flag is set. Here pinPixelSize is the heart size, which
     * both callers pass as half the pin. With both flags, the recommended heart is drawn first, up
     * and to the left, and the favorite heart is shifted half a heart down and right. With one
     * flag, that heart alone sits midway between those two spots.
     */
    private void drawHearts(Canvas canvas, int w, int h, int pinPixelSize, boolean isFavorite, boolean isRecommended) {
        if (!isFavorite && !isRecommended) {
            return;
        }

        // Example at density 2.0, heart size 44, bitmap width 132: x = 132 - 44 - 2 = 86, y = 2,
        // delta = 22. With both flags the hearts land at (64, 2) and (86, 24); with one flag the
        // heart lands at (75, 13).
        int x = w - pinPixelSize - (int) density;
        int y = (int) density;
        int delta = (pinPixelSize / 2);

        int heartX;
        int heartY;
        if (isFavorite && isRecommended) {
            heartX = x - delta;
            heartY = y;
        } else {
            heartX = x - (delta / 2);
            heartY = y + (delta / 2);
        }

        // The same path object is drawn for both hearts; only the canvas translation differs.
        Path heart = Heart.generateHeart(pinPixelSize);
        if (isRecommended) {
            // Fill first, then stroke over the edge of the fill with the same path. The outline is
            // one density unit wide, which is 2 px at density 2.0.
            paint.setAntiAlias(true);
            canvas.save();
            canvas.translate(heartX, heartY);
            int fillColor = C.color(MainApplication.getContext(), R.color.button_recommended_heart);
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(heart, paint);
            int strokeColor = C.color(MainApplication.getContext(), R.color.button_heart_outline);
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            canvas.drawPath(heart, paint);
            canvas.restore();

            // Moves the second heart half a heart down and to the right of the first.
            heartX += delta;
            heartY += delta;
        }

        if (isFavorite) {
            paint.setAntiAlias(true);
            canvas.save();
            canvas.translate(heartX, heartY);
            int fillColor = C.color(MainApplication.getContext(), R.color.button_favorite_heart);
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(heart, paint);
            int strokeColor = C.color(MainApplication.getContext(), R.color.button_heart_outline);
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            canvas.drawPath(heart, paint);
            canvas.restore();
        }
    }

    /**
     * Same bitmap layout as createPin, but the pin body is a drawable resource instead of the
     * drawn outline and text.
     */
    public BitmapDescriptor createResourcePin(int id, boolean isFavorite, boolean isRecommended) {
        Context context = MainApplication.getContext();
        loadDensity(context);

        int pinPixelSize = (int) (PinFactory.pinSize * density);
        int w = (int) (pinPixelSize * 1.5);
        int h = (int) (pinPixelSize * 1.25);
        int l = (w - pinPixelSize) / 2;
        int t = h - pinPixelSize;
        int r = l + pinPixelSize;
        int b = t + pinPixelSize;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);

        Drawable drawable = MainApplication.getContext().getDrawable(id);
        // The drawable fills the same square that the text pin uses, from (l, t) to (r, b).
        drawable.setBounds(l, t, r, b);
        drawable.draw(canvas);

        drawHearts(canvas, w, h, pinPixelSize / 2, isFavorite, isRecommended);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Draws the colored outline at full pin size, then the SVG icon in the middle half, recolored
     * to fgColor through CSS.
     */
    private Bitmap createSVGBitmap(SVG svg, int bgColor, int fgColor) {
        Context context = MainApplication.getContext();
        // Drops alpha and left-pads to six hex digits. fgColor 0xFF00FF00 masks to 0x00FF00,
        // toHexString gives "ff00", and two zeros from the padding make "00ff00".
        String hex = Integer.toHexString(fgColor & 0xFFFFFF);
        if (hex.length() < 6) {
            hex = "000000".substring(hex.length()) + hex;
        }
        // Overrides fill on every path and on the two classes. The secondary class is drawn at 40%
        // opacity, so two-tone icons keep two tones in a single color.
        String cssColor = "path { fill: #" + hex + " } " +
                ".fa-primary { fill: #" + hex + " } " +
                ".fa-secondary { fill: #" + hex + "; opacity:.4 }";

        loadDensity(context);

        int w = (int) (PinFactory.pinSize * density);
        int h = (int) (PinFactory.pinSize * density);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        drawPinBackground(canvas, new RectF(0, 0, w, h), bgColor);

        // The icon box runs from 25% to 75% of each side, which is 22 to 66 px on an 88 px pin.
        int l = (w * 5) / 20;
        int t = (h * 5) / 20;
        int r = (w * 15) / 20;
        int b = (h * 15) / 20;

        // A null SVG leaves only the background pin.
        if (svg != null) {
            RectF rect = new RectF(l, t, r, b);
            // LETTERBOX keeps the icon's aspect ratio and centers it inside the box.
            RenderOptions options = new RenderOptions().preserveAspectRatio(PreserveAspectRatio.LETTERBOX).css(cssColor);
            canvas.drawPicture(svg.renderToPicture((int) rect.width(), (int) rect.height(), options), rect);
        }

        return bitmap;
    }

    /**
     * Callback that receives a finished pin. loadSVGPin may call it more than once for one
     * request.
     */
    public interface Deferred {
        void load(BitmapDescriptor bitmapDescriptor);
    }

    // delivers a blank pin first when the icon is not cached yet, then the icon pin once it arrives
    public void loadSVGPin(String iconURL, int bgColor, int fgColor, Deferred deferred) {
        SVG svg = SVGImageCache.shared.requestCached(iconURL);
        if (svg != null) {
            // already cached
            BitmapDescriptor pin = BitmapDescriptorFactory.fromBitmap(createSVGBitmap(svg, bgColor, fgColor));
            // Cached icon: one callback, made before this method returns, with the final pin.
            deferred.load(pin);
        } else {
            // The blank pin goes out at once so a marker can show before the icon arrives.
            BitmapDescriptor pin = BitmapDescriptorFactory.fromBitmap(createBlankBitmap(bgColor));
            deferred.load(pin);
            SVGImageCache.shared.request(iconURL, deferred, (url, image) -> {
                // Skips completions for other URLs; contentEquals compares characters, not
                // identity.
                if (url.contentEquals(iconURL)) {
                    BitmapDescriptor pinCompletion = BitmapDescriptorFactory.fromBitmap(createSVGBitmap(image, bgColor, fgColor));
                    deferred.load(pinCompletion);
                }
            });
        }
    }

    /**
     * Keeps the last StaticLayout it built and skips the rebuild when the same width, alignment,
     * text and paint are asked for. drawPin always passes the same TextPaint object, so the paint
     * check passes whenever the other three match.
     */
    private static class PaintCodeStaticLayout {
        private int width;
        private StaticLayout layout = null;
        private Layout.Alignment alignment;
        private TextPaint paint;
        private CharSequence source;

        StaticLayout get(int w, Layout.Alignment alignment, CharSequence source, TextPaint paint) {
            if (layout != null && width == w && this.alignment == alignment &&
                    this.source.equals(source) && this.paint.equals(paint)) {
                // reuse the cached layout
            } else {
                width = w;
                this.alignment = alignment;
                this.source = source;
                this.paint = paint;
                // Spacing multiplier 1 and extra spacing 0 keep the font's natural line height.
                // includepad false leaves out extra top and bottom padding, so the centering in
                // drawPin works from the text's own height.
                layout = new StaticLayout(source, paint, w, alignment, 1f, 0f, false);
            }
            return layout;
        }
    }
}
