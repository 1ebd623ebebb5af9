/*
 * Turns URLs into decoded Bitmaps, optionally requesting a resized image URL and downsampling on
 * decode. Decoded bitmaps are kept in a memory CacheTable keyed by the final URL. Byte loading,
 * request merging and observer removal are left to FileDataCache. Callbacks receive the path as it
 * was passed in, not the resized URL.
 */
package com.gartavex.gartavex.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.gartavex.gartavex.utils.CacheTable;
import com.gartavex.gartavex.utils.ImageURL;

public class ImageCache {
	public static ImageCache shared = new ImageCache();

	private CacheTable<String, Bitmap> cache = new CacheTable<>();

	public Bitmap requestCachedBitmap(String path) {
		return requestCachedBitmap(path, -1, -1);
	}

	public Bitmap requestCachedBitmap(String path, int width, int height) {
		// The lookup always builds the key with crop set, so a bitmap loaded with crop false is
		// not found here.
		if (width > 0 && height > 0)
			path = ImageURL.imageUrlWithSize(path, width, height, true);
		return cache.get(path);
	}

	public void requestBitmap(String path, Object observer, final Callback callback) {
		requestBitmap(path, -1, -1, observer, callback);
	}

	public void requestBitmap(String path, int width, int height, Object observer, final Callback callback) {
		requestBitmap(path, width, height, true, observer, callback);
	}

	public void requestBitmap(final String path, final int width, final int height, boolean crop, Object observer, final Callback callback) {
		final String modPath;
		if (width > 0 && height > 0)
			modPath = ImageURL.imageUrlWithSize(path, width, height, crop); else
			modPath = path;
		Bitmap cached = cache.get(modPath);
		if (cached != null) {
			// A cache hit calls back synchronously on the caller's thread. Otherwise the callback
			// comes from FileDataCache's main-thread dispatch.
			callback.bitmap(path, width, height, cached);
			return;
		}
		FileDataCache.shared.requestData(modPath, observer, new FileDataCache.Callback() {
			@Override
			public void data(String filePath, byte[] data) {
				if (data == null) {
					// Missing data reports zero width and height with a null bitmap.
					callback.bitmap(path, 0, 0, null);
					return;
				}
				Bitmap bitmap;
				if (width > 0 && height > 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					int currentWidth = options.outWidth, currentHeight = options.outHeight;
					int inSampleSize = 1;
					// The sample size grows by one per halving while both sides exceed the target.
					// For 1000x800 with a 200x200 target, it goes to 500x400 (2), then 250x200
					// (3), then stops because 200 is not above 200.
					while (currentWidth > width && currentHeight > height) {
						++inSampleSize;
						currentWidth /= 2;
						currentHeight /= 2;
					}
					options.inJustDecodeBounds = false;
					options.inSampleSize = inSampleSize;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				} else {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				if (bitmap == null)
					Log.d("Gartavex", "Bitmap decoder error on " + modPath);
				cache.put(modPath, bitmap);
				callback.bitmap(path, width, height, bitmap);
			}
		});
	}

	public void removeObserver(Object observer) {
		FileDataCache.shared.removeObserver(observer);
	}

	public interface Callback {
		void bitmap(String path, int width, int height, Bitmap bitmap);
	}
}
