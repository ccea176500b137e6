// Stand-in for the IntelliJ Platform host: tool windows from plugin.xml's `<toolWindow>` extensions, each shown as a window.
package com.intellij.openapi.wm

import com.intellij.ide.plugins.PluginHost
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager
import javax.swing.JFrame
import javax.swing.WindowConstants

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
  fun shouldBeAvailable(project: Project): Boolean = true
}

class ToolWindow internal constructor(val id: String, val project: Project) {
  val contentManager = ContentManager()
  /** Disposed with the project; the contents' resources hang on it. */
  val disposable: Disposable = Disposer.newDisposable().also { Disposer.register(project, it) }
  private var frame: JFrame? = null

  /** Shows the contents as tabs of a window of their own. */
  fun show() {
    // This is a JFrame of its own; the platform docks tool windows inside the IDE frame.
    val window = frame ?: JFrame("$id - ${project.name}").apply {
      defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
      contentPane.add(contentManager.component)
      setSize(1100, 700)
      frame = this
      Disposer.register(disposable) { dispose() }
    }
    window.isVisible = true
  }
}

class ToolWindowManager(private val project: Project) {
  private val windows = mutableMapOf<String, ToolWindow>()

  /** The tool window registered under [id], its content created on first request; null if none or unavailable. */
  @Synchronized
  fun getToolWindow(id: String): ToolWindow? = windows[id] ?: run {
    val className = PluginHost.extensionAttributes("com.intellij.toolWindow").firstOrNull { it["id"] == id }?.get("factoryClass")
      ?: return null
    val factory = Class.forName(className).getDeclaredConstructor().also { it.isAccessible = true }.newInstance() as ToolWindowFactory
    if (!factory.shouldBeAvailable(project)) return null
    ToolWindow(id, project).also { windows[id] = it; factory.createToolWindowContent(project, it) }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
