/*
 * Shows a welcome card followed by one service card per PageDataRecord, and passes taps on service
 * cards to an optional handler.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.PageDataRecord;
import com.gartavex.gartavex.listadapter.viewholders.ServiceCardViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.WelcomeViewHolder;

import java.util.ArrayList;

public class WelcomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private ArrayList<PageDataRecord> dataList;
	private OnItemClickHandler onItemClick = null;

	@NonNull @Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == 0) {
			ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.card_welcome, parent, false);
			return new WelcomeViewHolder(v);
		} else {
			ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.card_action, parent, false);
			return new ServiceCardViewHolder(v);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Position 0 is the welcome card and is not bound. Service card positions are shifted by
		// one; for example, position 2 shows record 1.
		if (position >= 1) {
			ServiceCardViewHolder vh = (ServiceCardViewHolder)holder;
			PageDataRecord item = dataList.get(position - 1);
			vh.setContents(item.imageUrl, item.title, item.caption);
			vh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The handler is checked at tap time; with none set, taps are ignored.
					if (null != onItemClick)
						onItemClick.onClickItem(item);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		// With no list set only the welcome card is shown; 3 records give 4 items.
		return null == dataList ? 1 : dataList.size() + 1; // Extra item for welcome card
	}

	/*
	* Return type 0 for first position, return type 1 otherwise
	* */
	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	public void setListContents(ArrayList<PageDataRecord> data) {
		// The given list is stored as is and the whole list is redrawn.
		dataList = data;
		notifyDataSetChanged();
	}

	public interface OnItemClickHandler {
		void onClickItem(PageDataRecord item);
	}

	public void setOnItemClickHandler(OnItemClickHandler h) {
		onItemClick = h;
	}

	public ArrayList<PageDataRecord> getListContents() {
		return dataList;
	}
}
