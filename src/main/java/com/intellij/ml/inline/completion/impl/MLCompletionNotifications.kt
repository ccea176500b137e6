/*
 * Builds and shows information balloons in the "ML Completion Plugin" notification group, here for
 * a third-party plugin conflict being detected and then resolved. showFullContentBalloon creates a
 * full-content notification, attaches the given actions, lets the caller adjust it through block,
 * then posts it and returns it. ThirdParties builds the title text from the installed plugin
 * descriptions and wires its buttons through action, which turns a lambda into a
 * NotificationAction. Each button expires its balloon before opening a settings page, so a click
 * also dismisses the balloon.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.codeInsight.inline.completion.options.InlineCompletionConfigurable
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.ml.inline.completion.MessageBundle
import com.intellij.ml.inline.completion.impl.thirdparty.MLCompletionThirdPartyConflictSupport
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.notification.impl.NotificationFullContent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts

internal object MLCompletionNotifications {

  /**
   * The group is looked up by id on every call, so it must be registered under exactly this id.
   */
  private fun getGroup(): NotificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("ML Completion Plugin")

  fun showFullContentBalloon(
    group: NotificationGroup,
    project: Project?,
    @NlsContexts.NotificationTitle title: String,
    @NlsContexts.NotificationContent content: String,
    type: NotificationType,
    actions: Array<AnAction>,
    block: (Notification) -> Unit = {},
  ): Notification {
    val displayId = group.displayId
    // the balloon shows the whole content instead of truncating it
    val notification = object : Notification(displayId, title, content, type), NotificationFullContent {}
    actions.forEach(notification::addAction)
    // block runs before notify, so any changes the caller makes are in place when the balloon is
    // shown.
    block(notification)
    notification.notify(project)
    return notification
  }

  object ThirdParties {

    /**
     * The balloon body is HTML supplied by the conflict support service, not a bundle message like
     * the resolved case.
     */
    fun showConflictCreated() {
      val pluginRepresentation = getPluginRepresentation()
      showFullContentBalloon(
        group = getGroup(),
        project = null,
        title = MessageBundle.message("ml.completion.notifications.third.parties.conflict.detect.title", pluginRepresentation),
        content = MLCompletionThirdPartyConflictSupport.getInstance().getConflictHtmlMessage(false),
        type = NotificationType.INFORMATION,
        actions = arrayOf(
          action(MessageBundle.message("ml.completion.notifications.third.parties.conflict.action.plugin.settings.title")) { e, notif ->
            notif.expire()
            // The plugin manager opens only when the event carries a project; otherwise the click
            // just expires the balloon.
            e?.project?.let {
              ShowSettingsUtil.getInstance().showSettingsDialog(it, PluginManagerConfigurable::class.java) {
                // Opens the installed-plugins tab with the "/downloaded" filter string.
                it.openInstalledTab("/downloaded")
              }
            }
          },
          moreInfoAction(),
        )
      )
    }

    fun showConflictResolved() {
      val pluginRepresentation = getPluginRepresentation()
      showFullContentBalloon(
        group = getGroup(),
        project = null,
        title = MessageBundle.message("ml.completion.notifications.third.parties.conflict.resolve.title", pluginRepresentation),
        content = MessageBundle.message("ml.completion.notifications.third.parties.conflict.resolve.content", pluginRepresentation),
        type = NotificationType.INFORMATION,
        actions = arrayOf(
          moreInfoAction(),
        )
      )
    }

    /**
     * Gives the single plugin's name when exactly one description exists and a shared bundle name
     * when there are two; check throws IllegalStateException for zero or for three or more.
     */
    private fun getPluginRepresentation(): String {
      val names = MLCompletionPluginDescription.all().also {
        check(it.size == 1 || it.size == 2)
      }
      return if (names.size == 1) {
        names.single().name
      }
      else MessageBundle.message("ml.completion.notifications.common.name")
    }

    private fun moreInfoAction(): NotificationAction {
      return action(MessageBundle.message("ml.completion.notifications.third.parties.conflict.action.more.info.title")) { e, notif ->
        notif.expire()
        // Unlike the plugin-settings button, the dialog is requested even when the event has no
        // project.
        ShowSettingsUtil.getInstance().showSettingsDialog(e?.project, InlineCompletionConfigurable::class.java)
      }
    }
  }

  /**
   * The lambda takes a nullable event, although actionPerformed always passes a non-null one.
   */
  fun action(
    @NlsContexts.NotificationContent label: String,
    run: (AnActionEvent?, Notification) -> Unit
  ): NotificationAction {
    return object : NotificationAction(label) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        run(e, notification)
      }
    }
  }

}
