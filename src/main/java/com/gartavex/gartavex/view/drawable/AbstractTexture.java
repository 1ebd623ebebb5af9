/*
 * Base drawable that builds a repeating outline pattern for textured backgrounds. The constructor
 * reads the display density, builds one fixed tile path, scales it to pixels and sets the spacing
 * between tiles. Subclasses call generateTexture from setBounds to stamp tiles in a grid over
 * their bounds, and they stroke the result with the shared paint and density.
 */
package com.gartavex.gartavex.view.drawable;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.gartavex.gartavex.MainApplication;

abstract class AbstractTexture extends Drawable {
    protected Paint paint = new Paint();
    private Path constantPath;
    private float offset;
    private float size;
    protected float density;

    /**
     * density is densityDpi divided by the default 160, e.g. 480 dpi gives 3; with no application
     * context it falls back to 1.
     */
    protected AbstractTexture() {
        if (MainApplication.getContext() == null)
            density = 1;
        else
            density = MainApplication.getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        constantPath = texturePath();
        Matrix m = new Matrix();
        // Path units are scaled by density/4, so four units make one density-independent pixel; at
        // density 3 the factor is 0.75.
        m.setScale(density / 4f, density / 4f);

        constantPath.transform(m);

        // Tiles repeat every 512 units (128 dp); at density 3 that is 384 px.
        offset = 512f * density / 4f;
        size = 702f * density / 4f;
    }

    /**
     * Builds one tile centred on the origin: a rounded square, a small diamond at its centre, and
     * four rounded, rotated squares centred near (±176, ±175).
     */
    private static Path texturePath() {
        Path path = new Path();
        path.moveTo(-90.04f, 38.11f);
        path.cubicTo(-90.04f, 66.83f, -66.76f, 90.11f, -38.04f, 90.11f);
        path.lineTo(37.96f, 90.11f);
        path.cubicTo(66.68f, 90.11f, 89.96f, 66.83f, 89.96f, 38.11f);
        path.lineTo(89.96f, -37.89f);
        path.cubicTo(89.96f, -66.61f, 66.68f, -89.89f, 37.96f, -89.89f);
        path.lineTo(-38.04f, -89.89f);
        path.cubicTo(-66.76f, -89.89f, -90.04f, -66.61f, -90.04f, -37.89f);
        path.lineTo(-90.04f, 38.11f);
        path.close();
        path.moveTo(0.17f, 21.33f);
        path.lineTo(21.39f, 0.11f);
        path.lineTo(0.17f, -21.1f);
        path.lineTo(-21.04f, 0.11f);
        path.lineTo(0.17f, 21.33f);
        path.close();
        path.moveTo(139.27f, -15.16f);
        path.cubicTo(159.57f, 5.15f, 192.5f, 5.15f, 212.81f, -15.16f);
        path.lineTo(335.84f, -138.19f);
        path.cubicTo(356.15f, -158.5f, 356.15f, -191.43f, 335.84f, -211.73f);
        path.lineTo(212.81f, -334.77f);
        path.cubicTo(192.5f, -355.08f, 159.57f, -355.08f, 139.27f, -334.77f);
        path.lineTo(16.23f, -211.73f);
        path.cubicTo(-4.08f, -191.43f, -4.08f, -158.5f, 16.23f, -138.19f);
        path.lineTo(139.27f, -15.16f);
        path.close();
        path.moveTo(-211.73f, -15.16f);
        path.cubicTo(-191.43f, 5.15f, -158.5f, 5.15f, -138.19f, -15.16f);
        path.lineTo(-15.16f, -138.19f);
        path.cubicTo(5.15f, -158.5f, 5.15f, -191.43f, -15.16f, -211.73f);
        path.lineTo(-138.19f, -334.77f);
        path.cubicTo(-158.5f, -355.08f, -191.43f, -355.08f, -211.73f, -334.77f);
        path.lineTo(-334.77f, -211.73f);
        path.cubicTo(-355.08f, -191.43f, -355.08f, -158.5f, -334.77f, -138.19f);
        path.lineTo(-211.73f, -15.16f);
        path.close();
        path.moveTo(-211.73f, 334.84f);
        path.cubicTo(-191.43f, 355.15f, -158.5f, 355.15f, -138.19f, 334.84f);
        path.lineTo(-15.16f, 211.81f);
        path.cubicTo(5.15f, 191.5f, 5.15f, 158.57f, -15.16f, 138.27f);
        path.lineTo(-138.19f, 15.23f);
        path.cubicTo(-158.5f, -5.08f, -191.43f, -5.08f, -211.73f, 15.23f);
        path.lineTo(-334.77f, 138.27f);
        path.cubicTo(-355.08f, 158.57f, -355.08f, 191.5f, -334.77f, 211.81f);
        path.lineTo(-211.73f, 334.84f);
        path.close();
        path.moveTo(139.27f, 334.84f);
        path.cubicTo(159.57f, 355.15f, 192.5f, 355.15f, 212.81f, 334.84f);
        path.lineTo(335.84f, 211.81f);
        path.cubicTo(356.15f, 191.5f, 356.15f, 158.57f, 335.84f, 138.27f);
        path.lineTo(212.81f, 15.23f);
        path.cubicTo(192.5f, -5.08f, 159.57f, -5.08f, 139.27f, 15.23f);
        path.lineTo(16.23f, 138.27f);
        path.cubicTo(-4.08f, 158.57f, -4.08f, 191.5f, 16.23f, 211.81f);
        path.lineTo(139.27f, 334.84f);
        path.close();
        return path;
    }

    /**
     * Lays copies in a grid that always has one copy exactly on the bounds' centre. For example,
     * with bounds 0..1000 wide and a pitch of 384: X0=500, offX=308, x0=500−(0+1)·384=116 and
     * x1=ceil(2.6)=3, so the columns sit at 116, 500, 884 and 1268. This covers the whole width,
     * with spill-over that callers clip.
     */
    protected Path generateTexture(int left, int top, int right, int bottom) {
        if (constantPath == null) return null;
        Path path = new Path();
        int X0 = (left + right) / 2;
        int Y0 = (top + bottom) / 2;
        float offX = X0 - left - offset / 2;
        // The clamp keeps the first column exactly one pitch left of centre when the bounds are
        // narrower than one pitch.
        if (offX < 0) offX = 0;
        int x0 = (int) (X0 - ((int) (offX / offset) + 1) * offset);
        int x1 = (int) (Math.ceil((right - left) / offset));
        float offY = Y0 - top - offset / 2;
        if (offY < 0) offY = 0;
        int y0 = (int) (Y0 - ((int) (offY / offset) + 1) * offset);
        int y1 = (int) (Math.ceil((bottom - top) / offset));

        // The bounds are inclusive, so x1+1 columns and y1+1 rows are added.
        for (int i = 0; i <= x1; i++) {
            int x = x0 + (int) (i * offset);
            for (int j = 0; j <= y1; j++) {
                int y = y0 + (int) (j * offset);
                path.addPath(constantPath, x, y);
            }
        }

        return path;
    }
}
