package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * Row showing a single city name; setContents replaces the whole text each time.
 */
public class SelectCityViewHolder extends RecyclerView.ViewHolder {
    LabelView textView;

    public SelectCityViewHolder(View itemView) {
        super(itemView);

        this.textView = itemView.findViewById(R.id.contents);
    }

    public void setContents(String value) {
        this.textView.setText(value);
    }
}
