package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.impl.inline.MultiLineApplicabilityResult

/** Decides whether a suggestion may span several lines. */
interface MLCompletionMultiLinePolicy {
  /**
   * Suspending, so an implementation may await other work without blocking its caller.
   */
  suspend fun check(): MultiLineApplicabilityResult
}
