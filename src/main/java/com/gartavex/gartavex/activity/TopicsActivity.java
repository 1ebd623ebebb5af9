/*
 * Shows the conversations of one community topic and lets the user search them, open one or start
 * a new one. onCreate wires the views, reads the "topic", "me" and "workOrderID" extras, then
 * observes two LiveData values on TopicsViewModel: the conversation array, which refills the
 * adapter and the count subtitle, and a one-shot conversation to open. Search text changes go
 * straight to the model. The add button starts CreateConversationActivity for a result, and the
 * returned name goes to the model. Finally the model gets the work order and topic and starts its
 * network request.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.TopicsViewModel;
import com.gartavex.gartavex.data.community.CommunityConversation;
import com.gartavex.gartavex.data.community.CommunityTopic;
import com.gartavex.gartavex.listadapter.TopicsListAdapter;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.text.LabelView;

public class TopicsActivity extends BaseAccountActivity {
    private LabelView title;
    private LabelView subtitle;
    private SearchView searchView;
    private RecyclerView listView;
    private TopicsListAdapter listViewAdapter;
    private RecyclerView.LayoutManager listViewManager;
    /**
     * These three IDs come from the launching extras and are forwarded unchanged to every
     * conversation opened from this screen.
     */
    private int topicID;
    private int cUserID;
    private int workOrderID;

    private ProgressBar progressBar;
    private DrawableButton newConversationButton;

    private TopicsViewModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topics);

        title = findViewById(R.id.title);
        subtitle = findViewById(R.id.subtitle);
        searchView = findViewById(R.id.search);
        listView = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar);
        newConversationButton = findViewById(R.id.addButton);


        progressBar.setVisibility(View.GONE);

        listView.setHasFixedSize(true);
        listViewManager = new LinearLayoutManager(this);
        listView.setLayoutManager(listViewManager);
        listViewAdapter = new TopicsListAdapter();
        listView.setAdapter(listViewAdapter);

        searchView = findViewById(R.id.search);

        // Every keystroke, including clearing the field, goes to the model. Submit only consumes
        // the event by returning true.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                model.searchTopics(newText);
                return true;
            }
        });

        // The launching intent must carry a "topic" parcelable, or topic.id throws here.
        Bundle bundle = getIntent().getExtras();
        CommunityTopic topic = bundle.getParcelable("topic");
        topicID = topic.id;
        // The incoming key is "me", but openConversation sends the same value on as "cuserid".
        cUserID = bundle.getInt("me");
        workOrderID = bundle.getInt("workOrderID");
        listViewAdapter.setCommuityUserID(cUserID);
        listViewAdapter.setClickHandler(new TopicsListAdapter.OnItemClickHandler() {
            @Override
            public void onClickItem(CommunityConversation item) {
                openConversation(item);
            }
        });

        title.setText(topic.name);
        newConversationButton.setOnClickListener(view -> createNewConversation());

        model = new ViewModelProvider(this).get(TopicsViewModel.class);
        addFailureObserver(model);

        model.getConversations().observe(this, conversations -> {
            updateSearchResults(conversations);
        });
        // Fills the list at once from any value the model already holds, instead of waiting for
        // LiveData's first delivery when the activity starts. A null value before the first load
        // is ignored by updateSearchResults.
        updateSearchResults(model.getConversations().getValue());

        // One-shot event: after opening, the value is reset to null, so re-observing it, for
        // example after rotation, does not reopen the conversation. The null check also skips that
        // reset value itself.
        model.getOpenConversation().observe(this, conversation -> {
            if (conversation != null) {
                openConversation(conversation);
                model.getOpenConversation().setValue(null);
            }
        });

        model.setTopic(workOrderID, topic);
        model.runNetworkRequest();
    }

    /**
     * CommunityConversationActivity receives the work order, topic and user IDs along with the
     * conversation parcelable.
     */
    private void openConversation(CommunityConversation conversation) {
        final Bundle bundle = new Bundle();

        bundle.putInt("workOrderID", workOrderID);
        bundle.putInt("topicID", topicID);
        bundle.putInt("cuserid", cUserID);
        bundle.putParcelable("conversation", conversation);

        Intent updateIntent = new Intent(this, CommunityConversationActivity.class);
        updateIntent.putExtras(bundle);
        startActivity(updateIntent);
    }

    /**
     * A null array means nothing has loaded yet, so the list and subtitle keep their current
     * state. Otherwise the subtitle reads 1 → "1 conversation", 0 → "0 conversations", 3 → "3
     * conversations".
     */
    private void updateSearchResults(CommunityConversation[] conversations) {
        if (conversations == null) {
            return;
        }

        listViewAdapter.setTopics(conversations);
        int count = conversations.length;
        if (count == 1) {
            subtitle.setText("1 conversation");
        } else {
            subtitle.setText(String.format("%d conversations", count));
        }
    }

    /**
     * The request code lets onActivityResult recognise this screen's reply.
     */
    private void createNewConversation() {
        Intent intent = new Intent(this, CreateConversationActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CREATE_CONVERSATION);
    }

    /**
     * Only RESULT_OK with a non-null "name" extra creates a conversation. A cancel returns
     * silently, and other request codes go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_CREATE_CONVERSATION) {
            if (resultCode == Activity.RESULT_OK) {
                String name = data.getStringExtra("name");
                if (name != null) {
                    model.createNewConversation(name);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
