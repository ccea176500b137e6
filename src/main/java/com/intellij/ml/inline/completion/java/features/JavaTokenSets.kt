package com.intellij.ml.inline.completion.java.features

import com.intellij.psi.JavaTokenType
import com.intellij.psi.tree.IElementType

/**
 * Every token kind that holds string or character text, including each part of a string template.
 */
internal val STRING_TOKENS: Set<IElementType> = setOf(
  JavaTokenType.STRING_LITERAL, JavaTokenType.CHARACTER_LITERAL, JavaTokenType.TEXT_BLOCK_LITERAL,
  JavaTokenType.STRING_TEMPLATE_BEGIN, JavaTokenType.STRING_TEMPLATE_MID, JavaTokenType.STRING_TEMPLATE_END
)

/** Besides whitespace, what may follow the caret up to the end of a method or block for a multiline suggestion. */
internal val ALLOWED_BRACES = setOf('{', '}')
