/*
 * Base class for language-specific handling of string literals and comments during completion.
 * Every hook answers false, null or empty except isComment, which matches PsiComment, and EMPTY is
 * an instance with no overrides.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.impl.TemplateImpl
import com.intellij.codeInsight.template.impl.TextExpression
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement

abstract class MLCompletionStringLiteralSupporter {
  companion object {
    val EMPTY: MLCompletionStringLiteralSupporter = object : MLCompletionStringLiteralSupporter() {}
  }

  open fun isStringElement(element: PsiElement): Boolean = false

  open fun isStringWalkingEnabled(element: PsiElement): Boolean = false

  open fun createStringTemplate(element: PsiElement, range: TextRange) : Template? = null

  open fun getQuote(element: PsiElement, offset: Int): Quote? = null

  open fun isComment(element: PsiElement): Boolean = element is PsiComment

  open fun getMulticharQuotes(): Set<String> = emptySet()

  /**
   * Gives null when there are no variables; otherwise wraps the content in a template and adds one
   * TextExpression variable per name.
   */
  protected fun createTemplate(content: String, variables: List<String>): Template? {
    if (variables.isEmpty()) return null
    return TemplateImpl("fakeKey", content, "ml server completion").apply {
      variables.forEach {
        addVariable(TextExpression(it), true)
      }
    }
  }
}
