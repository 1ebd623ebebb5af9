/*
 * Generic ViewPager adapter over an array of items, where each page is a ComponentItem that wraps
 * its root view. setContents swaps the array and notifies the pager, and instantiateItem hands
 * each item to the subclass. The subclass must add the page's root view to the container itself,
 * because destroyItem removes that root view and isViewFromObject matches a page by identity with
 * it. Taps on pages are reported through the ComponentPicked listener.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.gartavex.gartavex.fragment.NewClientHomePageFragment;

public abstract class AbstractHomePagerAdapter<T> extends PagerAdapter {
    protected ComponentPicked onComponentPicked;
    protected NewClientHomePageFragment parentFragment;
    
    interface ComponentItem {
        public View getRootView();
    }

    interface ComponentPicked<T> {
        public void onComponentPicked(T element);
    }
    
    private T[] vlist;

    public AbstractHomePagerAdapter(NewClientHomePageFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

	@Override
	public int getCount() {
        // Until the first setContents call, the pager sees zero pages.
        if (vlist == null) {
            return 0;
        }
		return vlist.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == ((ComponentItem) obj).getRootView();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        
        return instantiateComponentItem(container, vlist[position]);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(((ComponentItem) object).getRootView());
	}

    public abstract ComponentItem instantiateComponentItem(ViewGroup container, T item);

	public void setContents(T[] vlist) {
		this.vlist = vlist;
		this.notifyDataSetChanged();
	}

    public void setOnComponentPicked(ComponentPicked<T> onComponentPicked) {
        this.onComponentPicked = onComponentPicked;
    }
}
