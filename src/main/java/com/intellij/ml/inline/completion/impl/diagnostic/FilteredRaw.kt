/*
 * Pairs each raw proposal with its list of filters.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter

data class FilteredRaw(
  val items: Map<RawMLCompletionProposal, List<ProposalFilter>>
) : SessionMessagePayload() {
  /**
   * Uses the first entry, in map iteration order, whose filter list is non-empty; empty when no
   * entry qualifies.
   */
  val failures: List<Class<out ProposalFilter>>
    get() = items.firstFailures()
}
