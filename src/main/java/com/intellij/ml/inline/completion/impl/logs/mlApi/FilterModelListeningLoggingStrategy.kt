package com.intellij.ml.inline.completion.impl.logs.mlApi

import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse
import com.intellij.platform.ml.logs.MLEventLogger
import com.intellij.platform.ml.logs.MLSessionLogger
import com.intellij.platform.ml.logs.MLSessionLoggingStrategy

/** [base], with its logger wrapped in [ListeningSessionLogger], which samples sessions by the filter model decision. */
internal class FilterModelListeningLoggingStrategy(
  private val base: MLSessionLoggingStrategy<RelevanceModelResponse>,
) : MLSessionLoggingStrategy<RelevanceModelResponse> {
  /**
   * Each call wraps a fresh logger from the base strategy, so the base keeps its own creation
   * logic and only the listening layer is added.
   */
  override fun createLogger(eventLogger: MLEventLogger): MLSessionLogger<RelevanceModelResponse> =
    ListeningSessionLogger(base.createLogger(eventLogger))
}
