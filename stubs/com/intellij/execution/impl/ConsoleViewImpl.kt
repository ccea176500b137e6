// Stand-in for the IntelliJ Platform host: a read-only console that appends coloured text.
package com.intellij.execution.impl

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextPane
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

class ConsoleViewImpl(val project: Project, viewer: Boolean) : Disposable {
  private val textPane = JTextPane().apply {
    isEditable = !viewer
    font = Font(Font.MONOSPACED, Font.PLAIN, 12)
  }

  val component: JComponent = JScrollPane(textPane)

  val isDisplayable: Boolean get() = component.isDisplayable

  /** Appends [text] at the end; callable from any thread, as the document takes its own lock. */
  fun print(text: String, contentType: ConsoleViewContentType) {
    val attributes = SimpleAttributeSet().apply { StyleConstants.setForeground(this, contentType.color) }
    textPane.document.insertString(textPane.document.length, text, attributes)
  }

  override fun dispose() {
    textPane.text = ""
  }
}
