/*
 * Shows a support category heading with title and description labels. Each label is seeded with a
 * single space at construction so the row keeps its line height before setContents copies in the
 * category's text.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.homesupport.SupportCategory;
import com.gartavex.gartavex.view.text.LabelView;

public class ClientHomeSupportTitleViewHolder extends RecyclerView.ViewHolder
{
    private LabelView text;
    private LabelView description;

    public ClientHomeSupportTitleViewHolder(View itemView)
    {
        super(itemView);

        text = (LabelView)itemView.findViewById(R.id.text);
        description = (LabelView)itemView.findViewById(R.id.description);

        text.setText(" "); // Show a blank line
        description.setText(" "); // Show a blank line
    }

    public void setContents(SupportCategory category)
    {
        text.setText(category.title);
        description.setText(category.description);
    }
}
