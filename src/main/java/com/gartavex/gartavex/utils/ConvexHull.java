/*
 * Computes a convex hull with the monotone chain method. The points are sorted by x and then y,
 * and the lower and upper chains are built by dropping any point that makes a non-left turn. The
 * hull points are stored once in the constructor; getPoints exposes them and contains uses them to
 * test a point against every edge. Both the hull construction and contains rely on the same
 * cross-product sign convention.
 */
package com.gartavex.gartavex.utils;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

public class ConvexHull {
    private Point[] points;

    /**
     * With fewer than three inputs there is no hull to build, so those points are kept as given,
     * unsorted and with any duplicates.
     */
    public ConvexHull(ArrayList<Point> nodes) {
        if (nodes.size() < 3) {
            this.points = nodes.toArray(new Point[nodes.size()]);
            return;
        }

        // The TreeSet sorts by x and then y, and also removes duplicate points, because the
        // comparator returns 0 for equal coordinates.
        TreeSet<Point> pointsT = new TreeSet<Point>(new Comparator<Point>() {
            @Override
            public int compare(Point o1, Point o2) {
                if (o1.x < o2.x) {
                    return -1;
                }

                if (o1.x > o2.x) {
                    return 1;
                }

                if (o1.y < o2.y) {
                    return -1;
                }

                if (o1.y > o2.y) {
                    return 1;
                }
                return 0;
            }
        });
        pointsT.addAll(nodes);
        Point[] points= pointsT.toArray(new Point[pointsT.size()]);

        int k = 0;
        int n = points.length;
        // Each point can be pushed at most once per chain, so 2n slots are always enough.
        Point[] convexHull = new Point[2 * n];

        // Build the lower hull first.
        for(int i = 0; i < n; i++) {
            // If the point at K-1 cannot be connected to point I
            // without looking "right", points I-1 is wrong.
            while ((k >= 2) && (cross(convexHull[k - 2], convexHull[k - 1],
                    points[i]) <= 0))
                k--;
            convexHull[k++] = points[i];
        }

        // Build the upper hull next.
        int t = k + 1;
        // The upper chain runs right to left from the second-to-last point, since the last one is
        // already on the lower chain. Because t is k+1, the while loop cannot pop any lower-chain
        // point. The loop ends by appending points[0] again, so the stored hull closes with a
        // repeat of its first point.
        for(int i = n - 2; i >= 0; i--) {
            // If the point at K-1 cannot be connected to point I
            // without looking "right", point I-1 is wrong.
            while ((k >= t) && (cross(convexHull[k - 2], convexHull[k - 1],
                    points[i]) <= 0))
                k--;
            convexHull[k++] = points[i];
        }

        this.points = new Point[k];
        System.arraycopy(convexHull, 0, this.points, 0, k);
    }


    /**
     * Gives twice the signed area of triangle o, a, b; a positive value means a left turn. For
     * example, o=(0,0), a=(1,0), b=(0,1) gives 1*1 - 0*0 = 1. The casts to double make the
     * multiplication happen in double, so it cannot overflow int.
     */
    private static double cross(Point o, Point a, Point b) {
        return (double) (a.x - o.x) * (b.y - o.y) - (double) (a.y - o.y) * (b.x - o.x);
    }

    public Point[] getPoints() {
        return points;
    }

    /**
     * Restituisce 'true' se il punto è contenuto nel guscio convesso; è molto veloce perché
     * non scansiona tutti i punti del problema.
     * @return true se è contenuto, false altrimenti.
     */
    public boolean contains(Point point) {
        int n = points.length;
        // With fewer than three hull points there is no area, so every point is reported as
        // outside.
        if (n < 3) return false;
        for(int i = 0; i < n; i++) {
            Point p1 = points[i];
            // The last index wraps to 0, so the final edge joins the last hull point back to the
            // first.
            Point p2 = i >= n - 1 ? points[i + 1 - n] : points[i + 1];
            // A negative cross product puts the point to the right of an edge and therefore
            // outside. A value of 0 means the point lies on the edge's line, so boundary points
            // count as inside.
            if (cross(p1, p2, point) < 0) return false;
        }
        return true;
    }
}
