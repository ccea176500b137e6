/*
 * Registers one listener that watches third-party plugins for conflicts, both with the dynamic
 * plugin enabler and with the plugin installer. It runs for each opened project but returns early
 * after the first run.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.ide.plugins.DynamicPluginEnabler
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ml.inline.completion.impl.thirdparty.MLCompletionThirdPartiesTrackingListener
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

import java.util.concurrent.atomic.AtomicBoolean

internal class MLCompletionProjectActivity : ProjectActivity {

  private val isExecuted = AtomicBoolean(false) // listeners are registered only on the first execution

  override suspend fun execute(project: Project) {
    // compareAndSet lets only one caller through, even when several projects open at the same
    // time.
    if (!isExecuted.compareAndSet(false, true)) return
    // The registration runs in a blocking progress-indicator context bridged from the coroutine.
    coroutineToIndicator {
      val conflictsTracker = MLCompletionThirdPartiesTrackingListener.create()
      DynamicPluginEnabler.addPluginStateChangedListener(conflictsTracker)
      PluginInstaller.addStateListener(conflictsTracker)
    }
  }

}
