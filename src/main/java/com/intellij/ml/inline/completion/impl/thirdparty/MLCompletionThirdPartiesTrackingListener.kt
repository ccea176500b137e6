/*
 * Keeps the set of conflicting plugin ids and recomputes it on every enable, disable, install or
 * uninstall. The new set is compared with the previous one. A newly appearing id shows the
 * conflict-created notice; otherwise, a set that went from non-empty to empty shows the resolved
 * notice. The constructor is private, so instances come from create().
 */
package com.intellij.ml.inline.completion.impl.thirdparty

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginEnableStateChangedListener
import com.intellij.ide.plugins.PluginStateListener
import com.intellij.ml.inline.completion.impl.MLCompletionNotifications

/**
 * Follows enabling, disabling, installing and removing of plugins: tells the user when a conflicting
 * plugin appears, and when the last one is gone.
 */
internal class MLCompletionThirdPartiesTrackingListener private constructor() : PluginEnableStateChangedListener, PluginStateListener {
  /**
   * Captured at construction, so conflicts already present then raise no notice.
   */
  private var conflicting = currentConflicts()

  override fun stateChanged(pluginDescriptors: Collection<IdeaPluginDescriptor>, enable: Boolean) = update()
  override fun install(descriptor: IdeaPluginDescriptor) = update()
  override fun uninstall(descriptor: IdeaPluginDescriptor) = update()

  /**
   * Synchronized so that concurrent callbacks cannot both read the same previous set and notify
   * twice.
   */
  @Synchronized
  private fun update() {
    val before = conflicting
    conflicting = currentConflicts()
    when {
      (conflicting - before).isNotEmpty() -> MLCompletionNotifications.ThirdParties.showConflictCreated()
      // Only when the last conflict is gone: {a, b} becoming {a} shows nothing.
      conflicting.isEmpty() && before.isNotEmpty() -> MLCompletionNotifications.ThirdParties.showConflictResolved()
    }
  }

  private fun currentConflicts() = MLCompletionThirdPartyConflictSupport.getInstance().getConflictingPlugins().map { it.pluginId }.toSet()

  companion object {
    fun create(): MLCompletionThirdPartiesTrackingListener = MLCompletionThirdPartiesTrackingListener()
  }
}
