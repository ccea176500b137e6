/*
 * Copies selected diagnostic payloads into the logs container of their session under fixed keys.
 * Events that are not session messages, and sessions without a container, are dropped. Payload
 * kinds outside the five handled ones are ignored. ResultProposals records only how many proposals
 * there were, and IncompatibleUxMode only a true flag.
 */
package com.intellij.ml.inline.completion.impl.logs

import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.IncompatibleUxMode
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.MultilineApplicability
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.SkipReason

/**
 * Writes what the session payloads tell into the logs container of their session.
 */
internal class EventsToLogsContainerListener : MLCompletionEventListener {
  override fun onEvent(event: MLCompletionEvent) {
    if (event !is SessionMessage) return
    // A session without a logs container is skipped silently, not treated as an error.
    val container = event.logsContainer ?: return
    // The else branch keeps the when exhaustive, so new payload kinds are ignored until a branch
    // is added.
    when (val payload = event.payload) {
      is SkipReason -> container.add("skip_reason", payload.reason)
      is MultilineApplicability -> container.add("multiline_decision", payload.result)
      is AddCachedProposals -> container.add("cache_type", payload.pluginCacheType)
      is ResultProposals -> container.add("result_proposals", payload.proposals.size)
      is IncompatibleUxMode -> container.add("incompatible_ux_mode", true)
      else -> {}
    }
  }
}
