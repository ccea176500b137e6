/*
 * Native server payload holding a hostname and port pair.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

internal data class ConnectionAddress(val hostname: String, val port: Int) : NativeServerPayload()
