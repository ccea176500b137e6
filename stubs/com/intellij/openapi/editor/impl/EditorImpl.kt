// Stand-in for the IntelliJ Platform host: an editor over a document, shown as a Swing text area.
package com.intellij.openapi.editor.impl

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.ex.EditorMarkupModel
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea

class EditorImpl(
  override val document: Document,
  override val project: Project?,
  override var file: VirtualFile?,
  override val isViewer: Boolean,
) : UserDataHolderBase(), EditorEx {
  override val caretModel = CaretModel(document)
  override val inlayModel = InlayModel(document)
  override val markupModel = EditorMarkupModel(document)
  override val settings = EditorSettings()
  override val colorsScheme: EditorColorsScheme = EditorColorsManager.getInstance().globalScheme
  override val gutterComponentEx = EditorGutterComponentEx()
  override var isCaretEnabled = true
  override var highlighter: EditorHighlighter? = null
  override val virtualFile: VirtualFile get() = file ?: error("The editor has no file")
  private val textArea = JTextArea(document.text).apply { isEditable = !isViewer }
  override val component: JComponent = JPanel(BorderLayout()).apply {
    add(gutterComponentEx, BorderLayout.WEST)
    add(textArea, BorderLayout.CENTER)
  }
  private val disposable = Disposer.newDisposable()

  /** Set while the editor inserts the closing half of a typed bracket or quote pair. */
  var isInsertingPairedEnclosure = false
    private set

  init {
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        if (!isInsertingPairedEnclosure) caretModel.onChange(event.offset, event.oldLength, event.newLength)
        textArea.text = document.text
      }
    }, disposable)
  }

  /**
   * Types [text] at the caret as the IDE's typing action does: an opening bracket or a quote followed by
   * a blank or a closer gets its closing half inserted after the caret, a closing bracket or quote typed
   * before the same character moves the caret over it. An open lookup takes each typed character into
   * its additional prefix.
   */
  fun type(text: String) = runWriteAction {
    for (c in text) {
      val offset = caretModel.offset
      LookupManager.getActiveLookup(this)?.let { it.additionalPrefix += c }
      val next = document.charsSequence.getOrNull(offset)
      if (c in PAIRS.values && next == c) {
        caretModel.moveToOffset(offset + 1)
        InlineCompletion.getHandlerOrNull(this)?.typedOver(c.toString(), offset)
        continue
      }
      document.insertString(offset, c.toString())
      val closer = PAIRS[c]
      if (closer != null && (next == null || next.isWhitespace() || next in ")]};")) {
        isInsertingPairedEnclosure = true
        try { document.insertString(offset + 1, closer.toString()) } finally { isInsertingPairedEnclosure = false }
      }
    }
  }

  internal fun release() = Disposer.dispose(disposable)

  companion object {
    private val PAIRS = mapOf('(' to ')', '[' to ']', '{' to '}', '"' to '"', '\'' to '\'')
  }
}
