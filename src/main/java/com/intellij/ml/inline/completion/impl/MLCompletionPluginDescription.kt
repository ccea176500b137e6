/*
 * Collects the ML completion plugin descriptions registered under an extension point and supplies
 * this plugin's own entry, whose name is read from the message bundle on each access.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.ml.inline.completion.MessageBundle
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Describes an installed ML completion plugin; each such plugin registers one.
 */
internal interface MLCompletionPluginDescription {
  val name: String

  companion object {
    private val EP_NAME: ExtensionPointName<MLCompletionPluginDescription> =
      ExtensionPointName("com.intellij.ml.inline.completion.pluginDescription")

    /**
     * Reads the extension point again on every call.
     */
    fun all(): List<MLCompletionPluginDescription> = EP_NAME.extensionList
  }
}

internal class MLInlineCompletionPluginDescription : MLCompletionPluginDescription {
  override val name: String get() = MessageBundle.message("ml.completion.plugin.name")
}
