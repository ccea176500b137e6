package com.intellij.ml.inline.completion.impl.kit

import com.intellij.codeInsight.highlighting.BraceMatcher
import com.intellij.psi.tree.IElementType

/**
 * Lets a language kit supply its brace pairs; PlatformBased just delegates to the platform
 * BraceMatcher.
 */
interface MLCompletionBraceMatcher {
  /** The token type of the brace that pairs with [type], null when [type] is no brace. */
  fun getOppositeBraceTokenType(type: IElementType): IElementType?

  class PlatformBased(private val braceMatcher: BraceMatcher) : MLCompletionBraceMatcher {
    override fun getOppositeBraceTokenType(type: IElementType): IElementType? = braceMatcher.getOppositeBraceTokenType(type)
  }
}
