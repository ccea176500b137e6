/*
 * Pairs each analyzed proposal with its list of filters.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter

data class FilteredAnalyzed(
  val items: Map<AnalyzedMLCompletionProposal, List<ProposalFilter>>
) : SessionMessagePayload() {
  /**
   * Recomputed on each access: {a: [], b: [F]} yields [F's class], and a map with no non-empty
   * list yields an empty list.
   */
  val failures: List<Class<out ProposalFilter>>
    get() = items.firstFailures()
}
