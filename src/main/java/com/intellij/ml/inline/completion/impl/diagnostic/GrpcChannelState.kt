/*
 * Native server payload carrying the state of a gRPC channel as text.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

internal data class GrpcChannelState(val state: String) : NativeServerPayload()
