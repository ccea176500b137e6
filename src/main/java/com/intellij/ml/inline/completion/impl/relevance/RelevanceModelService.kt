package com.intellij.ml.inline.completion.impl.relevance

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionParameters

/** The local filter model that decides whether a proposal is worth showing. */
interface RelevanceModelService {
  /**
   * Suspending, so a prediction may await the model without blocking its caller.
   */
  suspend fun predict(proposal: AnalyzedMLCompletionProposal, parameters: MLCompletionParameters): RelevanceModelResponse

  companion object {
    /** No model: every proposal passes as DISABLED. */
    val EMPTY: RelevanceModelService = object : RelevanceModelService {
      // No score is given, so score stays null.
      override suspend fun predict(proposal: AnalyzedMLCompletionProposal, parameters: MLCompletionParameters) =
        RelevanceModelResponse(RelevanceModelResponse.Decision.DISABLED)
    }
  }
}
