package com.intellij.ml.inline.completion.impl.postprocessing.grouper

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

/**
 * What counts as similar is up to the implementation; SameTextGrouper compares text without
 * closers and separators.
 */
interface RawProposalsGrouper {
  /** Maps the first proposal of each group of similar proposals to the group, in the order of [proposals]. */
  fun groupSimilar(proposals: List<RawMLCompletionProposal>): Map<RawMLCompletionProposal, List<RawMLCompletionProposal>>
}
