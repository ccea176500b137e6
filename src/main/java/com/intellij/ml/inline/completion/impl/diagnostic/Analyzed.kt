/*
 * Session message payload that pairs analyzed proposals with a duration stored as a raw Long.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal

internal data class Analyzed(
  val proposals: List<AnalyzedMLCompletionProposal>, 
  val duration: Long, 
  )  : SessionMessagePayload()
