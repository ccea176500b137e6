/*
 * Holds a proposal after analysis together with the closers appended to it. It trims known text
 * from either end of `suggestion + suffix`, and keeps matched-symbol indices and correctness
 * ranges in step with the shorter text. Both trim methods check their condition and then hand the
 * window to keep, which rebuilds the proposal.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.openapi.util.TextRange

/**
 * A proposal after analysis: [suffix] holds the closers appended to the suggestion. Matched indices and correctness
 * ranges index `suggestion + suffix`.
 */
class AnalyzedMLCompletionProposal(
  override val suggestion: String,
  override val score: Double,
  val suffix: String,
  val correctnessState: CorrectnessAnalysisState = CorrectnessAnalysisState.Unknown,
  override val details: DetailsHolder = DetailsHolder(),
) : MLCompletionProposal {
  /**
   * Passes on the raw proposal's own details holder rather than a clone.
   */
  constructor(proposal: RawMLCompletionProposal, suffix: String, correctnessState: CorrectnessAnalysisState) :
    this(proposal.suggestion, proposal.score, suffix, correctnessState, proposal.details)

  fun trimPrefix(prefix: String): AnalyzedMLCompletionProposal {
    val text = suggestion + suffix
    // An empty or non-matching prefix returns this same instance.
    if (prefix.isEmpty() || !text.startsWith(prefix)) return this
    // For example, suggestion "foo(" with suffix ")" and prefix "fo" keeps [2,5), which gives
    // suggestion "o(" and suffix ")".
    return keep(prefix.length, text.length)
  }

  fun trimSuffix(suffix: String): AnalyzedMLCompletionProposal {
    val text = suggestion + this.suffix
    if (suffix.isEmpty() || !text.endsWith(suffix)) return this
    // On the same proposal, trimming ")" keeps [0,4), which gives suggestion "foo(" and an empty
    // suffix.
    return keep(0, text.length - suffix.length)
  }

  /** Keeps `[start, end)` of `suggestion + suffix`, moving indices and ranges along. */
  private fun keep(start: Int, end: Int): AnalyzedMLCompletionProposal {
    val length = suggestion.length
    // Every detail is copied, and only the matched indices are replaced below.
    val newDetails = details.clone()
    // Indices outside the window are dropped and the rest are shifted by start; when no indices
    // were stored, setting null leaves the key absent.
    newDetails[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES] = details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES]
      ?.filter { it in start until end }?.map { it - start }?.toSet()
    val newState = correctnessState.mapRanges { range ->
      val s = maxOf(range.startOffset, start)
      val e = minOf(range.endOffset, end)
      // Ranges with no text left inside the window are dropped; with start 2, the range [1,4)
      // becomes [0,2).
      if (s < e) TextRange(s - start, e - start) else null
    }
    // The window is split at the old suggestion length: text before it stays the suggestion, and
    // text after it becomes the suffix.
    return AnalyzedMLCompletionProposal(
      suggestion.substring(minOf(start, length), minOf(end, length)),
      score,
      (suggestion + suffix).substring(maxOf(start, length), maxOf(end, length)),
      newState,
      newDetails
    )
  }
}
