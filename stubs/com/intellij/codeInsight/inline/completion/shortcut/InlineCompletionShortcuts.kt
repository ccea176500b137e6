// Stand-in for the IntelliJ Platform host: the hint that tells how to accept a suggestion.
package com.intellij.codeInsight.inline.completion.shortcut

import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.codeInsight.inline.completion.elements.InlayPresentable
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import java.awt.font.FontRenderContext

enum class InlineCompletionShortcutHintState {
  SHOW_HINT, SHOW_CHOICE, INVISIBLE;

  companion object {
    /** The user's choice; the choice element is shown until one is made. */
    @Volatile var current: InlineCompletionShortcutHintState = SHOW_HINT

    fun getState(): InlineCompletionShortcutHintState = current
  }
}

/** Draws the hint, whose text is read anew on each [Inlay.update]. */
open class InlineCompletionShortcutHintRendererBase(private val editor: Editor, private val hint: (Editor) -> String) : EditorCustomElementRenderer {
  var shownText: String = hint(editor)
    private set

  override fun calcWidthInPixels(inlay: Inlay<*>): Int {
    shownText = hint(editor)
    return InlineCompletionFontUtils.font(editor).getStringBounds(shownText, FontRenderContext(null, false, false)).width.toInt()
  }
}

/**
 * Key names are fixed here. IntelliJ shows the shortcuts bound in the active keymap.
 */
private fun acceptKey(editor: Editor) = if (LookupManager.getActiveLookup(editor) != null) "Right" else "Tab"

/** Hint after the end of line [lineNumber]. */
abstract class InlineCompletionHintElement(private val lineNumber: Int, private val hint: (Editor) -> String) : InlineCompletionElement {
  override val text: String get() = ""

  override fun toPresentable(): InlineCompletionElement.Presentable = object : InlayPresentable(this, true, { InlineCompletionShortcutHintRendererBase(it, hint) }) {
    override fun render(editor: Editor, offset: Int): Int {
      super.render(editor, editor.document.getLineEndOffset(lineNumber))
      return offset
    }
  }
}

class InlineCompletionShortcutHintElement(lineNumber: Int, isMultiline: Boolean) :
  InlineCompletionHintElement(lineNumber, { "${acceptKey(it)} to accept" + if (isMultiline) " (multi-line)" else "" })

class InlineCompletionChooseShortcutElement(lineNumber: Int) :
  InlineCompletionHintElement(lineNumber, { "Choose how to accept: ${acceptKey(it)} or Enter" })
