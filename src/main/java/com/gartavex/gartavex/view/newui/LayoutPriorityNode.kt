/*
 * Hands its ChildData to the parent layout as parent data, ignoring whatever value an outer
 * modifier supplied.
 */
package com.gartavex.gartavex.view.newui

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ParentDataModifierNode
import androidx.compose.ui.unit.Density

internal class LayoutPriorityNode(var childData: ChildData) : Modifier.Node(), ParentDataModifierNode {
  override fun Density.modifyParentData(parentData: Any?): Any? {
    return childData
  }
}
