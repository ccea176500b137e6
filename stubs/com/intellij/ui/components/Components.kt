// Stand-in for the IntelliJ Platform host: Swing list, scroll pane and text components.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListModel
import java.awt.Component

open class JBList<T>(model: ListModel<T>) : JList<T>(model)

open class JBScrollPane(view: Component) : JScrollPane(view)

/** A text area that shows [emptyText] in gray while it holds no text. */
open class JBTextArea : JTextArea() {
  val emptyText = StatusText()

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (text.isEmpty() && emptyText.text.isNotEmpty()) {
      g.color = disabledTextColor
      g.drawString(emptyText.text, insets.left, insets.top + g.fontMetrics.ascent)
    }
  }
}

open class JBTextField : JTextField()
