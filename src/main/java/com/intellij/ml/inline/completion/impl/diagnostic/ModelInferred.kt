/*
 * Session payload reporting a generation id and its inference duration.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import kotlin.time.Duration

internal data class ModelInferred(val generationId: Long, val duration: Duration) : SessionMessagePayload()
