/*
 * Gates session logging for the relevance model. A single filter-model decision is pulled from the
 * session tree and checked by allowFilterModelLogging before the component data is handed to the
 * wrapped logger. A missing tree, an empty prediction list and a null prediction all become a null
 * decision, which falls back to the sampled release rate.
 */
package com.intellij.ml.inline.completion.impl.logs.mlApi

import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse.Decision
import com.intellij.platform.ml.MLApiPlatform
import com.intellij.platform.ml.environment.Environment
import com.intellij.platform.ml.logs.MLSessionLogger
import com.intellij.platform.ml.logs.schema.EventPair
import com.intellij.platform.ml.session.AnalysedTierData
import com.intellij.platform.ml.session.SessionTree
import com.intellij.platform.ml.session.getPredictions
import com.intellij.util.application

/**
 * Forwards sessions to [baseLogger] only when the filter model decision allows logging, or in EAP builds.
 */
internal class ListeningSessionLogger(private val baseLogger: MLSessionLogger<RelevanceModelResponse>) : MLSessionLogger<RelevanceModelResponse> {
  override fun logComponents(
    apiPlatform: MLApiPlatform,
    permanentSessionEnvironment: Environment,
    permanentCallParameters: Environment,
    session: List<EventPair<*>>,
    structure: SessionTree.RootContainer<Unit, AnalysedTierData, RelevanceModelResponse>?,
  ) {
    val predictions = structure?.let { getPredictions(it) }
    if (predictions != null) {
      // A session here carries at most one filter-model prediction; two or more throw
      // IllegalArgumentException before anything is logged.
      require(predictions.size <= 1)

      if (predictions.isEmpty()) {
        maybeLogComponents(baseLogger, apiPlatform, permanentSessionEnvironment, permanentCallParameters, session, structure, null)
        return
      }

      val filterModelResponse = predictions[0]
      // The prediction itself may be null, so the decision is read with a safe call and becomes
      // null in that case.
      maybeLogComponents(baseLogger, apiPlatform, permanentSessionEnvironment, permanentCallParameters, session, structure, filterModelResponse?.decision)
    }
    else {
      maybeLogComponents(baseLogger, apiPlatform, permanentSessionEnvironment, permanentCallParameters, session, structure, null)
    }
  }

  private fun maybeLogComponents(
    logger: MLSessionLogger<RelevanceModelResponse>,
    apiPlatform: MLApiPlatform,
    permanentSessionEnvironment: Environment,
    permanentCallParameters: Environment,
    session: List<EventPair<*>>,
    structure: SessionTree.RootContainer<Unit, AnalysedTierData, RelevanceModelResponse>?,
    filterModelDecision: Decision?,
  ) {
    // The decision check runs first, so in EAP builds a random draw may still be taken before the
    // EAP flag forces logging.
    if (allowFilterModelLogging(filterModelDecision) || application.isEAP) {
      logger.logComponents(apiPlatform, permanentSessionEnvironment, permanentCallParameters, session, structure)
    }
  }
}
