/*
 * Decides from the PSI element at the caret and the raw document text whether a multi-line inline
 * completion may be offered at an offset in Java code. isMultilineSuitable first rejects error
 * contexts. It then tries a fixed series of positive cases in order: file-level whitespace, the
 * class body, a method header, and the end of a statement inside a method or code block. It
 * returns false when none of them matches. The private helpers bound each case by checking that a
 * short text range holds only whitespace and allowed braces, that no error leaf occurs before an
 * end offset, and by climbing parents while counting statements.
 */
package com.intellij.ml.inline.completion.java.features

import com.intellij.core.JavaPsiBundle
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.JavaTokenType
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiCodeBlock
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiKeyword
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiStatement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import org.jetbrains.uast.util.ClassSet
import org.jetbrains.uast.util.classSetOf

class JavaMultilineSupporter : MLCompletionMultilineSupporter {
  override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean {
    val prevSibling = element.prevSibling

    if (element is PsiErrorElement) {
      // multiline is forbidden inside error elements
      return false
    }

    // exclude next cases:
    // ```
    // clas|<ERROR>{
    //    class C{}
    // }</ERROR>
    // ```
    // and
    // ```
    // void test() {
    //   String
    //   somenameht|
    // }
    // ```
    val whitespacesBackward = PsiTreeUtil.skipWhitespacesBackward(element)
    // Rejects when whitespace separates the caret from a preceding error element, or when the
    // previous sibling is itself an error outside a class whose message is anything but the
    // "expected expression" one.
    if (
      prevSibling is PsiWhiteSpace && whitespacesBackward is PsiErrorElement
      || !(prevSibling?.parent is PsiClass) && prevSibling is PsiErrorElement && prevSibling.errorDescription != JavaPsiBundle.message("expected.expression")
    ) {
      // An error that directly follows the class keyword is still allowed, so the positive checks
      // below run for it.
      if ((whitespacesBackward?.prevSibling as? PsiKeyword)?.tokenType != JavaTokenType.CLASS_KEYWORD) {
        return false
      }
    }

    val parent = element.parent

    if (parent is PsiJavaFile && element is PsiWhiteSpace) {
      // Cannot make android application
      // pr<caret>
      // here space should be multiline
      return true
    }

    if (parent is PsiClass) {
      // A missing left brace turns the lower bound into MAX_VALUE and a missing right brace turns
      // the upper bound into MIN_VALUE, so either missing brace fails this test. For example, with
      // the left brace ending at 9 and the right brace starting at 11, offset 10 passes.
      if (element is PsiWhiteSpace && (parent.lBrace?.endOffset ?: Int.MAX_VALUE) <= offset && offset <= (parent.rBrace?.startOffset ?: Int.MIN_VALUE)) {
        // class ClassName <caret>{}
        // here space should be multiline
        return true
      }

      // The caret sits on the class's own closing brace.
      if (element == parent.rBrace) {
        return true
      }
    }

    // class Alphabet {
    // <caret>    for (int i = 0; i < 0; i++) {
    // let whitespace from last line be multiline
    if (parent is PsiClass && offset <= (parent.lBrace?.startOffset ?: offset) && onlyEmptySymbols(document, offset, parent.lBrace?.startOffset ?: offset, emptySet()) &&
        onlyEmptySymbols(document, parent.lBrace?.endOffset ?: offset, parent.rBrace?.startOffset ?: parent.endOffset, emptySet())) {
      // Reached when the caret is at or before the class's opening brace, with only whitespace up
      // to that brace and only whitespace between the braces. The second range falls back to the
      // class end when there is no right brace.
      return true
    }

    // class X {
    //   public int a;
    //    public void f1()<caret>
    // }
    if (parent is PsiMethod
        && offset > parent.parameterList.startOffset
        && offset <= (parent.body?.startOffset ?: offset)
        && onlyEmptySymbols(document, offset, parent.endOffset, ALLOWED_BRACES)
        && noErrorElements(parent.body?.lBrace ?: element, parent.endOffset)) {
      // The caret lies after the parameter list starts and no later than the body start. The
      // method text from the caret onward holds only whitespace or ALLOWED_BRACES, and no error
      // leaf appears from the body's left brace (or from the element itself) to the method end.
      return true
    }

    // class ClassName {
    //     private Object o<caret>
    // here whitespace should be multiline

    // class X {
    //   public static void main(String[] args) {
    //    for (int i = 0; i < args.length; i++) {}}<caret>
    // }
    val parentForEnd = parent?.let { parentWithLimitStatements(it, 2, classSetOf(PsiMethod::class.java, PsiCodeBlock::class.java)) }

    // parentForEnd is the nearest method or code block reachable from the parent before two
    // statements have been passed. The text up to its end must be whitespace or allowed braces,
    // while the error scan stops at the direct parent's end.
    if (parentForEnd != null
        && PsiTreeUtil.isAncestor(parentForEnd, element, false)
        && onlyEmptySymbols(document, offset, parentForEnd.endOffset, ALLOWED_BRACES)
        && noErrorElements(element, parent.endOffset)
    ) {
      return true
    }

    return false
  }

  /**
   * Walks leaf by leaf from element through nextLeaf while each start lies before endOffset. A
   * null element yields true.
   */
  private fun noErrorElements(element: PsiElement?, endOffset: Int): Boolean {
    var currentElement = element
    while (currentElement != null && currentElement.startOffset < endOffset) {
      if (currentElement is PsiErrorElement) {
        return false
      }

      currentElement = PsiTreeUtil.nextLeaf(currentElement)
    }
    return true
  }

  private fun onlyEmptySymbols(document: Document,
                               startOffset: Int,
                               endOffset: Int,
                               allowedSymbols: Set<Char>): Boolean {
    // A reversed range counts as not empty.
    if (endOffset < startOffset) {
      return false
    }

    if (endOffset == startOffset) {
      return true
    }

    // Ranges longer than 200 characters are rejected without reading the text.
    if (endOffset - startOffset > 200) {
      // checking is performed only for short distances
      return false
    }

    // For example, the text " }\n" passes if '}' is in allowedSymbols, while " x" fails.
    return document.getText(TextRange(startOffset, endOffset)).all { it.isWhitespace() || it in allowedSymbols }
  }

  // depth ignores some simple containers
  private fun parentWithLimitStatements(start: PsiElement,
                                        limit: Int,
                                        classes: ClassSet<out PsiElement>): PsiElement? {
    var i = 0
    var current = start

    // Each PsiStatement passed on the way up uses one unit of limit. With limit 2, an expression
    // statement inside a block counts as 1, and the enclosing code block is then returned.
    while (i < limit) {
      // The start element itself is returned if its runtime class is in the set.
      if (classes.contains(current.javaClass)) {
        return current
      }
      if (current is PsiStatement) {
        i += 1
      }

      // Running out of parents returns null.
      current = current.parent ?: return null
    }

    return null
  }
}
