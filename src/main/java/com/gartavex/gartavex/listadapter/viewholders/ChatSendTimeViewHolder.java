/*
 * Shows a ChatListAdapter.SendTimeRow. The row's text goes into the LabelView with id contents,
 * and the view with id check is shown only when wasReadFlag() is true.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.ChatListAdapter;
import com.gartavex.gartavex.view.text.LabelView;

public class ChatSendTimeViewHolder extends RecyclerView.ViewHolder {
    private LabelView message;
    private View check;

    public ChatSendTimeViewHolder(@NonNull View itemView) {
        super(itemView);
        message = itemView.findViewById(R.id.contents);
        check = itemView.findViewById(R.id.check);
    }

    public void setContents(ChatListAdapter.SendTimeRow content) {
        message.setText(content.getText());
        // Both branches set the visibility, so a recycled holder never keeps the previous row's
        // read mark.
        if(content.wasReadFlag()) {
            check.setVisibility(View.VISIBLE);
        } else {
            check.setVisibility(View.GONE);
        }
    }
}
