// Stand-in for the IntelliJ Platform host: the Java lexer (keywords, literals, text blocks, comments, operators).
package com.intellij.lang.java.lexer

import com.intellij.lexer.Lexer
import com.intellij.psi.JavaTokenType as T
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType

/**
 * Keywords come from one fixed table and the constructor takes no language level, unlike the
 * platform's JavaLexer, which is built with a LanguageLevel that decides which words are keywords.
 */
class JavaLexer : Lexer() {
  override var bufferSequence: CharSequence = ""
    private set
  private var bufferEnd: Int = 0
  override var tokenType: IElementType? = null
    private set
  override var tokenStart: Int = 0
    private set
  override var tokenEnd: Int = 0
    private set

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int) {
    bufferSequence = buffer
    bufferEnd = endOffset
    tokenEnd = startOffset
    advance()
  }

  override fun advance() {
    tokenStart = tokenEnd
    if (tokenStart >= bufferEnd) {
      tokenType = null
      return
    }
    tokenType = lex()
  }

  private fun at(i: Int): Char = if (i < bufferEnd) bufferSequence[i] else '\u0000'

  private fun lex(): IElementType {
    val s = tokenStart
    val c = at(s)
    var i = s + 1
    when {
      c.isWhitespace() -> {
        while (i < bufferEnd && at(i).isWhitespace()) i++
        return token(i, TokenType.WHITE_SPACE)
      }
      c == '/' && at(s + 1) == '/' -> {
        while (i < bufferEnd && at(i) != '\n') i++
        return token(i, T.END_OF_LINE_COMMENT)
      }
      c == '/' && at(s + 1) == '*' -> {
        i = s + 2
        while (i < bufferEnd && !(at(i) == '*' && at(i + 1) == '/')) i++
        return token(minOf(i + 2, bufferEnd), T.C_STYLE_COMMENT)
      }
      c == '"' && at(s + 1) == '"' && at(s + 2) == '"' -> {
        i = s + 3
        while (i < bufferEnd && !(at(i) == '"' && at(i + 1) == '"' && at(i + 2) == '"')) i += if (at(i) == '\\') 2 else 1
        return token(minOf(i + 3, bufferEnd), T.TEXT_BLOCK_LITERAL)
      }
      c == '"' || c == '\'' -> {
        while (i < bufferEnd && at(i) != c && at(i) != '\n') i += if (at(i) == '\\') 2 else 1
        return token(if (at(i) == c) i + 1 else minOf(i, bufferEnd), if (c == '"') T.STRING_LITERAL else T.CHARACTER_LITERAL)
      }
      c.isDigit() || c == '.' && at(s + 1).isDigit() -> {
        while (at(i).isLetterOrDigit() || at(i) == '_' || at(i) == '.' && at(i + 1).isDigit() || at(i) in "+-" && at(i - 1) in "eE" && !text(s, i).startsWith("0x", true)) i++
        val text = text(s, i).lowercase()
        val decimal = !text.startsWith("0x") && (text.last() in "df" || '.' in text || 'e' in text)
        return token(i, if (text.endsWith("l")) T.LONG_LITERAL else if (decimal) T.DOUBLE_LITERAL else T.INTEGER_LITERAL)
      }
      Character.isJavaIdentifierStart(c) -> {
        while (i < bufferEnd && Character.isJavaIdentifierPart(at(i))) i++
        return token(i, T.KEYWORDS[text(s, i)] ?: T.IDENTIFIER)
      }
    }
    val op = T.OPERATORS.keys.firstOrNull { op -> op.indices.all { at(s + it) == op[it] } }
    return if (op != null) token(s + op.length, T.OPERATORS.getValue(op)) else token(i, TokenType.BAD_CHARACTER)
  }

  private fun text(s: Int, e: Int) = bufferSequence.subSequence(s, e).toString()

  private fun token(end: Int, type: IElementType): IElementType {
    tokenEnd = end
    return type
  }
}
