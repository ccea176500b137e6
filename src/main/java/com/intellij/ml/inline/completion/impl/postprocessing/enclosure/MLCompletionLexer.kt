package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

/**
 * Lexes text into enclosure lexemes.
 */
interface MLCompletionLexer {
  /**
   * Lexes `sequence[startOffset, endOffset)` as if [contextBefore] preceded it; lexeme offsets are positions in
   * [sequence] plus [initialOffset].
   */
  fun accept(
    sequence: CharSequence,
    contextBefore: LexingContext,
    initialOffset: Int = 0,
    startOffset: Int = 0,
    endOffset: Int = sequence.length,
  ): LexingResult

  /** Text that puts the lexer into the state it was left in, e.g. an opened quote. */
  data class LexingContext(val value: String) {
    companion object {
      /**
       * Lexing with the empty context starts outside any string.
       */
      val EMPTY: LexingContext = LexingContext("")
    }
  }

  /**
   * summarizedContext can be passed as the next call's contextBefore to go on lexing where this
   * call stopped.
   */
  class LexingResult(val lexemes: List<MLCompletionLexeme>, val summarizedContext: LexingContext) {
    companion object {
      /**
       * The summarized context is what [lexemes] leave open: the string markers and templates not closed yet.
       */
      fun fromLexemes(lexemes: List<MLCompletionLexeme>, enclosures: MLCompletionEnclosuresDefinition): LexingResult {
        val open = ArrayList<EnclosureLexeme>()
        for (lexeme in lexemes) {
          // Brackets are ignored here; only string markers and templates decide the state.
          when (lexeme) {
            is EnclosureLexeme.StringMarker.Open, is EnclosureLexeme.StringTemplate.Open -> open += lexeme
            is EnclosureLexeme.StringMarker.Close, is EnclosureLexeme.StringTemplate.Close -> {
              // A close removes the innermost open of its kind and everything opened after it.
              // With ' then " open, a closing ' leaves nothing open.
              val index = open.indexOfLast { enclosures.closeToOpen[lexeme.sym] == it.sym }
              // A close with no open is ignored.
              if (index >= 0) while (open.size > index) open.removeLast()
            }
            else -> {}
          }
        }
        // The texts still open are joined outermost first, so one open " gives the context ".
        return LexingResult(lexemes, LexingContext(open.joinToString("") { it.text }))
      }
    }
  }
}
