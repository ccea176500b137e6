/*
 * Checks DumbMLCompletionLexer over a definition with three bracket pairs and two quote
 * characters. The tests cover which characters become lexemes and at what offsets, and how a
 * string left open carries into the next call through LexingContext. They also cover how the
 * pairing helpers treat a close that skips over opens.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer.LexingContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EnclosureLexingTest {
  private val definition = MLCompletionEnclosuresDefinition(mapOf('(' to ')', '[' to ']', '{' to '}'), setOf('"', '\''))
  private val lexer = DumbMLCompletionLexer(definition)

  private fun lex(text: String, context: LexingContext = LexingContext.EMPTY) = lexer.accept(text, context)

  @Test
  fun `brackets inside strings and escaped quotes do not count`() {
    val result = lex("f(\"a)\\\"b\", x[1])")
    assertEquals(listOf("(", "\"", "\"", "[", "]", ")"), enclosures(result.lexemes).map { it.text })
    // Offsets count from the start of the lexed text: ( at 1, quotes at 2 and 8, [ at 12, ] at 14,
    // ) at 15; the ) at 4 and the escaped quote at 6 lie inside the string and are dropped.
    assertEquals(listOf(1, 2, 8, 12, 14, 15), result.lexemes.map { it.offset })
    assertEquals(LexingContext.EMPTY, result.summarizedContext)
  }

  @Test
  fun `lexing resumes inside a string left open`() {
    val before = lex("print(\"Hello, (")
    // The string opened after print( is still open, so the context holds its quote, and the (
    // inside it was not counted.
    assertEquals(LexingContext("\""), before.summarizedContext)
    val after = lex("world)\");", before.summarizedContext)
    // Offsets restart at 0 on each call: in world)"); the ) at 5 is still inside the string, the
    // quote at 6 closes it, and only the ) at 7 counts.
    assertEquals(
      listOf(EnclosureLexeme.StringMarker.Close('"', 6), EnclosureLexeme.Bracket.Close(')', 7)),
      after.lexemes
    )
    assertEquals(LexingContext.EMPTY, after.summarizedContext)
  }

  @Test
  fun `a close breaks through the opens it skips`() {
    val lexemes = lex("{ ( } ] (").lexemes.enclosures()
    // Lexemes { ( } ] ( at indices 0 to 4: the } at 2 pairs with the { at 0, skipping the ( at 1,
    // which stays unpaired; the ] has no opener.
    assertEquals(listOf(2, null, 0, null, null), findPairIndices(lexemes, definition))
    // Only the last ( counts as still open; the first one is broken through by the }.
    assertEquals(listOf('('), findBalanceBreakAware(lexemes, definition).map { it.sym })
    // The ] sits at text offset 6 ({0, (2, }4, ]6) and is the only closer that nothing opened.
    assertEquals(listOf(']' to 6), findUnbalancedClosed(lexemes, definition).map { it.sym to it.offset })
  }
}
