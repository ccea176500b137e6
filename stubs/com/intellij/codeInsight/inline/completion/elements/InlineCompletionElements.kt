// Stand-in for the IntelliJ Platform host: the pieces an inline suggestion is made of, and how they are shown.
package com.intellij.codeInsight.inline.completion.elements

import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Font
import java.awt.font.FontRenderContext

interface InlineCompletionElement {
  val text: String

  fun toPresentable(): Presentable

  /** The element shown in an editor. */
  interface Presentable : Disposable {
    val element: InlineCompletionElement

    /** Shows the element at [offset] and returns the offset where the next element goes. */
    fun render(editor: Editor, offset: Int): Int
  }
}

/** Draws [text] in the given attributes and font. */
open class InlineTextRenderer(val text: String, val attributes: TextAttributes, private val font: Font) : EditorCustomElementRenderer {
  override fun calcWidthInPixels(inlay: Inlay<*>): Int =
    font.deriveFont(attributes.fontType).getStringBounds(text, FontRenderContext(null, false, false)).width.toInt()
}

/** Shows its element as an inlay (inline, or after the line end), made by [renderer] in the editor. */
open class InlayPresentable(
  override val element: InlineCompletionElement,
  private val afterLineEnd: Boolean,
  private val renderer: (Editor) -> EditorCustomElementRenderer,
) : InlineCompletionElement.Presentable {
  private var inlay: Inlay<*>? = null

  override fun render(editor: Editor, offset: Int): Int {
    inlay = if (afterLineEnd) editor.inlayModel.addAfterLineEndElement(offset, renderer(editor))
    else editor.inlayModel.addInlineElement(offset, renderer(editor))
    return offset
  }

  override fun dispose() {
    inlay?.dispose()
    inlay = null
  }
}

open class InlineCompletionTextElement(override val text: String, val getAttributes: (Editor) -> TextAttributes) : InlineCompletionElement {
  override fun toPresentable(): InlineCompletionElement.Presentable =
    InlayPresentable(this, false) { InlineTextRenderer(text, getAttributes(it), InlineCompletionFontUtils.font(it)) }

  override fun toString() = "${javaClass.simpleName}($text)"
}

class InlineCompletionGrayTextElement(text: String) : InlineCompletionTextElement(text, InlineCompletionFontUtils::attributes)

/** Text the document already holds at its place: shown as it is, and not inserted again. */
class InlineCompletionSkipTextElement(override val text: String) : InlineCompletionElement {
  override fun toPresentable() = object : InlineCompletionElement.Presentable {
    override val element = this@InlineCompletionSkipTextElement
    override fun render(editor: Editor, offset: Int) = offset + text.length
    override fun dispose() {}
  }

  override fun toString() = "Skip($text)"
}

/** Text shown at the end of the line, inserted after the suggestion's other text. */
class InlineCompletionVirtualLineEndingElement(override val text: String, val attributes: TextAttributes) : InlineCompletionElement {
  override fun toPresentable(): InlineCompletionElement.Presentable =
    InlayPresentable(this, true) { InlineTextRenderer(text, attributes, InlineCompletionFontUtils.font(it)) }

  override fun toString() = "VirtualLineEnding($text)"
}

/** Cuts elements of the kinds it knows. */
interface InlineCompletionElementManipulator {
  fun isApplicable(element: InlineCompletionElement): Boolean

  /** The part [startOffset, endOffset) of the element's text as an element of the same kind, null when empty. */
  fun substring(element: InlineCompletionElement, startOffset: Int, endOffset: Int): InlineCompletionElement?

  private object Default : InlineCompletionElementManipulator {
    override fun isApplicable(element: InlineCompletionElement) =
      element is InlineCompletionTextElement || element is InlineCompletionSkipTextElement

    override fun substring(element: InlineCompletionElement, startOffset: Int, endOffset: Int): InlineCompletionElement? {
      if (startOffset >= endOffset) return null
      val text = element.text.substring(startOffset, endOffset)
      return when (element) {
        is InlineCompletionGrayTextElement -> InlineCompletionGrayTextElement(text)
        is InlineCompletionTextElement -> InlineCompletionTextElement(text, element.getAttributes)
        is InlineCompletionSkipTextElement -> InlineCompletionSkipTextElement(text)
        else -> error("Not applicable to $element")
      }
    }
  }

  companion object {
    /**
     * Only the built-in manipulator is looked up here. IntelliJ also asks the manipulators
     * registered as extensions.
     */
    fun getApplicable(element: InlineCompletionElement): InlineCompletionElementManipulator? = Default.takeIf { it.isApplicable(element) }
  }
}
