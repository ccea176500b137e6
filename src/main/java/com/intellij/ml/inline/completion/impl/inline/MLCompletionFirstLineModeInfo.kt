package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.openapi.util.Key

/**
 * The shown proposal; [extractedFirstLine] is set when only its first line is shown.
 */
data class MLCompletionFirstLineModeInfo(
  val initialProposal: AnalyzedMLCompletionProposal,
  val extractedFirstLine: MLCompletionExtractedFirstLine?,
) {
  companion object {
    /**
     * Keys from Key.create compare by identity, so readers must use this instance.
     */
    val KEY: Key<MLCompletionFirstLineModeInfo> = Key.create("ml.completion.first.line.mode.info")
  }
}

/**
 * [line] is shown, [otherLines] are shown after it is accepted; [offsetsToInsertAutomatically] are offsets in
 * [otherLines] of the closers that [line] shows as virtual elements.
 */
data class MLCompletionExtractedFirstLine(
  val line: List<InlineCompletionElement>,
  val otherLines: List<InlineCompletionElement>,
  val offsetsToInsertAutomatically: List<Int>,
)
