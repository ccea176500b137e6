// Stand-in for the IntelliJ Platform host: the installed plugins, enabling, installing and their listeners.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import java.util.concurrent.CopyOnWriteArrayList

interface IdeaPluginDescriptor {
  val pluginId: PluginId
  val name: String
  val isEnabled: Boolean
}

class IdeaPluginDescriptorImpl(override val pluginId: PluginId, override val name: String) : IdeaPluginDescriptor {
  override var isEnabled: Boolean = true
    internal set
}

/** The host's plugin list. */
object PluginManagerCore {
  /**
   * Starts empty and is filled only by PluginInstaller.install, whereas the real list holds every
   * plugin loaded at startup, including the platform's core plugin.
   */
  private val installed = CopyOnWriteArrayList<IdeaPluginDescriptor>()

  @JvmStatic val plugins: List<IdeaPluginDescriptor> get() = installed.toList()

  @JvmStatic fun getPlugin(id: PluginId): IdeaPluginDescriptor? = installed.firstOrNull { it.pluginId == id }

  internal fun add(descriptor: IdeaPluginDescriptor) = installed.addIfAbsent(descriptor)
  internal fun remove(descriptor: IdeaPluginDescriptor) = installed.remove(descriptor)
}

fun interface PluginEnableStateChangedListener {
  fun stateChanged(pluginDescriptors: Collection<IdeaPluginDescriptor>, enable: Boolean)
}

interface PluginStateListener {
  fun install(descriptor: IdeaPluginDescriptor)
  fun uninstall(descriptor: IdeaPluginDescriptor)
}

object DynamicPluginEnabler {
  private val listeners = CopyOnWriteArrayList<PluginEnableStateChangedListener>()

  @JvmStatic fun addPluginStateChangedListener(listener: PluginEnableStateChangedListener) {
    listeners += listener
  }

  fun enable(descriptors: Collection<IdeaPluginDescriptorImpl>) = setEnabled(descriptors, true)
  fun disable(descriptors: Collection<IdeaPluginDescriptorImpl>) = setEnabled(descriptors, false)

  /**
   * Only flips the flags and tells the listeners; the real enabler also loads or unloads the
   * plugins.
   */
  private fun setEnabled(descriptors: Collection<IdeaPluginDescriptorImpl>, enable: Boolean) {
    descriptors.forEach { it.isEnabled = enable }
    listeners.forEach { it.stateChanged(descriptors, enable) }
  }
}

object PluginInstaller {
  private val listeners = CopyOnWriteArrayList<PluginStateListener>()

  @JvmStatic fun addStateListener(listener: PluginStateListener) {
    listeners += listener
  }

  /** Installs and loads the plugin (enabled), as a dynamic plugin install does. */
  fun install(descriptor: IdeaPluginDescriptor) {
    PluginManagerCore.add(descriptor)
    listeners.forEach { it.install(descriptor) }
  }

  fun uninstall(descriptor: IdeaPluginDescriptor) {
    PluginManagerCore.remove(descriptor)
    listeners.forEach { it.uninstall(descriptor) }
  }
}
