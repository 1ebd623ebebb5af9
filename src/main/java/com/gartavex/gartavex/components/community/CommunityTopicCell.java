/*
 * Inflates a topic row and fills it with the topic name and a count of its conversations.
 */
package com.gartavex.gartavex.components.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.community.CommunityTopic;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * Topic Cell for lists
 */
public class CommunityTopicCell {

    /* Variables */
    private View rootView;
    private LabelView topicName;
    private LabelView topicCount;

    /**
     * Constructor
     */
    public CommunityTopicCell(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. The caller attaches it through getRootView.
        rootView = inflater.inflate(R.layout.cell_community_topics, null);
        topicName = rootView.findViewById(R.id.title);
        topicCount = rootView.findViewById(R.id.count);
    }

    public View getRootView() { return rootView; }

    /**
     * Set Community Topic
     */
    public void setTopic(CommunityTopic topic) {
        topicName.setText(topic.name);
        // A null conversations array throws here. An empty array shows "0 conversations".
        int count = topic.conversations.length;
        String topicCountString;
        // Only a count of exactly 1 takes the singular. For example, 3 gives "3 conversations".
        if(count == 1) {
            topicCountString = "1 conversation";
        } else {
            topicCountString = Integer.toString(count) + " conversations";
        }
        topicCount.setText(topicCountString);
    }
}
