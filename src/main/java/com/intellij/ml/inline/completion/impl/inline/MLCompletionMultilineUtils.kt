/*
 * Decides whether an ML inline completion may span several lines, and cuts a completion's elements
 * so that only its first line is shown. isMultiLineSuitable checks a fixed series of cases, and
 * the first match decides the result. extractFirstLine joins the element texts, finds the first
 * newline, and uses enclosure lexemes and their pair indices to pick a split point. split then
 * divides the elements at that point, and isSkipped tells whether the matching closer falls inside
 * skip text. If it does not, a virtual line ending that shows the closer is appended to the
 * prefix, styled by getAttributesForLineEnding.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionVirtualLineEndingElement
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.EnclosureLexeme
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.enclosures
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.findPairIndices
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.util.containers.addIfNotNull
import java.awt.Font

object MLCompletionMultilineUtils {
  /**
   * Order matters here. A language kit that disables multiline overrides everything. Direct calls,
   * show-rest events and inserted suggestions enable it even while a lookup is open. Only after
   * those cases is the language supporter asked, inside a read action, because it inspects the
   * position and the document.
   */
  suspend fun isMultiLineSuitable(request: MLCompletionRequest<*>): MultiLineApplicabilityResult {
    val parameters = request.parameters
    val event = parameters.inlineRequest.event
    if (request.languageKit.languageSettings.multilinePolicy == MultilinePolicyType.DISABLED) {
      return MultiLineApplicabilityResult.DISABLED_BY_LANGUAGE_KIT
    }
    if (event is InlineCompletionEvent.DirectCall) {
      return MultiLineApplicabilityResult.ENABLED_DIRECT_CALL
    }
    if (isShowRemainingMultilineEvent(event)) {
      return MultiLineApplicabilityResult.ENABLED_SHOW_REST
    }
    if (event is InlineCompletionEvent.SuggestionInserted) {
      return MultiLineApplicabilityResult.ENABLED_AFTER_SUGGESTION_INSERTED
    }
    if (LookupManager.getInstance(parameters.file.project).activeLookup != null) {
      return MultiLineApplicabilityResult.DISABLED_BY_LOOKUP
    }
    val scopeSupporter = request.languageKit.multilineSupporter
    return readAction {
      val position = parameters.position
      val document = parameters.editor.document
      if (!scopeSupporter.isMultilineSuitable(position, document, parameters.offset)) {
        return@readAction MultiLineApplicabilityResult.DISABLED_BY_LANGUAGE_SUPPORTER
      }
      else {
        return@readAction MultiLineApplicabilityResult.ENABLED
      }
    }
  }



  /**
   * An empty list, or one whose texts have no newline, gives false.
   */
  fun List<InlineCompletionElement>.isMultiline() = this.any { it.text.contains('\n') }

  /**
   * Returns the first-line elements, the remaining elements, and the offsets of closers relative
   * to the start of the remaining text. With no newline, the whole list is the first line and the
   * other two lists are empty.
   */
  fun List<InlineCompletionElement>.extractFirstLine(context: MLCompletionProposalsContext): MLCompletionExtractedFirstLine {
    val suggestion = joinToString(separator = "") { it.text }
    val lengthOfFirstLine = suggestion.indexOf('\n')
    if (lengthOfFirstLine == -1) {
      return MLCompletionExtractedFirstLine(
        this,
        emptyList(),
        emptyList()
      )
    }

    // The joined text is wrapped as a raw proposal so it can be lexed. findPairIndices yields, for
    // each enclosure lexeme, the index of its partner or null, which is why one index works for
    // both lists.
    val enclosureLexemes = context.lexemesOf(RawMLCompletionProposal(suggestion, 0.99)).enclosures()
    val enclosurePairs = findPairIndices(enclosureLexemes, context.kit.enclosures.definition)
    val lastEnclosureIndexInFirstLine =
      enclosurePairs.indices.lastOrNull { index ->
        val pair = enclosurePairs[index]
        val lexeme = enclosureLexemes[index]
        // Picks an opener on the first line whose matching closer lies on a later line. Because
        // this is lastOrNull, the latest such opener on the first line is chosen.
        lexeme.offset < lengthOfFirstLine && lexeme is EnclosureLexeme.Open && pair != null && enclosureLexemes[pair].offset >= lengthOfFirstLine
      }
    // No opener spans the line break, so the cut falls right before the newline, and the newline
    // itself starts the remaining elements.
    if (lastEnclosureIndexInFirstLine == null) {
      val (prefix, otherLines) = split(lengthOfFirstLine)
      return MLCompletionExtractedFirstLine(
        prefix,
        otherLines,
        emptyList()
      )
    }

    // The cut falls just after the opener, so the prefix may end before the newline. For "foo(\n
    // x\n)", "(" is at 3 and ")" at 9, so splitOffset is 4 and the closer lies at 5 in the rest.
    val splitOffset = enclosureLexemes[lastEnclosureIndexInFirstLine].offset + 1

    val (prefix, otherLines) = split(splitOffset)
    val pairEnclosure = enclosureLexemes[enclosurePairs[lastEnclosureIndexInFirstLine]!!]
    val pairEnclosureOffset = pairEnclosure.offset - splitOffset
    // A closer inside skip text is already in the editor, so no virtual closer is shown and no
    // offset is recorded.
    val isPairEnclosureSkipped = otherLines.isSkipped(pairEnclosureOffset)

    return MLCompletionExtractedFirstLine(
      if (isPairEnclosureSkipped) prefix else prefix + InlineCompletionVirtualLineEndingElement(pairEnclosure.text, getAttributesForLineEnding(context.editor, prefix)),
      otherLines,
      if (isPairEnclosureSkipped) emptyList() else listOf(pairEnclosureOffset)
    )
  }

  /**
   * Elements that fit entirely go left, including one that ends exactly at the limit. The
   * straddling element is cut, and empty halves of skip text are dropped. Splitting "ab","cd" at 3
   * gives left "ab","c" and right "d". If the limit reaches past the total length, everything goes
   * left.
   */
  private fun List<InlineCompletionElement>.split(firstPartLength: Int): Pair<List<InlineCompletionElement>, List<InlineCompletionElement>> {
    val left = mutableListOf<InlineCompletionElement>()
    val right = mutableListOf<InlineCompletionElement>()
    var done = 0
    for (index in indices) {
      val element = this[index]
      if (done + element.text.length <= firstPartLength) {
        done += element.text.length
        left += element
      }
      else {
        val splitIndex = firstPartLength - done
        if (element is InlineCompletionSkipTextElement) {
          val stringBefore = element.text.substring(0, splitIndex)
          if (stringBefore.isNotEmpty()) {
            left += InlineCompletionSkipTextElement(stringBefore)
          }
          val stringAfter = element.text.substring(splitIndex)
          if (stringAfter.isNotEmpty()) {
            right += InlineCompletionSkipTextElement(stringAfter)
          }
        }
        else {
          // Throws if no manipulator applies to this element type.
          val manipulator = InlineCompletionElementManipulator.getApplicable(element)!!
          left.addIfNotNull(manipulator.substring(element, 0, splitIndex))
          right.addIfNotNull(manipulator.substring(element, splitIndex, element.text.length))
        }
        // After the cut, text and skip elements follow the rest, while any other element kind
        // stays with the first line.
        drop(index + 1).forEach { nextElement ->
          if (nextElement.isTextElement()) {
            right.add(nextElement)
          }
          else {
            left.add(nextElement)
          }
        }
        break
      }
    }

    return left to right
  }

  /**
   * The virtual closer copies the style of the last text-like element in the prefix. If that
   * element is skip text, or there is none, the editor's inline attributes are cloned and set to
   * plain, leaving the object from attributes() unchanged.
   */
  private fun getAttributesForLineEnding(editor: Editor, prefix: List<InlineCompletionElement>): TextAttributes {
    val fallback = {
      InlineCompletionFontUtils.attributes(editor).clone().apply {
        fontType = Font.PLAIN
      }
    }
    val element = prefix.lastOrNull { it.isTextElement() } ?: return fallback()
    return when (element) {
      is InlineCompletionTextElement -> element.getAttributes(editor)
      else -> fallback()
    }
  }

  /**
   * Finds the element containing the character at offset, where the running length first exceeds
   * it. For text "ab" then skip "cd", offset 2 gives true. An offset at or past the end gives
   * false.
   */
  private fun List<InlineCompletionElement>.isSkipped(offset: Int): Boolean {
    var done = 0
    this.forEach { element ->
      done += element.text.length
      if (done > offset) {
        return element is InlineCompletionSkipTextElement
      }
    }
    return false
  }

  private fun InlineCompletionElement.isTextElement(): Boolean {
    return this is InlineCompletionTextElement || this is InlineCompletionSkipTextElement
  }
}
