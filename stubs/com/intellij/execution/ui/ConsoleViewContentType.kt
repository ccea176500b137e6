// Stand-in for the IntelliJ Platform host: the kinds of console output, each with its colour.
package com.intellij.execution.ui

import java.awt.Color

class ConsoleViewContentType(val name: String, val color: Color) {
  override fun toString() = name

  companion object {
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT", Color.BLACK)
    @JvmField val LOG_DEBUG_OUTPUT = ConsoleViewContentType("LOG_DEBUG_OUTPUT", Color.GRAY)
  }
}
