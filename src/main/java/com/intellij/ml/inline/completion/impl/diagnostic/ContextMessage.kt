/*
 * Payload capturing an assembled completion context: prefix, suffix, file path, context items and
 * how long assembly took.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import kotlin.time.Duration

data class ContextMessage(
  val timeToAssemble: Duration,
  val prefix: String,
  val suffix: String,
  val filepath: String,
  val items: List<Item>
) : SessionMessagePayload() {
  data class Item(
    val filepath: String,
    val type: String,
    val content: String
  )
}
