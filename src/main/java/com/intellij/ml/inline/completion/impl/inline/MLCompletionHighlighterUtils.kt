package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.openapi.editor.Editor

internal object MLCompletionHighlighterUtils {
  /**
   * Cuts [text] into inline elements: where a highlight with attributes covers it, the highlight's colour
   * and font style over the suggestion's gray; elsewhere gray. Ranges are offsets in [text], the first of
   * overlapping ones wins; [caretOffset] is where the text is shown in [editor].
   */
  fun highlight(editor: Editor, caretOffset: Int, text: String, highlights: List<HighlightedRange>): List<InlineCompletionElement> {
    // done is the end of the text already emitted; it only grows.
    var done = 0
    return buildList {
      fun gray(end: Int) {
        if (end > done) add(InlineCompletionGrayTextElement(text.substring(done, end)))
        done = maxOf(done, end)
      }
      // Highlights without attributes are dropped and stay gray; sorting by start lets one forward
      // pass cut the text.
      for (highlight in highlights.filter { it.attributes != null }.sortedBy { it.range.startOffset }) {
        // Clamping to done skips parts that earlier highlights already covered, so the first one
        // wins. With [2,6) and [4,8), the second becomes [6,8).
        val start = highlight.range.startOffset.coerceIn(done, text.length)
        val end = highlight.range.endOffset.coerceIn(start, text.length)
        // Highlights that are empty or fully covered add no element.
        if (start == end) continue
        gray(start)
        val attributes = highlight.attributes!!
        add(InlineCompletionTextElement(text.substring(start, end)) {
          InlineCompletionFontUtils.attributes(it).apply {
            // The editor's foreground is kept when the highlight has none, but its font type is
            // always taken.
            foregroundColor = attributes.foregroundColor ?: foregroundColor
            fontType = attributes.fontType
          }
        })
        done = end
      }
      // Any text after the last highlight stays gray.
      gray(text.length)
    }
  }
}
