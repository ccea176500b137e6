package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

/**
 * The enclosures of a language: brackets map open to close, each quote opens and closes with itself.
 */
class MLCompletionEnclosuresDefinition(val openToCloseBrackets: Map<Char, Char>, val quotes: Set<Char>) {
  /**
   * If two opens share a close, the later entry wins.
   */
  val closeToOpenBrackets: Map<Char, Char> = openToCloseBrackets.entries.associate { (open, close) -> close to open }
  /**
   * Quotes map to themselves, so every quote is both an open and a close.
   */
  val openToClose: Map<Char, Char> = openToCloseBrackets + quotes.associateWith { it }
  val closeToOpen: Map<Char, Char> = closeToOpenBrackets + quotes.associateWith { it }

  /**
   * isOpen is also true for quotes, unlike isOpenBracket.
   */
  fun isEnclosure(c: Char): Boolean = c in openToClose || c in closeToOpen
  fun isOpen(c: Char): Boolean = c in openToClose
  fun isOpenBracket(c: Char): Boolean = c in openToCloseBrackets
  fun isCloseBracket(c: Char): Boolean = c in closeToOpenBrackets
}
