/*
 * Session payload with no data; its type alone is the message.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

internal data object IncompatibleUxMode : SessionMessagePayload()
