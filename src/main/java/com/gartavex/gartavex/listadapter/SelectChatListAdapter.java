/*
 * Displays chat channels as cards and forwards the tapped channel to a click handler. setChatList
 * swaps in a new array and redraws the list, and onViewRecycled clears each card's contents when
 * the RecyclerView recycles it. A null array shows no rows.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.viewholders.SelectChatViewHolder;
import com.gartavex.gartavex.twilio.chat.IChatChannel;

public class SelectChatListAdapter extends RecyclerView.Adapter<SelectChatViewHolder> {

    /**
     * Stored by reference; getResults returns this same array.
     */
    private IChatChannel[] data;

    private OnItemClickHandler clickHandler;

    public SelectChatListAdapter() {
        super();
    }

    @NonNull
    @Override
    public SelectChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_chat, parent, false);
        return new SelectChatViewHolder( view );
    }

    @Override
    public void onBindViewHolder(@NonNull SelectChatViewHolder holder, int position) {
        IChatChannel cr = data[position];
        holder.setContents(cr);
        // The listener captures this channel, so the handler receives the channel bound to the
        // row. clickHandler is called without a null check, so setClickHandler has to be called
        // before rows can be tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickHandler.onClickItem( cr );
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull SelectChatViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing on recycle means a reused card shows nothing from its previous channel until
        // onBindViewHolder sets new contents.
        holder.clearContents();
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.length;
    }

    public void setChatList(IChatChannel[] res) {
        this.data = res;
        notifyDataSetChanged();
    }

    public void setClickHandler( OnItemClickHandler och ) {
        clickHandler = och;
    }

    public IChatChannel[] getResults() {
        return data;
    }

    public interface OnItemClickHandler {
        void onClickItem( IChatChannel chat );
    }

    private static class ChatStatus {
        /**
         * Pairs a message text with an unread count; both are set once in the constructor and only
         * read afterwards.
         */
        private String   message;
        private int      unread;

        public ChatStatus( int unReadCount, String message ) {
            this.message = message;
            unread = unReadCount;
        }

        public String getMessage() {
            return message;
        }

        public int getUnread() {
            return unread;
        }
    }
}
