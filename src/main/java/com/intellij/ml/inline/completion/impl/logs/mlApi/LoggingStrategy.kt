/*
 * Defines how the local filter model's response is written into ML session logs, and the rule that
 * decides whether a session is logged at all. buildFilterModelLoggingStrategy describes a
 * "prediction" object with decision and score fields and converts each response into it. The
 * listening variant wraps that same strategy.
 */
package com.intellij.ml.inline.completion.impl.logs.mlApi

import com.intellij.ml.inline.completion.impl.randomPass
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse.Decision
import com.intellij.platform.ml.logs.EntireSessionLoggingStrategy
import com.intellij.platform.ml.logs.MLSessionLoggingStrategy
import com.intellij.platform.ml.logs.NO_DESCRIPTION
import com.intellij.platform.ml.logs.schema.DoubleEventField
import com.intellij.platform.ml.logs.schema.EnumEventField
import com.intellij.platform.ml.logs.schema.EventField
import com.intellij.platform.ml.logs.schema.EventPair
import com.intellij.platform.ml.logs.schema.ObjectDescription
import com.intellij.platform.ml.logs.schema.ObjectEventData
import com.intellij.platform.ml.logs.schema.ObjectEventField

/**
 * Rate passed to randomPass when the filter model gave no usable decision.
 */
private const val LOG_PROBABILITY_IF_UNAVAILABLE_IN_RELEASE = 0.01

internal fun buildFilterModelLoggingStrategy(): MLSessionLoggingStrategy<RelevanceModelResponse> {
  val fieldScore = DoubleEventField("score") {
    "Local filter model score (logprob)"
  }
  val fieldDecision = EnumEventField.of<Decision>("decision", { "Local filter model decision" })

  val fields = listOf<EventField<*>>(fieldScore, fieldDecision)
  return EntireSessionLoggingStrategy(ObjectEventField("prediction", NO_DESCRIPTION, ObjectDescription(fields))) { response ->
    if (response != null) {
      // The decision is always recorded, but the score is added only when the model produced one.
      // A response without a score therefore yields an object holding just the decision field.
      val eventData = mutableListOf<EventPair<*>>(fieldDecision.with(response.decision))
      response.score?.let {
        eventData += fieldScore.with(it)
      }
      ObjectEventData(eventData)
    }
    else {
      // A null response produces no prediction object for the session.
      null
    }
  }
}

internal fun buildFilterModelListeningLoggingStrategy(): MLSessionLoggingStrategy<RelevanceModelResponse> {
  return FilterModelListeningLoggingStrategy(buildFilterModelLoggingStrategy())
}

internal fun allowFilterModelLogging(filterModelDecision: Decision?): Boolean {
  // A null, UNAVAILABLE or DISABLED decision falls back to sampling. Among the other decisions,
  // only RANDOM_PASS returns true and every other value returns false.
  if (filterModelDecision == null || filterModelDecision == Decision.UNAVAILABLE || filterModelDecision == Decision.DISABLED) {
    return randomPass(
      LOG_PROBABILITY_IF_UNAVAILABLE_IN_RELEASE)
  }
  else {
    return filterModelDecision == Decision.RANDOM_PASS
  }
}
