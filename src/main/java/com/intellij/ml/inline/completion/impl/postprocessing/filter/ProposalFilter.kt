package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

/** Checks proposals before and after analysis; true lets the proposal pass. */
interface ProposalFilter {
  /**
   * Defaults to the class name, so a filter need not override it.
   */
  val debugDescription: String get() = javaClass.simpleName

  /**
   * Both checks pass everything by default, so a filter overrides only the stage it needs.
   */
  fun checkRaw(proposal: RawMLCompletionProposal): Boolean = true

  fun checkAnalyzed(proposal: AnalyzedMLCompletionProposal): Boolean = true
}
