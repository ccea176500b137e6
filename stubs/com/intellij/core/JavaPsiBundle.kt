// Stand-in for the IntelliJ Platform host: the English texts of the Java parser's messages.
package com.intellij.core

import java.text.MessageFormat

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

  /** The text of [key] (the key itself when unknown), with `{0}`... replaced by [params]. */
  @JvmStatic
  fun message(key: String, vararg params: Any): String =
    messages[key]?.let { if (params.isEmpty()) it else MessageFormat.format(it, *params) } ?: key
}
