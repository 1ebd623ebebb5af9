/*
 * Turns a destination string and its Bundle extras into a home-page position: a tab index and a
 * signed component index, plus flags and IDs for opening a provider page, the cart or a
 * service-category tab. The constructor only stores its inputs, and nothing is resolved until
 * setHomePage supplies the HomePage; only after that do the getters hold results. setHomePage
 * picks a tab code and an optional component code from the destination and extras, and findSection
 * finds the tab by code. The search helpers then walk the groups with one shared numbering:
 * components in fixed groups get negative indexes and all others get positive ones.
 */
package com.gartavex.gartavex.utils;

import android.os.Bundle;

import com.gartavex.gartavex.data.homepage.HomePage;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.data.homepage.HomePageGroup;
import com.gartavex.gartavex.data.homepage.HomePageTab;

public class HomePageDestination
{
    /**
     * Predicate the search helpers use to pick the first matching component in walk order.
     */
    private interface MatchComponent
    {
        boolean componentEquals(HomePageComponent component);
    }

    private final String destination;
    private final Bundle bundle;
    /**
     * Result tab index; after setHomePage, -1 means no tab was chosen, as with an unknown
     * destination or subtab or a cart search that found nothing.
     */
    private int pageIndex;
    /**
     * Positive for the Nth component in the tab's non-fixed groups, negative for the Nth component
     * in groups named "fixed", and 0 when no specific component is targeted.
     */
    private int componentIndex;
    private HomePage homePage;
    private boolean openProviderPage;
    private String pageID;
    private String providerID;
    private boolean openCart;
    private boolean selectTab;
    private String serviceCategoryID;
    private String serviceCategoryName;

    public HomePageDestination(String destination, Bundle bundle)
    {
        this.destination = destination;
        this.bundle = bundle;
    }

