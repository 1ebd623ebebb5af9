/*
 * Finds a view's position relative to an ancestor. It starts from the child's own left/top and
 * adds the left/top of each view in between, stopping when the next parent is that ancestor.
 */
package com.gartavex.gartavex.utils;

import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

public class ViewRect {
    static public Point getChildPosition(View child, ViewParent parent) {
        int x = child.getLeft();
        int y = child.getTop();
        ViewParent current = null;
        View next = child;
        while (next != null) {
            current = next.getParent();
            if (current == parent) {
                break;
            }
            next = (View)current;
            x += next.getLeft();
            y += next.getTop();
        }
        if (current != null) {
            return new Point(x, y);
        } else {
            return null;
        }
    }
}
