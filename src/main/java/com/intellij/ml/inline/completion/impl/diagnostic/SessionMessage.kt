package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.openapi.diagnostic.Logger

/**
 * One logger category for the whole plugin, so its debug output can be turned on at once.
 */
internal val LOG: Logger = Logger.getInstance("#com.intellij.ml.inline.completion")

/** A payload of the completion session [requestId]. */
data class SessionMessage(
  val requestId: Long,
  val logsContainer: InlineCompletionLogsContainer?,
  val payload: SessionMessagePayload,
) : MLCompletionEvent

/** A log line; [time] in epoch milliseconds. */
data class TextMessage(val text: String, val time: Long) : MLCompletionEvent

/**
 * The text form of an event: native server messages become a line naming the server, session messages have none.
 */
fun MLCompletionEvent.toTextMessage(): TextMessage? = when (this) {
  is TextMessage -> this
  is NativeServerMessage -> TextMessage("[$serverId] $payload", System.currentTimeMillis())
  is SessionMessage -> null
}
