/*
 * Builds a community screen from CommunityViewModel: a banner from the work order, a row of online
 * users, topic cards and conversation cards. onCreateView starts the model's network request, then
 * observes each LiveData and applies its current value at once. Swipe-to-refresh and a broadcast
 * for Constants.UPDATETOPICS both call model.refresh. Topics and conversations need model.getMe to
 * hold a value, because their taps pass the current user's ID. Conversation cells are kept in a
 * list so they can be destroyed before they are replaced and again in onDestroy.
 */
package com.gartavex.gartavex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.CommunityViewModel;
import com.gartavex.gartavex.activity.CommunityConversationActivity;
import com.gartavex.gartavex.activity.TopicsActivity;
import com.gartavex.gartavex.components.community.CommunityConversationCell;
import com.gartavex.gartavex.components.community.CommunityTopicCell;
import com.gartavex.gartavex.components.community.CommunityUserCell;
import com.gartavex.gartavex.data.community.CommunityConversation;
import com.gartavex.gartavex.data.community.CommunityConversations;
import com.gartavex.gartavex.data.community.CommunityTopic;
import com.gartavex.gartavex.data.community.CommunityTopics;
import com.gartavex.gartavex.data.community.CommunityUser;
import com.gartavex.gartavex.data.community.CommunityUsers;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.view.SwipeToRefresh;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.ArrayList;

