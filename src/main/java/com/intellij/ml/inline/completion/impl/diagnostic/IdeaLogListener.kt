/*
 * Writes each event's text form to the debug log, skipping events that have none.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

class IdeaLogListener : MLCompletionEventListener {
  override fun onEvent(event: MLCompletionEvent) {
    event.toTextMessage()?.let { LOG.debug(it.text) }
  }
}
