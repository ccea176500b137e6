// Stand-in for the IntelliJ Platform host: an action and the event it is performed with.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

/** The event of an action: the project it happened in and the data of its place (e.g. the notification clicked). */
class AnActionEvent(val project: Project?, private val data: Map<String, Any> = emptyMap()) {
  /**
   * Keys are plain strings here, where the platform looks data up by DataKey.
   */
  fun getData(key: String): Any? = data[key]
}

abstract class AnAction(val templateText: String?) {
  abstract fun actionPerformed(e: AnActionEvent)
}
