/*
 * Keeps one app-wide Firebase Messaging registration token and passes it to registered listeners.
 * The constructor seeds the token from the "firebase" preferences file. startup() asks Firebase
 * for a current token and, on success, posts to the main thread to call updateToken, which stores
 * the value and then notifies every callback. Listeners added later receive the known token at
 * once. Every method that reads or changes the token or the callback set is synchronized on the
 * shared instance.
 */
package com.gartavex.gartavex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gartavex.gartavex.MainApplication;

import java.util.HashSet;

public class FirebaseTokenHandler {
	public interface Callback {
		public void updateFirebaseToken(String token);
	}

	public static final FirebaseTokenHandler shared = new FirebaseTokenHandler();

	private Handler handler;
	private Task<String> firebaseTokenTask;
	private String firebaseToken;
	private HashSet<FirebaseTokenHandler.Callback> callbacks;

	private FirebaseTokenHandler() {
		this.handler = new Handler(Looper.getMainLooper());
		this.firebaseToken = null;
		this.callbacks = new HashSet<>();

		// Any failure while reading preferences is swallowed, which leaves the token null until
		// startup() or updateToken supplies one.
		try {
			// Load the token cached by a previous run.
			SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("firebase", Context.MODE_PRIVATE);
			if (prefs != null) {
				firebaseToken = prefs.getString("token", null);
			}
		} catch (Exception e) {
		}
	}

	public void startup() {
		firebaseTokenTask = FirebaseMessaging.getInstance().getToken();
		firebaseTokenTask.addOnSuccessListener(new OnSuccessListener<String>() {
			@Override
			public void onSuccess(final String token) {
				// note: run on main thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateToken(token);
					}
				});
			}
		});
	}

	/**
	 * The token is stored before listeners are notified, so a callback that calls getFirebaseToken
	 * sees the new value.
	 */
	public synchronized void updateToken(String token) {
		updateCachedToken(token);
		doCallbacks(token);
	}

	private synchronized void doCallbacks(String token) {
		// all changes to the callback set are made under a lock, so we
		// don't have to copy it.
		for (Callback cb: callbacks) {
			cb.updateFirebaseToken(token);
		}
	}

	private synchronized void updateCachedToken(String token) {
		firebaseToken = token;

		try {
			SharedPreferences pref = MainApplication.getContext().getSharedPreferences("firebase", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			// A null token deletes the stored key rather than storing null, so the next
			// constructor read also yields null.
			if (token == null) {
				edit.remove("token");
			} else {
				edit.putString("token", token);
			}
			edit.apply();
		} catch (NullPointerException err) {
		}
	}

	public synchronized String getFirebaseToken() {
		return firebaseToken;
	}

	public synchronized void addCallback(FirebaseTokenHandler.Callback cb) {
		callbacks.add(cb);
		// A new listener gets the current token immediately instead of waiting for the next
		// refresh. Adding the same listener twice keeps one set entry, but it is called both
		// times.
		if (firebaseToken != null) {
			cb.updateFirebaseToken(firebaseToken);
		}
	}

	public synchronized void removeCallbak(FirebaseTokenHandler.Callback cb) {
		callbacks.remove(cb);
	}
}
