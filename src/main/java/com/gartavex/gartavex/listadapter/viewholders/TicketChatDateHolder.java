package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.twilio.tickets.messages.DateRow;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.view.text.LabelView;

public class TicketChatDateHolder extends RecyclerView.ViewHolder {
    private LabelView message;

    public TicketChatDateHolder(View itemView) {
        super(itemView);
        this.message = itemView.findViewById(R.id.contents);
    }

    /**
     * Shows the row's date as a relative day heading, using long weekday names.
     */
    public void setContents(DateRow row) {
        this.message.setText(DateFormatter.shared.formatDeltaDate(row.date, true, false, DateFormatter.WeekdayFormat.Long));
    }
}
