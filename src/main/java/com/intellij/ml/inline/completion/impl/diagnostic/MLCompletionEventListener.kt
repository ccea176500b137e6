/*
 * Callback for diagnostic events multicast by the reporters and the logger.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import java.util.EventListener

interface MLCompletionEventListener : EventListener {
  fun onEvent(event: MLCompletionEvent)
}