    /**
     * Searches every tab in order and stops at the first component the predicate accepts,
     * recording its tab and signed index.
     */
    private void findServiceCategory(MatchComponent component)
    {
        // Defaults kept when nothing matches: no tab and no component.
        this.pageIndex = -1;
        componentIndex = 0;

        int pageIndex = 0;
        int componentIndex = 0;
        int fixedComponentIndex = 0;
        for (int i = 0, n = homePage.tabs.length; i < n; ++i, ++pageIndex)
        {
            HomePageTab tab = homePage.tabs[i];
            // Both counters restart for each tab, so a stored index is relative to the tab that
            // matched.
            fixedComponentIndex = componentIndex = 0;
            for (HomePageGroup group : tab.groups)
            {
                boolean isFixed = group.group.contentEquals("fixed");
                for (HomePageComponent component0 : group.components)
                {
                    int index;
                    // Pre-increment, then negate for fixed groups: for groups [fixed: A, B],
                    // [other: C], [fixed: D] this gives A=-1, B=-2, C=1, D=-3, because all fixed
                    // groups in a tab share one counter.
                    if (isFixed)
                        index = -(fixedComponentIndex = 1 + fixedComponentIndex);
                    else
                        index = componentIndex = 1 + componentIndex;

                    // The first match wins and ends the search across all tabs.
                    if (component.componentEquals(component0))
                    {
                        this.pageIndex = pageIndex;
                        this.componentIndex = index;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Uses the same numbering as findServiceCategory, but on one tab only; pageIndex must be a
     * valid index into homePage.tabs, and it is kept even when no component matches, which leaves
     * componentIndex at 0.
     */
    private void findCategoryOnPage(int pageIndex, MatchComponent component)
    {
        this.pageIndex = pageIndex;
        componentIndex = 0;

        HomePageTab tab = homePage.tabs[pageIndex];
        int componentIndex = 0;
        int fixedComponentIndex = 0;
        for (HomePageGroup group : tab.groups)
        {
            boolean isFixed = group.group.contentEquals("fixed");
            for (HomePageComponent component0 : group.components)
            {
                int index;
                if (isFixed)
                    index = -(fixedComponentIndex = 1 + fixedComponentIndex);
                else
                    index = componentIndex = 1 + componentIndex;
                if (component.componentEquals(component0))
                {
                    this.componentIndex = index;
                    return;
                }
            }
        }
    }

    /**
     * Matches by component code and skips components without one; code must be non-null because
     * contentEquals is called on it.
     */
    private void findCategoryOnPage(int pageIndex, String code)
    {
        findCategoryOnPage(pageIndex, component -> (component.code != null && code.contentEquals(component.code)));
    }

    /**
     * Matches components whose properties.benefitType equals serviceType; components without
     * properties or a benefitType are skipped.
     */
    private void findServiceCategory(String serviceType)
    {
        findServiceCategory(component -> (component.properties != null && component.properties.benefitType != null && serviceType.contentEquals(component.properties.benefitType)));
    }

    /**
     * Resolves the destination against this HomePage and must run before the getters are read.
     * Only pageIndex is reset here, so the other fields keep any values from an earlier call.
     * bundle must be non-null on every branch that reads it.
     */
    public void setHomePage(HomePage homePage)
    {
        this.homePage = homePage;
        pageIndex = -1;
        if (destination.contentEquals("service") || destination.contentEquals("services"))
        {
            // Service destinations target tab S001, component C005; findSection falls back to the
            // first tab when S001 is absent.
            findSection("S001", "C005");

            providerID = bundle.getString("service_provider_id", null);
            pageID = bundle.getString("service_provider_page_id", null);
            // Either extra alone is enough to request the provider page.
            openProviderPage = providerID != null || pageID != null;

            // These keys are snake_case, unlike the camelCase keys read by the section subtab.
            serviceCategoryID = bundle.getString("service_category_id");
            serviceCategoryName = bundle.getString("service_category_name");
            if (serviceCategoryID != null || serviceCategoryName != null)
                selectTab = true;
        }
        else if (destination.contentEquals("home"))
        {
            // A missing subtab behaves as home; an unrecognised subtab leaves pageIndex at -1.
            String subtab = bundle.getString("subtab", "home");
            if (subtab.contentEquals("home"))
            {
                String section = bundle.getString("section", null);
                String component = bundle.getString("component", null);

                findSection(section, component);
            }
            else if (subtab.contentEquals("cart"))
            {
                // Looks in every tab for the component whose reference is shopping_cart, then
                // drops its position so only the tab is selected; if no tab has it, pageIndex
                // stays -1 while openCart is still set.
                findServiceCategory(component -> ("shopping_cart".equals(component.reference)));
                componentIndex = 0;
                openCart = true;
            }
            else if (subtab.contentEquals("support"))
            {
                findSection("S003", null);
            }
            else if (subtab.contentEquals("section"))
            {
                String code = bundle.getString("code", null);
                // A missing code falls back to R019, which leads to component C003 on tab S002.
                if (code == null)
                    code = "R019";
                // Codes R017 to R020 map in order to components C001 to C004 of tab S002; any
                // other code selects that tab with component 0.
                if (code.contentEquals("R017"))
                    findSection("S002", "C001");
                else if (code.contentEquals("R018"))
                    findSection("S002", "C002");
                else if (code.contentEquals("R019"))
                    findSection("S002", "C003");
                else if (code.contentEquals("R020"))
                    findSection("S002", "C004");
                else
                    findSection("S002", null);

                // These extras use camelCase keys, unlike the service branch.
                serviceCategoryID = bundle.getString("serviceCategoryID");
                serviceCategoryName = bundle.getString("serviceCategoryName");
                if (serviceCategoryID != null || serviceCategoryName != null)
                    selectTab = true;
            }
            else if (subtab.contentEquals("benefits"))
            {
                findSection("S002", null);
                componentIndex = 0;
            }
        }
    }

    /**
     * Finds the tab whose code equals section, skipping tabs with a null code: with tab codes
     * [S001, S002, S003] and section S002, pageIndex becomes 1, and then the component is looked
     * up on that tab. A null section, or no tab with that code, gives page 0 and component 0.
     */
    private void findSection(String section, String component)
    {
        if (section != null)
        {
            pageIndex = -1;
            int pageIndex = 0;
            for (HomePageTab tab : this.homePage.tabs)
            {
                if (tab.code != null && section.contentEquals(tab.code))
                {
                    this.pageIndex = pageIndex;
                    break;
                }
                ++pageIndex;
            }

            // An unknown section code falls back to the first tab instead of leaving -1.
            if (this.pageIndex == -1)
            {
                this.pageIndex = 0;
                componentIndex = 0;
            }
            else
            {
                componentIndex = 0;
                if (component != null)
                    findCategoryOnPage(this.pageIndex, component);
            }
        }
        else
        {
            pageIndex = 0;
            componentIndex = 0;
        }
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public int getComponentIndex()
    {
        return componentIndex;
    }

    public boolean isOpenProviderPage()
    {
        return openProviderPage;
    }

    public String getPageID()
    {
        return pageID;
    }

    public String getProviderID()
    {
        return providerID;
    }

    public boolean isOpenCart()
    {
        return openCart;
    }

    public boolean isSelectTab()
    {
        return selectTab;
    }

    public String getServiceCategoryID()
    {
        return serviceCategoryID;
    }

    public String getServiceCategoryName()
    {
        return serviceCategoryName;
    }
}
