package com.intellij.ml.inline.completion.features.correctness

import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Analyses a suggestion as if it were inserted into [file] at [offset].
 */
interface SuggestionEnricher {
  /**
   * Callers must hold a read lock, since the suggestion is analysed against the editor and PSI.
   */
  @RequiresReadLock
  fun enrich(editor: Editor, file: PsiFile, offset: Int, suggestion: String): CorrectnessAnalysisState
}
