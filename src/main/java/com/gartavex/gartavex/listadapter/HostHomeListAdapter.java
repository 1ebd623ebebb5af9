/*
 * Builds a home list whose first row is a header card showing the date, the host's profile and a
 * profile tap target, followed by one service card per PageDataRecord. Position 0 always has view
 * type 0 and later positions type 1, so the record for position p is dataList[p - 1]. Setting the
 * date or profile refreshes only row 0, while replacing the record list refreshes everything. Taps
 * on service cards go to an optional OnItemClickHandler.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.PageDataRecord;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.listadapter.viewholders.HostHomeViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.ServiceCardViewHolder;

import java.util.ArrayList;

import org.json.JSONObject;

public class HostHomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Receives the record behind a tapped service card.
     */
    public interface OnItemClickHandler {
        public void onClickItem(PageDataRecord item_data);
    }
    private OnItemClickHandler onItemClick = null;

    private String todaysDate;
    private UserProfile currentProfile;
    private JSONObject currentWeather;
    private View.OnClickListener profileClickListener;
    /**
     * May be null before setListContents; the header row is still shown then.
     */
    private ArrayList<PageDataRecord> dataList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // View type 0 is the header, as assigned by getItemViewType; every other type gets a
        // service card.
        if (viewType == 0) {
            ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.card_hosthome, parent,false);
            return new HostHomeViewHolder(view);
        }

        ViewGroup view  = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.card_action,parent,false);
        return new ServiceCardViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return position==0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position >= 1) {
            /*
            (position - 1) because position 0 is the host header card.
             */
            ServiceCardViewHolder viewHolder = (ServiceCardViewHolder) holder;
            final PageDataRecord item = dataList.get(position - 1);
            viewHolder.setContents(item.imageUrl, item.title, item.caption);
            viewHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClick != null) {
                        onItemClick.onClickItem(item);
                    }
                }
            });

        } else if (position == 0) {
            HostHomeViewHolder viewHolder = (HostHomeViewHolder) holder;
            // A missing date is shown as an empty string.
            if (todaysDate == null) {
                viewHolder.setToday("");
            } else {
                viewHolder.setToday(todaysDate);
            }
            // Name and profile listener are applied only when set; setHostProfile rebinds row 0
            // once a profile arrives.
            if (currentProfile != null) {
                viewHolder.setName(currentProfile);
            }
            if (profileClickListener != null) {
                viewHolder.setProfileOnClickListener(profileClickListener);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header: three records give a count of 4, and a null list gives 1.
        return dataList == null ? 1 : dataList.size()+1;
    }

    public void setListContents( ArrayList<PageDataRecord> list ) {
        dataList = list;
        notifyDataSetChanged();
    }

    public ArrayList<PageDataRecord> getListContents() {
        return dataList;
    }

    public void setDisplayDate(String todays_date) {
        todaysDate = todays_date;
        notifyItemChanged(0);
    }

    public void setHostProfile(UserProfile profile) {
        currentProfile = profile;
        notifyItemChanged(0);
    }

    public void setOnItemClickHandler(OnItemClickHandler onItemClick) {
        this.onItemClick = onItemClick;
    }

    /**
     * Does not notify the adapter, so the listener reaches the header at its next bind.
     */
    public void setProfileOnClickListener(View.OnClickListener onClickListener) {
        this.profileClickListener = onClickListener;
    }
}
