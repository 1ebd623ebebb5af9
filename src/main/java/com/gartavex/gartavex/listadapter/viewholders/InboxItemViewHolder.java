/*
 * Displays one inbox conversation row: an SVG icon tinted for the current theme, a subject, the
 * latest message text, a relative time and an unread dot. setContents fills the row from an
 * InboxDataItem. Because the holder is also an Observer of IChatMessage, newer messages pushed to
 * it overwrite the message and time text. Click and long-click handlers are attached to the row
 * once in the constructor and delegate to whichever listeners are stored later, so those can be
 * replaced without re-registering.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.inbox.InboxDataItem;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.view.GartavexSVGImageView;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.Dot;

public class InboxItemViewHolder extends RecyclerView.ViewHolder implements Observer<IChatMessage> {
    private GartavexSVGImageView svgIcon;
    private LabelView title;
    private LabelView message;
    private LabelView date;
    private Dot dot;
    private InboxDataItem inboxItem;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;
    private String userID;

    public InboxItemViewHolder(@NonNull View itemView) {
        super(itemView);

        this.svgIcon = itemView.findViewById(R.id.svgImageView);
        this.title = itemView.findViewById(R.id.title);
        this.message = itemView.findViewById(R.id.message);
        this.date = itemView.findViewById(R.id.date);
        this.dot = itemView.findViewById(R.id.dot);
        // The dot starts hidden and the labels hold a single space until setContents runs.
        dot.setVisibility(View.GONE);
        title.setText(" ");
        message.setText(" ");
        date.setText(" ");
        
        itemView.setOnClickListener(v -> {
            // A tap hides the unread dot before the outer listener runs, so the row looks read
            // even when no listener is set.
            dot.setVisibility(View.GONE);
            if (onClickListener != null) {
                onClickListener.onClick(v);
            }
        });

        // Returning false when no listener is stored tells Android the long press was not
        // consumed.
        itemView.setOnLongClickListener(v -> {
            if (onLongClickListener != null) {
                return onLongClickListener.onLongClick(v);
            }

            return false;
        });

    }

    public void setContents(InboxDataItem inboxItem) {
        this.inboxItem = inboxItem;

        String dateString = DateFormatter.shared.formatDeltaTime(inboxItem.updatedAt);
        title.setText(inboxItem.subject);
        message.setText(inboxItem.message);
        date.setText(dateString);

        // The icon's stored color is passed through darkModeIfNeeded, which picks the variant for
        // the current theme before the SVG is loaded with it.
        int lightColor = inboxItem.icon.color;
        int darkColor = ColorUtils.darkModeIfNeeded(lightColor);
        svgIcon.loadSVG(inboxItem.icon.getIconURL(), darkColor);

        // The dot shows only when readAt is null, that is, when no read time is recorded for the
        // item.
        if (inboxItem.readAt != null) {
            dot.setVisibility(View.GONE);
        }
        else {
            dot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps an unread count to the dot: null or zero hides it, and any other value shows it.
     */
    private Observer<Integer> unreadObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer unreadCount) {
            if (unreadCount == null || unreadCount == 0) {
                dot.setVisibility(View.GONE);
            }
            else {
                dot.setVisibility(View.VISIBLE);
            }
        }
    };



    @Override
    public void onChanged(IChatMessage message) {
        // A null message falls back to the empty-ticket string and blanks the time label.
        if (message == null) {
            this.message.setText(R.string.empty_ticket);
            this.date.setText(" ");
            return;
        }

        this.message.setText(message.getMessage());
        String deltaTime = DateFormatter.shared.formatDeltaTime(message.getDate());
        this.date.setText(deltaTime);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }
}
