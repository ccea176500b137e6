// Stand-in for the IntelliJ Platform host: the editor, its caret, inlays, settings and line numbers.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface Editor : UserDataHolder {
  val document: Document
  val caretModel: CaretModel
  val inlayModel: InlayModel
  val markupModel: MarkupModel
  val settings: EditorSettings
  val colorsScheme: EditorColorsScheme
  val project: Project?
  val virtualFile: VirtualFile
  val component: JComponent
  val isViewer: Boolean
}

data class LogicalPosition(val line: Int, val column: Int)

interface Caret {
  val offset: Int
  val logicalPosition: LogicalPosition
  fun moveToOffset(offset: Int)
}

/** One caret; it follows the document's edits (text inserted or removed before it shifts it). */
class CaretModel(private val document: Document) : Caret {
  override var offset: Int = 0
    private set
  /**
   * The model is itself its one and only caret, unlike the platform, where CaretModel is an
   * interface that can hold several carets.
   */
  val currentCaret: Caret get() = this
  override val logicalPosition: LogicalPosition
    get() = document.getLineNumber(offset).let { LogicalPosition(it, offset - document.getLineStartOffset(it)) }

  override fun moveToOffset(offset: Int) {
    this.offset = offset.coerceIn(0, document.textLength)
  }

  /** Text inserted at the caret ends up before it, as typed text does. */
  internal fun onChange(start: Int, oldLength: Int, newLength: Int) {
    if (offset > start || offset == start && oldLength == 0) moveToOffset(if (offset >= start + oldLength) offset - oldLength + newLength else start)
  }
}

interface EditorCustomElementRenderer {
  fun calcWidthInPixels(inlay: Inlay<*>): Int
}

class Inlay<R : EditorCustomElementRenderer>(private val model: InlayModel, val offset: Int, val renderer: R, val isAfterLineEnd: Boolean) : Disposable {
  var widthInPixels: Int = renderer.calcWidthInPixels(this)
    private set

  fun update() {
    widthInPixels = renderer.calcWidthInPixels(this)
  }

  override fun dispose() {
    model.remove(this)
  }
}

class InlayModel(private val document: Document) {
  private val inlays = mutableListOf<Inlay<*>>()

  fun <R : EditorCustomElementRenderer> addInlineElement(offset: Int, renderer: R): Inlay<R> = add(Inlay(this, offset, renderer, false))
  fun <R : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, renderer: R): Inlay<R> = add(Inlay(this, offset, renderer, true))
  fun getAfterLineEndElementsForLogicalLine(line: Int): List<Inlay<*>> =
    synchronized(inlays) { inlays.filter { it.isAfterLineEnd && document.getLineNumber(it.offset.coerceAtMost(document.textLength)) == line } }

  private fun <R : EditorCustomElementRenderer> add(inlay: Inlay<R>) = inlay.also { synchronized(inlays) { inlays += it } }
  internal fun remove(inlay: Inlay<*>) = synchronized(inlays) { inlays.remove(inlay) }
}

class EditorSettings {
  var isDndEnabled = true
  var isLineNumbersShown = false
  var additionalLinesCount = 5
  var isLineMarkerAreaShown = true
  var isFoldingOutlineShown = true
  var isRightMarginShown = true
  var isShowIntentionBulb = true
  var isUseSoftWraps = false
  var isPaintSoftWraps = true
  var isRefrainFromScrolling = false
  var isAdditionalPageAtBottom = false
  var isCaretRowShown = true
}

interface LineNumberConverter {
  fun convert(editor: Editor, lineNumber: Int): Int?
  fun getMaxLineNumber(editor: Editor): Int?

  object Default : LineNumberConverter {
    override fun convert(editor: Editor, lineNumber: Int): Int = lineNumber
    override fun getMaxLineNumber(editor: Editor): Int = editor.document.lineCount
  }
}
