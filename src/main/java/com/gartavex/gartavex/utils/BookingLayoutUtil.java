/*
 * Lays out date ranges side by side within a window from startDate to endDate. layoutWithList
 * scans the items in start order and skips those outside the window. It splits the rest into
 * clusters of chained overlaps and gives each item a column index plus the column count of its
 * cluster. A lone item gets column 0 of 1.
 */
package com.gartavex.gartavex.utils;

import java.util.ArrayList;
import java.util.Date;

public class BookingLayoutUtil {
    public interface DateRange {
        Date getStartDate();
        Date getEndDate();
    }
    public static class RangeLayout {
        private DateRange item;
        private int colIndex;
        private int numColumns;
        private RangeLayout(DateRange item, int colIndex, int numColumns) {
            this.item = item;
            this.colIndex = colIndex;
            this.numColumns = numColumns;
        }
        public DateRange getItem() { return item; }
        public int getColIndex() { return colIndex; }
        public int getNumColumns() { return numColumns; }
    }
    private Date startDate;
    private Date endDate;
    public BookingLayoutUtil(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }
    /**
     * Half-open comparison: ranges that only touch, such as 9-10 and 10-11, do not overlap.
     */
    private static boolean overlap(DateRange a, DateRange b) {
        boolean c1 = a.getStartDate().compareTo(b.getEndDate()) < 0;
        boolean c2 = b.getStartDate().compareTo(a.getEndDate()) < 0;
        return c1 && c2;
    }
    public ArrayList<RangeLayout> layoutWithList(DateRange[] items) {
        ArrayList<RangeLayout> resultList = new ArrayList<>();
        int ptr = 0;

        // Items must be sorted by start date. The scan ends at the first item starting at or after
        // endDate, and items ending at or before startDate are skipped.
        while (ptr < items.length && endDate.compareTo(items[ptr].getStartDate()) > 0) {
            if (items[ptr].getEndDate().compareTo(startDate) <= 0) {
                ptr++;
                continue;
            }
            int origPtr = ptr;
            ptr++;
            Date groupEnd = items[origPtr].getEndDate();
            // Groups a run in which each item overlaps an earlier item of the group. The group ends
            // at the first non-overlap or the first item past the window.
            while (ptr < items.length) {
                if (endDate.compareTo(items[ptr].getStartDate()) <= 0) break;
                if (items[ptr].getStartDate().compareTo(groupEnd) < 0) {
                    if (items[ptr].getEndDate().compareTo(groupEnd) > 0) groupEnd = items[ptr].getEndDate();
                    ptr++;
                } else {
                    break;
                }
            }
            if (origPtr+1 == ptr) {
                resultList.add(new RangeLayout(items[origPtr],0,1));
                continue;
            }
            // Compute column count
            int colCount = 2;
            // For each item, counts the item plus the consecutive following items that overlap it
            // and keeps the largest count, never below 2 for a cluster.
            int rPtr = origPtr;
            while (rPtr < ptr) {
                int rend = rPtr+1;
                while (rend < ptr) {
                    if (overlap(items[rPtr],items[rend])) {
                        rend++;
                    } else {
                        break;
                    }
                }
                int r = rend - rPtr;
                if (r > colCount) colCount = r;
                rPtr++;
            }
            // Assign items to the first free column
            DateRange cols[] = new DateRange[colCount];
            // Example: A 9-11, B 10-12 and C 11-13 form one cluster with 2 columns. A takes column
            // 0 and B column 1. C reuses column 0 because A ended at 11.
            int colI = origPtr;
            while (colI < ptr) {
                DateRange itm = items[colI];
                for (int i = 0; i < colCount; i++) {
                    if (cols[i] != null) {
                        // A column frees up when its last item ends at or before this item's
                        // start.
                        if (cols[i].getEndDate().compareTo(itm.getStartDate()) <= 0) {
                            cols[i] = null;
                        }
                    }
                }
                for (int i = 0; i < colCount; i++) {
                    if (cols[i] == null) {
                        cols[i] = itm;
                        resultList.add(new RangeLayout(itm,i,colCount));
                        break;
                    }
                }
                colI++;
            }
        }

        return resultList;

    }
}
