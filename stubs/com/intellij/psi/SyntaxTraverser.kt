// Stand-in for the IntelliJ Platform host: a pre-order walk over a PSI subtree.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

class SyntaxTraverser private constructor(private val root: PsiElement, private val range: TextRange?) : Iterable<PsiElement> {
  fun onRange(range: TextRange): SyntaxTraverser = SyntaxTraverser(root, range)

  override fun iterator(): Iterator<PsiElement> = walk(root).iterator()

  /**
   * Only this pre-order walk; the platform traverser also offers other traversal orders.
   */
  private fun walk(e: PsiElement): Sequence<PsiElement> =
    if (range != null && (e.textRange.endOffset <= range.startOffset || range.endOffset <= e.textRange.startOffset)) emptySequence()
    else sequenceOf(e) + e.children.asSequence().flatMap { walk(it) }

  companion object {
    @JvmStatic
    fun psiTraverser(root: PsiElement): SyntaxTraverser = SyntaxTraverser(root, null)
  }
}
