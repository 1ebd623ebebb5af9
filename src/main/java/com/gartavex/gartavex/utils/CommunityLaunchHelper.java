/*
 * Resolves a topic or conversation identifier to a community object by chaining three asynchronous
 * calls: the client's work order, then the current community user, then the work order's topic
 * list. Each success callback starts the next call, and every failure path hands control to the
 * caller's failure handler. The two open methods share one inProgress flag, so only one lookup
 * runs at a time. On a match they start the matching screen with a Bundle; the third method
 * instead hands the found conversation, or null, to a callback.
 */
package com.gartavex.gartavex.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gartavex.gartavex.activity.CommunityConversationActivity;
import com.gartavex.gartavex.activity.TopicsActivity;
import com.gartavex.gartavex.data.community.CommunityConversation;
import com.gartavex.gartavex.data.community.CommunityTopic;
import com.gartavex.gartavex.data.community.CommunityTopics;
import com.gartavex.gartavex.data.community.CommunityUser;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.CommunityUserStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;

import org.json.JSONObject;

public class CommunityLaunchHelper {

    /**
     * Single shared instance; the constructor is private, so every caller sees the same inProgress
     * flag.
     */
    public static final CommunityLaunchHelper shared = new CommunityLaunchHelper();

    /**
     * Set when an open call starts and cleared on every completion path of the chain, including
     * failures, so a later call can run.
     */
    private boolean inProgress = false;

    private CommunityLaunchHelper() {
    }

    /**
     * Opens the topics screen for the first topic whose name or numeric id equals topicID,
     * ignoring case. For example, "42" matches a topic with id 42 or one named "42", and "general"
     * matches a topic named "General". If nothing matches, or any step fails, the failure Runnable
     * runs.
     */
    public void openTopic(final String topicID, final Activity activity, final Runnable failure) {
        // A second call made while a lookup is still running returns silently; its failure
        // Runnable is not run either.
        if (inProgress)
            return;
        inProgress = true;
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError e) {
                inProgress = false;
                failure.run();
            }

