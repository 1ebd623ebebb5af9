/*
 * Shows the shared chat's search results as a tappable list of channels, with a status label while
 * chat starts up. Each change in the search box goes to Chat.shared.search, and the results return
 * through the search-result LiveData, which refills the adapter. The startup-status LiveData
 * drives the loading label and progress bar. Tapping a channel opens ChatActivity for that
 * channel's work order, calls delaySearchReorder(0) and sets didOpen. The next onResume then calls
 * delaySearchReorder(15) once, and onDestroy calls it with 1.
 */
package com.gartavex.gartavex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ChatActivity;
import com.gartavex.gartavex.listadapter.SelectChatListAdapter;
import com.gartavex.gartavex.twilio.chat.ChannelData;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.twilio.chat.IChat;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.view.text.ToastView;
import com.segment.analytics.Properties;

import java.util.HashMap;

public class ChatListFragment extends BaseFragment {
    private SearchView searchView;
    private RecyclerView listView;
    private SelectChatListAdapter listViewAdapter;
    private RecyclerView.LayoutManager listViewManager;
    private HashMap<Integer, IChatChannel> chatChannelMap;
    private ToastView loading;
    private ProgressBar progressBar;
    /**
     * Set only after a tap has started ChatActivity; onResume clears it, so the call with 15
     * happens once for each chat opened.
     */
    private boolean didOpen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chatlist, null);

        loading = (ToastView)view.findViewById(R.id.loading);
        // The loading label starts empty and hidden; updateStartup shows it when a known startup
        // status arrives.
        loading.setText("");
        loading.setVisibility(View.GONE);

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        // The progress bar starts visible, and only updateStartup hides it, when the status maps
        // to no label.
        progressBar.setVisibility(View.VISIBLE);

        searchView = (SearchView)view.findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting does nothing more, because each keystroke has already run a search in
                // onQueryTextChange.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every change, including clearing the box, is sent to the shared chat; results
                // come back through getSearchResultLiveData, not as a return value.
                Chat.shared.search(s);
                return true;
            }
        });

        listView = (RecyclerView)view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listViewManager = new LinearLayoutManager(getContext());

        listView.setLayoutManager(listViewManager);
        listViewAdapter = new SelectChatListAdapter();

        listView.setAdapter(listViewAdapter);

        listViewAdapter.setClickHandler(new SelectChatListAdapter.OnItemClickHandler() {
            @Override
            public void onClickItem(IChatChannel chat) {
                // Analytics is best effort: a missing channel data value throws
                // NullPointerException, which is swallowed here.
                try {
                    Properties properties = new Properties();
                    // The channel data is read at tap time, so it reflects the value held at that
                    // moment, not when the row was bound.
                    ChannelData data = chat.getChannelData().getValue();

                    properties.put("user_id", data.getId());
                    analyticsTrack("Open Chat With User", properties);
                }
                catch(NullPointerException ee) {}

                Intent intent = new Intent(getActivity(), ChatActivity.class);

                Bundle extras = new Bundle();
                // A missing channel data value has no work order to open, so the tap is ignored.
                ChannelData channelData = chat.getChannelData().getValue();
                if (channelData == null) {
                    return;
                }
                extras.putInt("workOrderID", channelData.getWorkOrderID());
                intent.putExtras(extras);

                getActivity().startActivity(intent);
                // Runs only after the activity was started; with didOpen set, returning to this
                // fragment later passes 15 instead.
                Chat.shared.delaySearchReorder(0);
                didOpen = true;
            }
        });

        chatChannelMap = new HashMap<>();

        // Tied to the view's lifecycle, so updates stop once the view is destroyed; the direct
        // call that follows applies the current value while the view is being built.
        Chat.shared.getSearchResultLiveData().observe(getViewLifecycleOwner(), new Observer<IChatChannel[]>() {
            @Override
            public void onChanged(IChatChannel[] iChatChannels) {
                updateListView(iChatChannels);
            }
        });
        updateListView(Chat.shared.getSearchResultLiveData().getValue());

        Chat.shared.getChatStartupStatus().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                updateStartup(integer);
            }
        });
        // Applies the current status at once so the label is correct before the first change is
        // delivered.
        updateStartup(Chat.shared.getChatStartupStatus().getValue());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ordinary resumes, such as the first display, skip this; only a return after opening a
        // chat triggers it.
        if (didOpen) {
            didOpen = false;
            Chat.shared.delaySearchReorder(15);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Chat.shared.delaySearchReorder(1);
    }

    private void updateListView(IChatChannel[] results) {
        // Null means no results have been published yet, and the adapter keeps its list; an empty
        // array still replaces the list.
        if (results == null) {
            return;
        }

        listViewAdapter.setChatList(results);
    }

    private void updateStartup(Integer status) {
        // A null status is ignored, leaving the label and progress bar as they were.
        if (status == null) {
            return;
        }

        String statusString = null;

        // Each listed IChat status maps to a label; any other value leaves statusString null.
        switch (status) {
            case IChat.INITIALIZED:
                statusString = "Initializing";
                break;
            case IChat.STARTINGUP:
                statusString = "Starting Up";
                break;
            case IChat.OBTAININGTOKEN:
                statusString = "Obtaining Token";
                break;
            case IChat.STARTINGTWILIO:
                statusString = "Twilio Startup";
                break;
            case IChat.LOADINGCHANNELS:
                statusString = "Loading Conversations";
                break;
            case IChat.UNLOADED:
                statusString = "Getting Conversation Data";
                break;
            case IChat.UNCOUNTED:
                statusString = "Getting Unread Counts";
                break;
            case IChat.TERMINATED:
                statusString = "Chat Shutdown";
                break;
        }

        // An unlisted status hides both views, while a listed one shows the label and leaves the
        // progress bar as it is; STARTINGUP shows "Starting Up" with the bar still visible, and a
        // later unlisted value hides both.
        if (statusString == null) {
            loading.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
        else {
            loading.setVisibility(View.VISIBLE);
            loading.setText(statusString);
        }
    }
}
