/*
 * Lets every registered cache controller extension drop its caches, either for one project or for
 * each open project.
 */
package com.intellij.ml.inline.completion.impl.cache

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

internal interface MLInlineCompletionCacheController {
  fun invalidateCaches(project: Project)

  companion object {
    private val EP_NAME: ExtensionPointName<MLInlineCompletionCacheController> =
      ExtensionPointName("com.intellij.ml.inline.completion.cacheController")

    fun invalidateAllCaches() {
      // Goes through the per-project call, so each extension runs once per open project.
      ProjectManager.getInstance().openProjects.forEach { invalidateCaches(it) }
    }

    fun invalidateCaches(project: Project) {
      EP_NAME.extensionList.forEach { it.invalidateCaches(project) }
    }
  }
}
