/*
 * Drives a RecyclerView of ticket chat rows from a TicketMessageBuilder. setChatChannel creates a
 * builder for a channel, registers this adapter as its OnContentsUpdated listener and asks it to
 * build rows. Builder callbacks arrive either as onReloaded for a full refresh, or as
 * onStartUpdating, then onUpdated range changes, then onEndUpdating. The order matters because the
 * bottom check made at the start is used at the end. These callbacks become RecyclerView
 * notifications, mark the channel read, report emptiness through OnEmpty and scroll through
 * OnScrollToBottom. getItemViewType and onCreateViewHolder share one integer code per row type,
 * and onBindViewHolder casts the holder back by the row's type.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.viewholders.TicketChatDateHolder;
import com.gartavex.gartavex.listadapter.viewholders.TicketChatLinkHolder;
import com.gartavex.gartavex.listadapter.viewholders.TicketChatMessageHolder;
import com.gartavex.gartavex.listadapter.viewholders.TicketChatReceiverNameHolder;
import com.gartavex.gartavex.listadapter.viewholders.TicketChatTimeViewHolder;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.chat.IClientCommon;
import com.gartavex.gartavex.twilio.chat.IMessageQueue;
import com.gartavex.gartavex.twilio.tickets.messages.DateRow;
import com.gartavex.gartavex.twilio.tickets.messages.LinkRow;
import com.gartavex.gartavex.twilio.tickets.messages.MessageRow;
import com.gartavex.gartavex.twilio.tickets.messages.ReceiverRow;
import com.gartavex.gartavex.twilio.tickets.messages.Row;
import com.gartavex.gartavex.twilio.tickets.messages.TicketMessageBuilder;
import com.gartavex.gartavex.twilio.tickets.messages.TimeRow;

import java.util.ArrayList;

public class TicketChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TicketMessageBuilder.OnContentsUpdated
{
    /**
     * Receives taps only from message and link rows, because onBindViewHolder builds no event for
     * other row types.
     */
    public interface OnItemClickHandler {
        void onClickItem(ClickEvent event);
    }
    public enum ClickEventType {
        Message,
        Link
    }
    /**
     * Tap payload: Message events set only message and leave linkURL null, while Link events set
     * only linkURL; check type before reading either field.
     */
    public static class ClickEvent {
        public final ClickEventType type;
        public final IChatMessage message;
        public final String linkURL;

        public ClickEvent(IChatMessage msg) {
            this.type = ClickEventType.Message;
            this.message = msg;
            this.linkURL = null;
        }

        public ClickEvent(String linkURL) {
            this.type = ClickEventType.Link;
            this.message = null;
            this.linkURL = linkURL;
        }
    }
    /**
     * Called with true when the builder holds no rows; before any builder exists, isEmpty reports
     * false.
     */
    public interface OnEmpty {
        void onEmpty(boolean isEmpty);
    }
    /**
     * Lets the adapter ask the hosting list whether it is scrolled to the end and move it there,
     * around incremental updates and after full reloads.
     */
    public interface OnScrollToBottom {
        public boolean isAtBottom();
        public void scrollToBottom();
    }


    private TicketMessageBuilder messages;
    private IClientCommon client;
    private IMessageQueue channel;
    private OnItemClickHandler onItemClick;
    private OnEmpty onEmpty;
    private OnScrollToBottom onScrollToBottom;
    /**
     * Sampled in onStartUpdating and read in onEndUpdating; it stays false when no
     * OnScrollToBottom is set.
     */
    private boolean isAtBottom;
    /**
     * Holders bound and not yet recycled, walked by updateThemes to restyle message cells already
     * shown.
     */
    private ArrayList<RecyclerView.ViewHolder> activeRows = new ArrayList<>();

    public TicketChatListAdapter() {
        // Stable ids come from each row's rowID in getItemId, so rowID must be unique across the
        // builder's rows for RecyclerView to match holders after notifyDataSetChanged.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType is the code returned by getItemViewType, so a new row type needs matching cases
        // in both switches. Send and receive variants share a holder class and differ only in
        // layout.
        switch(viewType) {
            case 1: { // SEND TIME
                View view = inflater.inflate(R.layout.cell_inbox_ticket_sendtime, parent, false);
                return new TicketChatTimeViewHolder(view);
            }
            case 2: { // RECEIVE TIME
                View view = inflater.inflate(R.layout.cell_inbox_ticket_receivetime, parent, false);
                return new TicketChatTimeViewHolder(view);
            }
            case 3: { // SEND MESSAGE
                View view = inflater.inflate(R.layout.cell_inbox_ticket_sendmessage, parent, false);
                return new TicketChatMessageHolder(view);
            }
            case 4: { // RECEIVE MESSAGE
                View view = inflater.inflate(R.layout.cell_inbox_ticket_receivemessage, parent, false);
                return new TicketChatMessageHolder(view);
            }
            case 6: { // RECEIVE_NAME
                View view = inflater.inflate(R.layout.cell_inbox_ticket_receivername, parent, false);
                return new TicketChatReceiverNameHolder(view);
            }
            case 7: { // RECEIVE_LINK
                View view = inflater.inflate(R.layout.cell_inbox_ticket_receivelink, parent, false);
                return new TicketChatLinkHolder(view);
            }
            case 8: { // SEND_LINK
                View view = inflater.inflate(R.layout.cell_inbox_ticket_sendlink, parent, false);
                return new TicketChatLinkHolder(view);
            }
            // Code 0 and any code without a case fall back to the date layout.
            default: { // 0 == DATE
                View view = inflater.inflate(R.layout.cell_inbox_ticket_date, parent, false);
                return new TicketChatDateHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = getRow(position);
        // The event is fixed at bind time and the listener is replaced on every bind, so a
        // recycled holder never fires the previous row's event. The handler is read at click time,
        // so a later setOnItemClickHandler still takes effect.
        final ClickEvent event;
        if(row instanceof MessageRow) {
            event = new ClickEvent(((MessageRow)row).message);
        } else if(row instanceof LinkRow) {
            event = new ClickEvent(((LinkRow)row).summary.url);
        } else {
            event = null;
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemClick != null) {
                    if(event != null) {
                        onItemClick.onClickItem(event);
                    }
                }
            }
        });
        // Each cast relies on getItemViewType having picked the matching layout for this row type;
        // a mismatch throws ClassCastException.
        switch(row.getType()) {
            case DATE: {
                TicketChatDateHolder casted = (TicketChatDateHolder)holder;
                casted.setContents((DateRow)row);
                break;
            }
            case SENDTIME:
            case RECEIVETIME: {
                TicketChatTimeViewHolder casted = (TicketChatTimeViewHolder)holder;
                casted.setContents((TimeRow)row);
                break;
            }
            case SENDMESSAGE:
            case RECEIVEMESSAGE: {
                TicketChatMessageHolder casted = (TicketChatMessageHolder)holder;
                casted.setContents((MessageRow)row);
                break;
            }
            case RECIEVERNAME: {
                TicketChatReceiverNameHolder casted = (TicketChatReceiverNameHolder)holder;
                casted.setContents((ReceiverRow)row);
                break;
            }
            case RECEIVERLINK:
            case SENDERLINK: {
                TicketChatLinkHolder casted = (TicketChatLinkHolder)holder;
                casted.setContents((LinkRow)row);
                break;
            }
            default:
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
        Row row = getRow(position);
        switch(row.getType()) {
            case SENDTIME:
                return 1;
            case RECEIVETIME:
                return 2;
            case SENDMESSAGE:
                return 3;
            case RECEIVEMESSAGE:
                return 4;
            case RECIEVERNAME:
                return 6;
            case RECEIVERLINK:
                return 7;
            case SENDERLINK:
                return 8;
            default:
                return 0;
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero rows until setChatChannel has created a builder.
        if(messages == null) {
            return 0;
        }
        return messages.getRows().size();
    }

    @Override
    public long getItemId(int position) {
        return getRow(position).rowID;
    }

    private Row getRow(int position) {
        if(messages == null) {
            return null;
        }
        return messages.getRows().get(position);
    }

    /**
     * client and channel are stored first because later callbacks read channel. The old builder's
     * listener is cleared before it is dropped, so its late callbacks cannot notify this adapter.
     * The new builder gets this listener before updateList, so callbacks from the first build are
     * received.
     */
    public void setChatChannel(IClientCommon client, IMessageQueue channel) {
        this.client = client;
        this.channel = channel;
        if(this.messages != null) {
            this.messages.setOnContentsUpdated(null);
            this.messages = null;
        }
        this.messages = new TicketMessageBuilder();
        this.messages.setOnContentsUpdated(this);
        this.messages.updateList(channel);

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

    /**
     * Only message holders are restyled; other visible cells keep their look until they are
     * rebound.
     */
    public void updateThemes() {
        for(RecyclerView.ViewHolder iter : activeRows) {
            if(iter instanceof TicketChatMessageHolder) {
                TicketChatMessageHolder casted = (TicketChatMessageHolder)iter;
                casted.updateThemes();
            }
        }
    }

    public OnEmpty getOnEmpty() {
        return onEmpty;
    }

    private void refreshEmptyCallback() {
        if(onEmpty != null) {
            onEmpty.onEmpty(isEmpty());
        }
    }

    public boolean isEmpty() {
        if(messages == null) {
            return false;
        }
        return messages.getRows().isEmpty();
    }

    /**
     * Reports the current state right away, so a listener set after the channel still learns
     * whether the list is empty.
     */
    public void setOnEmpty(OnEmpty onEmpty) {
        this.onEmpty = onEmpty;
        refreshEmptyCallback();
    }

    /* TicketMessageBuilder.OnContentsUpdated Protocol */
    @Override
    public void needsReload() {
        // Rebuilds the rows from the same channel that setChatChannel stored.
        this.messages.updateList(channel);
        refreshEmptyCallback();
    }

    @Override
    public void onReloaded() {
        // Full refresh; the list is then marked read and scrolled to the bottom whether or not it
        // was already there.
        notifyDataSetChanged();
        refreshEmptyCallback();
        this.channel.markRead();
        if(this.onScrollToBottom != null) {
            this.onScrollToBottom.scrollToBottom();
        }
    }

    @Override
    public void onStartUpdating() {
        // Samples the scroll position before any onUpdated change can move it; onEndUpdating acts
        // on the result.
        if(this.onScrollToBottom == null) {
            this.isAtBottom = false;
            return;
        }
        this.isAtBottom = this.onScrollToBottom.isAtBottom();
    }

    @Override
    public void onUpdated(int position, int replacedCount, int insertedCount) {
        // Replaced rows that pair with inserted rows are reported as changes, and only the excess
        // is reported as a removal or insertion after the changed range. Example: position 5,
        // replaced 3, inserted 1 gives row 5 changed, then rows 6 and 7 removed. Position 10,
        // replaced 1, inserted 4 gives row 10 changed, then 3 rows inserted at 11. After the
        // subtraction at most one count is still positive, hence the else.
        int eaten = Math.min(replacedCount, insertedCount);
        if(eaten > 0) {
            notifyItemRangeChanged(position, eaten);
            position += eaten;
            replacedCount -= eaten;
            insertedCount -= eaten;
        }
        if(replacedCount > 0) {
            notifyItemRangeRemoved(position, replacedCount);
        }
        else if(insertedCount > 0) {
            notifyItemRangeInserted(position, insertedCount);
        }
    }

    @Override
    public void onEndUpdating() {
        // Scrolls only if the list was at the bottom when updating began, so a list scrolled up to
        // older messages keeps its place.
        if(this.isAtBottom && this.onScrollToBottom != null) {
            this.onScrollToBottom.scrollToBottom();
        }

        // channel is non-null here, because only a builder made in setChatChannel has this adapter
        // as listener, and channel is assigned there first.
        this.channel.markRead();
        refreshEmptyCallback();
    }
    /* End of Protocol Methods */
}
