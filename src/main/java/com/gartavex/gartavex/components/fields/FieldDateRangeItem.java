/*
 * Shows a tappable row holding a start date, an optional end date and a fixed range-type tag.
 * setDateRange and clearDateRange change the dates, refresh the row text and fire the updated
 * listener. setValue restores the dates from a string without firing that listener. getValue
 * encodes "from,to,type", leaving the middle empty when there is no end date, and returns null
 * when there is no start date.
 */
package com.gartavex.gartavex.components.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.map.filter.MapDataLayerFields;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.widgets.SettingRowView;

public class FieldDateRangeItem extends FieldComponent
{
    private SettingRowView settingRowView;

    /**
     * Written as the third part of getValue and never read back by setValue.
     */
    private String dateRangeType;
    private GregorianDate fromDate;
    private GregorianDate toDate;

    public FieldDateRangeItem(String dateRangeType)
    {
        this.dateRangeType = dateRangeType;
    }

    @Override
    protected View onCreate(Context context, MapDataLayerFields mapDataLayerFields)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.field_daterange, null);
        settingRowView = view.findViewById(R.id.dateRow);
        settingRowView.setLabelText(mapDataLayerFields.getTitle());
        settingRowView.setLabelValue("");
        setStupidDefaults();

        settingRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are forwarded only while enabled, so a disabled row stays inert.
                if (isEnabled())
                    doClick();
            }
        });

        return view;
    }

    public GregorianDate getFromDate() {
        return fromDate;
    }

    public GregorianDate getToDate() {
        return toDate;
    }

    public void setDateRange(GregorianDate fromDate, GregorianDate toDate)
    {
        this.fromDate = fromDate;
        this.toDate = toDate;
        // An end date without a start is dropped, so the state is always empty, start only, or
        // start and end.
        if (this.fromDate == null) this.toDate = null;
        updateDateText();
        doUpdated();
    }

    public void clearDateRange()
    {
        setStupidDefaults();
        doUpdated();
    }

    @Override
    public String getValue() {
        // Example: start S with no end gives "S,,type". A missing start gives null even if an end
        // was passed in.
        if (fromDate == null)
            return null;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(DateTimeUtils.formatISODate(fromDate));
        stringBuilder.append(',');
        if (toDate != null)
            stringBuilder.append(DateTimeUtils.formatISODate(toDate));
        stringBuilder.append(',');
        stringBuilder.append(dateRangeType);
        return stringBuilder.toString();
    }

    private void setStupidDefaults()
    {
        fromDate = null;
        toDate = null;
        updateDateText();
    }

    /**
     * Uses settingRowView, so it only works after onCreate. A start alone reads as the "starting
     * from" label plus the short date, both dates as a formatted range, and no start as blank
     * text.
     */
    private void updateDateText()
    {
        if (fromDate == null) {
            settingRowView.setLabelValue("");
        } else {
            if (toDate == null)
            {
                String startingFrom = MainApplication.getContext().getString(R.string.label_starting_from);
                settingRowView.setLabelValue(startingFrom + " " + DateFormatter.shared.formatShortDate(fromDate));
            } else
            {
                settingRowView.setLabelValue(DateFormatter.shared.formatDateRange(fromDate, toDate));
            }
        }
    }

    @Override
    public void setValue(String value)
    {
        if (value == null) {
            setStupidDefaults();
            return;
        }

        // String.split drops trailing empty parts, so "S," yields one part and falls back to
        // defaults, while "S,,type" keeps three parts.
        String[] components = value.split(",");

        if (components.length < 2) {
            setStupidDefaults();
            return;
        }

        if (components[0].isEmpty()) {
            setStupidDefaults();
        }

        // Only the first two parts are parsed; the range-type part is ignored here.
        fromDate = DateTimeUtils.parseISODate(components[0]);
        toDate = DateTimeUtils.parseISODate(components[1]);

        if (fromDate == null) {
            toDate = null;
        }

        updateDateText();
    }

    @Override
    protected void updateEnabled(boolean enabled) {
        if (settingRowView == null)
            return;
        settingRowView.setEnabled(enabled);
    }
}
