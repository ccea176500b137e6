/*
 * Gives Java answers to the string-literal support hooks. It reports which tokens count as
 * strings, which quote character belongs to the literal at the caret, and whether the caret is
 * inside a comment. String walking is switched off and no string template is ever created.
 */
package com.intellij.ml.inline.completion.java.features

import com.intellij.codeInsight.template.Template
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.Quote
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.TextRange
import com.intellij.psi.JavaTokenType
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.startOffset

class JavaStringLiteralSupporter : MLCompletionStringLiteralSupporter() {
  override fun isStringElement(element: PsiElement): Boolean {
    val elementType = element.node.elementType
    // Text blocks are excluded even when their token type is in STRING_TOKENS.
    return elementType in STRING_TOKENS && !(element is PsiLiteralExpression && element.isTextBlock)
  }

  override fun isStringWalkingEnabled(element: PsiElement): Boolean = false

  override fun getQuote(element: PsiElement, offset: Int): Quote? {
    @NlsSafe val quote = when (element.node.elementType) {
      JavaTokenType.STRING_LITERAL -> "\""
      JavaTokenType.CHARACTER_LITERAL -> "'"
      // The pieces that open and close a string template also use a double quote.
      JavaTokenType.STRING_TEMPLATE_BEGIN, JavaTokenType.STRING_TEMPLATE_END -> "\""
      else -> null
    }?.let { Quote(it) }

    // When the caret is exactly at the token start, before its opening quote, no quote is
    // returned.
    return if (element.startOffset != offset) quote else null
  }

  override fun getMulticharQuotes(): Set<String> = setOf("\"\"\"")

  override fun isComment(element: PsiElement): Boolean {
    // The strict flag is false, so the element counts when it is itself a comment.
    return PsiTreeUtil.getParentOfType(element, PsiComment::class.java, false) != null
  }

  override fun createStringTemplate(element: PsiElement, range: TextRange): Template? = null
}
