/*
 * Lists the goal summaries of one component and opens the detail screen for a tapped goal.
 * onCreate gives the "componentID" extra to GoalsModel and redraws the list on every Goals update.
 * Three receivers re-run the model's request when goals, bookings or the timeline change,
 * including the REFRESHGOALS broadcast that GoalDetailActivity sends after a task change. Opening
 * a goal needs the model's work-order record, which supplies the work order ID passed to the
 * detail screen.
 */
package com.gartavex.gartavex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.GoalsModel;
import com.gartavex.gartavex.components.goals.GoalRowCell;
import com.gartavex.gartavex.data.goals.GoalTaskSummary;
import com.gartavex.gartavex.data.goals.Goals;
import com.gartavex.gartavex.data.workorder.WorkOrderData;

public class GoalsActivity extends BaseNetworkActivity {
    private GoalsModel model;
    private BroadcastReceiver refreshGoalsReceiver;
    private BroadcastReceiver refreshBookingsReceiver;
    private BroadcastReceiver refreshTimelineReceiver;
    private ViewGroup goalList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goals);

        goalList = (ViewGroup)findViewById(R.id.goalList);

        goalList.removeAllViews();

        Bundle extras = getIntent().getExtras();
        int cid = extras.getInt("componentID");

        model = new ViewModelProvider(this).get(GoalsModel.class);
        addFailureObserver(model);
        model.setComponentID(cid);
        model.getGoalsData().observe(this, new Observer<Goals>() {
            @Override
            public void onChanged(Goals goals) {
                loadGoals(goals);
            }
        });
        // Draws data the model already holds, such as after a configuration change; loadGoals
        // ignores null.
        loadGoals(model.getGoalsData().getValue());

        refreshGoalsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                model.runNetworkRequest();
            }
        };
        IntentFilter intentFilter = new IntentFilter(Constants.REFRESHGOALS);
        registerReceiverInternal(refreshGoalsReceiver, intentFilter);

        refreshBookingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                model.runNetworkRequest();
            }
        };
        IntentFilter intentFilterBookings = new IntentFilter(Constants.REFRESHBOOKINGS);
        registerReceiverInternal(refreshBookingsReceiver, intentFilterBookings);

        refreshTimelineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                model.runNetworkRequest();
            }
        };
        IntentFilter timelineIntentFilter = new IntentFilter(Constants.REFRESHTIMELINE);
        registerReceiverInternal(refreshTimelineReceiver, timelineIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(refreshGoalsReceiver);
        unregisterReceiver(refreshBookingsReceiver);
        unregisterReceiver(refreshTimelineReceiver);
    }

    private void loadGoals(Goals goals) {
        if (goals == null)
            return;

        // Rows are rebuilt from scratch on each update, so stale rows from an earlier Goals value
        // never remain.
        goalList.removeAllViews();

        // densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT turns dp into px: at 320 dpi each row is 80 * 2 = 160 px high with 4 px
        // margins.
        float density = getResources().getDisplayMetrics().densityDpi/ (float) DisplayMetrics.DENSITY_DEFAULT;
        int px = (int)(2.0f * density);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (GoalTaskSummary goal : goals.goals) {
            View v = inflater.inflate(R.layout.cell_goalrow, null);

            // The row cell wraps the inflated view; it is filled with setGoal only after the view
            // has been added and sized.
            GoalRowCell goalRowCell = new GoalRowCell(v);

            goalList.addView(v);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(80.0f * density));
            params.setMargins(px, px, px, px);
            v.setLayoutParams(params);
            goalRowCell.setGoal(goal);

            // Each row's click captures its own summary, so a tap opens the goal that row shows.
            v.setOnClickListener((View view) -> doOpenClientGoalItem(goal));
        }
    }

    /**
     * Opens GoalDetailActivity with the goal ID and the work order ID; a tap before the work-order
     * record has loaded is dropped. No "taskID" extra is set, so the detail screen reads 0 for it.
     */
    private void doOpenClientGoalItem(GoalTaskSummary goal) {
        WorkOrderData data = model.getWorkOrderRecord().getValue();
        if (data == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("goalID", goal.id);
        bundle.putInt("workOrderID", data.getId());
        Intent intent = new Intent(this, GoalDetailActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
