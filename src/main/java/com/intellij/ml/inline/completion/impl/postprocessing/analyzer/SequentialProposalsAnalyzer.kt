/*
 * Turns raw proposals into analysed ones in their order, each in its own read action. One suffix
 * computer serves every proposal of the call. A single Analyzed event then reports the results
 * with the total time in milliseconds.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.analyzer

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.diagnostic.Analyzed
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.openapi.application.readAction
import kotlin.system.measureTimeMillis

/**
 * Analyses proposals one after another: the closers they need from [MLProposalSuffixComputer] and their correctness
 * from the kit's suggestion enricher.
 */
class SequentialProposalsAnalyzer(
  private val kit: MLCompletionLanguageKit,
  private val parameters: MLCompletionParameters,
  private val sessionLogger: MLCompletionSessionEventsReporter,
) {
  suspend fun analyze(proposals: List<RawMLCompletionProposal>): List<AnalyzedMLCompletionProposal> {
    // Empty input returns at once, so no suffix computer is built and no Analyzed event is fired.
    if (proposals.isEmpty()) return emptyList()
    val result: List<AnalyzedMLCompletionProposal>
    // The time covers building the suffix computer and every read action, including any wait for
    // the read lock.
    val time = measureTimeMillis {
      val suffixComputer = MLProposalSuffixComputer(kit, parameters.file, parameters.editor, parameters.offset)
      result = proposals.map { proposal ->
        readAction {
          val suffix = suffixComputer.getSuffix(proposal)
          // The enricher sees the suggestion with its closers appended: if the suffix for "foo("
          // is ")", the text analysed is "foo()".
          val state = kit.suggestionEnricher.enrich(parameters.editor, parameters.file, parameters.offset, proposal.suggestion + suffix)
          AnalyzedMLCompletionProposal(proposal, suffix, state)
        }
      }
    }
    // Fired once, after all proposals are mapped.
    sessionLogger.fire(Analyzed(result, time))
    return result
  }
}
