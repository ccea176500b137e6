// Stand-in for the IntelliJ Platform host: a pre-order walk over a PSI subtree.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

class SyntaxTraverser private constructor(private val root: PsiElement, private val range: TextRange?) : Iterable<PsiElement> {
  /** Only the elements that share some text with [range] (and their ancestors within the root) are walked. */
  fun onRange(range: TextRange): SyntaxTraverser = SyntaxTraverser(root, range)

  override fun iterator(): Iterator<PsiElement> = sequence {
    val stack = ArrayDeque(listOf(root))
    while (stack.isNotEmpty()) {
      val e = stack.removeLast()
      val r = e.textRange
      if (range != null && !(r.startOffset < range.endOffset && range.startOffset < r.endOffset)) continue
      yield(e)
      e.children.reversed().forEach { stack.addLast(it) }
    }
  }.iterator()

  companion object {
    @JvmStatic
    fun psiTraverser(root: PsiElement): SyntaxTraverser = SyntaxTraverser(root, null)
  }
}
