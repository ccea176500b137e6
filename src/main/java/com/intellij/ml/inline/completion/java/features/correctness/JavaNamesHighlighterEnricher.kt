/*
 * Runs Java name highlighting over the part of a file that holds an inserted suggestion and
 * converts the highlight infos into colored ranges. HighlightNamesUtil.highlight hands a visitor
 * to a callback. The callback feeds it every PSI element under findTargetElements that lies within
 * suggestionRange. The holder collects the resulting infos, and each info becomes a
 * HighlightedRange carrying either its forced attributes or those mapped from its type key in the
 * global scheme.
 */
package com.intellij.ml.inline.completion.java.features.correctness

import com.intellij.codeInsight.daemon.impl.HighlightInfoFilter
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.codeInsight.daemon.impl.analysis.HighlightNamesUtil
import com.intellij.ml.inline.completion.features.correctness.HighlightedRange
import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesScheme
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser

class JavaNamesHighlighterEnricher: RawEnrichmentTool() {
  override fun run(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    fileWithSuggestion: PsiFile,
    suggestionRange: TextRange
  ): List<SpecialRange> {
    val result = ArrayList<SpecialRange>()
    val filters = emptyArray<HighlightInfoFilter>()
    // The holder gets no filters and resolves colors through the editor's scheme instead of the
    // default one.
    val holder = object : HighlightInfoHolder(fileWithSuggestion, *filters) {
      override fun getColorsScheme(): TextAttributesScheme = editor.colorsScheme
    }

    try {
      HighlightNamesUtil.highlight(fileWithSuggestion, holder) { visitor ->
        findTargetElements(fileWithSuggestion, suggestionRange).flatMap {
          SyntaxTraverser.psiTraverser(it).onRange(suggestionRange).toList()
        }.forEach { it.accept(visitor) }
      }
    } catch (e: ProcessCanceledException) {
      // Cancellation is rethrown so progress cancellation still propagates, while any other
      // failure is logged and yields no ranges.
      throw e
    } catch (e: Exception) {
      logger.error(e)
      return emptyList()
    }

    val scheme = EditorColorsManager.getInstance().globalScheme

    if (holder.size() == 0) {
      return emptyList()
    }

    for (i in 0 until holder.size()) {
      val info = holder.get(i)

      val attributes = info.forcedTextAttributes

      // Forced attributes on an info take precedence over the attributes of its type.
      if (attributes != null) {
        result.add(HighlightedRange(TextRange(info.startOffset, info.endOffset), attributes))
      } else {
        val attributesKey = info.type.attributesKey
        // The fallback attributes are read from the global scheme, not from the editor scheme the
        // holder uses.
        result.add(HighlightedRange(TextRange(info.startOffset, info.endOffset), scheme.getAttributes(attributesKey)))
      }
    }

    return result
  }

  companion object {
    @JvmStatic
    val logger: Logger = thisLogger()
  }
}
