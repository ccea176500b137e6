package com.intellij.ml.inline.completion.features.correctness

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange

/**
 * A range of a suggestion that an enrichment tool marked.
 */
sealed interface SpecialRange {
  val range: TextRange

  /**
   * Returns the same kind of range with only its range replaced. Enrichers use it to shift ranges
   * from file offsets to suggestion offsets.
   */
  fun withRange(range: TextRange): SpecialRange
}

/** A range coloured with [attributes]; null attributes leave it gray. */
data class HighlightedRange(override val range: TextRange, val attributes: TextAttributes?) : SpecialRange {
  override fun withRange(range: TextRange): HighlightedRange = copy(range = range)
}

/** An error found in the suggestion at [location]. */
data class CorrectnessError(val location: TextRange, val severity: Severity, val debugName: String) : SpecialRange {
  /**
   * The range is an alias of location, so withRange has to replace location.
   */
  override val range: TextRange get() = location

  override fun withRange(range: TextRange): CorrectnessError = copy(location = range)
}
