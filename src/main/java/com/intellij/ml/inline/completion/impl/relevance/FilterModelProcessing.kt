/*
 * Runs the kit's filter model on one proposal and times only the prediction. It fires a
 * FilterModelMessage with the response, the pass flag and the duration, then logs the response as
 * a single-leaf ML session with no features. The result is decision.passes, so only FILTER drops
 * the proposal, and UNAVAILABLE, DISABLED and RANDOM_PASS all let it through.
 */
package com.intellij.ml.inline.completion.impl.relevance

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.diagnostic.FilterModelMessage
import com.intellij.ml.inline.completion.impl.logs.mlApi.buildFilterModelListeningLoggingStrategy
import com.intellij.platform.ml.logs.logMLSession
import com.intellij.platform.ml.session.AnalysedTierData
import com.intellij.platform.ml.session.SessionTree
import kotlin.time.measureTimedValue

/** Asks the kit's filter model about a proposal, reports its answer and logs it as one ML session. */
class FilterModelProcessing {
  /** True unless the model filters [proposal] out. */
  suspend fun run(proposal: AnalyzedMLCompletionProposal, request: MLCompletionRequest<*>): Boolean {
    val (response, duration) = measureTimedValue { request.languageKit.filterModelService.predict(proposal, request.parameters) }
    val pass = response.decision.passes
    request.sessionLogger.fire(FilterModelMessage(proposal, response, pass, duration))
    // One root and one leaf, both keyed by Unit and carrying empty feature data; the leaf holds
    // the response as the session's outcome.
    logMLSession(LOGGING_STRATEGY, SessionTree.RootContainer(Unit, NO_FEATURES, listOf(SessionTree.Leaf(Unit, NO_FEATURES, response))))
    return pass
  }

  private companion object {
    /**
     * Built once for the class and shared by every instance and call, as is NO_FEATURES.
     */
    val LOGGING_STRATEGY = buildFilterModelListeningLoggingStrategy()
    val NO_FEATURES = AnalysedTierData(emptyList())
  }
}
