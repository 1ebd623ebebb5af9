/*
 * Displays one support link on the client home screen: a title, a subtitle and an optional SVG
 * icon tinted with the link's colour after ColorUtils.darkModeIfNeeded. The labels start as single
 * spaces so an unbound row keeps its line height, and click handling is delegated to the whole
 * item view.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.homesupport.SupportLink;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.view.GartavexSVGImageView;
import com.gartavex.gartavex.view.text.LabelView;

public class ClientHomeSupportLinkViewHolder extends RecyclerView.ViewHolder
{
    private GartavexSVGImageView icon;
    private LabelView text;
    private LabelView description;

    public ClientHomeSupportLinkViewHolder (View itemView)
    {
        super(itemView);

        text = (LabelView)itemView.findViewById(R.id.text);
        description = (LabelView)itemView.findViewById(R.id.description);
        icon = (GartavexSVGImageView) itemView.findViewById(R.id.icon);

        text.setText(" "); // Show a blank line
        description.setText(" "); // Show a blank line
        // A null URL with colour 0 starts the icon empty.
        icon.loadSVG(null, 0);

        // Set blank until we're filled in.
        text.setText(" ");
    }

    public void setContents(SupportLink link) {
        text.setText(link.title);
        description.setText(link.subtitle);

        // Both branches reload the SVG, so a recycled holder drops the previous link's icon; a
        // missing icon is also removed from layout with GONE.
        if (link.faIcon != null) {
            int color = ColorUtils.darkModeIfNeeded(link.iconColor);
            icon.loadSVG(link.faIcon.getIconURL(), color);

            icon.setVisibility(View.VISIBLE);
        } else {
            icon.loadSVG(null, 0);

            icon.setVisibility(View.GONE);
        }

    }

    /**
     * Sets the listener on the whole row, replacing any earlier one.
     */
    public void setOnClickListener(View.OnClickListener listener)
    {
        itemView.setOnClickListener(listener);
    }
}
