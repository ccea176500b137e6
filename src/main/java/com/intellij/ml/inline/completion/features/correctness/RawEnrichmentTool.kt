package com.intellij.ml.inline.completion.features.correctness

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Marks ranges of a suggestion placed into a copy of the file.
 */
abstract class RawEnrichmentTool {
  /**
   * [fileWithSuggestion] holds [suggestion] at [suggestionRange]; the returned ranges are offsets in that file.
   */
  abstract fun run(
    editor: Editor,
    originalFile: PsiFile,
    suggestionOffset: Int,
    suggestion: String,
    fileWithSuggestion: PsiFile,
    suggestionRange: TextRange
  ): List<SpecialRange>

  /**
   * The PSI elements that together cover [range]: the children of the innermost element containing it that
   * intersect it, or that element itself when it is a leaf.
   */
  fun findTargetElements(file: PsiFile, range: TextRange): List<PsiElement> {
    // Walks up from the leaf at the range start to the first element that spans the whole range.
    // If there is no leaf or no such element, the file is the container.
    val container = generateSequence(file.findElementAt(range.startOffset)) { it.parent }
                      .firstOrNull { it.textRange.containsRange(range.startOffset, range.endOffset) } ?: file
    // Only children that overlap the half-open range are kept, so a child that merely touches it
    // is left out. For range [5,10), a child at [10,12) is dropped and one at [8,11) is kept.
    val children = generateSequence(container.firstChild) { it.nextSibling }
      .filter { it.textRange.startOffset < range.endOffset && range.startOffset < it.textRange.endOffset }
      .toList()
    // With no overlapping child, as for a leaf container, the container alone covers the range.
    return children.ifEmpty { listOf(container) }
  }
}
