/*
 * Implements android.view.Menu over a plain list, so a MenuInflater can fill it and
 * BottomNavigationBar can read items by index or id. Items keep insertion order, and the order
 * argument only reaches the item. Adding or removing items, or changing a group's enabled or
 * visible state, passes the menu to an optional updated callback. Submenus, intent options and
 * shortcuts are not supported: those methods return null, 0 or false, while close, setQwertyMode
 * and setGroupCheckable do nothing.
 */
package com.gartavex.gartavex.view.navigation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.gartavex.gartavex.utils.Finish;

import java.util.ArrayList;
import java.util.Iterator;

public class NavigationMenu implements Menu {
    private Context context;
    private ArrayList<NavigationMenuItem> menuItems;
    /**
     * Optional change callback; when it is null, changes are not reported.
     */
    private Finish<NavigationMenu> updated;

    /**
     * Package-private, so only classes in this package construct it.
     */
    NavigationMenu(Context context) {
        this.context = context;
        this.menuItems = new ArrayList<>();
    }

    public Finish<NavigationMenu> getUpdated() {
        return updated;
    }

    public void setUpdated(Finish<NavigationMenu> updated) {
        this.updated = updated;
    }

    /**
     * Passes this menu to the callback's success method.
     */
    private void sendUpdate() {
        if (updated != null) {
            updated.success(this);
        }
    }

    @Override
    public MenuItem add(CharSequence title) {
        NavigationMenuItem item;
        item = new NavigationMenuItem(context, title);
        menuItems.add(item);
        sendUpdate();
        return item;
    }

    @Override
    public MenuItem add(int resTitle) {
        return add(context.getResources().getString(resTitle));
    }

    @Override
    public MenuItem add(int group, int itemID, int order, CharSequence title) {
        NavigationMenuItem item;
        item = new NavigationMenuItem(context, group, itemID, order, title);
        menuItems.add(item);
        sendUpdate();
        return item;
    }

    @Override
    public MenuItem add(int group, int itemID, int order, int titleResID) {
        // The title is resolved from resources once, at add time.
        String title = context.getResources().getString(titleResID);
        NavigationMenuItem item;
        item = new NavigationMenuItem(context, group, itemID, order, title);
        menuItems.add(item);
        sendUpdate();
        return item;
    }

    @Override
    public int addIntentOptions(int group, int itemID, int order, ComponentName componentName,
                                Intent[] intents, Intent intent, int flags,
                                MenuItem[] outSpecificItems) {
        return 0;
    }

    @Override
    public SubMenu addSubMenu(int resTitle) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int group, int itemID, int order, int titleResID) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int group, int itemID, int order, CharSequence title) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return null;
    }

    @Override
    public void clear() {
        menuItems.clear();
    }

    @Override
    public void close() {
    }

    /**
     * Linear search; with duplicate ids the earliest added item wins, and null is returned when
     * none matches.
     */
    @Override
    public MenuItem findItem(int id) {
        for (MenuItem item : menuItems) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * The index follows insertion order; an out-of-range index throws IndexOutOfBoundsException.
     */
    @Override
    public MenuItem getItem(int index) {
        return menuItems.get(index);
    }

    @Override
    public boolean hasVisibleItems() {
        for (MenuItem item : menuItems) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    /**
     * Removes through the iterator, since removing from the list during iteration would throw
     * ConcurrentModificationException. One update is sent, and only if something matched.
     */
    @Override
    public void removeGroup(int group) {
        boolean groupFlag = false;
        Iterator<NavigationMenuItem> iter = menuItems.iterator();

        while (iter.hasNext()) {
            MenuItem item = iter.next();
            if (item.getGroupId() == group) {
                iter.remove();
                groupFlag = true;
            }
        }
        if (groupFlag) {
            sendUpdate();
        }
    }

    @Override
    public void removeItem(int id) {
        for (MenuItem item : menuItems) {
            if (item.getItemId() == id) {
                // Only the first match is removed; the break is needed because the for-each
                // iterator would throw once the list changes.
                menuItems.remove(item);
                sendUpdate();
                break;
            }
        }
    }

    @Override
    public void setGroupCheckable(int group, boolean checkAble, boolean exclusive) {
    }

    /**
     * Sends a single update after all matching items change, and none when no item is in the
     * group.
     */
    @Override
    public void setGroupEnabled(int group, boolean state) {
        boolean groupFlag = false;
        for (MenuItem item : menuItems) {
            if (item.getGroupId() == group) {
                item.setEnabled(state);
                groupFlag = true;
            }
        }
        if (groupFlag) {
            sendUpdate();
        }
    }

    @Override
    public void setGroupVisible(int group, boolean state) {
        boolean groupFlag = false;
        for (MenuItem item : menuItems) {
            if (item.getGroupId() == group) {
                item.setVisible(state);
                groupFlag = true;
            }
        }
        if (groupFlag) {
            sendUpdate();
        }
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }

    @Override
    public int size() {
        return menuItems.size();
    }
}
