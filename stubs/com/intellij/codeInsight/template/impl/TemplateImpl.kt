// Stand-in for the IntelliJ Platform host: a template made from text, and a fixed-text expression.
package com.intellij.codeInsight.template.impl

import com.intellij.codeInsight.template.Expression
import com.intellij.codeInsight.template.Template

class TemplateImpl(key: String, string: String, group: String) : Template(key, string, group)

class TextExpression(private val text: String) : Expression() {
  override fun calculateResult(): String = text
}
