package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.phonenumber.CountryPrefix;
import com.gartavex.gartavex.view.text.LabelView;

public class SelectCountryViewHolder extends RecyclerView.ViewHolder {
    LabelView flagView;
    LabelView countryView;
    LabelView codeView;

    public SelectCountryViewHolder(View itemView) {
        super(itemView);
        this.flagView = (LabelView) itemView.findViewById(R.id.flag_view);
        this.codeView = (LabelView) itemView.findViewById(R.id.country_code);
        this.countryView = (LabelView) itemView.findViewById(R.id.country_name);
    }

    /**
     * The prefix is shown with a leading plus, so a prefix of 44 displays as "+44".
     */
    public void setContents(CountryPrefix.Entry entry) {
        this.flagView.setText(entry.getFlag());
        this.countryView.setText(entry.getCountry());
        this.codeView.setText("+" + entry.getPrefix());
    }
}
