/*
 * Holds a model suggestion with its score and details, and derives proposals with changed text
 * while keeping the matched symbol indices consistent with that text. Each transform returns the
 * receiver when nothing changes, or a new proposal with the same score.
 */
package com.intellij.ml.inline.completion.impl

class RawMLCompletionProposal(
  override val suggestion: String,
  override val score: Double,
  override val details: DetailsHolder = DetailsHolder()
) : MLCompletionProposal {
  /**
   * Adjusts [details] to [text].
   * To do this, it drops matched symbols indices that fall outside of [text].
   */
  fun withSuggestion(text: String): RawMLCompletionProposal {
    var adjustedDetails = details
    if (text != suggestion) {
      // The holder is cloned only when indices are present; otherwise the new proposal shares the
      // original details. Example: cutting "foobar" to "foo" turns indices {0, 4} into {0}.
      details.get(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES)?.toMutableSet()?.let { indices ->
        adjustedDetails = details.clone()
        indices.removeIf { it >= text.length }
        adjustedDetails.set(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES, indices)
      }
      return RawMLCompletionProposal(text, score, adjustedDetails)
    }
    return this
  }

  fun withSuggestion(transform: (String) -> String): RawMLCompletionProposal {
    return withSuggestion(transform(suggestion))
  }

  fun trimPrefix(prefix: String): RawMLCompletionProposal {
    if (!suggestion.startsWith(prefix) || prefix.isEmpty()) {
      return this
    }
    // Indices shift left by the prefix length, and those inside the prefix become negative and are
    // dropped; trimming "ab" from "abcd" maps {1, 3} to {1}.
    val matchedSymbolsIndices = details.get(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES)
      ?.map { it - prefix.length }?.filter { it >= 0 }?.toSet()

    val newDetails = details.clone()
    newDetails.set(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES, matchedSymbolsIndices)
    return RawMLCompletionProposal(suggestion.substring(prefix.length), score, newDetails)
  }

  fun trimSuffix(suffix: String): RawMLCompletionProposal {
    if (!suggestion.endsWith(suffix) || suffix.isEmpty()) {
      return this
    }
    val matchedSymbolsIndices = details.get(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES)
      ?.filter { it < suggestion.length - suffix.length }?.toSet()
    val newDetails = details.clone()
    newDetails.set(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES, matchedSymbolsIndices)
    return RawMLCompletionProposal(suggestion.dropLast(suffix.length), score, newDetails)
  }
}
