/*
 * Captures, under a read action, the text and lexemes around the caret so that ML completion
 * proposals can be post-processed against enclosures. The init block lexes the caret line up to
 * the caret. If the line starts inside a string literal, that lexing is seeded with its quote. It
 * then lexes the text after the caret, continuing from the before-caret context, and records which
 * brackets there the parser already pairs. Proposals are lexed on demand from the same
 * before-caret context, with results cached by suggestion text.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionBraceMatcher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.Quote
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.parents
import com.intellij.psi.util.startOffset
import com.intellij.util.application
import com.intellij.util.DocumentUtil

import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.math.min

/**
 * The constructor is private; instances come from the companion's invoke, which supplies the read
 * action that init needs.
 */
class MLCompletionProposalsContext private constructor(
  val kit: MLCompletionLanguageKit,
  val editor: Editor,
  val offset: Int,
  val file: PsiFile
) {
  private val enclosures = kit.enclosures
  private val lexer = enclosures.lexer
  private val proposalToLexemes: MutableMap<String, List<MLCompletionLexeme>> = LinkedHashMap()

  val document: Document
    get() = editor.document

  val lineNumber: Int
  val lineRange: TextRange
  val lineBeforeOffset: String
  val lexedBeforeOffset: MLCompletionLexer.LexingResult
  val lexemesBeforeOffset: List<MLCompletionLexeme>
  val afterOffset: AfterCaretContext

  /**
   * Lexes the suggestion as a continuation of the line prefix by reusing the summarized
   * before-caret context. Proposals with equal suggestion strings share one cached result.
   */
  fun lexemesOf(proposal: RawMLCompletionProposal): List<MLCompletionLexeme> {
    return proposalToLexemes.getOrPut(proposal.suggestion) {
      lexer.accept(proposal.suggestion, lexedBeforeOffset.summarizedContext).lexemes
    }
  }

  /**
   * Climbs from the element while ancestors stay string elements and returns the first quote
   * found. It yields null when the element itself is not a string element.
   */
  private fun getQuotedElementIncludingParents(element: PsiElement, offset: Int): Quote? {
    return element.parents(withSelf = true)
      .takeWhile { kit.stringLiteralSupporter.isStringElement(it) }
      .firstNotNullOfOrNull { kit.stringLiteralSupporter.getQuote(it, offset) }
  }

  private fun asLexingContext(before: String?): MLCompletionLexer.LexingContext {
    return if (before != null) MLCompletionLexer.LexingContext(before) else MLCompletionLexer.LexingContext.EMPTY
  }

  private fun getExtendedLineAfterCaret(): String {
    val enclosuresDefinition = kit.enclosures.definition
    val value = StringBuilder(document.getText(TextRange(offset, lineRange.endOffset)))
    var currentLineNumber = lineNumber + 1
    val lineLimit = min(document.lineCount, lineNumber + MAX_LINES_TO_ANALYZE)
    while (currentLineNumber < lineLimit) {
      val currentLineRange = DocumentUtil.getLineTextRange(document, currentLineNumber)
      val currentLine = document.getText(currentLineRange)
      val isLineAppropriate =
        currentLine.all {
          it.isWhitespace() || enclosuresDefinition.isEnclosure(it)
        }
      if (!isLineAppropriate) break
      value.append('\n').append(currentLine)
      currentLineNumber++
    }
    return value.toString()
  }

  /**
   * Returns caret-relative offsets. Brackets arrive in text order, so one PSI leaf cursor only
   * moves forward. Example: caret 100, bracket lexeme at 3, expected leaf start 103. A
   * one-character leaf there with a one-character partner records both offsets.
   */
  private fun getPairedEnclosuresAfterCaret(lexemes: List<MLCompletionLexeme>): Set<Int> {
    val matched = LinkedHashSet<Int>()

    val fileType = file.fileType
    val language = file.language
    val braceMatcher = enclosures.getBraceMatcher(fileType, language)
    var currentElement = file.findElementAt(offset)?.let(PsiTreeUtil::getDeepestLast)
    for (enclosure in brackets(lexemes)) {
      // Skips a bracket already recorded as the partner of an earlier one.
      if (enclosure.offset in matched) continue

      val expectedOffset = offset + enclosure.offset

      while (currentElement != null && currentElement.startOffset < expectedOffset) {
        currentElement = PsiTreeUtil.nextLeaf(currentElement, true)
      }

      // currentElement.getStartOffset() >= expectedOffset
      currentElement ?: break
      if (currentElement.startOffset == expectedOffset &&
          currentElement.endOffset == expectedOffset + 1) {
        val pairedBracket = findPairedBracket(currentElement, braceMatcher, enclosure)
        if (pairedBracket != null && pairedBracket.textRange.length == 1) {
          matched.add(enclosure.offset)
          // The partner may lie before the caret, giving a negative offset that is filtered out
          // below.
          matched.add(pairedBracket.startOffset - offset)
        }
      }
    }

    val maxOffset = lexemes.maxOfOrNull { it.offset } ?: 0
    // Keeps only offsets within the lexed after-caret text.
    matched.removeIf { it > maxOffset || it < 0 }
    return matched
  }

  private fun findPairedBracket(bracketElement: PsiElement,
                                braceMatcher: MLCompletionBraceMatcher,
                                lexeme: EnclosureLexeme): PsiElement? {
    val bracketToken = bracketElement.elementType ?: return null
    val pairedBracketToken =
      braceMatcher.getOppositeBraceTokenType(bracketToken) ?: return null
    if (!enclosures.definition.isEnclosure(lexeme.sym)) return null
    val isBracketOpen = enclosures.definition.isOpen(lexeme.sym)
    // An opening lexeme needs a closing partner, so the expected direction is inverted.
    return findPairedBracket(bracketElement, pairedBracketToken, !isBracketOpen)
  }

  private fun findPairedBracket(bracketElement: PsiElement,
                                expectedToken: IElementType,
                                expectedOpen: Boolean): PsiElement? {
    val parent = bracketElement.parent ?: return null
    // Searches the whole parent: the first forward match for an opening partner, the last backward
    // match for a closing one.
    return if (expectedOpen) {
      PsiTreeUtil.findSiblingForward(parent.firstChild, expectedToken, false, null)
    } else {
      PsiTreeUtil.findSiblingBackward(parent.lastChild, expectedToken, false, null)
    }
  }

  class AfterCaretContext(
    val text: String,
    val lexed: MLCompletionLexer.LexingResult,
    val alreadyPairedBracketsOffsets: Set<Int>
  ) {
    val lexemes: List<MLCompletionLexeme>
      get() = lexed.lexemes
  }

  companion object {
    /**
     * Reading the document and PSI in init requires a read action. checkCanceled aborts early if
     * the surrounding progress was cancelled.
     */
    operator fun invoke(kit: MLCompletionLanguageKit, editor: Editor, offset: Int, file: PsiFile): MLCompletionProposalsContext {
      return application.runReadAction(Computable {
        ProgressManager.checkCanceled()
        MLCompletionProposalsContext(kit, editor, offset, file)
      })
    }

    // Bounds how many lines, counted from the caret line, are considered when extending the text after the caret
    // with following lines that consist only of whitespace and enclosures.
    private const val MAX_LINES_TO_ANALYZE = 10
  }

  /**
   * Order matters: the line fields must exist before getExtendedLineAfterCaret runs, and the
   * before-caret lexing supplies the context for the after-caret lexing.
   */
  init {
    lineNumber = document.getLineNumber(offset)
    lineRange = DocumentUtil.getLineTextRange(document, lineNumber)
    lineBeforeOffset = document.getText(TextRange(lineRange.startOffset, offset))

    // The quote is taken at the line start, so a line beginning inside a string is lexed as
    // already quoted. Multi-character quotes give null through singleOrNull.
    val quote = file.findElementAt(lineRange.startOffset)
              ?.let { getQuotedElementIncludingParents(it, lineRange.startOffset)?.quote?.singleOrNull() }

    lexedBeforeOffset = lexer.accept(lineBeforeOffset, asLexingContext(quote?.toString()))
    lexemesBeforeOffset = lexedBeforeOffset.lexemes

    val text = getExtendedLineAfterCaret()
    val lexed = lexer.accept(text, lexedBeforeOffset.summarizedContext)
    afterOffset = AfterCaretContext(text, lexed, getPairedEnclosuresAfterCaret(lexed.lexemes))
  }
}
