/*
 * Session message payload recording an InlineCompletionRequest, an Instant timestamp and an
 * optional experiment group number.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import java.time.Instant

internal data class CompletionInvoked(
  val request: InlineCompletionRequest,
  val timestamp: Instant,
  val experimentGroup: Int?,
) : SessionMessagePayload()
