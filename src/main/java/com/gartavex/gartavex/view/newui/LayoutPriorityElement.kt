/*
 * Supplies the priority, weight and alignment as a ChildData through a LayoutPriorityNode; create
 * builds the node and update swaps in fresh data when the element changes.
 */
package com.gartavex.gartavex.view.newui

import androidx.compose.ui.Alignment
import androidx.compose.ui.node.ModifierNodeElement

internal class LayoutPriorityElement(val priority: Float, val weight: Float, val alignment: Alignment?)
    : ModifierNodeElement<LayoutPriorityNode>() {
  override fun create(): LayoutPriorityNode {
    return LayoutPriorityNode(ChildData(priority, weight, alignment))
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is LayoutPriorityElement) return false
    // Alignment is part of equality, so elements differing only in alignment compare unequal.
    return priority == other.priority && weight == other.weight && alignment == other.alignment
  }

  /**
   * Leaves alignment out, which still gives equal elements equal hashes because equals also
   * compares alignment.
   */
  override fun hashCode(): Int {
    return priority.hashCode().xor(weight.hashCode())
  }

  override fun update(node: LayoutPriorityNode) {
    node.childData = ChildData(priority, weight, alignment)
  }
}
