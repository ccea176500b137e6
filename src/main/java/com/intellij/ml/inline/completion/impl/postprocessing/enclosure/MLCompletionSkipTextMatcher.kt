package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit

/**
 * Marks the characters of a suggestion that the text after the caret already supplies, so that they are skipped
 * instead of typed twice.
 */
internal class MLCompletionSkipTextMatcher(kit: MLCompletionLanguageKit, private val context: MLCompletionProposalsContext) {
  private val definition = kit.enclosures.definition

  /**
   * The text after the caret is matched character by character, in order, to the suggestion, up to the first
   * character the rest of the suggestion lacks; a closing enclosure is only matched where the suggestion does not
   * close its own open, and trailing whitespace matches are given back. The k-th matched index thus stands for the
   * k-th character after the caret.
   */
  fun performMatching(proposal: RawMLCompletionProposal): RawMLCompletionProposal {
    val suggestion = proposal.suggestion
    val enclosures = context.lexemesOf(proposal).enclosures()
    val pairs = findPairIndices(enclosures, definition)
    // Lexeme offsets are taken as suggestion indices. A close paired with an open of the
    // suggestion belongs to the suggestion and is never matched.
    val pairedCloses = enclosures.filterIndexed { i, it -> it is EnclosureLexeme.Close && pairs[i] != null }.map { it.offset }.toSet()
    val matched = ArrayList<Int>()
    for (c in context.afterOffset.text) {
      // The search resumes after the last match, so matched indices strictly increase.
      val from = matched.lastOrNull()?.plus(1) ?: 0
      // The first character after the caret that cannot be found stops matching. For "f(a)" and
      // ")" after the caret, nothing matches because that ")" pairs; for "a)", index 1 matches.
      matched += (from until suggestion.length).firstOrNull { suggestion[it] == c && it !in pairedCloses } ?: break
    }
    // Only trailing whitespace matches are given back; whitespace between matches stays.
    while (matched.isNotEmpty() && suggestion[matched.last()].isWhitespace()) matched.removeLast()
    // With no match the proposal returns as is, without the matched indices detail.
    if (matched.isEmpty()) return proposal
    val details = proposal.details.clone()
    details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES] = matched.toSet()
    return RawMLCompletionProposal(suggestion, proposal.score, details)
  }
}
