package com.intellij.ml.inline.completion.impl.id

/** Names a native completion server. */
data class NativeServerId(val name: String) {
  /**
   * Gives the bare name, as in the log line "[name] payload" that native server messages become.
   */
  override fun toString(): String = name
}
