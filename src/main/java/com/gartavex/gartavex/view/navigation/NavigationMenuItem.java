/*
 * Keeps the few MenuItem properties a NavigationMenu uses in plain fields, and each setter stores
 * its value and returns this so calls can be chained. Titles and icons given as resource ids are
 * resolved through the stored Context when set, so the stored result does not follow later
 * configuration changes. The badge count sits outside the MenuItem interface and is reached only
 * through its own getter and setter.
 */
package com.gartavex.gartavex.view.navigation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.gartavex.gartavex.view.drawable.ThemeVectorDrawable;

/**
 * Item of a NavigationMenu: id, group, title, icon, visibility, enabled state and a badge count.
 * Icons given by resource id are loaded as ThemeVectorDrawable, which BottomNavigationBar tints.
 * Click listeners, submenus, intents, shortcuts, checking and action views are not supported:
 * the setters do nothing and the getters return null, 0 or false.
 */
public class NavigationMenuItem implements MenuItem {
    /**
     * Used only to resolve title and icon resource ids, and held for as long as the item lives.
     */
    private Context context;
    private int group;
    private int id;
    private int order;
    private CharSequence title;
    private CharSequence titleCondensed;
    private Drawable icon;
    private boolean visible = true;
    private boolean enabled = true;
    /**
     * Starts at 0; no range is enforced, so any value given is stored as it is.
     */
    private int badgeCount;

    public NavigationMenuItem(Context context, int group, int id, int order, CharSequence title) {
        this.context = context;
        this.group = group;
        this.id = id;
        this.order = order;
        this.title = title;
    }

    /**
     * Gives group, id and order all 0, so several items made this way share id 0 and getItemId
     * cannot tell them apart.
     */
    public NavigationMenuItem(Context context, CharSequence title) {
        this(context, 0, 0, 0, title);
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    /**
     * Stores the count without notifying any view, so a bar showing the badge must be refreshed to
     * show the new number.
     */
    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    @Override
    public int getItemId() {
        return id;
    }

    @Override
    public int getGroupId() {
        return group;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        // Looks the string up once, now; getString throws Resources.NotFoundException for an
        // unknown id.
        return setTitle(context.getResources().getString(title));
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        this.titleCondensed = title;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // While no condensed title is set, or after it is set back to null, the full title is
        // returned; a title "Messages" with no condensed title gives "Messages".
        return titleCondensed != null ? titleCondensed : title;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        // Id 0 clears the icon instead of being looked up; any other id creates a new
        // ThemeVectorDrawable on each call.
        this.icon = iconRes == 0 ? null : ThemeVectorDrawable.create(context.getResources(), iconRes);
        return this;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        return this;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return 0;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return 0;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        return this;
    }

    @Override
    public boolean isCheckable() {
        return false;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        return this;
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    /**
     * Only stores the flag, as setEnabled does; nothing is notified, so views see the change only
     * when they next read it.
     */
    @Override
    public MenuItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean hasSubMenu() {
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    /**
     * Returns void as the interface requires, unlike setShowAsActionFlags, which returns this for
     * chaining; both ignore the value.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        return this;
    }

    @Override
    public View getActionView() {
        return null;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }
}
