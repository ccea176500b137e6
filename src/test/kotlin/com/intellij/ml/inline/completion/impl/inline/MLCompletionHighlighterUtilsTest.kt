/*
 * Checks that MLCompletionHighlighterUtils.highlight splits a suggestion into elements by
 * highlighted ranges. Ranges with attributes become coloured text elements, and everything else is
 * merged into gray elements. Overlapping ranges and ranges past the end of the text are clipped.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Font

class MLCompletionHighlighterUtilsTest {
  private val editor = EditorFactory.getInstance().let { it.createViewer(it.createDocument("")) }

  @Test
  fun `covered parts take the highlight's colour, the rest stays gray`() {
    val text = "String s = foo(bar);"
    val red = TextAttributes(Color.RED, fontType = Font.BOLD)
    // Overlapping and out-of-text parts are clipped; a range without attributes stays gray.
    val highlights = listOf(
      HighlightedRange(TextRange(11, 14), red),
      HighlightedRange(TextRange(0, 6), TextAttributes(Color.BLUE)),
      HighlightedRange(TextRange(12, 18), TextAttributes(Color.GREEN)),
      HighlightedRange(TextRange(7, 8), null),
      HighlightedRange(TextRange(19, 40), red),
    )
    val elements = MLCompletionHighlighterUtils.highlight(editor, 0, text, highlights)

    // Traced on the 20-character text: blue 0..6 gives "String" and red 11..14 gives "foo". Green
    // 12..18 loses 12..14 to red and keeps "(bar". The null range 7..8 merges into the gray " s =
    // ", ")" stays gray, and red 19..40 is clipped to ";".
    assertEquals(listOf("String", " s = ", "foo", "(bar", ")", ";"), elements.map { it.text })
    assertEquals(listOf(false, true, false, false, true, false), elements.map { it is InlineCompletionGrayTextElement })
    val colours = elements.map { (it as InlineCompletionTextElement).getAttributes(editor) }
    // Indices 0, 2, 3 and 5 are the coloured elements; 1 and 4 are gray.
    assertEquals(listOf(Color.BLUE, Color.RED, Color.GREEN, Color.RED), colours.filterIndexed { i, _ -> i in setOf(0, 2, 3, 5) }.map { it.foregroundColor })
    // The bold font comes with the red attributes on "foo".
    assertEquals(Font.BOLD, colours[2].fontType)
  }
}
