package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * Card with an image, a title and an optional subtitle; clicks go to the whole card.
 */
public class ServiceCardViewHolder extends RecyclerView.ViewHolder {
    private BorderedImageView imageView;
    private LabelView title;
    private LabelView subTitle;
    private View rootView;

    public ServiceCardViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;

        imageView = itemView.findViewById(R.id.imageView);
        title = itemView.findViewById(R.id.textView);
        subTitle = itemView.findViewById(R.id.subTextView);
    }

    public void setContents(String imageURL, String label, String subLabel) {
        imageView.loadUrlImage(imageURL);

        title.setText(label);
        // A null subtitle hides the view with INVISIBLE rather than GONE, so the card keeps its
        // height. An empty string still shows as blank.
        if (subLabel == null) {
            subTitle.setVisibility(View.INVISIBLE);
        } else {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setText(subLabel);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.rootView.setOnClickListener(listener);
    }
}
