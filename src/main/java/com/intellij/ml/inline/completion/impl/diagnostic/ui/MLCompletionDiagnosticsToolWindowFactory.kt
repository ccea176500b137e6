/*
 * Builds the diagnostics tool window only when the diagnostics property is set. It places the
 * three views in separate tabs and ties their lifetimes to the window's disposable.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui

import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionsLogTabs
import com.intellij.ml.inline.completion.impl.diagnostic.ui.logs.MLCompletionFullLogsWindow
import com.intellij.ml.inline.completion.impl.diagnostic.ui.mock.MockWindow
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/**
 * The diagnostics tool window: the completions log, the full log and the Mock window, each in a tab.
 */
internal class MLCompletionDiagnosticsToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val parent = toolWindow.disposable
    // Each view is registered with the tool window's disposable, so disposing the window disposes
    // all three; the log tabs also take it as their parent.
    val logTabs = MLCompletionsLogTabs(parent).also { Disposer.register(parent, it) }
    val fullLogs = MLCompletionFullLogsWindow(project).also { Disposer.register(parent, it) }
    val mock = MockWindow().also { Disposer.register(parent, it) }
    // Tabs are added in this order, and the false argument makes each content unlockable.
    listOf("Completions" to logTabs.component, "Full log" to fullLogs, "Mock" to mock.component).forEach { (name, component) ->
      toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(component, name, false))
    }
  }

  /**
   * Reads the system property on every check, so the window stays unavailable unless the JVM
   * started with it set to true.
   */
  override fun shouldBeAvailable(project: Project): Boolean = isMLCompletionDiagnosticsEnabled()
}
