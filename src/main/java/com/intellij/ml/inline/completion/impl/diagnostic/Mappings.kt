/*
 * Session payload recording the proposals before and after a mapping step and how long it took.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import kotlin.time.Duration

internal data class Mappings(
  val before: List<MLCompletionProposal>,
  val after: List<MLCompletionProposal>,
  val duration: Duration
) : SessionMessagePayload()
