/*
 * Shows a group conversation whose rows come from a CommunityMessageBuilder built for the current
 * channel. setChatChannel replaces the builder and asks it to fill its list. The builder then
 * calls back through OnContentsUpdated, either with a full reload or with a sequence of
 * onStartUpdating, onUpdated and onEndUpdating that the adapter turns into range notifications.
 * Rows are read straight from the builder's list. The channel is marked read after each reload or
 * update, and the view stays at the bottom if it was there before the change. Emptiness and row
 * taps go to optional listeners.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.User;
import com.gartavex.gartavex.listadapter.viewholders.ConversationDateViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.ConversationLinkViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.ConversationMessageHolder;
import com.gartavex.gartavex.listadapter.viewholders.ConversationSystemMessageViewHolder;
import com.gartavex.gartavex.network.LinkSummaryStore;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.chat.IClientCommon;
import com.gartavex.gartavex.twilio.chat.IMessageQueue;
import com.gartavex.gartavex.twilio.community.CommunityMessageBuilder;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;

import java.util.ArrayList;

public class CommunityListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CommunityMessageBuilder.OnContentsUpdated {
    public enum ClickEventType {
        Message,
        Link,
    }
    public static class ClickEvent {
        public final ClickEventType type;
        public final IChatMessage message;
        public final String linkURL;

        public ClickEvent(IChatMessage message) {
            this.type = ClickEventType.Message;
            this.message = message;
            this.linkURL = null;
        }

        public ClickEvent(String linkURL) {
            this.type = ClickEventType.Link;
            this.message = null;
            this.linkURL = linkURL;
        }
    }

    public enum RowType {
        Date,
        Link,
        System,
        Message,
    }

    /**
     * rowID backs getItemId; since stable ids are on, a row's value has to stay the same across
     * updates and differ from every other row's.
     */
    public static abstract class Row {
        public long rowID;

        public abstract RowType getType();
    }

    public static class DateRow extends Row {
        private String dateString;

        public DateRow(GregorianDate date) {
            this.dateString = DateFormatter.shared.formatDeltaDate(date, true, false, DateFormatter.WeekdayFormat.Long);
        }

        @Override
        public RowType getType() {
            return RowType.Date;
        }

        public String getText() {
            return dateString;
        }
    }

    public static class MessageRow extends Row {
        private IChatMessage msg;

        public User profile;
        public boolean unknownSender;

        public MessageRow(IChatMessage msg) {
            this.msg = msg;
        }

        @Override
        public RowType getType() {
            return RowType.Message;
        }

        public IChatMessage getMessage() {
            return msg;
        }
    }

    public static class SystemRow extends Row {
        private IChatMessage msg;

        public SystemRow(IChatMessage msg) {
            this.msg = msg;
        }

        @Override
        public RowType getType() {
            return RowType.System;
        }

        public IChatMessage getMessage() {
            return msg;
        }
    }

    public static class LinkRow extends Row {
        private LinkSummaryStore.Summary summary;

        public LinkRow(LinkSummaryStore.Summary summary) {
            this.summary = summary;
        }

        @Override
        public RowType getType() {
            return RowType.Link;
        }

        public LinkSummaryStore.Summary getSummary() {
            return summary;
        }
    }

    public interface OnItemClickHandler {
        void onClickItem(ClickEvent evt);
    }

    public interface OnEmpty {
        void onEmpty(boolean empty);
    }

    public interface OnScrollToBottom {
        void scrollToBottom();

        boolean isAtBottom();
    }

    /**
     * Set together with channel in setChatChannel and passed to each message holder when it is
     * bound.
     */
    private IClientCommon client;
    private IMessageQueue channel;
    private OnItemClickHandler onItemClick;
    private OnEmpty onEmpty;
    private OnScrollToBottom onScrollToBottom;
    private CommunityMessageBuilder messages;
    /**
     * Holders between bind and recycle, which updateThemes uses to restyle the message cells on
     * screen.
     */
    private ArrayList<RecyclerView.ViewHolder> activeRows = new ArrayList<>();
    /**
     * Read before the builder changes any rows, so onEndUpdating knows where the view was before
     * the change.
     */
    private boolean isAtBottom;

    public CommunityListAdapter() {
        // Lets RecyclerView match rows across updates by getItemId rather than by position.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Numbers must match getItemViewType: 1 message, 2 link, 3 system, and any other number
        // inflates the date cell.
        switch( viewType ) {
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_conversationmessage, parent, false);
                return new ConversationMessageHolder(view);
            }
            case 2: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_conversationlink, parent, false);
                return new ConversationLinkViewHolder(view);
            }
            case 3: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_conversationsystem, parent, false);
                return new ConversationSystemMessageViewHolder(view);
            }
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_conversationdate, parent, false);
                return new ConversationDateViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Row row = getRow(position);
        final ClickEvent event;
        // System and date rows produce no event, so taps on them are ignored.
        if( row instanceof MessageRow ) {
            event = new ClickEvent(((MessageRow) row).getMessage());
        } else if( row instanceof LinkRow ) {
            event = new ClickEvent(((LinkRow) row).getSummary().url);
        } else {
            event = null;
        }

        // A fresh listener is set on every bind, so a reused cell reports the row it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( onItemClick != null && event != null ) {
                    onItemClick.onClickItem(event);
                }
            }
        });
        switch( row.getType() ) {
            case Date:
                ((ConversationDateViewHolder) holder).setContents((DateRow) row);
                break;
            case Message:
                ((ConversationMessageHolder)holder).setContents((MessageRow) row, client);
                break;
            case System:
                ((ConversationSystemMessageViewHolder)holder).setContents((SystemRow) row);
                break;
            case Link:
                ((ConversationLinkViewHolder)holder).setContents((LinkRow) row);
                break;
        }
        activeRows.add(holder);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        activeRows.remove(holder);
    }

    @Override
    public int getItemViewType(int position) {
        final Row row = getRow(position);
        switch( row.getType() ) {
            case Message:
                return 1;
            case Link:
                return 2;
            case System:
                return 3;
            default: //case Date:
                return 0;
        }
    }

    @Override
    public int getItemCount() {
        // There is no builder before setChatChannel, so the list counts as empty.
        if( messages == null ) {
            return 0;
        }
        return messages.getRows().size();
    }

    /**
     * Reads the builder's current list on each call, so ids follow whatever rows the builder holds
     * at that moment.
     */
    @Override
    public long getItemId(int index) {
        return getRow(index).rowID;
    }

    private Row getRow(int position) {
        if( messages == null ) {
            return null;
        }
        return messages.getRows().get(position);
    }

    /**
     * Detaches the old builder first so its later callbacks no longer reach this adapter. Then it
     * builds a fresh builder for the new channel, asks it to fill its list and reports the current
     * empty state.
     */
    public void setChatChannel(IClientCommon client, IMessageQueue channel) {
        this.client = client;
        this.channel = channel;
        if( messages != null ) {
            messages.setOnContentsUpdated(null);
            messages = null;
        }
        messages = new CommunityMessageBuilder();
        messages.setOnContentsUpdated(this);
        messages.updateList(channel);
        refreshEmptyCallback();
    }

    public void setOnItemClickHandler(OnItemClickHandler onItemClick) {
        this.onItemClick = onItemClick;
    }

    public OnItemClickHandler getOnItemClick() {
        return onItemClick;
    }

    public OnScrollToBottom getOnScrollToBottom() {
        return onScrollToBottom;
    }

    public void setOnScrollToBottom(OnScrollToBottom onScrollToBottom) {
        this.onScrollToBottom = onScrollToBottom;
    }

    public void updateThemes() {
        for( RecyclerView.ViewHolder holder : activeRows ) {
            if( holder instanceof ConversationMessageHolder ) {
                ((ConversationMessageHolder) holder).updateThemes();
            }
        }
    }

    public OnEmpty getOnEmpty() {
        return onEmpty;
    }

    private void refreshEmptyCallback() {
        OnEmpty empty = onEmpty;
        if( empty != null ) {
            empty.onEmpty(this.isEmpty());
        }
    }

    /**
     * False while no channel is set, so no empty state is reported before a builder exists.
     */
    public boolean isEmpty() {
        return messages == null ? false : messages.getRows().isEmpty();
    }

    public void setOnEmpty(OnEmpty onEmpty) {
        this.onEmpty = onEmpty;
        // Calls the new listener at once so it starts from the current state.
        refreshEmptyCallback();
    }

    @Override
    public void needsReload() {
        // Reached as the builder's callback: the rows are rebuilt from the same channel and the
        // empty listener is told the result.
        messages.updateList(channel);
        refreshEmptyCallback();
    }

    @Override
    public void onReloaded() {
        // A full reload redraws everything, marks the channel read and jumps to the bottom
        // whatever the earlier scroll position.
        notifyDataSetChanged();
        channel.markRead();
        final OnScrollToBottom callback = onScrollToBottom;
        if( callback != null ) {
            callback.scrollToBottom();
        }
    }

    @Override
    public void onStartUpdating() {
        final OnScrollToBottom callback = onScrollToBottom;
        // With no scroll listener this is false, so onEndUpdating will not scroll.
        isAtBottom = callback == null ? false : callback.isAtBottom();
    }

    @Override
    public void onUpdated(int start, int replaceCount, int addCount) {
        // The overlap of replaced and added rows counts as changed in place. With start 5, replace
        // 3 and add 5, rows 5 to 7 change, then 2 rows are inserted at 8. With replace 4 and add
        // 1, row 5 changes and 3 rows are removed from 6.
        final int minUpdate = Math.min(replaceCount, addCount);
        if( minUpdate > 0 ) {
            notifyItemRangeChanged(start, minUpdate);
            start += minUpdate;
            replaceCount -= minUpdate;
            addCount -= minUpdate;
        }
        // Only one of these can be left, since the shared part was taken off both counts.
        if( replaceCount > 0 ) {
            notifyItemRangeRemoved(start, replaceCount);
        } else if( addCount > 0 ) {
            notifyItemRangeInserted(start, addCount);
        }
    }

    @Override
    public void onEndUpdating() {
        // Scrolls only if the view was at the bottom when updating began, so a reader who has
        // scrolled up is not moved; the channel is marked read either way.
        if( isAtBottom ) {
            final OnScrollToBottom callback = onScrollToBottom;
            if( callback != null ) {
                callback.scrollToBottom();
            }
        }
        channel.markRead();
    }
}
