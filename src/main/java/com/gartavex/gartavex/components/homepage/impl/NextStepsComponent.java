/*
 * Shows the work order's next steps as a horizontal row of colored cards and keeps that row
 * current. inflate builds the views from the horizontal links layout and registers two reload
 * triggers: the "Notification.RefreshGoals" notification and a Pusher event on the work order's
 * channel. refreshContents sets the heading, works out card and text colors for light or dark
 * mode, hides the row and fetches the steps. Each successful fetch rebuilds the cards with the
 * stored colors and shows the row only if there is at least one step. closeComponent removes both
 * triggers.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.data.nextsteps.NextSteps;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.C;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.PusherCore;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.AnimatedImageView;
import com.gartavex.gartavex.view.text.LabelView;

import org.json.JSONObject;

public class NextStepsComponent extends HomePageViewComponent {
    private static String eventID = "App\\\\Events\\\\Goals\\\\BroadcastWorkOrderTaskValueSetAtEvent";
    /**
     * Pusher events are posted to this main-looper handler, so reloadGoals and the rebuilding of
     * the row that follows start on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View rootView;
    /**
     * Hold the colors set by the last refreshContents; a trigger that fires before it builds cards
     * with the int default 0.
     */
    private int cardColor;
    private int textColor;
    private LinearLayout layout;
    private LabelView title, description;
    private PusherCore.Subscription subscription;

    public NextStepsComponent(String file, NewClientHomePageFragment parentFragment) {
        super(file, parentFragment);
    }

    @Override
    public void inflate() {
        rootView = getInflater().inflate(R.layout.home_horizontallinks, null); // assign the main view
        title = rootView.findViewById(R.id.title);
        description = rootView.findViewById(R.id.description);
        layout = rootView.findViewById(R.id.cards);
        layout.removeAllViews();

        // The reload needs no stored component data, only the current work order, so it can run
        // before refreshContents.
        NotificationCenter.shared.addObserver(this, "Notification.RefreshGoals", (v) -> reloadGoals());

        // Catch the goals event from pusher.
        int workOrderID = api.getWorkOrder().getId();
        // The subscription is stored and listened to only if the component has not been closed by
        // the time it arrives, so closeComponent can unsubscribe it.
        PusherCore.shared.subscribeWithWorkOrderID(workOrderID, (sub)->{
            if(!closed) {
                subscription = sub;
                sub.subscribe(eventID, (pusherEvent) -> {
                    handler.post(this::reloadGoals);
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
        // The superclass close runs first, then the observer and any stored subscription are
        // released, so no further reloads are started.
        super.closeComponent();
        NotificationCenter.shared.removeObserver(this);
        if(subscription != null)
            subscription.unsubscribe();
    }

    @Override
    public void addToParent(LinearLayout layout) {
        layout.addView(rootView);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rootView.setLayoutParams(lp);
    }

    private void setContents(NextSteps steps) {
        // Clearing first makes each fetch replace the cards instead of adding to them.
        layout.removeAllViews();
        LayoutInflater inflater = getInflater();
        for(NextSteps.Step step : steps.steps) {
            View scrollingCard = inflater.inflate(R.layout.cell_benefit_suggestion, null);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    (int)(180*density),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            scrollingCard.setLayoutParams(lp);
            layout.addView(scrollingCard);

            final AnimatedImageView backgroundImage = (AnimatedImageView)scrollingCard.findViewById(R.id.backgroundImage);
            LabelView title = (LabelView)scrollingCard.findViewById(R.id.titleText);
            title.setText(step.title);
            // The colors come from fields that refreshContents sets, so a triggered reload reuses
            // the last colors worked out.
            title.setTextColor(textColor);
            backgroundImage.setBackgroundColor(cardColor);

            backgroundImage.setOnClickListener((v)->{
                FragmentActivity context = parentFragment.getActivity();
                URLDispatcher.shared.openURL(step.url, step.url, context);
            });
        }

        // No steps hides the whole section, heading included.
        if(steps.steps.length == 0)
            rootView.setVisibility(View.GONE);
        else
            rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshContents(HomePageComponent contents) {
        title.setText(contents.title);
        description.setText(contents.description);

        // Example: in dark mode the dark text and background strings are parsed at full opacity
        // 1.0. If any parse or property read throws, both colors fall back together to the current
        // theme's body and card background colors, so theme and custom colors are never mixed.
        int sourceTextColor, sourceBackgroundColor;
        try {
            if (C.isDarkMode()) {
                sourceTextColor     = ColorUtils.parseColor(contents.properties.darkModeTextColor, 1.0);
                sourceBackgroundColor = ColorUtils.parseColor(contents.properties.darkModeBackgroundColor, 1.0);
            } else {
                sourceTextColor     = ColorUtils.parseColor(contents.properties.lightModeTextColor, 1.0);
                sourceBackgroundColor = ColorUtils.parseColor(contents.properties.lightModeBackgroundColor, 1.0);
            }
        } catch(Throwable t) {
            Theme theme = ThemeStore.shared.getCurrentTheme();
            sourceTextColor         = theme.color.body;
            sourceBackgroundColor   = theme.color.backgroundCard;
        }
        this.textColor = sourceTextColor;
        this.cardColor = sourceBackgroundColor;
        // The row is cleared and hidden until reloadGoals returns, so old steps are not shown
        // while the request runs.
        layout.removeAllViews();
        rootView.setVisibility(View.GONE);

        reloadGoals();
    }

    private void reloadGoals() {
        int workOrderID = api.getWorkOrder().getId();
        // Example: work order 42 gives "work-orders/42/next-steps".
        String url = "work-orders/" + workOrderID + "/next-steps";
        api.componentRequest(this, "GET", url, new Callback<JSONObject>() {
            @Override
            public void failure(NetworkError error) {
                parentFragment.handleNetworkError(error, null);
            }

            @Override
            public void success(JSONObject object) {
                NextSteps steps = new NextSteps(object);
                setContents(steps);
            }
        });
    }
}
