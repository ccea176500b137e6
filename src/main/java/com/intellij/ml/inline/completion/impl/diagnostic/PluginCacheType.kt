package com.intellij.ml.inline.completion.impl.diagnostic

/** Which of the two caches served the proposals. */
enum class PluginCacheType {
  /**
   * Raw proposals from this cache go through the pipeline again.
   */
  Raw,
  /**
   * Analyzed proposals are reused without running the pipeline.
   */
  Analyzed
}