            @Override
            public void success(final WorkOrderDetail workOrderData) {
                CommunityUserStore.shared.getMe(new Callback<CommunityUser>() {
                    @Override
                    public void failure(NetworkError e) {
                        inProgress = false;
                        failure.run();
                    }

                    @Override
                    public void success(final CommunityUser communityUser) {
                        // The path is built from the work order id; for id 17 it is
                        // "work-orders/17/topics".
                        String webPath = "work-orders/" + workOrderData.getId() + "/topics";
                        Network.shared.request("GET", webPath, true, false, new Network.Callback() {
                            @Override
                            public void success(int statusCode, Object response) {
                                // Cleared before the search, so the flag is already free whether
                                // the search ends in a launch or in failure.run().
                                inProgress = false;
                                CommunityTopics communityTopics = new CommunityTopics((JSONObject) response);

                                for(int i = 0; i < communityTopics.topics.length; i++) {
                                    CommunityTopic communityTopic = communityTopics.topics[i];
                                    String idStr = "";
                                    try {
                                        idStr = Integer.toString(communityTopic.id);
                                    } catch (Exception error) {
                                        idStr = "";
                                    }

                                    // Topics are checked in list order, and the first one that
                                    // matches on either field wins.
                                    if ((communityTopic.name.equalsIgnoreCase(topicID)) || (idStr.equalsIgnoreCase(topicID))) {
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("topic", communityTopic);
                                        // The receiving screen is given the community user's id
                                        // under "me" and the work order id, alongside the topic
                                        // itself.
                                        bundle.putInt("me", communityUser.id);
                                        bundle.putInt("workOrderID", workOrderData.getId());

                                        Intent intent = new Intent(activity, TopicsActivity.class);
                                        intent.putExtras(bundle);
                                        activity.startActivity(intent);
                                        return;
                                    }
                                }

                                // The request succeeded but no topic matched, so this is reported
                                // through the same Runnable as a network error.
                                failure.run();
                            }

                            @Override
                            public void failure(NetworkError e) {
                                inProgress = false;
                                failure.run();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Works like openTopic but searches every topic's conversations. A conversation matches when
     * its name, its numeric id or its sid equals conversationID, ignoring case, and the first
     * match across all topics opens the conversation screen.
     */
    public void openConversation(final String conversationID, final Activity activity, final Runnable failure) {
        if (inProgress)
            return;
        // Shares the same flag as openTopic, so a topic lookup in progress also blocks this
        // method, and the other way round.
        inProgress = true;
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError e) {
                inProgress = false;
                failure.run();
            }

            @Override
            public void success(final WorkOrderDetail workOrderData) {
                CommunityUserStore.shared.getMe(new Callback<CommunityUser>() {
                    @Override
                    public void failure(NetworkError e) {
                        inProgress = false;
                        failure.run();
                    }

                    @Override
                    public void success(final CommunityUser communityUser) {
                        String webPath = "work-orders/" + workOrderData.getId() + "/topics";
                        Network.shared.request("GET", webPath, true, false, new Network.Callback() {
                            @Override
                            public void success(int statusCode, Object response) {
                                inProgress = false;
                                CommunityTopics communityTopics = new CommunityTopics((JSONObject) response);

                                for(int i = 0; i < communityTopics.topics.length; i++) {
                                    CommunityTopic communityTopic = communityTopics.topics[i];

                                    for(int j = 0; j < communityTopic.conversations.length; j++) {
                                        CommunityConversation conversation = communityTopic.conversations[j];

                                        String idStr = "";
                                        try {
                                            idStr = Integer.toString(conversation.id);
                                        } catch (Exception error) {
                                            idStr = "";
                                        }

                                        if ((conversation.name.equalsIgnoreCase(conversationID)) || (idStr.equalsIgnoreCase(conversationID)) ||
                                                (conversation.sid.equalsIgnoreCase(conversationID))) {
                                            Bundle args = new Bundle();
                                            args.putParcelable("conversation", conversation);
                                            // The user id goes under "cuserid" here, whereas
                                            // openTopic uses "me". The id of the enclosing topic
                                            // is passed as well.
                                            args.putInt("cuserid", communityUser.id);
                                            args.putInt("topicID", communityTopic.id);
                                            args.putInt("workOrderID", workOrderData.getId());
                                            Intent intent = new Intent(activity, CommunityConversationActivity.class);
                                            intent.putExtras(args);
                                            activity.startActivity(intent);
                                            return;
                                        }
                                    }
                                }

                                // Reached only after every conversation of every topic has been
                                // checked without a match.
                                failure.run();
                            }

                            @Override
                            public void failure(NetworkError e) {
                                inProgress = false;
                                failure.run();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Runs the same three-step lookup as openConversation but never checks or sets inProgress, so
     * it can run alongside an open call. It delivers the found conversation to the callback
     * instead of starting a screen.
     */
    public void getCommunityForConversationID(final String conversationID, final Callback<CommunityConversation> callback) {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError e) {
                inProgress = false;
                callback.failure(e);
            }

            @Override
            public void success(final WorkOrderDetail workOrderData) {
                CommunityUserStore.shared.getMe(new Callback<CommunityUser>() {
                    @Override
                    public void failure(NetworkError e) {
                        inProgress = false;
                        callback.failure(e);
                    }

                    @Override
                    public void success(final CommunityUser communityUser) {
                        String webPath = "work-orders/" + workOrderData.getId() + "/topics";
                        Network.shared.request("GET", webPath, true, false, new Network.Callback() {
                            @Override
                            public void success(int statusCode, Object response) {
                                inProgress = false;
                                CommunityTopics communityTopics = new CommunityTopics((JSONObject) response);

                                for(int i = 0; i < communityTopics.topics.length; i++) {
                                    CommunityTopic communityTopic = communityTopics.topics[i];

                                    for(int j = 0; j < communityTopic.conversations.length; j++) {
                                        CommunityConversation conversation = communityTopic.conversations[j];

                                        String idStr = "";
                                        try {
                                            idStr = Integer.toString(conversation.id);
                                        } catch (Exception error) {
                                            idStr = "";
                                        }

                                        if ((conversation.name.equalsIgnoreCase(conversationID)) || (idStr.equalsIgnoreCase(conversationID)) ||
                                                (conversation.sid.equalsIgnoreCase(conversationID))) {
                                            callback.success(conversation);
                                            return;
                                        }
                                    }
                                }

                                // A completed search with no match yields success(null). This lets
                                // the caller tell "not found" apart from a network failure, which
                                // arrives through callback.failure.
                                callback.success(null);
                            }

                            @Override
                            public void failure(NetworkError e) {
                                inProgress = false;
                                callback.failure(e);
                            }
                        });
                    }
                });
            }
        });
    }

}
