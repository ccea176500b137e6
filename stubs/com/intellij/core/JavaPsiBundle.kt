// Stand-in for the IntelliJ Platform host: the English texts of the Java parser's messages.
package com.intellij.core

object JavaPsiBundle {
  private val messages = mapOf(
    "expected.expression" to "Expression expected",
    "expected.semicolon" to "';' expected",
    "expected.identifier" to "Identifier expected",
    "expected.lbrace" to "'{' expected",
    "expected.rbrace" to "'}' expected",
    "expected.lparen" to "'(' expected",
    "expected.rparen" to "')' expected",
    "expected.rbracket" to "']' expected",
    "expected.colon" to "':' expected",
    "expected.gt" to "'>' expected",
    "expected.type" to "Type expected",
    "expected.lbrace.or.semicolon" to "'{' or ';' expected",
    "expected.class.or.interface" to "'class' or 'interface' expected",
    "unexpected.token" to "Unexpected token",
  )

  /**
   * No format parameters, unlike the real bundle; keys outside this table return themselves.
   */
  @JvmStatic
  fun message(key: String): String = messages[key] ?: key
}
