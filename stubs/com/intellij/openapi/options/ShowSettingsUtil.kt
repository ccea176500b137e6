// Stand-in for the IntelliJ Platform host: settings pages and the settings dialog (recorded and printed).
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

interface Configurable {
  val displayName: String
}

class ShowSettingsUtil {
  class OpenedDialog(val project: Project?, val configurable: Configurable)

  /** Every settings dialog opened so far, oldest first. */
  val openedDialogs = CopyOnWriteArrayList<OpenedDialog>()

  fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>, additionalConfiguration: ((T) -> Unit)? = null) {
    val configurable = configurableClass.getDeclaredConstructor().newInstance()
    additionalConfiguration?.invoke(configurable)
    openedDialogs += OpenedDialog(project, configurable)
    println("[settings] ${configurable.displayName}")
  }

  companion object {
    private val instance = ShowSettingsUtil()
    @JvmStatic fun getInstance(): ShowSettingsUtil = instance
  }
}
