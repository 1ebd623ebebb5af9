/*
 * Renders an inbox date section header, turning a GregorianDate into "Today", "Yesterday" or a
 * long formatted date, measured against a GregorianDate created at bind time.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.text.LabelView;

public class InboxDateViewHolder extends RecyclerView.ViewHolder {
    private LabelView text;

    public InboxDateViewHolder(@NonNull View itemView) {
        super(itemView);
        text = itemView.findViewById(R.id.contents);
        text.setText(" ");
    }

    public void setContents(GregorianDate gregorianDate) {
        GregorianDate today = new GregorianDate();
        // The difference of the two count values is treated as days ago. For example, 100 minus 99
        // gives 1 and "Yesterday". Every other result falls to the long date format, including
        // negative values and values of two or more.
        int daysAgo = today.count - gregorianDate.count;

        String title;
        if (daysAgo == 0) {
            title = "Today";
        }
        else if (daysAgo == 1) {
            title = "Yesterday";
        }
        else {
            title = DateFormatter.shared.formatLongDate(gregorianDate);
        }

        text.setText(title);
    }

}
