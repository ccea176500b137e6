/*
 * Types the enclosure lexers produce. Every lexeme has an offset. Enclosure lexemes add a
 * one-character sym, used for pairing, and a text. Brackets, string markers and string templates
 * each have Open and Close variants that also implement the generic EnclosureLexeme.Open and
 * Close. Pairing code can therefore match on direction alone, or on kind where that matters.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

/** A token that matters for enclosure analysis, at [offset] of the lexed text. */
sealed interface MLCompletionLexeme {
  /**
   * In DumbMLCompletionLexer this already includes initialOffset, so it is an offset of the whole
   * text, not of the lexed slice.
   */
  val offset: Int

  /**
   * Not an EnclosureLexeme, so enclosures() and brackets() filter it out.
   */
  data class Special(val text: String, override val offset: Int) : MLCompletionLexeme
}

/** An opening or closing enclosure symbol; [text] is the full marker or template where it is longer than [sym]. */
sealed interface EnclosureLexeme : MLCompletionLexeme {
  /**
   * The key looked up in closeToOpen when pairing a close with its open.
   */
  val sym: Char
  val text: String

  sealed interface Open : EnclosureLexeme
  sealed interface Close : EnclosureLexeme

  sealed interface Bracket : EnclosureLexeme {
    override val text: String get() = sym.toString()

    /**
     * Inside Bracket the bare name Open means this nested class, so the generic interface is
     * written out as EnclosureLexeme.Open.
     */
    data class Open(override val sym: Char, override val offset: Int) : Bracket, EnclosureLexeme.Open
    data class Close(override val sym: Char, override val offset: Int) : Bracket, EnclosureLexeme.Close
  }

  sealed interface StringMarker : EnclosureLexeme {
    /**
     * fullMarker defaults to the single symbol. A marker written as three quote characters would
     * keep one quote as sym and all three as text.
     */
    data class Open(override val sym: Char, override val offset: Int, val fullMarker: String = sym.toString()) : StringMarker, EnclosureLexeme.Open {
      /**
       * fromLexemes joins these texts into the summarized context, so a longer marker is
       * reproduced whole when the next chunk is lexed.
       */
      override val text: String get() = fullMarker
    }
    data class Close(override val sym: Char, override val offset: Int, val fullMarker: String = sym.toString()) : StringMarker, EnclosureLexeme.Close {
      override val text: String get() = fullMarker
    }
  }

  sealed interface StringTemplate : EnclosureLexeme {
    data class Open(override val sym: Char, override val offset: Int, val fullTemplate: String = sym.toString()) : StringTemplate, EnclosureLexeme.Open {
      override val text: String get() = fullTemplate
    }
    data class Close(override val sym: Char, override val offset: Int, val fullTemplate: String = sym.toString()) : StringTemplate, EnclosureLexeme.Close {
      override val text: String get() = fullTemplate
    }
  }
}
