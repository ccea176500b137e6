// Stand-in for the IntelliJ Platform host: the Plugins settings page.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable

class PluginManagerConfigurable : Configurable {
  override val displayName: String = "Plugins"

  /** The Installed tab is selected with this search query (e.g. "/downloaded"); null while Marketplace shows. */
  var installedTabQuery: String? = null
    private set

  fun openInstalledTab(option: String) {
    installedTabQuery = option
  }
}
