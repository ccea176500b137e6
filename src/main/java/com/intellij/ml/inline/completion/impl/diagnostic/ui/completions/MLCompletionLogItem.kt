package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.ml.inline.completion.impl.diagnostic.PluginCacheType
import java.time.Instant

/**
 * One request in the completions log: who served it, from which cache, how many proposals it started
 * with and showed, and when it started and finished.
 */
data class MLCompletionLogItem(
  val id: Long,
  val state: State,
  val client: String? = null,
  val pluginCacheType: PluginCacheType? = null,
  val start: Instant? = null,
  val finished: Instant? = null,
  val results: Results = Results(),
) {
  /**
   * There is no failure state, so a request that never finishes stays IN_PROGRESS.
   */
  enum class State { IN_PROGRESS, SUCCEEDED }

  /**
   * A count stays null until it is reported.
   */
  data class Results(val proposed: Int? = null, val shown: Int? = null)
}
