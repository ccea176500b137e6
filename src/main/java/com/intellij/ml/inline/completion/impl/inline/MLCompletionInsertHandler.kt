/*
 * After an ML inline completion is inserted, this handler shifts the caret, starts auto-import
 * over the inserted range, and, in first-line mode, caches what is left of the proposal and
 * re-invokes the provider to show it. Subclasses supply the language kit, coroutine scope and
 * cache. Data reaches the handler through user-data keys on the insert environment.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.DefaultInlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.utils.InlineCompletionSkipElementUtils
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.features.autoimport.runAutoImportAsync
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope

/**
 * Base insert handler for ML-based completion providers.
 *
 * Handles:
 * - Caret positioning after insertion
 * - Auto-import for inserted code
 * - First-line mode for multi-line completions
 */
internal abstract class MLCompletionInsertHandler(
  private val providerId: InlineCompletionProviderID,
) : DefaultInlineCompletionInsertHandler() {

  /**
   * Returns the language kit for the given language.
   */
  protected abstract fun getLanguageKit(language: Language): MLCompletionLanguageKit?

  /**
   * Returns the coroutine scope for async operations.
   */
  protected abstract fun getCoroutineScope(project: Project): CoroutineScope

  /**
   * Returns the cache service.
   */
  protected abstract fun getCacheService(project: Project): MLInlineCompletionCache

  override fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>) {
    super.afterInsertion(environment, elements)

    // This must run before first-line handling, which reads the caret offset to place the
    // remaining suffix.
    moveCaretBeforeSuffix(environment)
    performAutoImport(environment)
    handleFirstLineMode(environment)
  }

  private fun moveCaretBeforeSuffix(environment: InlineCompletionInsertEnvironment) {
    // Suffix would be appended to a current position of the caret by default,
    // so the caret is shifted by the amount stored for this insertion.
    environment.getUserData(CARET_SHIFT_AFTER_INSERTION_KEY)?.let { shift ->
      val caret = environment.editor.caretModel.currentCaret
      // The shift is relative to the current offset. If no shift was stored, the caret stays where
      // it is.
      caret.moveToOffset(caret.offset + shift)
    }
  }

  private fun performAutoImport(environment: InlineCompletionInsertEnvironment) {
    val language = environment.file.language
    // Auto-import is skipped when the language has no kit or the kit has no import fixer.
    val languageKit = getLanguageKit(language) ?: return
    val importFixer = languageKit.importFixer ?: return

    val project = environment.file.project
    // The fixer runs in the subclass's coroutine scope, so it can finish after this method
    // returns.
    runAutoImportAsync(
      autoImporter = importFixer,
      coroutineScope = getCoroutineScope(project),
      file = environment.file,
      editor = environment.editor,
      range = environment.insertedRange,
    )
  }

  private fun handleFirstLineMode(environment: InlineCompletionInsertEnvironment) {
    val firstLineModeInfo = environment.getUserData(MLCompletionFirstLineModeInfo.KEY)
    // Only a proposal that was split into a first line and further lines has a remainder to show.
    val firstLine = firstLineModeInfo?.extractedFirstLine ?: return
    val initialProposal = firstLineModeInfo.initialProposal

    val suffixElements = firstLine.otherLines

    val suffixWithoutAdditionalInserts = suffixElements.joinToString("") { it.text }
    // The result interleaves the remaining elements with the offsets inserted automatically,
    // starting at the caret after insertion.
    val suffixWithAdditionalInserts = InlineCompletionSkipElementUtils.insertOffsetsAndAdditionalLines(
      suffixElements,
      firstLine.offsetsToInsertAutomatically,
      environment.editor,
      environment.editor.caretModel.offset,
      suffixWithoutAdditionalInserts,
    )
    val skippedOffsets = getSkipOffsets(suffixWithAdditionalInserts)

    val proposalWithAdditionalInserts = initialProposal.suggestion + initialProposal.suffix
    // For example, a proposal "foo(\n  bar)" (11 chars) with remaining text "\n  bar)" (7 chars)
    // gives a prefix length of 4, so "foo(" is trimmed away.
    val prefixLength = proposalWithAdditionalInserts.length - suffixWithoutAdditionalInserts.length
    val remainingProposal = initialProposal
      .trimPrefix(proposalWithAdditionalInserts.take(prefixLength))
      .apply {
        // Offsets covered by skip elements are stored as matched symbols, so trailing ones can be
        // trimmed next.
        details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES] = skippedOffsets
      }
      .trimEndingMatchedSymbols()

    // The remainder is cached under a key derived from the editor before the follow-up call is
    // scheduled.
    cacheSuggestion(environment, remainingProposal)
    // The follow-up event is posted for later. If the editor no longer has an inline completion
    // handler by then, nothing happens.
    application.invokeLater {
      val newEvent = InlineCompletionEvent.ManualCall.create(
        environment.editor,
        providerId,
        MLCompletionManualCallPurpose.ShowRemainingMultiline,
      )
      InlineCompletion.getHandlerOrNull(environment.editor)?.invokeEvent(newEvent)
    }
  }

  /**
   * Returns the positions in the joined text that skip elements cover. For example, elements "a",
   * a skip "))" and "b" give {1, 2}.
   */
  private fun getSkipOffsets(suffixWithAdditionalInserts: List<InlineCompletionElement>): Set<Int> {
    val result = mutableSetOf<Int>()
    var sumLength = 0
    for (element in suffixWithAdditionalInserts) {
      if (element is InlineCompletionSkipTextElement) {
        result += List(element.text.length) { it + sumLength }
      }
      sumLength += element.text.length
    }
    return result
  }

  private fun AnalyzedMLCompletionProposal.trimEndingMatchedSymbols(): AnalyzedMLCompletionProposal {
    val length = (this.suggestion + this.suffix).length
    var finalLength = length
    val matchedSymbols = details[MLCompletionProposalsDetails.MATCHED_SYMBOLS_INDICES] ?: emptySet()
    // Walks back from the end while each position is a matched symbol. For length 5 with matches
    // {3, 4}, finalLength becomes 3 and the last 2 chars are trimmed. With no matches, nothing is
    // trimmed.
    while (finalLength > 0 && (finalLength - 1) in matchedSymbols) {
      finalLength -= 1
    }
    return trimSuffix((suggestion + suffix).takeLast(length - finalLength))
  }

  private fun cacheSuggestion(environment: InlineCompletionInsertEnvironment, remainingProposal: AnalyzedMLCompletionProposal) {
    val editor = environment.editor
    val lightweightCacheKey = LightweightCacheKey.ofBlocking(editor)
    getCacheService(environment.file.project).cacheAnalyzed(lightweightCacheKey, remainingProposal)
  }

  companion object {
    /**
     * While inserting the caret position should be changed.
     */
    val CARET_SHIFT_AFTER_INSERTION_KEY: Key<Int> = Key.create("full.line.inline.caret.shift")
  }
}
