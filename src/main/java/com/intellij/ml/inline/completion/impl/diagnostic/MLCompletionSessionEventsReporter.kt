/*
 * Wraps session payloads with the request id and the editor's completion logs container, then
 * multicasts them to listeners. With no listeners, fire returns without creating an event.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer

class MLCompletionSessionEventsReporter(private val requestId: Long,
                                        private val logsContainer: InlineCompletionLogsContainer?) {
  companion object {
    fun create(inlineRequest: InlineCompletionRequest): MLCompletionSessionEventsReporter {
      // Both values are captured once per request. The container is nullable, so a session message
      // may carry none.
      return MLCompletionSessionEventsReporter(inlineRequest.requestId, InlineCompletionLogsContainer.get(inlineRequest.editor))
    }
  }

  fun fire(sessionMessage: SessionMessagePayload) {
    if (!dispatcher.hasListeners()) return

    dispatcher.multicaster.onEvent(SessionMessage(requestId, logsContainer, sessionMessage))
  }
}
