/*
 * Payload mapping each raw proposal key to its grouped raw proposals, along with the grouping
 * duration.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import kotlin.time.Duration

data class Grouped(
  val groups: Map<RawMLCompletionProposal, List<RawMLCompletionProposal>>,
  val duration: Duration
) : SessionMessagePayload()
