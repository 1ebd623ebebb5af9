/*
 * Tracks the feature policy of the current work order and tells listeners, through
 * NOTIFICATION_FEATURES_UPDATED, when they should reload it. Until loadWorkOrder runs, getFeatures
 * returns a default or previously cached policy. loadWorkOrder subscribes to the work order's
 * Pusher updates and then loads the policy. Each pushed event, and each time the default network
 * becomes active, triggers a forced refetch that compares feature sets. Reload posts are throttled
 * and set a flag that makes the next getFeatures bypass cached work order data.
 */
package com.gartavex.gartavex.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pusher.client.channel.Channel;
import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.PusherCore;
import com.gartavex.gartavex.utils.TimeService2;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FeatureStore {
	public static final FeatureStore shared = new FeatureStore();

	private WorkOrderPolicy features;
	private PusherCore.Subscription subscription;
	private Channel channel;
	private int workOrderID;
	private ConnectivityManager manager;
	/**
	 * reloadWorkOrder is set when a reload is posted, so that the next getFeatures forces a fetch.
	 * Any successful fetch clears it.
	 */
	private boolean reloadWorkOrder = false;
	private boolean inDelay = false;
	private boolean needRepeat = false;

	public void loadWorkOrder(int workOrderID, final Finish<Boolean> callback) {
		// A work order that was loaded before is unsubscribed, and its cached policy is dropped
		// before switching.
		if (this.workOrderID != 0)
			this.reset();
		loadConnectivityManager();
		this.workOrderID = workOrderID;
		PusherCore.shared.subscribeWithWorkOrderID(workOrderID, subscription -> {
			this.subscription = subscription;
			subscription.subscribe(FeatureStore.eventID, event -> {
				try {
					JSONObject object = (JSONObject) new JSONTokener(event.getData()).nextValue();

					// Any of these keys posts a reload at once, and a host change also flushes
					// profile data first. Parse errors are ignored, and the refetch below still
					// runs.
					if (object.has("policy_id")) {
						sendReload();
					} else if (object.has("host")) {
						ProfileStore.shared.flush();
						sendReload();
					} else if (object.has("stage")) {
						sendReload();
					}
				} catch (Throwable e) {
				}
				refreshFeatures();
			});

			getFeatures(new Callback<WorkOrderPolicy>() {
				@Override
				public void success(WorkOrderPolicy features) {
					// The load reports true even when fetching the policy fails, so callers only
					// learn that loading finished.
					callback.success(true);
				}

				@Override
				public void failure(NetworkError error) {
					callback.success(true);
				}
			});
		});
	}

	private void loadConnectivityManager() {
		// Each call registers another listener, which refetches features when the default network
		// becomes active.
		manager = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		manager.addDefaultNetworkActiveListener(new ConnectivityManager.OnNetworkActiveListener() {
			@Override
			public void onNetworkActive() {
				refreshFeatures();
			}
		});
	}

	private static final String eventID = "App\\\\Events\\\\WorkOrderUpdated";

	public void sendReload() {
		// Throttles posts to one per 5000 ms window. The first call posts now, later calls in the
		// window set needRepeat, and one extra post follows when the window closes. For example,
		// calls at 0 s, 1 s and 2 s post at 0 s and at 5 s.
		if (inDelay)
			needRepeat = true;
		else {
			sendReloadInternal();
			TimeService2.shared.delay(5000, new Runnable() {
				@Override
				public void run() {
					inDelay = false;
					if (needRepeat) {
						needRepeat = false;
						sendReload();
					}
				}
			});
			inDelay = true;
		}
	}

	private void sendReloadInternal() {
		reloadWorkOrder = true;
		NotificationCenter.shared.postNotification(NOTIFICATION_FEATURES_UPDATED, this);
	}

	public void reset() {
		if (subscription != null) {
			subscription.unsubscribe();
			subscription = null;
		}
		channel = null;
		workOrderID = 0;
		features = null;
	}

	public static final String NOTIFICATION_FEATURES_UPDATED = "NOTIFICATION_FEATURES_UPDATED";

	/**
	 * With no work order loaded, returns the cached policy (cleared on reset) or a default one, with
	 * no network call.
	 */
	public void getFeatures(final Callback<WorkOrderPolicy> callback) {
		if (workOrderID == 0) {
			WorkOrderPolicy features = this.features;
			if (features == null)
				features = new WorkOrderPolicy();
			callback.success(features);
			return;
		}
		ProfileStore.shared.getWorkOrder(workOrderID, reloadWorkOrder, new Callback<WorkOrderDetail>() {
			@Override
			public void success(WorkOrderDetail data) {
				reloadWorkOrder = false;
				features = data.getPolicy();
				callback.success(data.getPolicy());
			}

			@Override
			public void failure(NetworkError error) {
				callback.failure(error);
			}
		});
	}

	/**
	 * Fetches another work order's policy without forcing a reload and without replacing the
	 * cached policy.
	 */
	public void getFeatures(int workOrderID, final Callback<WorkOrderPolicy> callback) {
		ProfileStore.shared.getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>() {
			@Override
			public void success(WorkOrderDetail data) {
				reloadWorkOrder = false;
				callback.success(data.getPolicy());
			}

			@Override
			public void failure(NetworkError error) {
				callback.failure(error);
			}
		});
	}

	/**
	 * Always reloads from the network and notifies only when the feature set differs. The !=
	 * compares references unless the type is a primitive; with no features loaded yet there is
	 * nothing to compare and no reload is sent.
	 */
	public void refreshFeatures() {
		ProfileStore.shared.getWorkOrder(workOrderID, true, new Callback<WorkOrderDetail>() {
			@Override
			public void success(WorkOrderDetail data) {
				// features is not updated here, so later refreshes keep comparing against the
				// policy last stored by getFeatures.
				reloadWorkOrder = false;
				if (features != null && data.getPolicy().getFeatureSet() != features.getFeatureSet())
					sendReload();
			}

			@Override
			public void failure(NetworkError error) {

			}
		});
	}
}
