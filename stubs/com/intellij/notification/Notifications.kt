// Stand-in for the IntelliJ Platform host: notifications shown as balloons (recorded and printed with their actions).
package com.intellij.notification

import com.intellij.ide.plugins.PluginHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  private val actionList = mutableListOf<AnAction>()
  var isExpired: Boolean = false
    private set

  val actions: List<AnAction> get() = actionList.toList()

  fun addAction(action: AnAction): Notification = apply { actionList += action }

  fun expire() {
    isExpired = true
  }

  /** Shows the balloon: records it for [project] (null: every project) and prints it with its actions. */
  fun notify(project: Project?) {
    NotificationsManager.getNotificationsManager().shown(this, project)
    println("[balloon ${type.name.lowercase()} $groupId] $title\n  $content\n  ${actionList.joinToString("  ") { "[${it.templateText}]" }}")
  }

  /** Performs one of its actions as a click on the balloon does. */
  fun fire(action: AnAction, project: Project?) = action.actionPerformed(AnActionEvent(project, mapOf(KEY to this)))

  companion object {
    const val KEY = "Notification"
  }
}

abstract class NotificationAction(text: String?) : AnAction(text) {
  final override fun actionPerformed(e: AnActionEvent) = actionPerformed(e, e.getData(Notification.KEY) as Notification)

  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)
}

class NotificationsManager {
  private val balloons = CopyOnWriteArrayList<Pair<Notification, Project?>>()

  internal fun shown(notification: Notification, project: Project?) {
    balloons += notification to project
  }

  /** The balloons shown for [project] (or for every project) that have not expired, oldest first. */
  fun <T : Notification> getNotificationsOfType(klass: Class<T>, project: Project?): List<T> = balloons
    .filter { (n, p) -> klass.isInstance(n) && !n.isExpired && (p == null || p == project) }
    .map { klass.cast(it.first) }

  companion object {
    private val instance = NotificationsManager()
    @JvmStatic fun getNotificationsManager(): NotificationsManager = instance
  }
}

/**
 * Unlike the platform NotificationGroup, this one has no createNotification.
 */
class NotificationGroup(val displayId: String, val displayType: String)

/** The groups that plugin.xml declares with `<notificationGroup id="..." displayType="..."/>`. */
class NotificationGroupManager {
  fun getNotificationGroup(groupId: String): NotificationGroup {
    val attributes = PluginHost.extensionAttributes("com.intellij.notificationGroup").firstOrNull { it["id"] == groupId }
      ?: error("Notification group '$groupId' is not registered")
    return NotificationGroup(groupId, attributes["displayType"] ?: "BALLOON")
  }

  companion object {
    private val instance = NotificationGroupManager()
    @JvmStatic fun getInstance(): NotificationGroupManager = instance
  }
}
