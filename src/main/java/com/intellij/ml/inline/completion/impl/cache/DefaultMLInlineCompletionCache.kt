package com.intellij.ml.inline.completion.impl.cache

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * The project's proposal cache; its scope runs the work that follows an insertion, such as auto-import.
 */
@Service(Service.Level.PROJECT)
internal class DefaultMLInlineCompletionCache(val coroutineScope: CoroutineScope) : MLInlineCompletionCache() {
  companion object {
    /**
     * One instance per project, created by the platform's service container.
     */
    fun getInstance(project: Project): DefaultMLInlineCompletionCache = project.service()
  }
}

internal class DefaultMLInlineCompletionCacheController : MLInlineCompletionCacheController {
  /**
   * Drops the cached proposals of this project only.
   */
  override fun invalidateCaches(project: Project) = DefaultMLInlineCompletionCache.getInstance(project).invalidate()
}
