/*
 * Shows a console in a tool-window panel and prints each ML completion diagnostic event to it as a
 * timestamped line. The event listener is tied to this panel's lifetime, and the console is
 * registered as the panel's child, so disposing the panel releases both. An event is dropped if
 * the console is not displayable or if it yields no text message.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.logs

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.ml.inline.completion.impl.diagnostic.toTextMessage
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.util.text.DateFormatUtil

internal class MLCompletionFullLogsWindow(project: Project)
  : SimpleToolWindowPanel(false, true), Disposable {
  private val consoleLog = ConsoleViewImpl(project, true)

  override fun dispose() {}

  init {
    // This registration is what releases the console, since dispose() itself does nothing.
    Disposer.register(this, consoleLog)
    setContent(consoleLog.component)
    addMLCompletionEventsListener(object : MLCompletionEventListener {
      override fun onEvent(event: MLCompletionEvent) {
        // While the console is not shown, events are skipped rather than buffered.
        if (!consoleLog.isDisplayable) return
        val textMessage = event.toTextMessage() ?: return
        // Each event is printed as two parts: a time prefix in debug style, then the text in
        // normal style with a newline.
        consoleLog.print(
          "[ ${DateFormatUtil.formatTimeWithSeconds(textMessage.time)} ] ",
          ConsoleViewContentType.LOG_DEBUG_OUTPUT
        )
        consoleLog.print(
          textMessage.text + "\n",
          ConsoleViewContentType.NORMAL_OUTPUT
        )
      }
    }, this)
  }
}
