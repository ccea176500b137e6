package com.intellij.ml.inline.completion.impl.thirdparty

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ml.inline.completion.MessageBundle
import com.intellij.ml.inline.completion.impl.MLCompletionPluginDescription
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * Tells which enabled third-party plugins also provide inline completion and so conflict with this one.
 */
@Service
internal class MLCompletionThirdPartyConflictSupport {
  /**
   * Only enabled plugins count, so a listed plugin that is installed but disabled never conflicts.
   * The result is empty when none of the listed plugins are enabled.
   */
  fun getConflictingPlugins(): List<IdeaPluginDescriptor> =
    PluginManagerCore.plugins.filter { it.isEnabled && it.pluginId.idString in CONFLICTING_PLUGIN_IDS }

  /** Names the conflicting plugins; [wrapInHtmlTag] for a Swing label, without it for a notification. */
  fun getConflictHtmlMessage(wrapInHtmlTag: Boolean): String {
    // Names are escaped because they go into HTML. A plugin name holding "<b>" would otherwise
    // become markup.
    val names = getConflictingPlugins().joinToString(", ") { "<b>${it.name.escapeHtml()}</b>" }
    // Falls back to the bundle's common name when no plugin description is found.
    val self = MLCompletionPluginDescription.all().firstOrNull()?.name ?: MessageBundle.message("ml.completion.notifications.common.name")
    val text = MessageBundle.message("ml.completion.notifications.third.parties.conflict.content", names, self.escapeHtml())
    return if (wrapInHtmlTag) "<html>$text</html>" else text
  }

  /**
   * "&" is replaced first, so the "&" of a freshly written "&lt;" is not escaped again: "a<b&c"
   * becomes "a&lt;b&amp;c".
   */
  private fun String.escapeHtml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

  companion object {
    // Plugins known to provide inline completion of their own.
    private val CONFLICTING_PLUGIN_IDS = setOf(
      "com.github.copilot", "com.tabnine.TabNine", "com.codeium.intellij", "amazon.q",
      "com.supermaven.intellij", "com.sourcegraph.jetbrains", "com.tabbyml.intellij-tabby",
    )

    fun getInstance(): MLCompletionThirdPartyConflictSupport = service()
  }
}
