// Stand-in for the IntelliJ Platform host: turning characters of a suggestion into skip elements.
package com.intellij.codeInsight.inline.completion.utils

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.openapi.editor.Editor

object InlineCompletionSkipElementUtils {
  /** The characters at [offsets] of the elements' joined text become skip elements. */
  fun insertSkipElementsAt(elements: List<InlineCompletionElement>, offsets: List<Int>): List<InlineCompletionElement> {
    val skipped = offsets.toSet()
    var start = 0
    return buildList {
      for (element in elements) {
        val text = element.text
        val manipulator = InlineCompletionElementManipulator.getApplicable(element)
        if (element is InlineCompletionSkipTextElement || manipulator == null || text.indices.none { start + it in skipped }) {
          add(element)
          start += text.length
          continue
        }
        var i = 0
        while (i < text.length) {
          val skip = start + i in skipped
          var j = i
          while (j < text.length && (start + j in skipped) == skip) j++
          add(if (skip) InlineCompletionSkipTextElement(text.substring(i, j)) else manipulator.substring(element, i, j)!!)
          i = j
        }
        start += text.length
      }
    }
  }

  /**
   * Makes skip elements of the characters at [offsets] of [text] (the elements' joined text) that the editor
   * inserted already: each must be the next non-blank character of the document after [caretOffset].
   */
  fun insertOffsetsAndAdditionalLines(
    elements: List<InlineCompletionElement>,
    offsets: List<Int>,
    editor: Editor,
    caretOffset: Int,
    text: String,
  ): List<InlineCompletionElement> {
    val document = editor.document.charsSequence
    var position = caretOffset
    val present = offsets.sorted().filter { offset ->
      while (position < document.length && document[position].isWhitespace()) position++
      (position < document.length && document[position] == text.getOrNull(offset)).also { if (it) position++ }
    }
    return insertSkipElementsAt(elements, present)
  }
}
