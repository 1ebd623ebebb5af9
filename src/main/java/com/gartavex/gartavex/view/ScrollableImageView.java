/*
 * Shows one bitmap that the user can pan with a drag and zoom with a pinch, and passes single taps
 * to an optional listener. An image comes in through setImageFile, which decodes a downsampled,
 * EXIF-rotated copy, or directly through setBitmap. setBitmap posts its fit-to-view setup so that
 * it runs once the view has a size. The gesture callbacks, the pan-limit code and onDraw all share
 * scale and the offsets offX and offY. onDraw centres the scaled bitmap and shifts it by those
 * offsets.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;

public class ScrollableImageView extends View {

	private static final int MINCROPSIZE = 350;
	/**
	 * These are the long and short sides of the decode target used by loadBitmap, which swaps the
	 * pair when the source is not wider than it is tall.
	 */
	private static final int PICTUREWIDTH = 1536;
	private static final int PICTUREHEIGHT = 1152;

	private Paint paint;
	private Bitmap bitmap;
	private float density;
	/**
	 * Side of the centred square that the pan limits keep covered by the image. setBitmap's posted
	 * runnable sets it to the shorter side of the view.
	 */
	private int centerDiameter;

	/**
	 * Shift of the bitmap's centre from the view's centre, in pixels. In onDraw, positive values
	 * move the bitmap right or down.
	 */
	private float offX;
	private float offY;
	private float scale;
	private float minZoom;
	private float maxZoom;

	private float minXPos;
	private float maxXPos;
	private float minYPos;
	private float maxYPos;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;

	private OnTapListener onTapListener;


	public static interface OnTapListener {
		public void onTap(View view);
	}


	public ScrollableImageView(Context context) {
		super(context);

		commonInit();
	}


	public ScrollableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		commonInit();
	}


	public ScrollableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		commonInit();
	}


	public ScrollableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		commonInit();
	}


	private void commonInit() {
		this.density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

		this.paint = new Paint();

		this.scale   = 1.0f;
		this.offX    = 0.0f;
		this.offY    = 0.0f;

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
				if (onTapListener == null) {
					return false;
				}

				onTapListener.onTap(ScrollableImageView.this);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX and distanceY are the previous position minus the current one, so
				// subtracting them moves the image with the finger. The clamp runs straight after,
				// so the offsets never leave the current limits.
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
				float temp;

				// Without a bitmap there are no limits to rebuild, and resetPanLimits reads the
				// bitmap's size.
				if (bitmap == null) {
					return false;
				}

				// Zoom multiplies: a pinch factor of 1.2 at scale 0.5 gives 0.6, which is then
				// clamped to minZoom..maxZoom.
				temp = scale * detector.getScaleFactor();

				if(temp < minZoom) {
					temp = minZoom;
				}

				if(temp > maxZoom) {
					temp = maxZoom;
				}

				scale = temp;

				resetPanLimits();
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


	private void resetPanLimits() {
		// On each axis, the allowed offset is half the amount by which the scaled image exceeds
		// the crop square, in whole pixels. Example: a 2000x1500 bitmap at scale 0.54 is 1080x810.
		// With a crop of 1080, X gets a range of 0..0, while Y gets max -135 and min 135, an
		// inverted range.
		int scaledWidth = (int) ((float) bitmap.getWidth() * scale);
		int scaledHeight = (int) ((float) bitmap.getHeight() * scale);

		int cropSize = this.centerDiameter;

		this.maxXPos = (scaledWidth - cropSize) / 2;
		this.minXPos = -this.maxXPos;

		this.maxYPos = (scaledHeight - cropSize) / 2;
		this.minYPos = -this.maxYPos;

		limitPan();
	}


	private void limitPan() {
		// An inverted range means the scaled image is smaller than the crop square on that axis,
		// so the offset is pinned to centre instead of being clamped.
		if (this.minXPos > this.maxXPos) {
			this.offX = 0.0f;
		} else {
			if (this.offX < this.minXPos) {
				this.offX = this.minXPos;
			}

			if (this.offX > this.maxXPos) {
				this.offX = this.maxXPos;
			}
		}

		if (this.minYPos > this.maxYPos) {
			this.offY = 0.0f;
		} else {
			if (this.offY < this.minYPos) {
				this.offY = this.minYPos;
			}

			if (this.offY > this.maxYPos) {
				this.offY = this.maxYPos;
			}
		}
	}


	public void setImageFile(String path) {
		Bitmap bitmap;
		try {
			// If reading or decoding fails, the current bitmap and view state stay as they were.
			bitmap = loadBitmap(path);
		} catch (Exception exc) {
			return;
		}

		setBitmap(bitmap);
	}


	public void setBitmap(final Bitmap bitmap) {
		this.bitmap = bitmap;

		// The sizing is posted so that getWidth and getHeight return laid-out sizes when the fit
		// is computed.
		post(new Runnable() {
			@Override
			public void run() {
				int imgWidth, imgHeight;
				int viewWidth;
				int viewHeight;
				float scaleWidth;
				float scaleHeight;
				int cropSize;

				offX = 0.0f;
				offY = 0.0f;

				viewWidth    = getWidth();
				viewHeight   = getHeight();
				imgWidth     = ScrollableImageView.this.bitmap.getWidth();
				imgHeight    = ScrollableImageView.this.bitmap.getHeight();

				if (viewWidth < viewHeight) {
					cropSize = viewWidth;
				} else {
					cropSize = viewHeight;
				}
				ScrollableImageView.this.centerDiameter = cropSize;

				// The zoom that fits the whole image is the smaller of the two view-to-image
				// ratios. Example: a 1080x1920 view and a 2000x1500 bitmap give 0.54 and 1.28, so
				// minZoom is 0.54 and the crop is 1080.
				scaleWidth = (float) (viewWidth) / (float) (imgWidth);
				scaleHeight = (float) (viewHeight) / (float) (imgHeight);

				minZoom = scaleHeight;

				if(minZoom > scaleWidth) {
					minZoom = scaleWidth;
				}

				scale = minZoom;

				resetPanLimits();

				invalidate();

				// Maximum zoom is five times the fit, but at least 3; in the example, 2.7 is
				// raised to 3.0.
				maxZoom = minZoom * 5.0f;

				if (maxZoom < 3.0f) {
					maxZoom = 3.0f;
				}
			}
		});

		// Until the posted runnable runs, the new bitmap is drawn unscaled and centred.
		scale = 1.0f;
		offX = 0.0f;
		offY = 0.0f;

		invalidate();
	}


	private static Bitmap loadBitmap(String fileName) throws IOException {
		BitmapFactory.Options opts;
		Bitmap bitmap;
		Matrix matrix;
		ExifInterface exif;
		int orientation;
		int scale;
		int targetWidth;
		int targetHeight;

		// get image orientation

		exif = new ExifInterface(fileName);
		orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		// get image size

		opts = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, opts);

		if (opts.outWidth > opts.outHeight) {
			targetWidth = PICTUREWIDTH;
			targetHeight = PICTUREHEIGHT;
		} else {
			targetWidth = PICTUREHEIGHT;
			targetHeight = PICTUREWIDTH;
		}

		// The sample factor is the smaller whole-number ratio of source to target, and at least 1.
		// Example: a 4000x3000 file uses the 1536x1152 target. Both 4000/1536 and 3000/1152
		// truncate to 2, so the file decodes at about 2000x1500. A source smaller than the target
		// gives 0, which is raised to 1.
		scale = Math.min(opts.outWidth / targetWidth, opts.outHeight / targetHeight);
		if (scale < 1) {
			scale = 1;
		}

		// load image

		opts.inJustDecodeBounds = false;
		opts.inSampleSize = scale;
		opts.inPurgeable = true;
		bitmap = BitmapFactory.decodeFile(fileName, opts);
		if (bitmap == null) {
			throw new IOException("Cannot decode image");
		}

		// rotate bitmap

		if (orientation != ExifInterface.ORIENTATION_NORMAL) {
			matrix = new Matrix();
			// Other orientation values, such as mirrored ones, leave the matrix unrotated.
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
		Rect source;
		Rect dest;

		canvas.drawColor(0xff000000);

		if (bitmap != null) {
			int srcWidth;
			int srcHeight;
			int dstWidth;
			int dstHeight;
			int x;
			int y;

			srcWidth = bitmap.getWidth();
			srcHeight = bitmap.getHeight();
			source = new Rect(0, 0, srcWidth, srcHeight);

			dstWidth = (int) ((float) srcWidth * scale);
			dstHeight = (int) ((float) srcHeight * scale);
			// The position is the centred spot plus the pan offset. The centring uses integer
			// division before the offset is added.
			x = (int) (((this.getWidth() - dstWidth) / 2) + offX);
			y = (int) (((this.getHeight() - dstHeight) / 2) + offY);

			dest = new Rect(x, y, x + dstWidth, y + dstHeight);
			paint.setColor(0xff000000);
			canvas.drawBitmap(bitmap, source, dest, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean gestured;
		boolean scaled;

		// Both detectors see every event, the scale detector first. The view consumes the event if
		// either detector or the base View does.
		scaled = this.scaleGestureDetector.onTouchEvent(event);

		gestured = this.gestureDetector.onTouchEvent(event);

		gestured = gestured || scaled;
		return super.onTouchEvent(event) || gestured;
	}

	public OnTapListener getOnTapListener() {
		return this.onTapListener;
	}

	public void setOnTapListener(OnTapListener onTapListener) {
		this.onTapListener = onTapListener;
	}

}
