/*
 * Event pairing a native server payload with the id of its server.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.id.NativeServerId

data class NativeServerMessage(val serverId: NativeServerId, val payload: NativeServerPayload): MLCompletionEvent
