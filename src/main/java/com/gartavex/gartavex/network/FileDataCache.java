/*
 * Loads the raw bytes behind a URL through three layers: an in-memory CacheTable, then a file in
 * the app cache directory, then an HTTP GET whose result fills both. requestData merges concurrent
 * requests for the same URL into one background load on ThreadPool. It delivers the result to
 * every queued callback on the main thread. removeObserver drops the queued callbacks of an
 * observer. When every layer fails, callbacks receive null.
 */
package com.gartavex.gartavex.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.utils.CacheTable;
import com.gartavex.gartavex.utils.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileDataCache {
	public static FileDataCache shared = new FileDataCache();

	private CacheTable<String, byte[]> cache = new CacheTable<>();
	/**
	 * Pending callbacks per URL. A key is present only while a load for it is running.
	 */
	private HashMap<String, ArrayList<Request>> requests;
	private Handler handler;

	{
		requests = new HashMap<>();
		handler = new Handler(Looper.getMainLooper());
	}

	private FileDataCache() {
	}

	private byte[] networkLoadData(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
		connection.setRequestMethod("GET");
		connection.setUseCaches(true);
		// The connect and read timeouts are 180000 ms each, that is three minutes.
		connection.setConnectTimeout(180000);
		connection.setReadTimeout(180000);
		String companyID = Secrets.shared().getCompanyID();
		if (companyID != null)
			connection.setRequestProperty("Company-Id", companyID);
		connection.setDoOutput(false);
		connection.setDoInput(true);
		int code = connection.getResponseCode();
		// Any status outside 200–299 is logged and reported to Crashlytics with the URL and code,
		// and yields null rather than an exception.
		if (code < 200 || code > 299) {
			Log.d("Gartavex", "Image at " + path + " not found; error " + code);
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			if (crashlytics != null) {
				crashlytics.log("Image URL could not be loaded.");
				crashlytics.setCustomKey("imageURL", path);
				crashlytics.setCustomKey("responseCode", code);
				crashlytics.recordException(new RuntimeException("Image URL could not be loaded."));
			}
			connection.disconnect();
			return null;
		}
		InputStream stream = null;
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			stream = connection.getInputStream();
			byte[] buffer = new byte[1024];
			while (true) {
				int c = stream.read(buffer);
				if (-1 == c)
					break;
				outputStream.write(buffer, 0, c);
			}
			outputStream.close();
			return outputStream.toByteArray();
		} finally {
			if (stream != null)
				stream.close();
			connection.disconnect();
		}
	}

	private static byte[] load(InputStream stream) {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			while (true) {
				int c = stream.read(buffer);
				if (-1 == c)
					break;
				outputStream.write(buffer, 0, c);
			}
			outputStream.close();
			return outputStream.toByteArray();
		} catch (IOException ignored) {
		}
		// A read error returns null, so loadData falls through to the network.
		return null;
	}

	private byte[] loadData(String path) {
		try {
			synchronized (this) {
				byte[] data = cache.get(path);
				if (data != null)
					return data;
			}

			// Disk cache file name is the hex MD5 of the URL
			byte[] digest = MessageDigest.getInstance("MD5").digest(path.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(toHex(b >> 4));
				sb.append(toHex(b));
			}
			String filename = sb.append(".cache").toString();
			File folder = MainApplication.getContext().getCacheDir();

			File file = new File(folder, filename);
			// A disk hit is returned without being put into the memory cache, so each later call
			// reads the file again.
			if (file.exists()) {
				FileInputStream inputStream = new FileInputStream(file);
				byte[] bytes = load(inputStream);
				inputStream.close();
				if (bytes != null)
					return bytes;
			}
			byte[] bytes = networkLoadData(path);
			// Only successful downloads are written to disk and memory. Null means failure, and
			// nothing is stored.
			if (bytes != null) {
				FileOutputStream outputStream = new FileOutputStream(file);
				outputStream.write(bytes);
				outputStream.close();
				synchronized (this) {
					cache.put(path, bytes);
					return bytes;
				}
			}
		} catch (NoSuchAlgorithmException | IOException ignored) {
		}
		return null;
	}

	public synchronized void removeObserver(Object observer) {
		for (Map.Entry<String, ArrayList<Request>> requestEntry : requests.entrySet()) {
			Iterator<Request> iterator = requestEntry.getValue().iterator();
			while (iterator.hasNext()) {
				Request entry = iterator.next();
				// Observers match by identity. A removed request gets no callback if it is taken
				// out before the load finishes.
				if (entry.observer == observer)
					iterator.remove();
			}
		}
	}

	public synchronized byte[] requestCachedData(String path) {
		return cache.get(path);
	}

	public void requestData(final String path, final Object observer, final Callback callback) {
		synchronized (this) {
			synchronized (this) {
				Request request = new Request();
				request.callback = callback;
				request.observer = observer;
				ArrayList<Request> list = requests.get(path);
				if (list != null) {
					// A load for this path is already running; just queue the callback
					list.add(request);
					return;
				}
				list = new ArrayList<>();
				list.add(request);
				requests.put(path, list);
			}

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					byte[] data = null;
					try {
						// Any throwable from loading becomes null data, so the queued callbacks
						// still run.
						data = loadData(path);
					} catch (Throwable e) {
						e.printStackTrace();
					}

					ArrayList<Request> responses;
					synchronized (FileDataCache.this) {
						// The list is removed under the lock before dispatch, so a request that
						// arrives afterwards starts a fresh load.
						responses = requests.get(path);
						requests.remove(path);
					}
					final byte[] finalData = data;
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (responses != null) {
								for (Request request : responses) {
									request.callback.data(path, finalData);
								}
							}
						}
					});
				}
			};
			ThreadPool.shared.run(runnable);
		}
	}

	private static char toHex(int i) {
		// Masking keeps only the low four bits, which also drops the sign bits of a shifted
		// negative byte. For 0xA7 (-89), b >> 4 is -6, masked to 10, giving 'A'; the low bits give
		// 7, giving '7'; so the pair is "A7".
		i = i & 0xf;
		if (i >= 0 && i <= 9)
			i += '0'; else
				i += 'A' - 0xa;
		return (char)i;
	}

	private static class Request {
		Callback callback;
		Object observer;
	}

	public interface Callback {
		void data(String path, byte[] data);
	}
}
