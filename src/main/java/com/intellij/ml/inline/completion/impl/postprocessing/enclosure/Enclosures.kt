package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

/**
 * Keeps brackets, string markers and templates; Special lexemes are dropped.
 */
fun enclosures(lexemes: List<MLCompletionLexeme>): List<EnclosureLexeme> = lexemes.filterIsInstance<EnclosureLexeme>()

/**
 * Both functions would compile to the same static enclosures(List) method on the JVM, so this one
 * needs another JVM name.
 */
@JvmName("enclosuresOf")
fun List<MLCompletionLexeme>.enclosures(): List<EnclosureLexeme> = enclosures(this)

/**
 * Returns only brackets, though it is typed as enclosure lexemes.
 */
fun brackets(lexemes: List<MLCompletionLexeme>): List<EnclosureLexeme> = lexemes.filterIsInstance<EnclosureLexeme.Bracket>()

/**
 * Pairs each close with the innermost open of its kind; the opens between them stay unpaired (the close breaks
 * through them), a close with no such open is left alone. Calls [onPair] and [onUnmatchedClose] with indices and
 * returns the indices of the opens left unclosed, outermost first.
 */
private fun walkPairs(
  lexemes: List<EnclosureLexeme>,
  definition: MLCompletionEnclosuresDefinition,
  onPair: (open: Int, close: Int) -> Unit = { _, _ -> },
  onUnmatchedClose: (Int) -> Unit = {},
): List<Int> {
  val opens = ArrayList<Int>()
  for ((index, lexeme) in lexemes.withIndex()) {
    when (lexeme) {
      is EnclosureLexeme.Open -> opens += index
      is EnclosureLexeme.Close -> {
        // A quote maps to itself. A close symbol unknown to the definition gives null, matches no
        // open and counts as unmatched.
        val openSym = definition.closeToOpen[lexeme.sym]
        val at = opens.indexOfLast { lexemes[it].sym == openSym }
        if (at < 0) onUnmatchedClose(index)
        else {
          onPair(opens[at], index)
          // Pops the paired open and every open above it, which stay unpaired. In "( [ )" the
          // parenthesis pair, and "[" is neither paired nor reported as unclosed.
          while (opens.size > at) opens.removeLast()
        }
      }
    }
  }
  // What is still open, in the order it was opened.
  return opens
}

/** For each lexeme the index of its partner, or null. */
fun findPairIndices(lexemes: List<EnclosureLexeme>, definition: MLCompletionEnclosuresDefinition): List<Int?> {
  // Lexemes left unpaired stay null.
  val result = MutableList<Int?>(lexemes.size) { null }
  walkPairs(lexemes, definition, onPair = { open, close -> result[open] = close; result[close] = open })
  return result
}

/** The opens left unclosed, outermost first. */
fun findBalanceBreakAware(lexemes: List<EnclosureLexeme>, definition: MLCompletionEnclosuresDefinition): List<EnclosureLexeme> =
  walkPairs(lexemes, definition).map { lexemes[it] }

/** The closes that have no open, in order. */
fun findUnbalancedClosed(lexemes: List<EnclosureLexeme>, definition: MLCompletionEnclosuresDefinition): List<EnclosureLexeme> {
  val result = ArrayList<EnclosureLexeme>()
  walkPairs(lexemes, definition, onUnmatchedClose = { result += lexemes[it] })
  return result
}
