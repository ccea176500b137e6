/*
 * Turns the tokens of a language lexer into enclosure lexemes (brackets, string markers, string
 * template markers and special text) for one range of a character sequence. The public accept
 * inserts the context text at startOffset and runs the lexer from createBaseLexer over the widened
 * range. It hands each token to the subclass's onToken together with a collector. The collector
 * keeps a stack of locations so that the same character can mean different things inside and
 * outside strings. Lexemes that fall inside the inserted context are dropped before
 * getLexingResult builds the result.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

import com.intellij.lexer.Lexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer.LexingContext
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer.LexingResult
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.tree.IElementType

/**
 * Provides detailed instructions for lexing on the current token (string template, string literal, etc.)
 *
 * Should be stateless and thread-safe.
 */
abstract class MLCompletionLexerAdapter(protected val enclosures: MLCompletionEnclosuresDefinition)
  : MLCompletionLexer {

  interface LexemesCollector {
    fun getCurrentLocation(): Location
    fun bracket(sym: Char, offset: Int)
    fun stringMarker(sym: Char, offset: Int, fullMarker: String = sym.toString())
    fun stringTemplate(sym: Char, offset: Int, fullTemplate: String = sym.toString())
    fun special(text: String, offset: Int)
  }

  sealed class Location {
    class StringLiteral : Location()
    class StringTemplate : Location()
    class Global : Location()

    /**
     * Holds state for one location only; the collector uses it for brackets whose open and close
     * characters are the same.
     */
    val data: UserDataHolder = UserDataHolderBase()
  }

  private class LexemesCollectorImpl(private val enclosuresDefinition: MLCompletionEnclosuresDefinition,
                             private val consumer: (MLCompletionLexeme) -> Unit) : LexemesCollector {
    companion object {
      /**
       * Maps to the set of such same-character brackets currently open in a location.
       */
      private val SAME_OPEN_CLOSE_BRACKET_BEFORE = Key.create<MutableSet<Char>>("full.line.lexer.same.bracket.before")
    }
    /**
     * Global stays at the bottom because only pushed StringLiteral or StringTemplate entries are
     * ever popped.
     */
    private val locationsStack: MutableList<Location> = mutableListOf(Location.Global())

    override fun getCurrentLocation(): Location = locationsStack.last()

    override fun bracket(sym: Char, offset: Int) {
      if (getCurrentLocation() is Location.StringLiteral) {
        return  // Brackets in strings do not count!
      }

      // For a character that both opens and closes, the first occurrence opens and the next one in
      // the same location closes. A pair inside a template therefore never pairs with one outside
      // it.
      if (enclosuresDefinition.isOpenBracket(sym) && enclosuresDefinition.isCloseBracket(sym)) {
        val openedBefore = getCurrentLocation()
          .data
          .getUserData(SAME_OPEN_CLOSE_BRACKET_BEFORE)
          ?: mutableSetOf()
        // Stores the set so that a newly created one is seen by later calls.
        getCurrentLocation().data.putUserData(SAME_OPEN_CLOSE_BRACKET_BEFORE, openedBefore)
        if (sym in openedBefore) {
          openedBefore.remove(sym)
          consumer(EnclosureLexeme.Bracket.Close(sym, offset))
        }
        else {
          openedBefore.add(sym)
          consumer(EnclosureLexeme.Bracket.Open(sym, offset))
        }
      }
      else if (enclosuresDefinition.isOpenBracket(sym)) {
        consumer(EnclosureLexeme.Bracket.Open(sym, offset))
      }
      else if (enclosuresDefinition.isCloseBracket(sym)) {
        consumer(EnclosureLexeme.Bracket.Close(sym, offset))
      }
    }

    override fun stringMarker(sym: Char, offset: Int, fullMarker: String) {
      // A marker opens a literal when outside one, including inside a template, and closes the
      // current literal otherwise.
      when (getCurrentLocation()) {
        is Location.Global, is Location.StringTemplate -> {
          consumer(EnclosureLexeme.StringMarker.Open(sym, offset, fullMarker))
          locationsStack.add(Location.StringLiteral())
        }
        is Location.StringLiteral -> {
          consumer(EnclosureLexeme.StringMarker.Close(sym, offset))
          locationsStack.removeLast()
        }
      }
    }

    override fun stringTemplate(sym: Char, offset: Int, fullTemplate: String) {
      // Templates only start inside a literal; template characters in global code are ignored.
      when (getCurrentLocation()) {
        is Location.StringLiteral -> {
          consumer(EnclosureLexeme.StringTemplate.Open(sym, offset, fullTemplate))
          locationsStack.add(Location.StringTemplate())
        }
        is Location.StringTemplate -> {
          consumer(EnclosureLexeme.StringTemplate.Close(sym, offset))
          locationsStack.removeLast()
        }
        is Location.Global -> { } // Do nothing
      }
    }

    override fun special(text: String, offset: Int) = consumer(MLCompletionLexeme.Special(text, offset))
  }

  protected abstract fun createBaseLexer(): Lexer
  protected abstract fun onToken(token: IElementType, text: String, offset: Int, collector: LexemesCollector)

  protected open fun getLexingResult(lexemes: List<MLCompletionLexeme>, lexer: Lexer): LexingResult {
    return LexingResult.fromLexemes(lexemes, enclosures)
  }

  private fun accept(lexer: Lexer, actualStartOffset: Int, initialOffset: Int): List<MLCompletionLexeme> = buildList {
    val collector = LexemesCollectorImpl(enclosures) {
      // Context tokens still reach the collector, so they set up the location stack, but they are
      // not kept. Example: with startOffset 10 and context length 3, tokens starting at 10 to 12
      // are dropped. A token at 13 is kept with offset 13 + initialOffset - 3.
      if ((it.offset - initialOffset) >= actualStartOffset) {  // Do not count tokens in added prefix
        add(it)
      }
    }

    while (true) {
      // A null token type means the lexer has reached its end offset.
      val token = lexer.tokenType ?: break
      val text = lexer.tokenText
      val offset = lexer.tokenStart + initialOffset
      onToken(token, text, offset, collector)
      lexer.advance()
    }
  }

  override fun accept(sequence: CharSequence,
                      contextBefore: LexingContext,
                      initialOffset: Int,
                      startOffset: Int,
                      endOffset: Int): LexingResult {
    val context = contextBefore.value

    // The context text goes right before startOffset, so text after it shifts right by its length.
    val newSequence = sequence.replaceRange(startOffset, startOffset, context)
    val offsetDiff = context.length

    val lexer = createBaseLexer()
    // The end is moved by the same shift so that the original range is still fully lexed.
    lexer.start(newSequence, startOffset, endOffset + offsetDiff)
    // The shifted initialOffset cancels the inserted length, so kept lexemes report positions in
    // the original sequence.
    val lexemes = accept(lexer, startOffset + offsetDiff, initialOffset - offsetDiff)

    return getLexingResult(lexemes, lexer)
  }
}
