/*
 * Runs the skip-text matcher as a diagnosable transformer.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionSkipTextMatcher

internal class MatchTextAfterCaretTransformer(kit: MLCompletionLanguageKit, context: MLCompletionProposalsContext) : DiagnosableProposalTransformer("Match text after caret") {
  /**
   * Built once per transformer from the kit and context, and reused for every proposal.
   */
  private val skipTextMatcher = MLCompletionSkipTextMatcher(kit, context)

  override fun transform(proposal: RawMLCompletionProposal): RawMLCompletionProposal {
    return diagnoseMapping(proposal) {
      // Returns empty suggestions as the same object, so no mapping is recorded for them.
      if (proposal.suggestion.isEmpty()) {
        proposal
      }
      else {
        skipTextMatcher.performMatching(proposal)
      }
    }
  }
}
