// Stand-in for the IntelliJ Platform host: diff contents and a plain two-column diff panel.
package com.intellij.diff

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Color
import java.awt.GridLayout
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

class DocumentContent(val text: String)

class DiffContentFactory {
  fun create(text: String): DocumentContent = DocumentContent(text)

  companion object {
    private val instance = DiffContentFactory()
    @JvmStatic fun getInstance(): DiffContentFactory = instance
  }
}

/** Shows the request's two texts side by side under their titles; the changed middle part of each is marked. */
class DiffRequestPanel internal constructor() {
  val component: JComponent = JPanel(GridLayout(1, 2, 4, 0))

  fun setRequest(request: SimpleDiffRequest?) {
    component.removeAll()
    if (request != null) {
      val (left, right) = request.contents.map { it.text }
      // The platform's viewer marks each changed line and word, but this marks one span per side,
      // between the common prefix and suffix: "abcXd" against "abYd" marks "cX" on the left and
      // "Y" on the right.
      val prefix = left.commonPrefixWith(right).length
      val suffix = left.drop(prefix).commonSuffixWith(right.drop(prefix)).length
      listOf(left, right).zip(request.contentTitles).forEachIndexed { i, (text, title) ->
        val area = JTextArea(text).apply { isEditable = false }
        if (prefix + suffix < text.length) {
          val color = if (i == 0) Color.PINK else Color.GREEN
          area.highlighter.addHighlight(prefix, text.length - suffix, DefaultHighlighter.DefaultHighlightPainter(color))
        }
        component.add(JPanel(BorderLayout()).apply {
          border = BorderFactory.createEtchedBorder()
          add(JLabel(title.orEmpty()), BorderLayout.NORTH)
          add(area, BorderLayout.CENTER)
        })
      }
    }
    component.revalidate()
    component.repaint()
  }
}

class DiffManager {
  /** The panel lives until [parent] is disposed, which empties it. */
  @Suppress("UNUSED_PARAMETER")
  fun createRequestPanel(project: Project?, parent: Disposable, window: Window?): DiffRequestPanel =
    DiffRequestPanel().also { Disposer.register(parent) { it.setRequest(null) } }

  companion object {
    private val instance = DiffManager()
    @JvmStatic fun getInstance(): DiffManager = instance
  }
}
