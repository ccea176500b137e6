// Stand-in for the IntelliJ Platform host: the extensions that plugin.xml registered for a point.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginHost

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = PluginHost.extensions(name) as List<T>

  fun getExtensions(): List<T> = extensionList
}
