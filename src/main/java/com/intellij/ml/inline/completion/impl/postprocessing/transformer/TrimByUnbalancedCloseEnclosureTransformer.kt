/*
 * Cuts a proposal's suggestion at the first closing enclosure that cannot be paired. Enclosures in
 * the suggestion are walked with a stack. A close with no open inside the suggestion may still
 * pair with an unbalanced open before the caret. It does so only if the first unbalanced close
 * after the caret does not already close that open. Both outer balances are computed lazily, once
 * per transformer, from the shared context.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.EnclosureLexeme
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.enclosures
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.findBalanceBreakAware

internal class TrimByUnbalancedCloseEnclosureTransformer(
  kit: MLCompletionLanguageKit,
  private val context: MLCompletionProposalsContext,
) : DiagnosableProposalTransformer("Trim by unbalanced bracket") {
  private val enclosuresDefinition: MLCompletionEnclosuresDefinition = kit.enclosures.definition

  /**
   * transform reads this from its last entry backwards, consuming one entry per close it pairs.
   */
  private val balanceBefore by lazy {
    findBalanceBreakAware(context.lexemesBeforeOffset.enclosures(), enclosuresDefinition)
  }

  // Enclosures after the caret are inverted and reversed so the same balance search can run on them, then restored.
  private val balanceAfter by lazy {
    val alreadyPairedBracketsOffsets = context.afterOffset.alreadyPairedBracketsOffsets
    val completionOffset = context.offset
    // Keeps enclosures that lie before the end of the caret's line; past that line it drops those
    // whose offset is already paired.
    context.afterOffset.lexemes.enclosures()
      .filter { (completionOffset + it.offset) < context.lineRange.endOffset || it.offset !in alreadyPairedBracketsOffsets }
      .map { it.inverted() }
      .reversed()
      .let { currentEnclosures -> findBalanceBreakAware(currentEnclosures, enclosuresDefinition) }
      .map { it.inverted() }
      .reversed()
  }

  override fun transform(proposal: RawMLCompletionProposal): RawMLCompletionProposal {
    return diagnoseMapping(proposal) {
      if (proposal.suggestion.isEmpty()) {
        return@diagnoseMapping proposal
      }
      // Offsets in the suggestion that matched existing text, sorted so headSet can count those
      // below an offset. A missing detail gives an empty set.
      val matchedIndices = proposal.details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES]?.toSortedSet() ?: sortedSetOf()
      val allEnclosures = context.lexemesOf(proposal).enclosures()
      val alreadyPairedEnclosuresOffsets = context.afterOffset.alreadyPairedBracketsOffsets
      val stack = ArrayList<EnclosureLexeme>()
      // Moves down by one each time a close in the suggestion consumes an open from before the
      // caret.
      var balanceBeforeIndex = balanceBefore.size - 1

      for (enclosure in allEnclosures) {
        when (enclosure) {
          is EnclosureLexeme.Open -> stack.add(enclosure)
          is EnclosureLexeme.Close -> {
            var matched = false
            if (isMatch(stack.lastOrNull(), enclosure)) {
              val open = stack.last()
              // String markers always pair. An open matched to existing text, closed by a new
              // close, is rejected if its rank in matchedIndices is already paired. For example,
              // with {2,5,9} and an open at 5, headSet gives {2}, so rank 1 is looked up.
              matched =
                if (enclosure is EnclosureLexeme.StringMarker) true
                else if (open.offset in matchedIndices && enclosure.offset !in matchedIndices) {
                  val indexAfterCaret = matchedIndices.headSet(open.offset).size
                  indexAfterCaret !in alreadyPairedEnclosuresOffsets
                }
                else true
              // Pops only on success, so an unmatched close falls through to the trim below.
              if (matched) stack.removeLast()
            }
            else if (stack.isEmpty()) {
              // A close that matched existing text is kept as it is.
              if (enclosure.offset in matchedIndices) {
                matched = true
              }
              else {
                val openEnclosureBefore = balanceBefore.getOrNull(balanceBeforeIndex)
                val closeEnclosureAfter = balanceAfter.firstOrNull()
                val openMatchedBefore = isMatch(openEnclosureBefore, enclosure)
                val openMatchedAfter = isMatch(openEnclosureBefore, closeEnclosureAfter)
                // Example: the code before the caret ends in "foo(" and the text after it starts
                // with ")". The after-caret close already pairs the open, so a ")" in the
                // suggestion is rejected.
                if (openMatchedBefore && !openMatchedAfter) {
                  balanceBeforeIndex--
                  matched = true
                }
              }
            }
            if (!matched) {
              // Keeps only the text before the unmatched close; returning from the lambda still
              // lets diagnoseMapping record the change.
              return@diagnoseMapping proposal.withSuggestion(proposal.suggestion.substring(0, enclosure.offset))
            }
          }
        }
      }
      // Returns the same instance, so no mapping is recorded.
      proposal
    }
  }

  private fun isMatch(open: EnclosureLexeme?, close: EnclosureLexeme?): Boolean =
    open?.sym == enclosuresDefinition.closeToOpen[close?.sym]

  /**
   * Swaps Open and Close and maps bracket and template symbols to their partners, keeping offsets.
   * Reversed after-caret text then reads like text before the caret.
   */
  private fun EnclosureLexeme.inverted(): EnclosureLexeme = when (this) {
    is EnclosureLexeme.StringTemplate.Open -> EnclosureLexeme.StringTemplate.Close(enclosuresDefinition.openToCloseBrackets.getValue(sym), offset)
    is EnclosureLexeme.StringTemplate.Close -> EnclosureLexeme.StringTemplate.Open(enclosuresDefinition.closeToOpenBrackets.getValue(sym), offset)
    is EnclosureLexeme.Bracket.Open -> EnclosureLexeme.Bracket.Close(enclosuresDefinition.openToCloseBrackets.getValue(sym), offset)
    is EnclosureLexeme.Bracket.Close -> EnclosureLexeme.Bracket.Open(enclosuresDefinition.closeToOpenBrackets.getValue(sym), offset)
    is EnclosureLexeme.StringMarker.Open -> EnclosureLexeme.StringMarker.Close(sym, offset)
    is EnclosureLexeme.StringMarker.Close -> EnclosureLexeme.StringMarker.Open(sym, offset)
  }
}
