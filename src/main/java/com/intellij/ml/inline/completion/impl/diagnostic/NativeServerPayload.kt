/*
 * Sealed base for the payloads sent by the native server events reporter.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

sealed class NativeServerPayload
