// Stand-in for the IntelliJ Platform host: a list model over a mutable list, and the splitter between two components.
package com.intellij.ui

import javax.swing.AbstractListModel
import javax.swing.JComponent
import javax.swing.JSplitPane

open class CollectionListModel<T> : AbstractListModel<T>() {
  private val list = mutableListOf<T>()

  val items: List<T> get() = list.toList()

  override fun getSize(): Int = list.size
  override fun getElementAt(index: Int): T = list[index]

  fun add(element: T) = add(list.size, element)

  fun add(index: Int, element: T) {
    list.add(index, element)
    fireIntervalAdded(this, index, index)
  }

  fun setElementAt(element: T, index: Int) {
    list[index] = element
    fireContentsChanged(this, index, index)
  }

  fun getElementIndex(element: T): Int = list.indexOf(element)

  fun remove(index: Int): T = list.removeAt(index).also { fireIntervalRemoved(this, index, index) }
}

/** Two components side by side ([vertical] = false) or one above the other, split by a one-pixel divider. */
open class OnePixelSplitter(vertical: Boolean, proportion: Float) :
  JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
  init {
    dividerSize = 1
    resizeWeight = proportion.toDouble()
    border = null
  }

  var firstComponent: JComponent?
    get() = getLeftComponent() as JComponent?
    set(value) = setLeftComponent(value) // not `leftComponent = `: that would write JSplitPane's protected field

  var secondComponent: JComponent?
    get() = getRightComponent() as JComponent?
    set(value) = setRightComponent(value)
}
