package com.intellij.ml.inline.completion.features.correctness

import com.intellij.ml.inline.completion.impl.postprocessing.analyzer.CorrectnessAnalysisState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory

/**
 * Puts the suggestion into a copy of the file at the caret, runs [tools] on it and brings their ranges back to
 * suggestion offsets. Without tools nothing is analysed.
 */
open class SuggestionEnricherBase(private val tools: List<RawEnrichmentTool> = emptyList()) : SuggestionEnricher {
  override fun enrich(editor: Editor, file: PsiFile, offset: Int, suggestion: String): CorrectnessAnalysisState {
    // Unknown, not an empty Analyzed list, because nothing was checked.
    if (tools.isEmpty() || suggestion.isEmpty()) return CorrectnessAnalysisState.Unknown
    // offset must lie within the document length, or insert throws.
    val text = StringBuilder(editor.document.charsSequence).insert(offset, suggestion).toString()
    val copy = PsiFileFactory.getInstance(file.project).createFileFromText(file.name, file.language, text)
    val range = TextRange.from(offset, suggestion.length)
    val ranges = tools.flatMap { it.run(editor, file, offset, suggestion, copy, range) }.mapNotNull {
      // Ranges are clipped to the suggestion, then shifted to start at 0. With offset 100 and a
      // suggestion of length 10, [95,104) becomes [100,104) and then [0,4). A range wholly outside
      // the suggestion is dropped.
      val start = maxOf(it.range.startOffset, range.startOffset)
      val end = minOf(it.range.endOffset, range.endOffset)
      if (start < end) it.withRange(TextRange(start - offset, end - offset)) else null
    }
    return CorrectnessAnalysisState.Analyzed(ranges)
  }
}
