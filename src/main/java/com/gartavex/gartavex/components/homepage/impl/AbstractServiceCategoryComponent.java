/*
 * Home page section that shows a row of category tabs above a card list, with the tabs and each
 * tab's results supplied by subclasses through getTabs and getContents. refreshContents binds the
 * title and description and then asks for tabs. rebuildTabs creates one button per tab and selects
 * one, and selectCategory fetches that tab's results into the data source the card view reads.
 * selectedTab and loadedTab track the chosen tab and the one last fetched, so reselecting a loaded
 * tab does nothing.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.data.homesupport.Result;
import com.gartavex.gartavex.data.homesupport.Tab;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.view.ComplexLayoutView;
import com.gartavex.gartavex.view.StartCardView;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;

public abstract class AbstractServiceCategoryComponent extends HomePageViewComponent {
    protected String defaultSize;
    
    protected LinearLayout tabLayout;
    protected ComplexLayoutView cards;
    
    /**
     * Index of the tab shown as selected. It is kept across rebuilds and reset to 0 when it falls
     * outside a new tab list.
     */
    protected int selectedTab = 0;
    /**
     * Index whose contents were last requested. A value of -1 means none, which forces the next
     * selectCategory call to fetch.
     */
    protected int loadedTab = -1;

    private View rootView;
    protected SubmitButton[] buttons;
    protected LabelView title;
    protected LabelView description;
    protected ServiceCategoryDataSource dataSource;
    protected Tab[] tabs;
    protected HomePageComponent contents;

    protected interface ContentsCallback {
        public void callback(Tab categoryClicked, Result[] result);
    }

    public AbstractServiceCategoryComponent(String reference, NewClientHomePageFragment parentFragment) {
        super(reference, parentFragment);
    }

    public void inflate() {
        rootView = getInflater().inflate(R.layout.home_categories, null);
        this.title = rootView.findViewById(R.id.title);
        this.description = rootView.findViewById(R.id.description);
        this.tabLayout = rootView.findViewById(R.id.categories);
        this.cards = rootView.findViewById(R.id.cards);

        this.dataSource = new ServiceCategoryDataSource();
        this.cards.setDataSource(dataSource);
        // A tapped card that is a StartCardView is passed along to the fragment, and any other
        // view is passed as null.
        this.dataSource.setOnOpenCard((view, section, row, result) -> {
            StartCardView startCard = null;
            if (view instanceof StartCardView) {
                startCard = (StartCardView) view;
            }
            parentFragment.openResultCard(result, startCard);
        });
    }

    public View getRootView() {
        return rootView;
    }

    public void addToParent(LinearLayout viewParent) {
        viewParent.addView(rootView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        getRootView().setLayoutParams(params);
    }

    public void refreshContents(HomePageComponent contents) {
        this.contents = contents;
        this.title.setText(contents.title);
        this.description.setText(contents.description);
        this.defaultSize = contents.size;
        dataSource.setDefaultSize(this.defaultSize);

        getTabs((tabs) -> {
                // A null tab array leaves the previous tabs and visibility untouched, while an
                // empty array hides the whole section.
                if (tabs != null) {
                    this.tabs = tabs;

                    rebuildTabs();

                    if (this.tabs.length == 0) {
                        rootView.setVisibility(View.GONE);
                    } else {
                        rootView.setVisibility(View.VISIBLE);
                    }
                }
            });
    }

    private void rebuildTabs() {
        tabLayout.removeAllViews();

        this.buttons = new SubmitButton[tabs.length];
        for (int i = 0; i < tabs.length; i++) {
            Tab tab = tabs[i];
            
            View card = getInflater().inflate(R.layout.card_onboardingcategory, null);
            SubmitButton button = (SubmitButton) card.findViewById(R.id.button);
            button.setText(tab.getName());

            // Tab buttons are 130 by 44 dp with an 8 dp gap, so at density 2.0 they are 260 by 88
            // px with a 16 px margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (130 * density), (int) (44 * density));
            params.rightMargin = (int) (8 * density);
            tabLayout.addView(button, params);

            // Copied into a final local so that the click listener captures this iteration's
            // index.
            final int selectedCategory = i;
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectCategory(selectedCategory, tab);
                }
            });

            this.buttons[i] = button;
        }

        // Cleared because the new buttons show no selection yet, so selectCategory must not skip
        // the tab it had loaded before the rebuild.
        loadedTab = -1;
        // For example, with tab 3 selected and a new list of two tabs, the selection falls back to
        // tab 0.
        if (selectedTab >= tabs.length) {
            selectedTab = 0;
        }
        // Nothing to select when there are no tabs
        if (tabs.length == 0) {
            return;
        }
        selectCategory(selectedTab, tabs[selectedTab]);
    }

    private void selectCategory(int i, Tab tab) {
        // Repeated taps on the tab that is already loaded do nothing, so its results are not
        // fetched twice.
        if (loadedTab == i) return;

        loadedTab = i;
        selectedTab = i;

        selectTabAnalytics(tab);
        
        for (int j = 0; j < buttons.length; j++) {
            buttons[j].setSelected(j == i);
        }
        
        getContents(tab, (Tab categoryClicked, Result[] categoryResults) -> {
                // Results can arrive after the user picks another tab. Only results for the
                // currently selected tab's ident are shown, and null results are ignored.
                if (categoryResults != null && selectedTab < tabs.length && tabs[selectedTab].getIdent() == categoryClicked.getIdent()) {
                    dataSource.setElements(categoryResults);
                    cards.refreshContents();
                }
            });
    }

    public void refreshVisibility() {
        cards.refreshVisibility();
    }

    /**
     * Selects the first tab whose ident equals the parsed ident or whose name matches ignoring
     * case. An ident that does not parse stays -1, so selectTab("abc", "Cleaning") matches by name
     * alone. When nothing matches, the selection stays as it was.
     */
    public void selectTab(String ident, String name) {
        int identInt = -1;
        try {
            identInt = Integer.parseInt(ident);
        } catch (Throwable th) {
        }
        for (int i = 0, length = tabs.length; i < length; i++) {
            if (tabs[i].getIdent() == identInt || tabs[i].getName().equalsIgnoreCase(name)) {
                selectCategory(i, tabs[i]);
                break;
            }
        }
    }

    protected abstract void getTabs(Finish<Tab[]> onGetTabs);
    protected abstract void getContents(Tab category, ContentsCallback contentsCallback);
    protected abstract void selectTabAnalytics(Tab category);
}
