/*
 * Records one relevance-model check of an analyzed proposal: the model response, whether the
 * proposal passed, and how long the check took.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse
import kotlin.time.Duration

data class FilterModelMessage(
  val proposal: AnalyzedMLCompletionProposal,
  val response: RelevanceModelResponse,
  val pass: Boolean,
  val duration: Duration
) : SessionMessagePayload()
