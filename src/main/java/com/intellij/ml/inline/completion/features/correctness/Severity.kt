package com.intellij.ml.inline.completion.features.correctness

/**
 * Declaration order gives ACCEPTABLE a lower ordinal than CRITICAL.
 */
enum class Severity {
  /** The suggestion may still be shown, e.g. an unresolved name that an import fixes. */
  ACCEPTABLE,
  CRITICAL
}
