// Stand-in for the IntelliJ Platform host: a lexer walking the tokens of a text range.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

abstract class Lexer {
  /**
   * The platform's start also takes a lexer state; this one keeps none.
   */
  abstract fun start(buffer: CharSequence, startOffset: Int = 0, endOffset: Int = buffer.length)

  abstract val bufferSequence: CharSequence

  abstract val tokenType: IElementType?
  abstract val tokenStart: Int
  abstract val tokenEnd: Int
  abstract fun advance()

  val tokenText: String get() = bufferSequence.subSequence(tokenStart, tokenEnd).toString()
}
