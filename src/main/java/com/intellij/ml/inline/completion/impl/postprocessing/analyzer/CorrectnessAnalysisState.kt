package com.intellij.ml.inline.completion.impl.postprocessing.analyzer

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.openapi.util.TextRange

/**
 * What the correctness analysis found in a suggestion; ranges are suggestion offsets.
 */
sealed interface CorrectnessAnalysisState {
  /**
   * The subset of the analysed ranges that are errors.
   */
  fun errors(): List<CorrectnessError>

  fun highlights(): List<HighlightedRange>

  /** Moves every range through [transform]; a null result drops the range. */
  fun mapRanges(transform: (TextRange) -> TextRange?): CorrectnessAnalysisState

  /** The suggestion was not analysed. */
  data object Unknown : CorrectnessAnalysisState {
    override fun errors(): List<CorrectnessError> = emptyList()
    override fun highlights(): List<HighlightedRange> = emptyList()
    /**
     * There are no ranges to move, so the same instance returns and the transform is never called.
     */
    override fun mapRanges(transform: (TextRange) -> TextRange?): CorrectnessAnalysisState = this
  }

  data class Analyzed(val ranges: List<SpecialRange>) : CorrectnessAnalysisState {
    /**
     * Ranges that are neither errors nor highlights are kept but appear in neither list.
     */
    override fun errors(): List<CorrectnessError> = ranges.filterIsInstance<CorrectnessError>()
    override fun highlights(): List<HighlightedRange> = ranges.filterIsInstance<HighlightedRange>()
    /**
     * Each kept range keeps its kind through withRange and its order. For example, shifting by -3
     * with negative starts dropped turns ranges at 2 and 5 into a single range at 2.
     */
    override fun mapRanges(transform: (TextRange) -> TextRange?): CorrectnessAnalysisState =
      Analyzed(ranges.mapNotNull { range -> transform(range.range)?.let { range.withRange(it) } })
  }
}
