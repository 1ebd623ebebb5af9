/*
 * Turns a prepared list of chat rows into RecyclerView cells for a conversation. Callers build Row
 * objects (dates, send and receive times, messages, sender and receiver names, link previews) and
 * pass them to setListContents. getItemViewType maps each row's RowType to a number,
 * onCreateViewHolder inflates the layout for that number, and onBindViewHolder casts the holder
 * and the row to the pair that number implies. Taps on message and link rows reach one optional
 * handler as a ClickEvent. Holders that are bound and not yet recycled are tracked, so theme
 * changes can be pushed to the message cells on screen.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.viewholders.ChatDateViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.ChatLinkViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.ChatReceiveTimeViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.ChatReceiveViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.ChatReceiverNameViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.ChatSendTimeViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.ChatSendViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.ChatSenderNameViewHolder;
import com.gartavex.gartavex.network.LinkSummaryStore;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;

import java.util.ArrayList;
import java.util.Date;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public enum ClickEventType {
        Message,
        Link,
    }
    /**
     * Carries either a message or a link URL, never both: type says which field is filled, and the
     * other one is null.
     */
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

    /**
     * Each value needs a case in getItemViewType, onCreateViewHolder and onBindViewHolder; a value
     * with no case in getItemViewType gets view type 0 and so a date cell.
     */
    public enum RowType {
        Date,
        SendTime,
        ReceiveTime,
        Send,
        Receive,
        SenderName,
        ReceiverName,
        ReceiveLink,
        SendLink,
    }

    public interface Row {
        RowType getType();
    }

    /**
     * Formats the time once, when the row is built, so the cell shows that stored text however
     * late it is bound.
     */
    public abstract static class AbstractTimeRow implements Row {
        private String timeString;

        public AbstractTimeRow(Date date) {
            this.timeString = DateFormatter.shared.formatTime(date);
        }

        public String getText() {
            return timeString;
        }
    }

    public static class DateRow implements Row {
        private String dateString;

        public DateRow(Date date) {
            // Converted to a GregorianDate and formatted once here with the long weekday form; the
            // cell shows this stored string.
            this.dateString = DateFormatter.shared.formatDeltaDate(new GregorianDate(date), true, false, DateFormatter.WeekdayFormat.Long);
        }

        @Override
        public RowType getType() {
            return RowType.Date;
        }

        public String getText() {
            return dateString;
        }
    }

    public static class SendTimeRow extends AbstractTimeRow {
        private boolean readFlag;

        public SendTimeRow(Date date, boolean readFlag) {
            super(date);
            this.readFlag = readFlag;
        }

        @Override
        public RowType getType() {
            return RowType.SendTime;
        }

        public boolean wasReadFlag() {
            return readFlag;
        }
    }

    public static class ReceiveTimeRow extends AbstractTimeRow {
        public ReceiveTimeRow(Date date) {
            super(date);
        }

        @Override
        public RowType getType() {
            return RowType.ReceiveTime;
        }
    }

    public static class SendRow implements Row {
        private IChatMessage msg;

        public SendRow(IChatMessage msg) {
            this.msg = msg;
        }

        @Override
        public RowType getType() {
            return RowType.Send;
        }

        public IChatMessage getMessage() {
            return msg;
        }
    }

    /**
     * Extends SendRow, so the instanceof SendRow test in onBindViewHolder also matches received
     * messages and gives them a Message click event; the avatar URL is extra to the message.
     */
    public static class ReceiveRow extends SendRow {
        private IChatMessage msg;
        private String avatarURL;

        public ReceiveRow(IChatMessage msg, String avatarURL) {
            super(msg);
            this.avatarURL = avatarURL;
        }

        @Override
        public RowType getType() {
            return RowType.Receive;
        }

        public String getAvatarURL() {
            return avatarURL;
        }
    }

    /**
     * One class serves both directions: the receive flag picks ReceiveLink or SendLink, which map
     * to view types 7 and 8, two layouts that share ChatLinkViewHolder.
     */
    public static class LinkRow implements Row {
        private final boolean receive;
        private LinkSummaryStore.Summary summary;

        public LinkRow(LinkSummaryStore.Summary summary, boolean receive) {
            this.receive = receive;
            this.summary = summary;
        }

        @Override
        public RowType getType() {
            return receive ? RowType.ReceiveLink : RowType.SendLink;
        }

        public LinkSummaryStore.Summary getSummary() {
            return summary;
        }
    }

    public static class SenderNameRow implements Row {
        private String text;

        public SenderNameRow(String text) {
            this.text = text;
        }

        @Override
        public RowType getType() {
            return RowType.SenderName;
        }

        public String getText() {
            return text;
        }
    }

    public static class ReceiverNameRow implements Row {
        private String text;

        public ReceiverNameRow(String text) {
            this.text = text;
        }

        @Override
        public RowType getType() {
            return RowType.ReceiverName;
        }

        public String getText() {
            return text;
        }
    }

    public interface OnItemClickHandler {
        void onClickItem(ClickEvent evt);
    }

    private OnItemClickHandler onItemClick;
    /**
     * Null until setListContents is first called; getItemCount reports 0 in that case.
     */
    private ArrayList<Row> rows;
    /**
     * Holders between bind and recycle; updateThemes walks this list to restyle cells already on
     * screen.
     */
    private ArrayList<RecyclerView.ViewHolder> activeRows = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Numbers must match getItemViewType: 1 to 8 as listed here, and any other number, such as
        // 0 for dates, inflates the date cell.
        switch( viewType ) {
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chatsendtime, parent, false);
                return new ChatSendTimeViewHolder(view);
            }
            case 2: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chatreceivetime, parent, false);
                return new ChatReceiveTimeViewHolder(view);
            }
            case 3: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chatsend, parent, false);
                return new ChatSendViewHolder(view);
            }
            case 4: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chatreceive, parent, false);
                return new ChatReceiveViewHolder(view);
            }
            case 5: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chatsendername, parent, false);
                return new ChatSenderNameViewHolder(view);
            }
            case 6: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chatreceivername, parent, false);
                return new ChatReceiverNameViewHolder(view);
            }
            case 7: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chatlink_receive, parent, false);
                return new ChatLinkViewHolder(view);
            }
            case 8: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chatlink_send, parent, false);
                return new ChatLinkViewHolder(view);
            }
            default: { // case 0:
                //inflate your layout and pass it to view holder
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chatdate, parent, false);
                return new ChatDateViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Row row = rows.get(position);
        final ClickEvent event;
        // Because ReceiveRow is a SendRow subclass, received messages take this branch too; date,
        // time and name rows get no event, so taps on them are ignored.
        if( row instanceof SendRow ) {
            event = new ClickEvent(((SendRow) row).getMessage());
        } else if( row instanceof LinkRow ) {
            event = new ClickEvent(((LinkRow) row).getSummary().url);
        } else {
            event = null;
        }

        // A fresh listener is set on every bind, so a reused cell reports the row it shows now,
        // not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( onItemClick != null && event != null ) {
                    onItemClick.onClickItem(event);
                }
            }
        });
        // The casts hold because getItemViewType picked the holder class from this same row type.
        switch( row.getType() ) {
            case Date:
                ((ChatDateViewHolder)holder).setContents((DateRow) row);
                break;
            case SendTime:
                ((ChatSendTimeViewHolder)holder).setContents((SendTimeRow) row);
                break;
            case ReceiveTime:
                ((ChatReceiveTimeViewHolder)holder).setContents((ReceiveTimeRow) row);
                break;
            case Send:
                ((ChatSendViewHolder)holder).setContents((SendRow) row);
                break;
            case Receive:
                ((ChatReceiveViewHolder)holder).setContents((ReceiveRow) row);
                break;
            case SenderName:
                ((ChatSenderNameViewHolder)holder).setContents((SenderNameRow) row);
                break;
            case ReceiverName:
                ((ChatReceiverNameViewHolder)holder).setContents((ReceiverNameRow) row);
                break;
            case ReceiveLink:
            case SendLink:
                ((ChatLinkViewHolder)holder).setContents((LinkRow) row);
                break;
        }
        // Recorded so updateThemes can reach it; onViewRecycled takes it out again.
        activeRows.add(holder);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        activeRows.remove(holder);
    }

    /**
     * For example, a SendLink row returns 8, which onCreateViewHolder inflates as
     * cell_chatlink_send; Date falls to the default and returns 0.
     */
    @Override
    public int getItemViewType(int position) {
        final Row row = rows.get(position);
        switch( row.getType() ) {
            case SendTime:
                return 1;
            case ReceiveTime:
                return 2;
            case Send:
                return 3;
            case Receive:
                return 4;
            case SenderName:
                return 5;
            case ReceiverName:
                return 6;
            case ReceiveLink:
                return 7;
            case SendLink:
                return 8;
            default: //case Date:
                return 0;
        }
    }

    @Override
    public int getItemCount() {
        if( rows == null ) {
            return 0;
        }
        return rows.size();
    }

    /**
     * Copies the list, so later edits to the caller's list don't reach the adapter. With
     * startingRow 0 everything is redrawn. Otherwise the rows from startingRow to the end are
     * announced as new: 12 rows with startingRow 8 inserts 4 rows at position 8. Rows before
     * startingRow must therefore match what was shown before.
     */
    public void setListContents(int startingRow, ArrayList<Row> rows) {
        this.rows = new ArrayList<>(rows);
        if( startingRow == 0 ) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(startingRow, rows.size() - startingRow);
        }
    }

    public void setOnItemClickHandler(OnItemClickHandler onItemClick) {
        this.onItemClick = onItemClick;
    }

    /**
     * Only send and receive message holders are restyled; other visible cells keep their look
     * until they are bound again.
     */
    public void updateThemes() {
        for( RecyclerView.ViewHolder holder : activeRows ) {
            if( holder instanceof ChatSendViewHolder ) {
                ((ChatSendViewHolder) holder).updateThemes();
            } else if( holder instanceof ChatReceiveViewHolder ) {
                ((ChatReceiveViewHolder) holder).updateThemes();
            }
        }
    }
}
