/*
 * Sorts ChildMeasure entries by descending priority, highest priority first.
 */
package com.gartavex.gartavex.view.newui

internal class PriorityComparator<T> : Comparator<ChildMeasure> {
    override fun compare(o1: ChildMeasure, o2: ChildMeasure): Int =
        o2.priority.compareTo(o1.priority)
}
