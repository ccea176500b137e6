/*
 * Wraps a platform logger so each message is written to the log and, when listeners are
 * registered, also multicast as a timestamped text event. Throwables are sent as their toString
 * form. Calls that pass explicit text send only that text, not the throwable.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.concurrency.Promises

class MLCompletionLogger(private val log: Logger) {
  fun errorIfNotMessage(throwable: Throwable) {
    // The text event is sent only when this call returns true.
    if (Promises.errorIfNotMessage(log, throwable)) {
      sendTextMessage(throwable.toString())
    }
  }

  fun error(throwable: Throwable) {
    log.error(throwable)
    sendTextMessage(throwable.toString())
  }

  fun error(text: String, throwable: Throwable) {
    log.error(text, throwable)
    sendTextMessage(text)
  }

  fun debug(text: String) {
    log.debug(text)
    sendTextMessage(text)
  }

  fun info(text: String) {
    log.info(text)
    sendTextMessage(text)
  }

  fun warn(text: String) {
    log.warn(text)
    sendTextMessage(text)
  }

  fun warn(text: String, throwable: Throwable) {
    log.warn(text, throwable)
    sendTextMessage(text)
  }

  private fun sendTextMessage(text: String) {
    // Skips building the event entirely when nobody is listening.
    if (!dispatcher.hasListeners()) return

    val message = TextMessage(
      text = text,
      time = System.currentTimeMillis()
    )
    dispatcher.multicaster.onEvent(message)
  }
}
