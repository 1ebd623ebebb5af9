/*
 * Builds heart-shaped Paths for drawing: a solid one, and an outlined one with the inside cut out.
 * Both lay out their outlines in a 69-unit square, where the shape spans x 0 to 69 and y 3 to 66.
 * The finished path is then scaled so that this square becomes size by size.
 */
package com.gartavex.gartavex.utils;

import android.graphics.Matrix;
import android.graphics.Path;

public class Heart {
	/** Generate a heart with the bounding box given by (size,size) */
	public static Path generateHeart(float size) {
		Path path = new Path();
		
		// The path is laid out in a 69 point box and scaled below.
		path.moveTo(50.21f, 3);
		path.cubicTo(60.57f, 3, 69, 11.44f, 69, 21.82f);
		path.cubicTo(69, 23.58f, 68.76f, 25.3f, 68.29f, 26.96f);
		path.cubicTo(67.37f, 34.5f, 59.81f, 41.85f, 51.07f, 50.34f);
		path.cubicTo(46.38f, 54.91f, 41.53f, 59.62f, 37.34f, 64.71f);
		path.cubicTo(37.07f, 65.2f, 36.62f, 65.6f, 36.07f, 65.82f);
		path.cubicTo(35.76f, 65.94f, 35.44f, 66, 35.11f, 66);
		path.cubicTo(34.43f, 66, 33.75f, 65.72f, 33.26f, 65.21f);
		path.cubicTo(30.37f, 62.19f, 26.97f, 58.99f, 23.38f, 55.61f);
		path.cubicTo(23.22f, 55.47f, 23.07f, 55.32f, 22.92f, 55.18f);
		path.lineTo(22.01f, 54.32f);
		path.cubicTo(12.11f, 45, 2.28f, 35.44f, 0.75f, 27.11f);
		path.cubicTo(0.25f, 25.41f, 0, 23.63f, 0, 21.82f);
		path.cubicTo(0, 11.44f, 8.43f, 3, 18.8f, 3);
		path.cubicTo(25.13f, 3, 31.03f, 6.24f, 34.49f, 11.45f);
		path.cubicTo(37.89f, 6.25f, 43.72f, 3, 50.21f, 3);
		path.close();

		// scale this path:
		float scale = size / 69;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		path.transform(matrix);

		return path;
	}


	/** Generate a hollow heart (with path) with the bounding box given by (size,size) */
	public static Path generateEmptyHeart(float size) {
		Path path = new Path();

		// Outer outline, the same shape as the filled heart.
		path.moveTo(50.21f, 3.00f);
		path.cubicTo(60.57f, 3.00f, 69.00f, 11.44f, 69.00f, 21.82f);
		path.cubicTo(69.00f, 23.58f, 68.76f, 25.30f, 68.29f, 26.96f);
		path.cubicTo(67.37f, 34.50f, 59.81f, 41.85f, 51.07f, 50.34f);
		path.cubicTo(46.38f, 54.91f, 41.53f, 59.62f, 37.34f, 64.71f);
		path.cubicTo(37.07f, 65.20f, 36.62f, 65.60f, 36.07f, 65.82f);
		path.cubicTo(35.76f, 65.94f, 35.44f, 66.00f, 35.11f, 66.00f);
		path.cubicTo(34.43f, 66.00f, 33.75f, 65.72f, 33.26f, 65.21f);
		path.cubicTo(30.37f, 62.19f, 26.97f, 58.99f, 23.38f, 55.61f);
		path.lineTo(22.92f, 55.18f);
		path.lineTo(22.01f, 54.32f);
		path.cubicTo(12.11f, 45.00f, 2.28f, 35.44f, 0.75f, 27.11f);
		path.cubicTo(0.25f, 25.41f, 0.00f, 23.63f, 0.00f, 21.82f);
		path.cubicTo(0.00f, 11.44f, 8.43f, 3.00f, 18.80f, 3.00f);
		path.cubicTo(25.13f, 3.00f, 31.03f, 6.24f, 34.49f, 11.45f);
		path.cubicTo(37.89f, 6.25f, 43.72f, 3.00f, 50.21f, 3.00f);
		path.close();

		// Inner outline, cut out of the outer one.
		path.moveTo(18.80f, 8.14f);
		path.cubicTo(11.27f, 8.14f,  5.14f, 14.28f,  5.14f, 21.82f);
		path.cubicTo(5.14f, 23.18f,  5.34f, 24.51f,  5.72f, 25.78f);
		path.cubicTo(5.75f, 25.88f,  5.77f, 25.98f,  5.79f, 26.08f);
		path.cubicTo(6.8f, 32.01f, 14.44f, 39.98f, 22.39f, 47.59f);
		path.lineTo(23.21f, 48.38f);
		path.lineTo(24.04f, 49.16f);
		path.lineTo(24.45f, 49.55f);
		path.lineTo(25.27f, 50.32f);
		path.lineTo(26.91f, 51.86f);
		path.cubicTo(29.75f, 54.54f, 32.48f, 57.10f, 34.95f, 59.58f);
		path.cubicTo(38.91f, 54.99f, 43.27f, 50.77f, 47.5f, 46.65f);
		path.cubicTo(55.27f, 39.10f, 62.62f, 31.96f, 63.20f, 26.19f);
		path.cubicTo(63.23f, 26.03f, 63.25f, 25.87f, 63.30f, 25.72f);
		path.cubicTo(63.67f, 24.47f, 63.86f, 23.16f, 63.85f, 21.82f);
		path.cubicTo(63.85f, 14.28f, 57.73f, 8.14f, 50.20f, 8.14f);
		path.cubicTo(44.15f, 8.14f, 38.90f, 12.03f, 37.12f, 17.82f);
		path.cubicTo(36.81f, 18.85f, 35.87f, 19.57f, 34.79f, 19.63f);
		path.cubicTo(33.70f, 19.68f, 32.71f, 19.06f, 32.29f, 18.06f);
		path.cubicTo(32.06f, 17.50f, 31.77f, 16.98f, 31.39f, 16.41f);
		path.cubicTo(31.31f, 16.30f, 31.25f, 16.18f, 31.19f, 16.05f);
		path.cubicTo(28.94f, 11.25f, 24.08f, 8.14f, 18.80f, 8.14f);
		path.close();


		// scale this path:
		float scale = size / 69;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		path.transform(matrix);

		// make the path a hole
		path.setFillType(Path.FillType.EVEN_ODD);
		return path;
	}

}
