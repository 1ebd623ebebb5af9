/*
 * Lets the user pan and pinch-zoom a photo behind a fixed circular mask, then cuts out the square
 * of the photo under that circle. setAvatarFile decodes a downsampled, EXIF-rotated bitmap and
 * posts a step that sizes the circle and the zoom range from the view's size. The gesture
 * listeners change scale, offX and offY and clamp them through resetPanLimits and limitPan. onDraw
 * and getClippedBitmap both read these shared fields, so the crop is only meaningful after the
 * posted step has set centerDiameter and the pan bounds.
 */
package com.gartavex.gartavex.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

import java.io.IOException;

public class AvatarEditorView extends View {
	/**
	 * Target decode frame, long side by short side. loadBitmap picks the largest whole sample
	 * factor that keeps the image at least this big on both sides.
	 */
	private static final int PICTUREWIDTH = 1536;
	private static final int PICTUREHEIGHT = 1152;
	/**
	 * Smallest crop the circle may cover, in bitmap pixels: maxZoom is centerDiameter / 350, so at
	 * full zoom the circle spans 350 source pixels.
	 */
	private static final int MINCROPSIZE = 350;

	private Paint paint;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	private Bitmap bitmap;
	private float scale;
	private float offX;
	private float offY;
	private float density;
	private float minXPos;
	private float maxXPos;
	private float minYPos;
	private float maxYPos;
	private float minZoom;
	private float maxZoom;
	/**
	 * Mask circle diameter in screen pixels, two thirds of the view's shorter side; it stays zero
	 * until the posted step in setAvatarFile has run.
	 */
	private int centerDiameter;

	public AvatarEditorView(Context context) {
		super(context);

		commonInit();
	}

