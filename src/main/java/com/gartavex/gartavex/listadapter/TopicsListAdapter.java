/*
 * Binds an array of CommunityConversation topics to one cell layout, one row per array element.
 * setTopics replaces the whole array and triggers a full refresh. setCommuityUserID supplies the
 * id passed to each TopicsViewHolder at bind time. setClickHandler installs the callback that
 * receives the tapped topic.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.community.CommunityConversation;
import com.gartavex.gartavex.listadapter.viewholders.TopicsViewHolder;

import java.util.ArrayList;

/**
 * Shows an array of topics in a single cell layout. Holders are recycled, and each one is
 * kept in viewHolders.
 */
public class TopicsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickHandler {
        void onClickItem(CommunityConversation topic);
    }

    /**
     * Null until setTopics is called; getItemCount treats null as zero rows.
     */
    private CommunityConversation[] topics;
    private OnItemClickHandler clickHandler;
    /**
     * Passed unchanged to every bound holder; set it before setTopics, because changing it alone
     * does not rebind rows already shown.
     */
    private int communityUserID;
    private ArrayList<TopicsViewHolder> viewHolders = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.cell_community_topic_item, parent, false);
        TopicsViewHolder result = new TopicsViewHolder(view);
        // Holders are recyclable by default; they are reused for other rows and rebound in
        // onBindViewHolder.
        viewHolders.add(result);
        return result;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // position indexes topics directly, so the array must not change without a notify call.
        // topic is captured so the listener reports the row bound here.
        final CommunityConversation topic = topics[position];
        final TopicsViewHolder localHolder = (TopicsViewHolder) holder;
        localHolder.setContents(this.communityUserID, topic);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler is read at click time; taps before setClickHandler do nothing.
                if(clickHandler != null) {
                    clickHandler.onClickItem(topic);
                }
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemCount() {
        return this.topics == null ? 0 : topics.length;
    }

    public void setCommuityUserID(int communityUserID) {
        this.communityUserID = communityUserID;
    }

    /**
     * The array is kept by reference, not copied.
     */
    public void setTopics(CommunityConversation[] topics) {
        this.topics = topics;
        notifyDataSetChanged();
    }

    public void setClickHandler(OnItemClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }
}
