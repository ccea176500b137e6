// Stand-in for the IntelliJ Platform host: an open project with its services and listeners.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginHost
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

interface Project : UserDataHolder, Disposable {
  val name: String
  val isDisposed: Boolean
  fun <T : Any> getService(serviceClass: Class<T>): T

  /** The `<projectListeners>` of this project registered for [topic]. */
  fun <L : Any> listeners(topic: Class<L>): List<L>
}

class ProjectImpl(override val name: String) : UserDataHolderBase(), Project {
  private val services = ServiceContainer(this)
  private val projectListeners = PluginHost.createProjectListeners()

  override val isDisposed: Boolean get() = Disposer.isDisposed(this)
  override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  override fun <L : Any> listeners(topic: Class<L>): List<L> =
    projectListeners.filter { it.first == topic.name }.map { topic.cast(it.second) }

  override fun dispose() {
    services.dispose()
    ProjectManager.getInstance().closed(this)
  }

  override fun toString(): String = "Project($name)"
}

class ProjectManager {
  private val projects = mutableListOf<Project>()

  val openProjects: Array<Project> get() = synchronized(projects) { projects.toTypedArray() }

  fun opened(project: Project) = synchronized(projects) { projects.add(project) }
  fun closed(project: Project) = synchronized(projects) { projects.remove(project) }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
