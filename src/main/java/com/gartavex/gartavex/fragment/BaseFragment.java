/*
 * Shared fragment behaviour: each resume reports a screen view to the app-wide analytics client,
 * view-model failures and inactive-client signals are forwarded to the host activity, and
 * broadcast receivers are registered with a flag chosen by platform version. Every analytics call
 * does nothing when the application has no analytics client. Every error path casts getActivity()
 * to BaseNetworkActivity, so these fragments assume that kind of host.
 */
package com.gartavex.gartavex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.ViewModels.AbstractViewModel;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.BaseNetworkActivity;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.AnalyticsUtil;
import com.gartavex.gartavex.utils.StandardErrorHandler;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class BaseFragment extends Fragment implements StandardErrorHandler {
	@Override
	public void onResume() {
		super.onResume();
		analyticsShowScreen();
	}

	/**
	 * A subclass can skip the automatic screen event by returning null from getScreenProperties.
	 * The default empty properties still send it.
	 */
	public void analyticsShowScreen() {
		Analytics analytics = MainApplication.getAnalytics();
		if (analytics != null) {
			Properties props = getScreenProperties();

			if (props != null)
				// The key for the screen name is just its original path in the library.
				analytics.screen(AnalyticsUtil.truncatePath(getClass().getName()), props);
		}
	}

	/*
	*
	* ERROR HANDLING
	*
	* */

	public void addFailureObserver(AbstractViewModel model) {
		// Each failure goes to the activity with a retry action that reruns the model's network
		// request. The fragment itself is the lifecycle owner here, not its view.
		model.getFailure().observe(this, new Observer<NetworkError>() {
			@Override
			public void onChanged(NetworkError networkError) {
				// TODO: Handle this in a standard way.
				((BaseNetworkActivity)getActivity()).handleNetworkError(
						networkError, ()->model.runNetworkRequest());
			}
		});

		model.getInactiveClientError().observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean isInactive) {
				// Only an explicit true opens the inactive screen. Null and false values are
				// ignored.
				if (isInactive != null && isInactive) {
					((BaseNetworkActivity)getActivity()).openInactiveUI();
				}
			}
		});
	}

	@Override
	public void handleNetworkError(NetworkError error,
			Runnable reloadAction) {
		((BaseNetworkActivity)getActivity()).handleNetworkError(error, reloadAction);
	}

	/*
	*
	* ANALYTICS
	*
	* */

	public Properties getScreenProperties() {
		// This default is non-null, so analyticsShowScreen reports the screen unless a subclass
		// overrides it.
		return BaseActivity.EMPTY_PROPERTIES;
	}

	/**
	 * Unlike the no-argument overload, this sends the screen event with the given properties and
	 * never consults getScreenProperties.
	 */
	protected void analyticsShowScreen(Properties props) {
		Analytics analytics = MainApplication.getAnalytics();
		if (analytics != null) {
			// The key for the screen name is just its original path in the library.
			analytics.screen(AnalyticsUtil.truncatePath(getClass().getName()), props);
		}
	}

	public void analyticsTrack(String name, Properties props) {
		Analytics analytics = MainApplication.getAnalytics();
		if (analytics != null) {
			// This changes the caller's properties object: the truncated class name of the current
			// screen is added under on_screen before tracking.
			props.put("on_screen", AnalyticsUtil.truncatePath(getClass().getName()));
			analytics.track(name, props);
		}
	}

	protected void analyticsTrack(String name) {
		Properties props = new Properties();
		analyticsTrack(name, props);
	}

	protected void registerReceiverInternal(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receiver is registered as not exported, so other apps cannot deliver to
		// it. Older versions have no such flag. Both paths need the fragment to be attached to an
		// activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter);
		}
	}

	public boolean onBackPressed() {
		// False means the fragment did not consume the back press, leaving it to the caller.
		return false;
	}

}
