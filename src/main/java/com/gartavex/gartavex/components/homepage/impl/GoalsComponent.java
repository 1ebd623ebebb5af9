/*
 * Shows the work order's goals as a row of square cells and keeps that row current. inflate builds
 * the views and registers two reload triggers: the local "Notification.RefreshGoals" notification
 * and a Pusher event on the work order's channel. refreshContents stores the component data, sets
 * the title and fetches the goals; each later trigger repeats the fetch with the stored data. The
 * fetched list rebuilds the cells, or hides the whole view when it is empty, and taps open either
 * the goal list or one goal's detail screen. closeComponent removes both triggers.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.GoalDetailActivity;
import com.gartavex.gartavex.activity.GoalsActivity;
import com.gartavex.gartavex.components.goals.GoalCell;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.data.goals.GoalTaskSummary;
import com.gartavex.gartavex.data.goals.Goals;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.PusherCore;
import com.gartavex.gartavex.view.text.LabelView;

import org.json.JSONObject;

public class GoalsComponent extends HomePageViewComponent {
    private static String eventID = "App\\\\Events\\\\Goals\\\\BroadcastWorkOrderTaskValueSetAtEvent";
    /**
     * Bound to the main looper, so Pusher event handling moves onto the main thread before the
     * cells are rebuilt.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View rootView;
    private LinearLayout layout;
    private LabelView title;
    private PusherCore.Subscription subscription;
    /**
     * Set only by refreshContents and null until then, which makes reloads and the goals button do
     * nothing.
     */
    private HomePageComponent contents;
    private View goalsButton;

    public GoalsComponent(String file, NewClientHomePageFragment parent) {
        super(file, parent);
    }

    @Override
    public void inflate() {
        rootView = getInflater().inflate(R.layout.home_goals, null);// assign the main view
        title = rootView.findViewById(R.id.title);
        layout = rootView.findViewById(R.id.cards);
        goalsButton = rootView.findViewById(R.id.goalsButton);
        goalsButton.setOnClickListener((v)-> doOpenClientGoal());

        layout.removeAllViews();

        // The lambda reads the contents field when the notification arrives, not when it is
        // registered, so a notification before refreshContents passes null and reloadContents
        // ignores it.
        NotificationCenter.shared.addObserver(this, "Notification.RefreshGoals", (v) -> reloadContents(contents));

        // Catch the goals event from pusher.
        int workOrderID = api.getWorkOrder().getId();
        // The subscription arrives through a callback; it is stored and listened to only if the
        // component has not been closed by then, so closeComponent can unsubscribe it later.
        PusherCore.shared.subscribeWithWorkOrderID(workOrderID, (sub)->{
            if(!closed) {
                subscription = sub;
                sub.subscribe(eventID, (pusherEvent) -> {
                    handler.post(()-> reloadContents(contents));
                });
            }
        });
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void closeComponent() {
        // The superclass close runs first, then the observer and any stored Pusher subscription
        // are released, so neither trigger reloads a closed component.
        super.closeComponent();
        NotificationCenter.shared.removeObserver(this);
        if(subscription != null)
            subscription.unsubscribe();
    }

    @Override
    public void addToParent(LinearLayout layout) {
        // Added to the parent's vertical list at full width and at the height of its content.
        layout.addView(rootView);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rootView.setLayoutParams(lp);
    }

    @Override
    public void refreshContents(HomePageComponent contents) {
        // Get goals here

        this.contents = contents;
        // title is looked up by inflate, so inflate has to run before the first refreshContents.
        this.title.setText(contents.title);

        reloadContents(contents);
    }

    private void reloadContents(HomePageComponent contents) {
        if(contents == null)
            return;

        int workOrderID = api.getWorkOrder().getId();
        int componentID = contents.id;
        // Example: work order 42 and component 7 give
        // "work-orders/42/goals?subsection_component_id=7"; a component id of 0 leaves the filter
        // off the URL.
        String url = "work-orders/" + workOrderID + "/goals";
        if(componentID != 0)
            url += "?subsection_component_id=" + componentID;
        // The request is tied to this component by the first argument; on failure the error goes
        // to the parent fragment with no retry action, and the current cells stay as they are.
        api.componentRequest(this, "GET", url, new Callback<JSONObject>() {
            @Override
            public void failure(NetworkError error) {
                parentFragment.handleNetworkError(error, null);
            }

            @Override
            public void success(JSONObject object) {
                final Goals goalsList = new Goals(object);
                populateGoals(goalsList);
            }
        });
    }

    private void populateGoals(Goals goalsList) {
        if(goalsList == null)
            return;
        // An empty list hides the whole component, title and button included. Otherwise the
        // component is shown and the old cells are cleared first, so repeated reloads don't stack
        // duplicates.
        if(goalsList.goals.length == 0) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            layout.removeAllViews();

            FragmentActivity activity = parentFragment.getActivity();
            for(GoalTaskSummary goal : goalsList.goals) {
                View cell = getInflater().inflate(R.layout.cell_goal, null);
                GoalCell goalCell = new GoalCell(cell);
                layout.addView(cell);

                // Each cell is a fixed square of 123 scaled by density, e.g. 246 by 246 pixels at
                // density 2.0; the int cast drops any fraction.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        (int)(123*density),
                        (int)(123*density)
                );
                cell.setLayoutParams(lp);

                // Each click listener captures its own goal, so a tap opens that goal's detail
                // screen.
                goalCell.setGoal(goal);

                //onClick
                cell.setOnClickListener((v)-> doOpenClientGoalItem(goal));
            }
        }
    }

    private void doOpenClientGoal() {
        if(contents == null)
            return;

        FragmentActivity context = parentFragment.getActivity();
        Intent intent = new Intent(context, GoalsActivity.class);
        Bundle bundle = new Bundle();
        // GoalsActivity receives the work order id and this component's id under the keys
        // "workOrderID" and "componentID".
        bundle.putInt("workOrderID", api.getWorkOrder().getId());
        bundle.putInt("componentID", contents.id);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void doOpenClientGoalItem(GoalTaskSummary goal) {
        WorkOrderData workOrderData = api.getWorkOrder();
        // Without a work order nothing opens; otherwise the goal's id and the work order's id go
        // to the detail screen.
        if(workOrderData == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("goalID", goal.id);
        bundle.putInt("workOrderID", workOrderData.getId());

        FragmentActivity context = parentFragment.getActivity();
        Intent intent = new Intent(context, GoalDetailActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
