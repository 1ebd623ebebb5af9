package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.twilio.tickets.messages.TimeRow;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.view.text.LabelView;

public class TicketChatTimeViewHolder extends RecyclerView.ViewHolder {
    private LabelView message;

    public TicketChatTimeViewHolder(View itemView) {
        super(itemView);
        this.message = itemView.findViewById(R.id.contents);
    }

    /**
     * Shows only the time of the row's date; the day appears in a separate date row.
     */
    public void setContents(TimeRow row) {
        this.message.setText(DateFormatter.shared.formatTime(row.date));
    }
}
