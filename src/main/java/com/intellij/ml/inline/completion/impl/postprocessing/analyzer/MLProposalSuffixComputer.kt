/*
 * Computes the closing text to append to an ML inline completion proposal so that enclosures it
 * opens get closed. getSuffix asks the language kit for the missing closing components. It then
 * drops trailing bracket closers that the text after the caret already supplies, and formats the
 * rest with line breaks and per-line indentation. The bracket scan before the caret is computed
 * once per instance and reused for every proposal, so an instance belongs to one editor offset.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.analyzer

import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.brackets
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.findBalanceBreakAware
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.findUnbalancedClosed
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions

internal class MLProposalSuffixComputer(
  private val kit: MLCompletionLanguageKit,
  file: PsiFile,
  editor: Editor,
  private val offset: Int,
) {
  private val proposalsContext: MLCompletionProposalsContext = MLCompletionProposalsContext(kit, editor, offset, file)

  /**
   * Evaluated on the first getLooseClosingBrackets call and then shared by all later proposals.
   */
  private val unbalancedBracketsBeforeOffset by lazy {
    findBalanceBreakAware(brackets(proposalsContext.lexemesBeforeOffset), kit.enclosures.definition)
  }

  private fun getLooseClosingBrackets(proposal: RawMLCompletionProposal): List<Char> {
    val enclosuresDefinition = kit.enclosures.definition
    // Counts matched symbol indices that land on enclosure characters of the suggestion; that many
    // leading lexemes after the caret are skipped before searching for unbalanced closers.
    val matchedNumber = proposal.details.get(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES)
                          ?.count { proposal.suggestion.getOrNull(it)?.let(enclosuresDefinition::isEnclosure) == true } ?: 0

    val alreadyPairedOffsets = proposalsContext.afterOffset.alreadyPairedBracketsOffsets
    val unbalancedAfterOffset = findUnbalancedClosed(
        brackets(proposalsContext.afterOffset.lexemes.drop(matchedNumber)),
        enclosuresDefinition)
      .filter { it.offset + proposalsContext.offset < proposalsContext.lineRange.endOffset || it.offset !in alreadyPairedOffsets }
      .map { it.sym }

    val result = unbalancedAfterOffset.toMutableList()
    // Cancels the last remaining closer when it closes an opener left unbalanced before the caret,
    // e.g. result [')', ']'] with '[' before the caret becomes [')'].
    for (unbalancedBracket in unbalancedBracketsBeforeOffset) {
      val currentBracket = unbalancedBracket.sym
      val lastBracket = result.lastOrNull()?.let { enclosuresDefinition.closeToOpenBrackets[it] }
      if (lastBracket != null && currentBracket == lastBracket) {
        result.removeLast()
      }
    }
    return result
  }

  /**
   * Maps ascending offsets to zero-based line indices by counting '\n' between consecutive
   * offsets, e.g. "a(\nb{" with offsets [1, 4] gives [0, 1].
   */
  private fun offsetToLineNumber(offsets: List<Int>, suggestion: String): List<Int> {
    val result = MutableList(offsets.size) { 0 }
    var lineIndex = 0
    var lastOffset = 0
    for ((i, offset) in offsets.withIndex()) {
      for (charIndex in lastOffset until offset) {
        if (suggestion[charIndex] == '\n') {
          ++lineIndex
        }
      }
      result[i] = lineIndex
      lastOffset = offset
    }
    return result
  }

  private fun getLinesIndents(proposal: RawMLCompletionProposal): List<String> {
    val lines = proposal.suggestion.lines()
    val result = MutableList(lines.size) { "" }
    val lastDocumentLine = proposalsContext.document.getText(proposalsContext.lineRange)
    // The first proposal line continues the document line at the caret, so it takes that line's
    // leading whitespace; if the line is blank, the proposal's own leading whitespace is added.
    result[0] = lastDocumentLine.takeWhile { it.isWhitespace() && it != '\n' }
    if (lastDocumentLine.isBlank()){
      result[0] += lines[0].takeWhile { it.isWhitespace() }
    }
    for (i in 1..lines.lastIndex) {
      result[i] = lines[i].takeWhile { it.isWhitespace() }
    }
    return result
  }

  private fun formatClosingComponents(
    proposal: RawMLCompletionProposal,
    closingComponents: List<MLCompletionEnclosuresSupporter.ClosingComponent>
  ): String {
    // Ascending open offsets are required by offsetToLineNumber; the reversed loop then closes the
    // latest opener first.
    val sortedClosingComponents = closingComponents.sortedBy { it.openOffset }
    if (sortedClosingComponents.isEmpty()) {
      return ""
    }
    val indents = getLinesIndents(proposal)
    val finalSuffix = StringBuilder()
    var currentLineIndex = proposal.suggestion.count { it == '\n' }
    val openLineNumbers = offsetToLineNumber(sortedClosingComponents.map { it.openOffset }, proposal.suggestion)
    for ((component, openLineNumber) in sortedClosingComponents.zip(openLineNumbers).reversed()) {
      // A closer goes on a new line, indented like its opener's line, when that opener sits on a
      // different line than the previous one. For "if (x) {\n  foo(", the result is ")" and then
      // "\n}".
      if (openLineNumber != currentLineIndex || component.forceLineBreak) {
        finalSuffix.append('\n')
        finalSuffix.append(indents[openLineNumber])
      }
      finalSuffix.append(component.text)
      currentLineIndex = openLineNumber
    }
    return finalSuffix.toString()
  }

  /**
   * Returns the suffix, which should be added to the proposal to close all unbalanced parens
   */
  fun getSuffix(proposal: RawMLCompletionProposal): String {
    // Callers must hold read access.
    ThreadingAssertions.assertReadAccess()
    val missingComponents = kit.enclosures.getMissingClosingComponents(proposalsContext, proposal)
    if (missingComponents.isEmpty()) {
      return ""
    }
    val notOpenedBrackets = getLooseClosingBrackets(proposal)
    val lastMissingBrackets = missingComponents
      .takeLastWhile { it is MLCompletionEnclosuresSupporter.ClosingComponent.Enclosure }
      .map { (it as MLCompletionEnclosuresSupporter.ClosingComponent.Enclosure).enclosure }
    // Compares from the end, so a trailing missing ']' is dropped when ']' already follows the
    // caret.
    val matchedWithLineAfter = notOpenedBrackets.reversed().zip(lastMissingBrackets.reversed()).takeWhile { it.first == it.second }
    val finalClosingComponents = missingComponents.dropLast(matchedWithLineAfter.size)
    return formatClosingComponents(proposal, finalClosingComponents)
  }
}
