package com.intellij.ml.inline.completion.impl.relevance

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.diagnostic.FilterModelMessage
import kotlin.time.measureTimedValue

/** Asks the kit's filter model about a proposal and reports its answer. */
class FilterModelProcessing {
  /** True unless the model filters [proposal] out. */
  suspend fun run(proposal: AnalyzedMLCompletionProposal, request: MLCompletionRequest<*>): Boolean {
    val (response, duration) = measureTimedValue { request.languageKit.filterModelService.predict(proposal, request.parameters) }
    val pass = response.decision.passes
    request.sessionLogger.fire(FilterModelMessage(proposal, response, pass, duration))
    return pass
  }
}