	public AvatarEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		commonInit();
	}

	public AvatarEditorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		commonInit();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AvatarEditorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		commonInit();
	}

	private void commonInit() {
		paint = new Paint();
		scale = 1;
		offX = 0;
		offY = 0;

		gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX/Y is the previous position minus the current one, so subtracting moves
				// the image with the finger.
				offX -= distanceX;
				offY -= distanceY;

				limitPan();

				invalidate();

				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		});

		scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = scale * detector.getScaleFactor();

				if (zoom < minZoom) {
					zoom = minZoom;
				}
				if (zoom > maxZoom) {
					zoom = maxZoom;
				}

				scale = zoom;

				// The pan bounds depend on scale, so they are rebuilt and the current offset is
				// re-clamped; zooming out could otherwise leave the circle over empty space.
				resetPanLimits ();

				invalidate();

				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {

			}
		});
	}

	/**
	 * Half the slack between the scaled bitmap and the circle gives the bound on each axis.
	 * Example: a 1536x1152 bitmap at scale 0.5208 is 800x600, so with a 600 px circle x ranges
	 * over ±100 and y is pinned at 0.
	 */
	private void resetPanLimits () {
		if (bitmap == null) {
			return;
		}
		int bitmapWidth = (int)(bitmap.getWidth() * scale);
		int bitmapHeight = (int)(bitmap.getHeight() * scale);

		maxXPos = (bitmapWidth - centerDiameter) / 2;
		minXPos = -maxXPos;

		maxYPos = (bitmapHeight - centerDiameter) / 2;
		minYPos = -maxYPos;

		limitPan();
	}

	private void limitPan() {
		if (offX < minXPos) {
			offX = minXPos;
		}
		if (offX > maxXPos) {
			offX = maxXPos;
		}

		if (offY < minYPos) {
			offY = minYPos;
		}
		if (offY > maxYPos) {
			offY = maxYPos;
		}
	}

	/**
	 * A failed load is swallowed, so bitmap keeps its previous value, which may be null. The
	 * posted Runnable does nothing when bitmap is null.
	 */
	public void setAvatarFile (String filename) {
		try {
			bitmap = loadBitmap(filename);
		} catch (Exception e) {
		}

		post(new Runnable() {
			@Override
			public void run() {
				if (bitmap == null) {
					return;
				}

				offX = 0;
				offY = 0;

				// Deferred through post so the view's size is read on a later pass of the message
				// queue rather than during the setter call.
				int width = getWidth();
				int height = getHeight();
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();

				if (width < height) {
					centerDiameter = width * 2 / 3;
				} else {
					centerDiameter = height * 2 / 3;
				}

				// minZoom becomes the larger of the two ratios, so the circle fits inside the
				// bitmap's shorter side. Example: a 600 px circle on 1536x1152 gives 0.3906 and
				// 0.5208, so the image starts at 0.5208.
				float minZoom1 = (float)centerDiameter / bitmapWidth;
				minZoom = (float)centerDiameter / bitmapHeight;
				if (minZoom < minZoom1) {
					minZoom = minZoom1;
				}
				scale = minZoom;

				resetPanLimits();

				float maxZoom1 = (float)centerDiameter / MINCROPSIZE;
				maxZoom = (float)centerDiameter / MINCROPSIZE;
				if (maxZoom < maxZoom1) {
					maxZoom = maxZoom1;
				}

				invalidate();
			}
		});

		scale = 1;
		offX = 0;
		offY = 0;

		invalidate();
	}

	/**
	 * Decodes in two passes, bounds first and then pixels with a sample factor, and finally
	 * rotates by the EXIF orientation; a null decode becomes an IOException.
	 */
	static private Bitmap loadBitmap (String filename) throws IOException {
		ExifInterface ei = new ExifInterface(filename);
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);           // Rotating Bitmap

		BitmapFactory.Options options = new BitmapFactory.Options();		// when true, we get the dimensions and type, but NOT the bitmap
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		int width = options.outWidth;
		int height = options.outHeight;
		int frameScale = 1;
		// Sides are matched to the frame by orientation. Example: 4000x3000 gives min(2, 2) = 2,
		// while 1000x800 gives 0, which is raised to 1 so the image decodes at full size.
		if (width > height) {
			frameScale = Math.min(width / PICTUREWIDTH, height / PICTUREHEIGHT);
		} else {
			frameScale = Math.min(width / PICTUREHEIGHT, height / PICTUREWIDTH);
		}
		if (frameScale < 1) {
			frameScale = 1;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = frameScale;
		options.inPurgeable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
		if (bitmap == null) {
			throw new IOException("Unable to decode image");
		}

		// Only the 90, 180 and 270 cases add a rotation; other non-normal values reach
		// createBitmap with an identity matrix.
		if (orientation != ExifInterface.ORIENTATION_NORMAL) {
			Matrix matrix = new Matrix();
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					break;
			}
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}

		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Theme theme = ThemeStore.shared.getCurrentTheme();
		canvas.drawColor(theme.color.background);

		if (bitmap != null) {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			Rect sourceRect = new Rect(0, 0, bitmapWidth, bitmapHeight);

			int centerWidth = getWidth();
			int centerHeight = getHeight();
			int destWidth = (int)(bitmapWidth * scale);
			int rectHeight = (int)(bitmapHeight * scale);
			int left = (int)((centerWidth - destWidth) / 2 + offX);
			int top = (int)((centerHeight - rectHeight) / 2 + offY);

			Rect destRect = new Rect(left, top, left + destWidth, top + rectHeight);

			paint.setColor(Color.BLACK);
			canvas.drawBitmap(bitmap, sourceRect, destRect, paint);

			int centerLeft = (centerWidth - centerDiameter) / 2;
			int centerTop = (centerHeight - centerDiameter) / 2;

			// The view rectangle runs clockwise and the circle counter-clockwise, so under the
			// default winding fill the circle is a hole and the glass colour covers only the area
			// outside it.
			Path cropPath = new Path ();
			cropPath.addRect(0, 0, centerWidth, centerHeight, Path.Direction.CW);
			cropPath.addOval(centerLeft, centerTop, centerLeft + centerDiameter, centerTop + centerDiameter, Path.Direction.CCW);

			paint.setColor (theme.color.glass);
			paint.setStyle (Paint.Style.FILL);

			canvas.drawPath(cropPath, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event; placing each call before || keeps short-circuiting from
		// skipping it.
		boolean retVal = scaleGestureDetector.onTouchEvent(event);
		retVal = gestureDetector.onTouchEvent(event) || retVal;

		return super.onTouchEvent(event) || retVal;
	}

	/**
	 * Inverts the onDraw mapping: at offX 0 the left edge is half the bitmap width minus half the
	 * circle in bitmap pixels, and panning right moves the crop left. The size is centerDiameter /
	 * scale, e.g. 600 / 0.5208 ≈ 1152.
	 */
	private Rect clipRect () {
		float scaleSize = centerDiameter / scale;
		int size = (int)scaleSize;
		int left = (int)((maxXPos - offX) / scale);
		int top = (int)((maxYPos - offY) / scale);

		return new Rect(left, top, left + size, top + size);
	}

	public Bitmap getClippedBitmap () {
		// Null when no image could be loaded.
		if (bitmap == null) {
			return null;
		}
		Rect rect = clipRect ();
		
		// Copies the square under the circle; its bounds rely on the pan limits having kept the
		// circle inside the bitmap.
		return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
	}
}
