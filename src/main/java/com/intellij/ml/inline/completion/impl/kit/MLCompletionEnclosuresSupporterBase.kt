/*
 * Provides default enclosure support, with (), [] and {} as bracket pairs and ' and " as the
 * second character set. The lexer is built from that definition, and brace matching is delegated
 * to the platform's BraceMatchingUtil. getMissingClosingComponents lexes the proposal and finds
 * openers left unbalanced. It drops those already paired after the caret and turns the rest into
 * closing characters.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.codeInsight.highlighting.BraceMatchingUtil
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter.ClosingComponent
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.DumbMLCompletionLexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.enclosures
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.findBalanceBreakAware
import com.intellij.openapi.fileTypes.FileType
import java.util.SortedSet

open class MLCompletionEnclosuresSupporterBase : MLCompletionEnclosuresSupporter {
  override val definition : MLCompletionEnclosuresDefinition =
    MLCompletionEnclosuresDefinition(
      mapOf('(' to ')', '[' to ']', '{' to '}'),
      setOf('\'', '"')
    )
  /**
   * Lazy so definition is read only once the lexer is first needed, allowing subclasses that
   * override definition to be initialised first.
   */
  private val lazyLexer: MLCompletionLexer by lazy {
    DumbMLCompletionLexer(definition)
  }

  override val lexer: MLCompletionLexer get() = lazyLexer

  override fun getMissingClosingComponents(proposalsContext: MLCompletionProposalsContext,
                                           proposal: RawMLCompletionProposal): List<ClosingComponent> {
    val proposalEnclosures = enclosures(proposalsContext.lexemesOf(proposal))
    val alreadyPaired = proposalsContext.afterOffset.alreadyPairedBracketsOffsets
    // When the proposal has no matched indices, this is an empty set, so no opener can be filtered
    // out. The set is sorted so that headSet gives the rank of an index.
    val matchedIndices: SortedSet<Int> = proposal.details.get(MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES)?.toSortedSet() ?: sortedSetOf()
    // An unbalanced opener is kept unless its offset is a matched index whose rank is listed as
    // already paired. For example, with matched indices {2, 5, 9} and an opener at 5, headSet(5)
    // has size 1. If alreadyPaired contains 1, that opener is dropped.
    val balance = findBalanceBreakAware(proposalEnclosures, definition).filter { enclosureInfo ->
      !matchedIndices.contains(enclosureInfo.offset) || !alreadyPaired.contains(matchedIndices.headSet(enclosureInfo.offset).size)
    }
    // Each sym must be a key of openToClose, or getValue throws. The list is reversed, so if
    // openers arrive in text order, "(" at 0 and "[" at 3 yield "]" first and then ")".
    return balance.map { ClosingComponent.Enclosure(definition.openToClose.getValue(it.sym), it.offset) }.asReversed()
  }

  /**
   * Wraps whatever matcher the platform registers for this file type and language.
   */
  override fun getBraceMatcher(fileType: FileType, language: Language): MLCompletionBraceMatcher =
    MLCompletionBraceMatcher.PlatformBased(BraceMatchingUtil.getBraceMatcher(fileType, language))
}
