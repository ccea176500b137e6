// Stand-in for the IntelliJ Platform host: cancellation checks of blocking code run from a coroutine.
package com.intellij.openapi.progress

import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

class ProcessCanceledException : CancellationException("Canceled")

object ProgressManager {
  internal val currentJob = ThreadLocal<Job?>()

  /** Throws when the coroutine that runs this code through [coroutineToIndicator] was cancelled. */
  @JvmStatic
  fun checkCanceled() {
    if (currentJob.get()?.isCancelled == true) throw ProcessCanceledException()
  }
}

suspend fun <T> coroutineToIndicator(block: () -> T): T {
  val previous = ProgressManager.currentJob.get()
  ProgressManager.currentJob.set(coroutineContext[Job])
  try {
    return block()
  }
  finally {
    ProgressManager.currentJob.set(previous)
  }
}
