package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

/**
 * Owns the scope in which the diagnostics views update themselves; each view takes a child scope.
 */
@Service
internal class DiagnosticsUpdateService(private val scope: CoroutineScope) {
  /** Cancelled with the service, or on its own without touching its siblings. */
  fun childScope(name: String): CoroutineScope =
    CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job) + CoroutineName(name))

  /**
   * The service has no level, so it is application-wide, and its scope lives as long as the
   * application.
   */
  companion object {
    fun getInstance(): DiagnosticsUpdateService = service()
  }
}
