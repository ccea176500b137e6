// Stand-in for the IntelliJ Platform host: walking the PSI tree.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.tree.IElementType

object PsiTreeUtil {
  /**
   * A PsiFile is never returned here, even when it matches aClass, because the walk stops before
   * the file; the platform's getParentOfType can return the containing file.
   */
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? =
    element?.parents(!strict)?.takeWhile { it !is PsiFile }?.filterIsInstance(aClass)?.firstOrNull()

  @JvmStatic
  fun skipWhitespacesBackward(element: PsiElement?): PsiElement? = generateSequence(element?.prevSibling) { it.prevSibling }.firstOrNull { it !is PsiWhiteSpace }

  @JvmStatic
  fun skipWhitespacesForward(element: PsiElement?): PsiElement? = generateSequence(element?.nextSibling) { it.nextSibling }.firstOrNull { it !is PsiWhiteSpace }

  @JvmStatic
  @JvmOverloads
  fun nextLeaf(element: PsiElement, skipEmptyElements: Boolean = false): PsiElement? {
    var current = element
    while (true) {
      val next = current.nextSibling
      current = if (next == null) current.parent?.takeIf { it !is PsiFile } ?: return null
      else generateSequence(next) { it.firstChild }.last().also { if (!skipEmptyElements || it.textLength > 0) return it }
    }
  }

  @JvmStatic
  fun getDeepestLast(element: PsiElement): PsiElement = generateSequence(element) { it.lastChild }.last()

  @JvmStatic
  fun isAncestor(ancestor: PsiElement?, element: PsiElement, strict: Boolean): Boolean =
    ancestor != null && element.parents(!strict).any { it == ancestor }

  /** From [sibling] on forward, the first sibling of [type]; [consumer] sees each sibling passed before it. */
  @JvmStatic
  fun findSiblingForward(sibling: PsiElement?, type: IElementType, strict: Boolean, consumer: ((PsiElement) -> Unit)?): PsiElement? =
    find(generateSequence(if (strict) sibling?.nextSibling else sibling) { it.nextSibling }, type, consumer)

  @JvmStatic
  fun findSiblingBackward(sibling: PsiElement?, type: IElementType, strict: Boolean, consumer: ((PsiElement) -> Unit)?): PsiElement? =
    find(generateSequence(if (strict) sibling?.prevSibling else sibling) { it.prevSibling }, type, consumer)

  private fun find(siblings: Sequence<PsiElement>, type: IElementType, consumer: ((PsiElement) -> Unit)?): PsiElement? =
    siblings.firstOrNull { (it.elementType == type).also { found -> if (!found) consumer?.invoke(it) } }
}

object PsiUtilCore {
  @JvmStatic
  fun getElementAtOffset(file: PsiFile, offset: Int): PsiElement =
    file.findElementAt(offset) ?: (if (offset > 0) file.findElementAt(offset - 1) else null) ?: file
}

val PsiElement?.elementType: IElementType? get() = this?.node?.elementType
val PsiElement.startOffset: Int get() = textRange.startOffset
val PsiElement.endOffset: Int get() = textRange.endOffset

/**
 * This walk goes on past a PsiFile to the file's parent; the platform's parents() ends at the
 * file.
 */
fun PsiElement.parents(withSelf: Boolean): Sequence<PsiElement> = generateSequence(if (withSelf) this else parent) { it.parent }
