package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.util.concurrency.annotations.RequiresReadLock

/** Rewrites a raw proposal; returns it unchanged when there is nothing to do. */
fun interface ProposalTransformer {
  /**
   * Callers must hold the read lock.
   */
  @RequiresReadLock
  fun transform(proposal: RawMLCompletionProposal): RawMLCompletionProposal
}
