/*
 * Keeps the conversation list for one topic of a work order and publishes it through LiveData,
 * narrowed by a search string. setTopic must run first: it stores the ids that every request URL
 * is built from and starts a GET, whose parsed result replaces the full list and is pushed through
 * filter. createNewConversation POSTs a new conversation, then refetches the list, opens the new
 * entry by matching its id, and broadcasts UPDATETOPICS inside the app package. A receiver
 * registered in the constructor refetches whenever BROADCAST_REFRESH_CONVERSATIONS arrives.
 */
package com.gartavex.gartavex.ViewModels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.MutableLiveData;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.community.CommunityConversation;
import com.gartavex.gartavex.data.community.CommunityConversations;
import com.gartavex.gartavex.data.community.CommunityTopic;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;

import java.util.ArrayList;

import org.json.JSONObject;

public class TopicsViewModel extends AbstractViewModel {
	private int workOrderID;
	private int topicID;
	/**
	 * Unfiltered list from the last successful fetch; the conversations LiveData holds only the
	 * filtered view of it.
	 */
	private CommunityConversation[] allConversations;
	private String topicName;
	private String topicSearch;
	
	public void createNewConversation(final String title) {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("name", title);
			// Uses the ids stored by setTopic; before that call both are 0.
			final String url = "work-orders/" + workOrderID + "/topics/" + topicID + "/conversations";
			Network.shared.request("POST", url, true, obj, new Network.Callback() {
				@Override
				public void success(int status, Object obj) {
					JSONObject json = (JSONObject)obj;
					JSONObject data = json.optJSONObject("data");
					CommunityConversation cc = new CommunityConversation(data);
					// Refetches the whole list rather than inserting cc locally; on success the
					// conversation with cc's id is opened.
					refreshContents(cc);
					
					Intent i = new Intent(Constants.UPDATETOPICS);
					// setPackage limits delivery of the broadcast to receivers in this app.
					i.setPackage(MainApplication.getPackage());
					sendBroadcast(i);
				}
				
				@Override
				public void failure(NetworkError error) {
					handleError(error);
				}
			});
		} catch (Throwable t) {
			
		}
	}
	
	private void reloadAndOpen(CommunityConversation cc) {
		openConversation.setValue(cc);
	}
	
	public void setTopic(int workOrderID, CommunityTopic topic) {
		this.workOrderID = workOrderID;
		topicID = topic.id;
		topicName = topic.name;
		
		// Starts from an empty array, so a searchTopics call made before the GET returns filters
		// nothing instead of reading null.
		allConversations = new CommunityConversation[0];
		
		refreshContents(null);
	}
	
	private MutableLiveData<CommunityConversation[]> conversations = new MutableLiveData<>();
	public MutableLiveData<CommunityConversation[]> getConversations() { return conversations; }
	
	private MutableLiveData<CommunityConversation> openConversation = new MutableLiveData<>();
	public MutableLiveData<CommunityConversation> getOpenConversation() { return openConversation; }
	
	/**
	 * toOpen may be null, meaning refresh only; otherwise it is matched by id, not by reference.
	 */
	private void refreshContents(CommunityConversation toOpen) {
		String url = "work-orders/" + workOrderID + "/topics/" + topicID + "/conversations?include=participants.communityUser.user";
		Network.shared.request("GET", url, true, false, new Network.Callback() {
			@Override
			public void success(int status, Object obj) {
				CommunityConversations cc = new CommunityConversations((JSONObject)obj);
				allConversations = cc.conversations;
				// Re-applies the current search, so new data keeps the user's filter.
				filter();
		
				if (toOpen != null) {
					for (int i = 0; i < cc.conversations.length; ++i) {
						if (cc.conversations[i].id == toOpen.id) {
							// The freshly parsed instance is opened, not the object passed in, so
							// it carries the included participants.
							openConversation.setValue(cc.conversations[i]);
							break;
						}
					}
				}
			}
			
			@Override
			public void failure(NetworkError error) {
				handleError(error);
			}
		});
	}
	
	private void filter() {
		// A null or empty search publishes the full array; otherwise the match is a
		// case-insensitive substring test, e.g. search "Pump" keeps "pump repair" and drops "Valve
		// check".
		if (topicSearch == null || topicSearch.isEmpty()) {
			conversations.setValue(allConversations);
		} else {
			ArrayList<CommunityConversation> list = new ArrayList<>();
			for (int i = 0; i < allConversations.length; ++i) {
				if (allConversations[i].name.toLowerCase().contains(topicSearch.toLowerCase()))
					list.add(allConversations[i]);
			}
			
			conversations.setValue(list.toArray(new CommunityConversation[0]));
		}
	}
	
	public void searchTopics(String search) {
		topicSearch = search;
		filter();
	}
	
	public TopicsViewModel() {
		BroadcastReceiver mUpdateTopics = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter already limits the action; this check repeats it before refetching.
				if (intent.getAction().equals(Constants.BROADCAST_REFRESH_CONVERSATIONS)) {
					refreshContents(null);
				}
			}
		};
		// registerReceiver is inherited from AbstractViewModel, so the receiver lives as long as
		// that base keeps it.
		registerReceiver(mUpdateTopics, new IntentFilter(Constants.BROADCAST_REFRESH_CONVERSATIONS));
	}
	
	@Override
	public void runNetworkRequest() {
	
	}
}
