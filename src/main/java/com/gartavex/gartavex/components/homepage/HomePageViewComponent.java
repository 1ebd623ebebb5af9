/*
 * Base class for one section of the client home page, built from its parent fragment. Subclasses
 * are driven through inflate, then addToParent, then refreshContents. closeComponent marks the
 * section closed and passes the component itself to removeRequest, which is the same object
 * subclasses pass as the caller when they issue requests. refreshVisibility and
 * refreshCompletedVideos do nothing unless a subclass overrides them.
 */
package com.gartavex.gartavex.components.homepage;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;

public abstract class HomePageViewComponent {
    public final String reference;
    protected final HomePageContentAPI api;
    protected final NewClientHomePageFragment parentFragment;
    protected final float density;
    protected boolean closed;

    public HomePageViewComponent(String reference, NewClientHomePageFragment parentFragment) {
        this.reference = reference;
        this.api = parentFragment.getAPI();
        this.parentFragment = parentFragment;
        
        // Scale factor from dp to pixels, computed as densityDpi over the 160 dpi baseline, so a
        // 480 dpi screen gives 3.0 and 130 dp becomes 390 px.
        this.density = parentFragment.getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        this.closed = false;
    }

    protected LayoutInflater getInflater() {
        return parentFragment.getActivity().getSystemService(LayoutInflater.class);
    }

    /**
     * Inflates all layout views for this HomePageViewComponent.  Until this is called,
     * getRootView returns null.
     */
    public abstract void inflate();

    /**
     * Retrieves the top-level view for this component, or null if inflate has not
     * been called yet.
     */
    public abstract View getRootView();

    public void closeComponent() {
        closed = true;
        api.removeRequest(this);
    }

    public abstract void addToParent(LinearLayout viewParent);
    public abstract void refreshContents(HomePageComponent component);
    public void refreshVisibility() {}
    public void refreshCompletedVideos() {}
}
