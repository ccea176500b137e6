/*
 * Checks the balloons the plug-in shows as plug-ins it treats as conflicting are installed,
 * enabled, disabled or removed. Two descriptors are expected to conflict; other is an unrelated
 * one that must not. newBalloons takes a snapshot of the notifications before an action and
 * returns only those the action added, so each assertion sees one action's effect. Each test opens
 * a fresh project. close uninstalls whichever descriptors PluginManagerCore still knows and
 * disposes the project, so installs do not carry over.
 */
package com.intellij.ml.inline.completion.impl.thirdparty

import com.intellij.codeInsight.inline.completion.options.InlineCompletionConfigurable
import com.intellij.ide.plugins.DynamicPluginEnabler
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginHost
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.Notification
import com.intellij.notification.NotificationsManager
import com.intellij.notification.impl.NotificationFullContent
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ThirdPartyConflictNotificationsTest {
  private val copilot = IdeaPluginDescriptorImpl(PluginId.getId("com.github.copilot"), "GitHub Copilot")
  private val tabnine = IdeaPluginDescriptorImpl(PluginId.getId("com.tabnine.TabNine"), "Tabnine")
  private val other = IdeaPluginDescriptorImpl(PluginId.getId("org.example.markdown"), "Markdown Tools")
  /**
   * Assigned in open before every test and disposed in close.
   */
  private lateinit var project: Project

  @BeforeEach
  fun open() {
    project = PluginHost.openProject("conflicts")
  }

  @AfterEach
  fun close() {
    // Uninstalls only descriptors still registered, since a test may already have removed one
    // itself.
    listOf(copilot, tabnine, other).filter { PluginManagerCore.getPlugin(it.pluginId) != null }.forEach(PluginInstaller::uninstall)
    Disposer.dispose(project)
  }

  private fun newBalloons(action: () -> Unit): List<Notification> {
    val before = NotificationsManager.getNotificationsManager().getNotificationsOfType(Notification::class.java, null)
    action()
    // Subtracting the earlier set leaves only the notifications that the action added.
    return NotificationsManager.getNotificationsManager().getNotificationsOfType(Notification::class.java, null) - before.toSet()
  }

  @Test
  fun `the tracker is registered once however many projects open`() {
    // A second open project must not double the balloon for one install: exactly one appears.
    val second = PluginHost.openProject("second")
    assertEquals(1, newBalloons { PluginInstaller.install(copilot) }.size)
    Disposer.dispose(second)
  }

  @Test
  fun `installing a conflicting plugin shows the conflict balloon with its actions`() {
    // Installing the unrelated plug-in shows no balloon.
    assertEquals(emptyList<Notification>(), newBalloons { PluginInstaller.install(other) })
    val balloon = newBalloons { PluginInstaller.install(copilot) }.single()
    assertEquals("ML Completion Plugin", balloon.groupId)
    assertEquals("ML Inline Completion conflicts with other completion plugins", balloon.title)
    // The content names the conflicting plug-in in bold and leaves out the unrelated one.
    assertTrue("<b>GitHub Copilot</b>" in balloon.content && "Markdown" !in balloon.content, balloon.content)
    assertTrue(balloon is NotificationFullContent)

    // Destructuring fails unless the balloon has at least two actions; the first opens plugin
    // settings, the second the inline completion settings.
    val (settings, moreInfo) = balloon.actions
    val dialogs = ShowSettingsUtil.getInstance().openedDialogs
    // The last opened dialog is taken after each fire as the one that action opened.
    balloon.fire(settings, project)
    // Firing the settings action expires the balloon.
    assertTrue(balloon.isExpired)
    // The plugin settings open on the installed tab, filtered by /downloaded.
    assertEquals("/downloaded", (dialogs.last().configurable as PluginManagerConfigurable).installedTabQuery)
    balloon.fire(moreInfo, project)
    assertTrue(dialogs.last().configurable is InlineCompletionConfigurable)
  }

  @Test
  fun `disabling or removing the last conflicting plugin shows the resolved balloon`() {
    PluginInstaller.install(copilot)
    PluginInstaller.install(tabnine)
    // Disabling one while the other is still installed resolves nothing, so no balloon appears.
    assertEquals(emptyList<Notification>(), newBalloons { DynamicPluginEnabler.disable(listOf(copilot)) })
    // Removing the last active conflicting plug-in shows the resolved balloon.
    val resolved = newBalloons { PluginInstaller.uninstall(tabnine) }.single()
    assertEquals("ML Inline Completion no longer conflicts", resolved.title)
    // Enabling the disabled one again brings the conflict balloon back.
    val enabled = newBalloons { DynamicPluginEnabler.enable(listOf(copilot)) }.single()
    assertEquals("ML Inline Completion conflicts with other completion plugins", enabled.title)
  }
}
