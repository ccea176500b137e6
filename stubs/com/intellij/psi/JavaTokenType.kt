// Stand-in for the IntelliJ Platform host: the token types of the Java lexer.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.psi.tree.IElementType

object TokenType {
  @JvmField val WHITE_SPACE = IElementType("WHITE_SPACE", Language.ANY)
  @JvmField val BAD_CHARACTER = IElementType("BAD_CHARACTER", Language.ANY)
}

class IJavaElementType(name: String) : IElementType(name, JavaLanguage.INSTANCE)

object JavaTokenType {
  @JvmField val IDENTIFIER = IJavaElementType("IDENTIFIER")
  @JvmField val END_OF_LINE_COMMENT = IJavaElementType("END_OF_LINE_COMMENT")
  @JvmField val C_STYLE_COMMENT = IJavaElementType("C_STYLE_COMMENT")
  @JvmField val INTEGER_LITERAL = IJavaElementType("INTEGER_LITERAL")
  @JvmField val LONG_LITERAL = IJavaElementType("LONG_LITERAL")
  @JvmField val DOUBLE_LITERAL = IJavaElementType("DOUBLE_LITERAL")
  @JvmField val CHARACTER_LITERAL = IJavaElementType("CHARACTER_LITERAL")
  @JvmField val STRING_LITERAL = IJavaElementType("STRING_LITERAL")
  @JvmField val TEXT_BLOCK_LITERAL = IJavaElementType("TEXT_BLOCK_LITERAL")
  // string template fragments (a preview the lexer does not split out)
  @JvmField val STRING_TEMPLATE_BEGIN = IJavaElementType("STRING_TEMPLATE_BEGIN")
  @JvmField val STRING_TEMPLATE_MID = IJavaElementType("STRING_TEMPLATE_MID")
  @JvmField val STRING_TEMPLATE_END = IJavaElementType("STRING_TEMPLATE_END")

  @JvmField val KEYWORDS: Map<String, IElementType> = ("abstract assert boolean break byte case catch char class const continue default do " +
    "double else enum extends final finally float for goto if implements import instanceof int interface long native new " +
    "package private protected public return short static strictfp super switch synchronized this throw throws transient try " +
    "void volatile while true false null").split(' ').associateWith { IJavaElementType(it.uppercase() + "_KEYWORD") }

  @JvmField val CLASS_KEYWORD = KEYWORDS.getValue("class")
  @JvmField val INTERFACE_KEYWORD = KEYWORDS.getValue("interface")
  @JvmField val TRUE_KEYWORD = KEYWORDS.getValue("true")
  @JvmField val FALSE_KEYWORD = KEYWORDS.getValue("false")
  @JvmField val NULL_KEYWORD = KEYWORDS.getValue("null")

  /**
   * Only these seven tokens get the platform's names; every other operator type is named by its
   * own text (for example `;` or `==`), where the platform has names such as SEMICOLON and EQEQ.
   */
  private val NAMES = mapOf("(" to "LPARENTH", ")" to "RPARENTH", "{" to "LBRACE", "}" to "RBRACE", "[" to "LBRACKET", "]" to "RBRACKET", "." to "DOT")

  /** Operator and separator tokens by their text, longest first so the lexer takes the longest match. */
  @JvmField val OPERATORS: Map<String, IElementType> = ("... -> :: ++ -- && || == != <= >= += -= *= /= %= &= |= ^= << " +
    "( ) { } [ ] ; , . @ = < > ! ~ ? : + - * / & | ^ %").split(' ').associateWith { IJavaElementType(NAMES[it] ?: it) }

  @JvmField val LPARENTH = OPERATORS.getValue("(")
  @JvmField val RPARENTH = OPERATORS.getValue(")")
  @JvmField val LBRACE = OPERATORS.getValue("{")
  @JvmField val RBRACE = OPERATORS.getValue("}")
  @JvmField val LBRACKET = OPERATORS.getValue("[")
  @JvmField val RBRACKET = OPERATORS.getValue("]")
  @JvmField val DOT = OPERATORS.getValue(".")
}
