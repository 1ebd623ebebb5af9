/*
 * Opens the goal detail screen for a goal link after checking that the goal belongs to the
 * client's current work order. openGoalLink fetches the work order from ProfileStore and then GETs
 * that work order's goals. validateAndOpenGoal launches GoalDetailActivity only if a goal with the
 * requested id is in the list. A static flag makes any call that arrives while a lookup is in
 * flight return without doing anything.
 */
package com.gartavex.gartavex.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gartavex.gartavex.activity.BaseNetworkActivity;
import com.gartavex.gartavex.activity.GoalDetailActivity;
import com.gartavex.gartavex.data.goals.GoalTaskSummary;
import com.gartavex.gartavex.data.goals.Goals;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;

import org.json.JSONObject;

public class GoalLinkHelper {
	private static boolean isLoading = false;

	public static void openGoalLink(final int goalID, final int taskID, final Activity sender) {
		if (isLoading) {
			return;
		}
		// The flag stays set across both requests and is cleared on each success and failure path,
		// so it blocks repeats until the whole chain ends.
		isLoading = true;

		ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
			@Override
			public void failure(NetworkError networkError) {
				isLoading = false;

				// Errors are reported only when the sender can show them; other activities get no
				// feedback.
				if (sender instanceof BaseNetworkActivity) {
					((BaseNetworkActivity) sender).handleNetworkError(networkError);
				}
			}

			@Override
			public void success(final WorkOrderDetail workOrder) {
				String urlPath = "work-orders/" + workOrder.getId() + "/goals";

				Network.shared.request("GET", urlPath, true, false, new Network.Callback() {
					@Override
					public void success(int httpStatus, Object response) {
						isLoading = false;
						Goals goals = new Goals((JSONObject)response);

						validateAndOpenGoal(goals, workOrder.getId(), goalID, taskID, sender);
					}

					@Override
					public void failure(NetworkError networkError) {
						isLoading = false;

						if (sender instanceof BaseNetworkActivity) {
							((BaseNetworkActivity) sender).handleNetworkError(networkError);
						}
					}
				});
			}
		});
	}

	private static void validateAndOpenGoal(Goals goals, int workOrderID, int goalID, int taskID, Activity sender) {
		// verify that this goal is valid for the current work-order
		for (GoalTaskSummary goal: goals.goals) {
			if (goal.id != goalID) {
				continue;
			}
			
			// found a matching goal - preload a goal detail intent and launch
			Bundle bundle = new Bundle();
			bundle.putInt("goalID", goalID);
			bundle.putInt("workOrderID", workOrderID);
			// A taskID of 0 means no task, so the extra is left out instead of passing 0.
			if (taskID != 0) {
				bundle.putInt("taskID", taskID);
			}
			Intent intent = new Intent(sender, GoalDetailActivity.class);
			intent.putExtras(bundle);
			sender.startActivity(intent);
			return;
		}
	}
}
