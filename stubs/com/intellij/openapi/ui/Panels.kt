// Stand-in for the IntelliJ Platform host: the panel built by the UI DSL and the tool window panel.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.Component
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** Holds the rows of a `panel {}`; enabling or disabling it does so to everything inside. */
class DialogPanel : JPanel(GridBagLayout()) {
  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    fun walk(c: Component) {
      c.isEnabled = enabled
      (c as? java.awt.Container)?.components?.forEach(::walk)
    }
    components.forEach(::walk)
  }
}

open class SimpleToolWindowPanel(val vertical: Boolean, borderless: Boolean) : JPanel(BorderLayout()) {
  init {
    if (!borderless) border = javax.swing.BorderFactory.createEtchedBorder()
  }

  fun setContent(content: JComponent) {
    removeAll()
    add(content, BorderLayout.CENTER)
    revalidate()
  }
}
