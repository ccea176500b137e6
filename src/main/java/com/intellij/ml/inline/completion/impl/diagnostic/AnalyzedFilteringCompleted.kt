/*
 * Session message payload that maps each analyzed proposal to a list of ProposalFilter entries and
 * adds a kotlin.time Duration.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import kotlin.time.Duration

/**
 * Because proposals are map keys, equal proposals by equals and hashCode collapse into a single
 * entry.
 */
internal data class AnalyzedFilteringCompleted(
  val proposals: Map<AnalyzedMLCompletionProposal, List<ProposalFilter>>,
  val duration: Duration,
) : SessionMessagePayload()