public class CommunityFragment extends BaseFragment {
    private SwipeToRefresh swipeToRefresh;
    private LabelView whosOnlineLabel;
    private LabelView bannerLabel;
    private LinearLayout onlineUsers;
    private HorizontalScrollView usersOnlineScroll;
    private LinearLayout topics;
    private LinearLayout conversations;
    private HorizontalScrollView conversationScroll;
    private LabelView noConversations;
    private CommunityViewModel model;
    /**
     * Refreshes the model on each UPDATETOPICS broadcast; it is registered in onCreateView and
     * unregistered through the activity in onDestroy.
     */
    private BroadcastReceiver receiver;
    /**
     * Holds the conversation cells now shown; setConversations destroys and clears them before
     * rebuilding, and onDestroy destroys them.
     */
    private ArrayList<CommunityConversationCell> conersationCells = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community, null);

        whosOnlineLabel = (LabelView)view.findViewById(R.id.whosOnlineLabel);
        bannerLabel = (LabelView)view.findViewById(R.id.bannerLabel);
        onlineUsers = (LinearLayout)view.findViewById(R.id.onlineUsers);
        topics = (LinearLayout)view.findViewById(R.id.topics);
        conversations = (LinearLayout)view.findViewById(R.id.conversations);
        noConversations = (LabelView)view.findViewById(R.id.noConversations);
        conversationScroll = (HorizontalScrollView)view.findViewById(R.id.conversationsScrollView);
        usersOnlineScroll = (HorizontalScrollView)view.findViewById(R.id.usersOnlineScrollView);
        swipeToRefresh = (SwipeToRefresh)view.findViewById(R.id.swipeToRefresh);

        noConversations.setVisibility(View.GONE);

        showHideWhoseOnline(false);
        bannerLabel.setText(" ");                // we're going to update this when we get the work order detail data

        // Clears any children the layout brings, so only cells built from model data appear.
        onlineUsers.removeAllViews();
        topics.removeAllViews();
        conversations.removeAllViews();

        model = new ViewModelProvider(this).get(CommunityViewModel.class);
        addFailureObserver(model);

        // The request starts before the observers are attached; its results arrive through the
        // LiveData handled below.
        model.runNetworkRequest();

        model.getWorkOrderData().observe(getViewLifecycleOwner(), workOrderData -> {
            if (workOrderData == null) {
                return;
            }

            setWorkOrderData(workOrderData);
        });
        // The direct call does nothing when there is no value yet, because setWorkOrderData checks
        // for null too.
        setWorkOrderData(model.getWorkOrderData().getValue());

        model.getOnline().observe(getViewLifecycleOwner(), communityUsers -> {
            if (communityUsers == null) {
                return;
            }

            setOnlineUsers(communityUsers);
        });
        setOnlineUsers(model.getOnline().getValue());

        model.getTopics().observe(getViewLifecycleOwner(), topics -> {
            if (topics == null) {
                return;
            }

            setTopics(topics);
        });
        setTopics(model.getTopics().getValue());

        model.getConversations().observe(getViewLifecycleOwner(), conversations -> {
            if (conversations == null) {
                return;
            }

            setConversations(conversations);
        });
        setConversations(model.getConversations().getValue());

        // The spinner follows the model's refresh state, and pulling to refresh only asks the
        // model; the model ends the spinner through this LiveData.
        model.getRefreshState().observe(getViewLifecycleOwner(), refresh -> {
            swipeToRefresh.setRefreshing(refresh);
        });
        swipeToRefresh.setRefreshing(model.getRefreshState().getValue());
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                model.refresh();
            }
        });

        // On the first onCreateView this is null; if the view is built again while the fragment
        // lives, the earlier receiver is unregistered before it is replaced.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                model.refresh();
            }
        };

        IntentFilter filter = new IntentFilter(Constants.UPDATETOPICS);
        // Registered through registerReceiverInternal, but unregistered directly on the activity
        // in onDestroy.
        registerReceiverInternal(receiver, filter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(receiver);
        // Each cell still shown is destroyed before its views are removed from the layout.
        for (CommunityConversationCell cell : conersationCells) {
            cell.destroy();
        }
        conversations.removeAllViews();
    }

    private void setWorkOrderData(WorkOrderData workOrderData) {
        if (workOrderData == null) {
            return;
        }

        String destination = workOrderData.getClientDestination();
        // For a company named "Co" and destination "Paris" the banner reads "Co peers relocating
        // to Paris".
        String message = workOrderData.getCompany().getName() + " peers relocating to " + destination;
        bannerLabel.setText(message);
    }

    private void showHideWhoseOnline(boolean show) {
        whosOnlineLabel.setVisibility(show ? View.VISIBLE : View.GONE);
        usersOnlineScroll.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setOnlineUsers(CommunityUsers users) {
        if (users == null) {
            return;
        }

        onlineUsers.removeAllViews();

        // A null or empty user array hides both the label and the scroll row; otherwise one cell
        // is added per user.
        if (users.users == null || users.users.length == 0) {
            showHideWhoseOnline(false);

            usersOnlineScroll.setVisibility(View.GONE);
        }
        else {
            showHideWhoseOnline(true);
            usersOnlineScroll.setVisibility(View.VISIBLE);

            for (CommunityUser communityUser : users.users) {
                CommunityUserCell cell = new CommunityUserCell(getContext());
                cell.setUserProfile(communityUser.user);
                onlineUsers.addView(cell.getRootView());
            }
        }
    }

    private void setTopics(CommunityTopics communityTopics) {
        if (communityTopics == null) {
            return;
        }

        // Returns before clearing, so without a current user the old topic cards stay; getMe is
        // not observed here, so topics redraw only when getTopics changes again.
        CommunityUser me = model.getMe().getValue();
        if (me == null) {
            return;
        }

        // Converts dp to pixels: densityDpi 480 over the default 160 gives 3.0, so a 236 by 90 dp
        // card becomes 708 by 270 px.
        float scale = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        this.topics.removeAllViews();
        for (CommunityTopic topic : communityTopics.topics) {
            CommunityTopicCell cell = new CommunityTopicCell(getContext());
            cell.setTopic(topic);
            topics.addView(cell.getRootView());

            LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams((int) (236 * scale), (int) (90 * scale));
            cell.getRootView().setLayoutParams(cellLayout);
            // The lambda keeps this topic and the current user from build time, but reads the work
            // order ID from the model at tap time.
            cell.getRootView().setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), TopicsActivity.class);

                Bundle extras = new Bundle();
                extras.putParcelable("topic", topic);
                extras.putInt("workOrderID",model.getWorkOrderData().getValue().getId());
                extras.putInt("me",me.id);
                intent.putExtras(extras);

                startActivity(intent);
            });
        }
    }

    private void setConversations(CommunityConversations conversations) {
        if (conversations == null) {
            return;
        }

        // Same dp-to-pixel factor as in setTopics; at 480 dpi a 236 by 216 dp card becomes 708 by
        // 648 px.
        float scale = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        // Old cells are destroyed before the views are removed, and the list is then cleared so
        // each cell is destroyed only once.
        for (CommunityConversationCell cell : conersationCells) {
            cell.destroy();
        }
        conersationCells.clear();
        this.conversations.removeAllViews();
        // Unlike setTopics, the old cards are cleared before this check, so a missing current user
        // leaves the row empty.
        CommunityUser me = model.getMe().getValue();
        if (me == null) {
            return;
        }
        // A null or empty array shows the no-conversations label and hides the scroll row.
        if (conversations.conversations == null || conversations.conversations.length == 0) {
            noConversations.setVisibility(View.VISIBLE);

            conversationScroll.setVisibility(View.GONE);
        }
        else {
            noConversations.setVisibility(View.GONE);

            conversationScroll.setVisibility(View.VISIBLE);

            for (CommunityConversation conversation : conversations.conversations) {
                CommunityConversationCell cell = new CommunityConversationCell(getContext());
                // The cell receives the current user's ID together with the conversation.
                cell.setConversation(me.id, conversation);
                this.conversations.addView(cell.getRootView());

                LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams((int) (236 * scale), (int) (216 * scale));
                cell.getRootView().setLayoutParams(cellLayout);
                conersationCells.add(cell);

                cell.getRootView().setOnClickListener(v -> {
                    openConversation(conversation);
                });
            }
        }
    }

    private void openConversation(CommunityConversation conversation) {
        // The current user and work order are read from the model at tap time, not when the cell
        // was built.
        int cuserid = model.getMe().getValue().id;
        int workOrderID = model.getWorkOrderData().getValue().getId();
        // A conversation with no topic passes -1 as its topic ID.
        int topicID = conversation.topic != null ? conversation.topic.id : -1;

        Bundle extras = new Bundle();
        extras.putInt("workOrderID", workOrderID);
        extras.putInt("topicID", topicID);
        extras.putInt("cuserid", cuserid);
        extras.putParcelable("conversation", conversation);

        Intent intent = new Intent(getActivity(), CommunityConversationActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }
}
