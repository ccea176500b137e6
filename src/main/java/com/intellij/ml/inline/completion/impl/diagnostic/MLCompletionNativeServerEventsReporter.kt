/*
 * Tags native server payloads with this reporter's server id and multicasts them, doing nothing
 * when no listener is registered.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.id.NativeServerId

class MLCompletionNativeServerEventsReporter(private val serverId: NativeServerId) {
  fun fire(nativeServerMessage: NativeServerPayload) {
    if (!dispatcher.hasListeners()) return

    dispatcher.multicaster.onEvent(NativeServerMessage(serverId, nativeServerMessage))
  }
}
