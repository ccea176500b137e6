package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

/**
 * Scans characters for the brackets and quotes of [definition]. Brackets inside a string do not count, a backslash
 * escapes the next character of a string.
 */
class DumbMLCompletionLexer(private val definition: MLCompletionEnclosuresDefinition) : MLCompletionLexer {
  override fun accept(
    sequence: CharSequence,
    contextBefore: MLCompletionLexer.LexingContext,
    initialOffset: Int,
    startOffset: Int,
    endOffset: Int,
  ): MLCompletionLexer.LexingResult {
    val context = contextBefore.value
    // The context is lexed first only to restore the state it leaves, such as an open quote.
    val text = context + sequence.subSequence(startOffset, endOffset)
    val lexemes = ArrayList<MLCompletionLexeme>()
    var quote: Char? = null
    var escaped = false
    for ((index, c) in text.withIndex()) {
      // Context characters get offsets below the first reported one. For example, with a context
      // of length 1, startOffset 0 and initialOffset 10, the context character sits at 9 and the
      // first sequence character at 10.
      val offset = index - context.length + startOffset + initialOffset
      if (quote != null) {
        when {
          // An escaped character, even the quote itself, never closes the string.
          escaped -> escaped = false
          c == '\\' -> escaped = true
          // Only the quote that opened the string closes it; any other quote inside is plain text.
          c == quote -> lexemes += EnclosureLexeme.StringMarker.Close(c, offset).also { quote = null }
        }
      }
      else when {
        // Quotes are checked before brackets, so a character in both sets counts as a quote.
        c in definition.quotes -> lexemes += EnclosureLexeme.StringMarker.Open(c, offset).also { quote = c }
        definition.isOpenBracket(c) -> lexemes += EnclosureLexeme.Bracket.Open(c, offset)
        definition.isCloseBracket(c) -> lexemes += EnclosureLexeme.Bracket.Close(c, offset)
      }
    }
    // The context's own lexemes set the state and the summarized context but are not reported.
    val summarized = MLCompletionLexer.LexingResult.fromLexemes(lexemes, definition).summarizedContext
    val firstOffset = startOffset + initialOffset
    return MLCompletionLexer.LexingResult(lexemes.filter { it.offset >= firstOffset }, summarized)
  }
}
