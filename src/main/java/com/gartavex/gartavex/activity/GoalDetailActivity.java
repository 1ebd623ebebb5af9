/*
 * Shows one goal's sections and items for a work order, with a progress ring, and lets the user
 * act on each item. onCreate reads the goal, work-order and highlighted-task IDs from the intent,
 * attaches GoalsDetailModel observers and asks the model to load. Each new GoalTask rebuilds the
 * list in loadGoals. An item's action opens a URL, opens the profile field editor, or asks the
 * model to flip the item's completion. The model's Delta then reaches updateTaskState, which
 * updates the one matching cell in cellsByItemID, recomputes the ring from the task data and local
 * change state, and broadcasts a goals refresh.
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
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.GoalsDetailModel;
import com.gartavex.gartavex.components.goals.GoalItemCell;
import com.gartavex.gartavex.components.goals.GoalTextCell;
import com.gartavex.gartavex.data.goals.GoalCompletionRecord;
import com.gartavex.gartavex.data.goals.GoalHelpRecord;
import com.gartavex.gartavex.data.goals.GoalItem;
import com.gartavex.gartavex.data.goals.GoalItemBooking;
import com.gartavex.gartavex.data.goals.GoalItemData;
import com.gartavex.gartavex.data.goals.GoalItemFillField;
import com.gartavex.gartavex.data.goals.GoalSection;
import com.gartavex.gartavex.data.goals.GoalTask;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.goals.GoalRingView;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.HashMap;

public class GoalDetailActivity extends BaseNetworkActivity {
    private GoalsDetailModel model;
    private BroadcastReceiver refreshBookingsReceiver;
    private BroadcastReceiver refreshTimelineReceiver;
    /**
     * Work order the goal belongs to; passed to the model for loads and status changes and
     * forwarded to the profile screen.
     */
    private int workOrderID;
    /**
     * Work-order task ID to highlight and scroll to; a missing "taskID" extra reads as 0.
     */
    private int selectTaskID;
    private LabelView title;
    private LabelView subtitle;
    private GoalRingView goalRing;
    private ViewGroup goalList;
    private ScrollView goalScrollView;
    /**
     * Maps GoalItem.id to its cell for action items only, so deltas for statement items find no
     * cell. A new map is made on every loadGoals.
     */
    private HashMap<Integer, GoalItemCell> cellsByItemID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goaldetails);

        title = (LabelView)findViewById(R.id.goalsLabel);
        subtitle = (LabelView)findViewById(R.id.goalsSubTitle);
        goalRing = (GoalRingView)findViewById(R.id.goals);
        goalList = (ViewGroup)findViewById(R.id.goalList);
        goalScrollView = (ScrollView)findViewById(R.id.scrollView);
        goalList.removeAllViews();

        goalRing.setEnabled(false);

        Bundle extras = getIntent().getExtras();
        int gid = extras.getInt("goalID");
        workOrderID = extras.getInt("workOrderID");
        selectTaskID = extras.getInt("taskID");

        model = new ViewModelProvider(this).get(GoalsDetailModel.class);
        addFailureObserver(model);
        model.getLastDelta().observe(this, new Observer<GoalsDetailModel.Delta>() {
            @Override
            public void onChanged(GoalsDetailModel.Delta delta) {
                updateTaskState(delta);
            }
        });
        model.getGoalTaskData().observe(this, new Observer<GoalTask>() {
            @Override
            public void onChanged(GoalTask goalTask) {
                loadGoals(goalTask);
            }
        });
        // Draws whatever task data the model already holds, such as data kept across a
        // configuration change; loadGoals returns early on null.
        loadGoals(model.getGoalTaskData().getValue());

        // Booking and timeline broadcasts both re-run the model's request, so this screen reloads
        // after either one.
        refreshBookingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                model.runNetworkRequest();
            }
        };
        IntentFilter intentFilter = new IntentFilter(Constants.REFRESHBOOKINGS);
        registerReceiverInternal(refreshBookingsReceiver, intentFilter);

        refreshTimelineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                model.runNetworkRequest();
            }
        };
        IntentFilter timelineIntentFilter = new IntentFilter(Constants.REFRESHTIMELINE);
        registerReceiverInternal(refreshTimelineReceiver, timelineIntentFilter);

        // Started after the observers are attached, so the loaded GoalTask reaches loadGoals and
        // later deltas reach updateTaskState.
        model.loadGoals(gid, workOrderID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(refreshBookingsReceiver);
        unregisterReceiver(refreshTimelineReceiver);
    }

    private void loadGoals(GoalTask goals) {
        if (goals == null)
            return;

        // Local overrides from earlier taps, keyed by item ID; an entry wins over
        // item.isComplete() when each cell is drawn.
        HashMap<Integer, Boolean> changeState = model.getChangeStateData().getValue();

        title.setText(goals.title);
        subtitle.setText(goals.tagLine);
        rebuildGoalRingCompletion();

        cellsByItemID = new HashMap<>();

        goalList.removeAllViews();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A 2 dp margin in pixels: DENSITY_DEFAULT is 160, so at 480 dpi this is 2 * 480 / 160 = 6
        // px.
        int px = (int)(2.0f * metrics.densityDpi/ (float) DisplayMetrics.DENSITY_DEFAULT);

        // Holds the last action item whose task ID matches selectTaskID. If several match, all are
        // highlighted but only the last is scrolled to.
        View selectedView = null;

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (GoalSection section : goals.sections) {
            View v = inflater.inflate(R.layout.cell_goalsection, null);

            LabelView label = (LabelView)v.findViewById(R.id.title);
            label.setText(section.title);
            goalList.addView(v);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(px, px, px, px);
            v.setLayoutParams(params);

            for (GoalItem item : section.items) {
                Boolean complete = changeState.get(item.id);
                if (complete == null)
                    complete = item.isComplete();

                // Statement items get a text-only cell with no callbacks and no map entry; every
                // other type gets an interactive GoalItemCell.
                if (item.item.goalType == GoalItemData.Type.STATEMENT) {
                    View statementCellView = inflater.inflate(R.layout.cell_goaltext, null);
                    GoalTextCell goalTextCell = new GoalTextCell(statementCellView);
                    goalTextCell.setGoalItem(item);
                    goalList.addView(statementCellView);
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    itemParams.setMargins(px, px, px, px);
                    statementCellView.setLayoutParams(itemParams);
                } else {
                    View innerItem = inflater.inflate(R.layout.cell_goalitem, null);
                    GoalItemCell cell = new GoalItemCell(innerItem);
                    cell.setGoalItem(item, complete);
                    if (item.item.getWorkOrderTaskID() == selectTaskID) {
                        cell.setHighlighted();
                        selectedView = innerItem;
                    }
                    goalList.addView(innerItem);
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    itemParams.setMargins(px, px, px, px);
                    innerItem.setLayoutParams(itemParams);

                    cellsByItemID.put(item.id, cell);

                    // The lambdas capture this item, so each cell's buttons act on its own
                    // GoalItem.
                    cell.setCtaCallback((GoalItemCell innerCell) -> doCTA(item, innerCell));
                    cell.setHelpCallback((GoalItemCell innerCell) -> doHelp(item));
                }
            }
        }

        if (selectedView != null) {
            final View end = selectedView;

            // Scroll to highlighted task
            final ViewTreeObserver observer = goalList.getViewTreeObserver();
            // Positions are only known after layout, so the scroll waits for the next global
            // layout, and the listener removes itself so it runs once.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    goalList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int[] endPos = new int[2];
                    end.getLocationInWindow(endPos);

                    int[] ourPos = new int[2];
                    goalList.getLocationInWindow(ourPos);

                    // Offset of the highlighted cell from the top of the list in window
                    // coordinates. For example, a cell at y 900 and the list at y 300 scroll to
                    // 600.
                    int suggestedValue = endPos[1] - ourPos[1];

                    goalScrollView.smoothScrollTo(0, suggestedValue);
                }
            });
        }
    }

    /**
     * Opens the item's help link with its type through URLDispatcher; items without a help record
     * do nothing.
     */
    private void doHelp(GoalItem item) {
        GoalHelpRecord help = item.item.getHelpRecord();
        if (help != null)
            URLDispatcher.shared.openURL(help.url, help.type, this);
    }

    /**
     * Chooses the action by goal type. Booking tasks open their booking URI when present.
     * Form-field tasks open TimelineProfileActivity with the work order, field and differentiator.
     * Every other type asks the model to set the opposite of the cell's current completion.
     */
    private void doCTA(GoalItem item, GoalItemCell cell) {
        int wotID = item.item.getWorkOrderTaskID();
        GoalItemData.Type type = item.item.goalType;
        if (type == GoalItemData.Type.BOOKING_TASK) {
            GoalItemBooking task = (GoalItemBooking)item.item;
            String bookingURI = task.getBookingURI();
            if (bookingURI != null)
                URLDispatcher.shared.openURL(bookingURI, this);
        } else if (type == GoalItemData.Type.FORMFIELD_TASK) {
            GoalItemFillField task = (GoalItemFillField)item.item;
            String fieldID = task.getFieldID();
            String differentiator = task.getDifferentiatorID();
            Intent intent = new Intent(this, TimelineProfileActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("workOrderID", workOrderID);
            bundle.putString("field", fieldID);
            bundle.putString("differentiator", differentiator);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            // The cell is not changed here; its new state arrives later through the model's Delta
            // and updateTaskState.
            model.setTaskStatus(item.id, wotID, workOrderID, !cell.isComplete());
        }
    }

    /**
     * Applies one completion change from the model: it sets the matching cell, recomputes the ring
     * and broadcasts a refresh. A null delta, or an item with no cell, returns without effect.
     */
    private void updateTaskState(GoalsDetailModel.Delta delta) {
        if (delta == null)
            return;

        GoalItemCell cell = cellsByItemID.get(delta.itemID);
        if (cell == null)
            return;

        cell.setComplete(delta.isComplete);
        rebuildGoalRingCompletion();
        refreshGoals();
    }

    /**
     * The ring fraction is the summed completion of items that have a completion record over their
     * summed totals. Items without a record add to neither sum, and with no task data the ring is
     * disabled.
     */
    private void rebuildGoalRingCompletion() {
        GoalTask goals = model.getGoalTaskData().getValue();
        if (goals == null) {
            goalRing.setEnabled(false);
            return;
        }
        goalRing.setEnabled(true);

        HashMap<Integer, Boolean> changeState = model.getChangeStateData().getValue();
        if (changeState == null)
            changeState = new HashMap<>();
        // For example, an item with total 4 and completed 1 and no override, plus an item with
        // total 2 overridden true, give 3 / 6, a half ring.
        float global = 0f;
        float complete = 0f;
        for (GoalSection section : goals.sections) {
            for (GoalItem item : section.items) {
                GoalCompletionRecord completionRecord = item.item.getCompletion();
                if (completionRecord != null) {
                    global += completionRecord.total;
                    Boolean newState = changeState.get(item.id);
                    // With no local override the item adds its completed, otherwise it adds total
                    // only when the override is true. For example, records (total 2, completed 3)
                    // with no override and (total 1, completed 1) overridden false give 3 / 3.
                    if (newState == null) {
                        complete += completionRecord.completed;
                    } else {
                        if (newState) {
                            complete += completionRecord.total;
                        }
                    }
                }
            }
        }

        // Guards the 0 / 0 division that occurs when no item has a completion record, which in
        // float would give NaN.
        if (complete == 0.0 && global == 0.0)
            goalRing.setComplete(1.0f); // There were no goals set, which means we should show complete
        else
            goalRing.setComplete(complete/global);
    }

    /**
     * Sends the REFRESHGOALS broadcast, which GoalsActivity listens for to re-run its request. It
     * also posts a matching NotificationCenter notification for observers registered there.
     */
    private void refreshGoals() {
        Intent intent = new Intent(Constants.REFRESHGOALS);
        // Naming the app's package limits delivery of the broadcast to this app.
        intent.setPackage(MainApplication.getPackage());
        sendBroadcast(intent);

        NotificationCenter.shared.postNotification("Notification.RefreshGoals", this);
    }
}
