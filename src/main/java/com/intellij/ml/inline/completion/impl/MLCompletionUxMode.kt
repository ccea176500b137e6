package com.intellij.ml.inline.completion.impl

import kotlin.random.Random

/**
 * Decides how inline suggestions coexist with an open lookup.
 */
enum class MLCompletionUxMode {
  /** Inline suggestions are shown whether a lookup is open or not. */
  Independent,
  /** While a lookup is open, the proposal is one of its items and is shown inline only for it. */
  LookupItemWhenCollision
}

/** True with the given [probability]. */
fun randomPass(probability: Double): Boolean = Random.nextDouble() < probability
