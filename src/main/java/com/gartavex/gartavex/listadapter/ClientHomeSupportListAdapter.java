/*
 * Flattens support data into one RecyclerView list, where each category becomes a title row
 * followed by one row per link. setContents rebuilds the flat contents array, and getItemViewType
 * reports each entry's type as an enum ordinal. onCreateViewHolder inflates the matching cell, and
 * onBindViewHolder casts the entry and holder to that type. Link taps are passed to the registered
 * OnClickHandler.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.homesupport.Support;
import com.gartavex.gartavex.data.homesupport.SupportCategory;
import com.gartavex.gartavex.data.homesupport.SupportLink;
import com.gartavex.gartavex.data.inbox.InboxSupportData;
import com.gartavex.gartavex.listadapter.viewholders.ClientHomeSupportLinkViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.ClientHomeSupportTitleViewHolder;

import java.util.ArrayList;

public class ClientHomeSupportListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private enum Type {
		TITLE,
		LINK
	}

	// -- Data
	private Common[] contents;
	private InboxSupportData data;
	private OnClickHandler onClickListener;

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// View types are Type ordinals: TITLE is 0 and LINK is 1.
		if (viewType == Type.TITLE.ordinal()) {
			View view = inflater.inflate(R.layout.cell_home_support_category, parent, false);
			return new ClientHomeSupportTitleViewHolder(view);
		} else
			if (viewType == Type.LINK.ordinal()) {
				View view = inflater.inflate(R.layout.cell_home_support_link, parent, false);
				return new ClientHomeSupportLinkViewHolder(view);
			} else
				return null;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		Common entry = contents[position];

		if (entry.type() == Type.TITLE.ordinal()) {
			ClientHomeSupportTitleViewHolder vh = (ClientHomeSupportTitleViewHolder)holder;
			vh.setContents(((Title)entry).category);
		} else
			if (entry.type() == Type.LINK.ordinal()) {
				Link link = (Link)entry;
				ClientHomeSupportLinkViewHolder vh = (ClientHomeSupportLinkViewHolder)holder;
				vh.setContents(link.link);
				// The handler is read at tap time, so a handler set after binding is still used.
				vh.setOnClickListener((View view) -> {
					if (onClickListener != null)
						onClickListener.onClickItem(link.link);
				});
			}
	}

	@Override
	public int getItemViewType(int position) {
		return contents[position].type();
	}

	@Override
	public int getItemCount() {
		return contents == null ? 0 : contents.length;
	}

	/**
	 * Each row reports its own view type, so getItemViewType needs no instanceof checks.
	 */
	private abstract static class Common {
		abstract int type();
	}

	private static class Title extends Common {
		private final SupportCategory category;

		public Title(SupportCategory category) {
			this.category = category;
		}

		@Override
		int type() {
			return Type.TITLE.ordinal();
		}
	}

	private static class Link extends Common {
		private final SupportLink link;

		public Link(SupportLink link) {
			this.link = link;
		}

		@Override
		int type() {
			return Type.LINK.ordinal();
		}
	}

	public void setContents(Support support) {
		// Example: category A with two links and category B with one give [Title A, Link, Link,
		// Title B, Link], which is five rows. A null support gives an empty array rather than
		// null.
		ArrayList<Common> commons = new ArrayList<>();
		if (support != null)
			for (SupportCategory category : support.categories) {
				commons.add(new Title(category));
				for (SupportLink link : category.links)
					commons.add(new Link(link));
			}

		this.contents = commons.toArray(new Common[0]);
		notifyDataSetChanged();
	}

	/**
	 * Handler for clicks on support links
	 *
	 */
	public interface OnClickHandler {
		void onClickItem(SupportLink sl);
	}

	public OnClickHandler getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(OnClickHandler onClickListener) {
		this.onClickListener = onClickListener;
	}
}
