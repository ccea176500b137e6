// Stand-in for the IntelliJ Platform host: error logging that leaves cancellations out.
package org.jetbrains.concurrency

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException

object Promises {
  /** Logs [t] as an error unless it only tells of a cancellation; returns whether it was logged. */
  @JvmStatic
  fun errorIfNotMessage(log: Logger, t: Throwable): Boolean {
    if (t is CancellationException) return false
    log.error(t)
    return true
  }
}
