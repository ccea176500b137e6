// Stand-in for the IntelliJ Platform host: live templates and their variables.
package com.intellij.codeInsight.template

abstract class Expression {
  abstract fun calculateResult(): String
}

abstract class Template(val key: String, val string: String, val group: String) {
  /** The template's variables with whether each is always stopped at. */
  val variables = mutableListOf<Pair<Expression, Boolean>>()

  fun addVariable(expression: Expression, isAlwaysStopAt: Boolean) {
    variables += expression to isAlwaysStopAt
  }
}
