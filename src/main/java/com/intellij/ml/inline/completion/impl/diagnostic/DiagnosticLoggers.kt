/*
 * Shares one event dispatcher, preloaded with two listeners, and provides helpers that build
 * loggers named after a class.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.logs.EventsToLogsContainerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.EventDispatcher

internal val dispatcher = EventDispatcher.create(MLCompletionEventListener::class.java).also {
  it.addListener(IdeaLogListener())
  it.addListener(EventsToLogsContainerListener())
}

/**
 * The reified T is the receiver's static type at the call site, not its runtime class.
 */
inline fun <reified T : Any> T.thisMLCompletionLogger(): MLCompletionLogger {
  return mlCompletionLogger<T>()
}

inline fun <reified T: Any> mlCompletionLogger(): MLCompletionLogger {
  return MLCompletionLogger(logger<T>())
}

/**
 * The listener is removed again when parentDisposable is disposed.
 */
fun addMLCompletionEventsListener(listener: MLCompletionEventListener, parentDisposable: Disposable) {
  dispatcher.addListener(listener, parentDisposable)
}
