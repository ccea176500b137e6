/*
 * Reports the raw proposals after filtering, each paired with its list of filters, and how long
 * filtering took.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import kotlin.time.Duration

internal data class RawFilteringCompleted(
  val proposals: Map<RawMLCompletionProposal, List<ProposalFilter>>,
  val duration: Duration,
) : SessionMessagePayload()
