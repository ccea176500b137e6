package com.intellij.ml.inline.completion.execution

import kotlin.time.Duration

/**
 * A unit of work run by [MLCompletionTaskExecutor], one at a time.
 */
interface MLCompletionTask<T> {
  /** The task is cancelled once it runs longer than this. */
  val abortTimeout: Duration

  /**
   * This is a suspend call, so the timeout's cancellation reaches it only at suspension points.
   */
  suspend fun execute(): T

  /** Whether a newer task may cancel this one instead of waiting for it. */
  fun canBeInterruptedByNewerTask(): Boolean
}
