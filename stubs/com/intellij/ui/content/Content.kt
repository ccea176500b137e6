// Stand-in for the IntelliJ Platform host: the tabs (contents) of a tool window.
package com.intellij.ui.content

import javax.swing.JComponent
import javax.swing.JTabbedPane

class Content(val component: JComponent, val displayName: String)

class ContentManager {
  /** The tabs, one per content, in the order added. */
  val component = JTabbedPane()
  private val list = mutableListOf<Content>()

  val contents: List<Content> get() = list.toList()

  fun addContent(content: Content) {
    list += content
    component.addTab(content.displayName, content.component)
  }
}

class ContentFactory {
  /**
   * isLockable is ignored; the platform makes such tabs pinnable.
   */
  @Suppress("UNUSED_PARAMETER")
  fun createContent(component: JComponent, displayName: String, isLockable: Boolean): Content = Content(component, displayName)

  companion object {
    private val instance = ContentFactory()
    @JvmStatic fun getInstance(): ContentFactory = instance
  }
}
