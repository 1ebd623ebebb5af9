/*
 * Sends a periodic ping to the server, together with an analytics event, only while both the
 * logged-in flag and the running flag are set. start/stop and resume/pause each set one flag and
 * then call startStop. startStop schedules the repeating task when both flags are true and cancels
 * it as soon as either becomes false.
 */
package com.gartavex.gartavex.utils;

import android.util.Log;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.segment.analytics.Properties;

import java.util.TimeZone;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * While a user is logged in and the application is running, pings the
 * server every three minutes.
 */
public class Heartbeat {
	public static final Heartbeat shared = new Heartbeat();
	private static final long START_DELAY = 250;
	/**
	 * 180 * 1000 milliseconds, which is three minutes between pings.
	 */
	private static final long PING_PERIOD = 180 * 1000;

	private boolean isRunning = false; // is the application running?
	private boolean isLoggedIn = false; // is the user logged in?
	private TimerTask timer; // non-null if the timer is running

	private Heartbeat() {
	}

	public void start() {
		isLoggedIn = true;
		startStop();
	}

	public void stop() {
		isLoggedIn = false;
		startStop();
	}
	
	public void resume() {
		isRunning = true;
		startStop();
	}

	public void pause() {
		isRunning = false;
		startStop();
	}

	private void sendHeartbeat() {
		Properties properties = new Properties();
		properties.put("isActive", true);
		MainApplication.getAnalytics().track("Session Status", properties);

		JSONObject json;
		try {
			json = new JSONObject();
			json.put("timezone", TimeZone.getDefault().getID());
		} catch (Throwable err) {
			// If building the body fails, the ping is still sent, with a null body.
			json = null;
		}

		Network.shared.request("POST", "ping", true, json, new Network.Callback() {
			@Override
			public void success(int httpStatus, Object response) {
				Log.d("Gartavex", "Heartbeat success");
			}

			@Override
			public void failure(NetworkError networkError) {
				Log.d("Gartavex", "Heartbeat failure");
			}
		});
	}

	private void startStop() {
		if (isLoggedIn && isRunning) {
			// The null check makes repeated calls harmless: a second start or resume while already
			// pinging does not schedule a second task.
			if (timer == null) {
				timer = TimeService2.shared.schedule(() -> sendHeartbeat(), START_DELAY, PING_PERIOD);
			}
		} else if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
