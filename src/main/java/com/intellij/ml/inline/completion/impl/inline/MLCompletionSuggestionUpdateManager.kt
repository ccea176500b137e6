/*
 * Adjusts an ML provider's inline completion suggestion as the user types, edits the document or
 * moves through the lookup popup. Most events go to the default update manager, and this class
 * steps in at three points: results left without text elements, typed closing enclosures that
 * match an unbalanced closer in the suggestion, and lookup changes over multiline suggestions.
 * Subclasses supply the language kit and the cache service. The language comes from the editor's
 * inline completion context, so the enclosure and first-line handling falls back to default
 * behaviour whenever no such context exists.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.TypingEvent
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.isLocal
import com.intellij.idea.AppMode
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCache
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.inline.lookup.MLCompletionLookupElement
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.enclosures
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.findUnbalancedClosed
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.util.application

/**
 * The provider id is passed into the manual call that re-requests completion after a multiline
 * suggestion has been cached on the remote-client path.
 */
internal abstract class MLCompletionSuggestionUpdateManager(private val providerId: InlineCompletionProviderID) : InlineCompletionSuggestionUpdateManager.Default() {

  protected abstract fun getLanguageKit(language: Language): MLCompletionLanguageKit?
  protected abstract fun getCacheService(project: Project): MLInlineCompletionCache

  /**
   * Returns null when the editor has no inline completion context, which makes every caller fall
   * back to default handling.
   */
  private fun getLanguageKit(editor: Editor): MLCompletionLanguageKit? {
    val language = InlineCompletionContext.getOrNull(editor)?.language ?: return null
    return getLanguageKit(language)
  }

  /**
   * Returns a context only when both a language kit and a request exist; the request's own editor,
   * end offset and file are used rather than the editor passed in.
   */
  protected fun getProposalsContext(editor: Editor, event: InlineCompletionEvent): MLCompletionProposalsContext? {
    val languageKit = getLanguageKit(editor)
    val request = event.toRequest()
    if (languageKit == null || request == null) return null
    return MLCompletionProposalsContext(languageKit, request.editor, request.endOffset, request.file)
  }

  /**
   * In LookupItemWhenCollision mode, a lookup change keeps updating a session with no variants
   * only when the selected item is an ML lookup element; other events and Independent mode defer
   * to the default.
   */
  override fun updateWhileNoVariants(event: InlineCompletionEvent): Boolean {
    if (event !is InlineCompletionEvent.LookupChange) return super.updateWhileNoVariants(event)
    return when (MLCompletionSettings.getInstance().uxMode()) {
      MLCompletionUxMode.Independent -> super.updateWhileNoVariants(event)
      MLCompletionUxMode.LookupItemWhenCollision -> MLCompletionLookupElement.isInstance(event.event.item)
    }
  }

  /**
   * Any default change that leaves no text elements, for example only skip elements, is turned
   * into an empty element list, so leftover non-text elements are never shown alone.
   */
  override fun update(event: InlineCompletionEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult {
    val superUpdate = super.update(event, variant)
    return when (superUpdate) {
      is UpdateResult.Changed -> {
        if (superUpdate.snapshot.elements.any { it is InlineCompletionTextElement }) {
          superUpdate
        }
        else {
          UpdateResult.Changed(variant.copy(listOf()))
        }
      }
      UpdateResult.Invalidated,
      UpdateResult.Same,
        -> superUpdate
    }
  }

  override fun onDocumentChange(event: InlineCompletionEvent.DocumentChange, variant: InlineCompletionVariant.Snapshot): UpdateResult {
    // Only paired enclosure insertion gets special handling, and only when both the proposals
    // context and the language kit resolve; otherwise the default update applies.
    return when (val typing = event.typing) {
      is TypingEvent.PairedEnclosureInsertion -> {
        val proposalsContext = getProposalsContext(event.editor, event)
        val languageKit = getLanguageKit(event.editor)
        if (proposalsContext == null || languageKit == null) {
          super.onDocumentChange(event, variant)
        }
        else {
          onPairedEnclosureInsertion(variant, typing.typed, languageKit, proposalsContext)
        }
      }
      is TypingEvent.NewLine, is TypingEvent.OneSymbol -> {
        super.onDocumentChange(event, variant)
      }
    }
  }

  override fun onLookupEvent(event: InlineCompletionEvent.InlineLookupEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult {
    // Checked first, so a lookup change to a non-ML item ends the session before any multiline
    // handling runs.
    if (shouldLookupEventInvalidateSession(event)) {
      return UpdateResult.Invalidated
    }
    fun default(): UpdateResult {
      return super.onLookupEvent(event, variant)
    }
    val elements = variant.elements
    if (event is InlineCompletionEvent.LookupChange && with(MLCompletionMultilineUtils) { elements.isMultiline() }) {
      // For a non-local client or a remote development host, the whole multiline text is cached
      // with a fixed score of 0.99 and completion is requested again, instead of the variant being
      // trimmed in place.
      if (!ClientId.currentOrNull.isLocal || AppMode.isRemoteDevHost()) {
        // Cache the full proposal and re-request completion asynchronously instead of updating in place
        val editor = event.editor
        val key = LightweightCacheKey.ofBlocking(editor)
        // Falls back to the lookup's project, read under a read action, when the editor has no
        // project.
        val project = editor.project ?: runReadAction { event.event.lookup.project }
        val cacheService = getCacheService(project)
        cacheService.cacheRaw(key, RawMLCompletionProposal(elements.joinToString(separator = "") { it.text }, 0.99))
        // Deferred so the new manual call runs after this update has returned Invalidated and the
        // current session is gone.
        application.invokeLater {
          val newEvent = InlineCompletionEvent.ManualCall.create(
            editor,
            providerId,
            MLCompletionManualCallPurpose.RemDevLookupFirstLine,
          )
          InlineCompletion.getHandlerOrNull(editor)?.invokeEvent(newEvent)
        }
        return UpdateResult.Invalidated
      }
      // Without first-line mode info attached to the variant, the lookup event is handled by the
      // default.
      val firstLineModeInfo = variant.data.getUserData(MLCompletionFirstLineModeInfo.KEY) ?: return default()
      val proposalsContext = runReadAction { event.event.lookup?.editor }?.let { lookupEditor ->
        getProposalsContext(lookupEditor, event)
      } ?: return default()
      val firstLine = with(MLCompletionMultilineUtils) { elements.extractFirstLine(proposalsContext) }
      val newFirstLineModeInfo = firstLineModeInfo.copy(extractedFirstLine = firstLine)
      variant.data.putUserData(MLCompletionFirstLineModeInfo.KEY, newFirstLineModeInfo)
      // Caret shift is reset to 0 because the variant now holds only the first line.
      variant.data.putUserData(MLCompletionInsertHandler.CARET_SHIFT_AFTER_INSERTION_KEY, 0)
      return UpdateResult.Changed(variant.copy(firstLine.line))
    }
    return default()
  }

  /**
   * Example: prefix elements ["foo)", "bar"] with ')' typed. The lexer reports an unbalanced ')'
   * at offset 3, and no newline precedes it. The first element overlaps that offset, so it splits
   * into "foo", a skip element ")" and an empty tail, which is dropped; "bar" follows unchanged.
   */
  private fun onPairedEnclosureInsertion(
    variant: InlineCompletionVariant.Snapshot,
    typing: String,
    languageKit: MLCompletionLanguageKit,
    proposalsContext: MLCompletionProposalsContext,
  ): UpdateResult {
    val enclosure = typing.singleOrNull()
    val textPrefix = variant.elements.takeWhile { it is InlineCompletionTextElement }
    // Invalidates when more than one character was typed or when the suggestion does not start
    // with a text element.
    if (enclosure == null || textPrefix.isEmpty()) return UpdateResult.Invalidated
    val lexer = languageKit.enclosures.lexer
    val context = proposalsContext.lexedBeforeOffset.summarizedContext
    val balancedPrefix = textPrefix.joinToString("") { it.text }
    // The prefix is lexed with the summarized context before the caret, so enclosures opened in
    // the document count, and only the first unbalanced closer is used.
    val unbalanced = findUnbalancedClosed(enclosures(lexer.accept(balancedPrefix, context).lexemes), languageKit.enclosures.definition).firstOrNull()
    // That closer must be the typed symbol and lie inside the text prefix; otherwise the
    // suggestion is dropped.
    val unbalancedIndex = unbalanced?.takeIf { it.sym == enclosure }?.offset?.takeIf { it < balancedPrefix.length } ?: return UpdateResult.Invalidated
    val newLineIndex = balancedPrefix.indexOf('\n').takeIf { it >= 0 }
    // A closer that comes on or after the first newline is not skipped, because the typed
    // character belongs to the current line.
    if (newLineIndex != null && newLineIndex <= unbalancedIndex) return UpdateResult.Invalidated
    var offset = 0
    val newElements = buildList {
      for ((index, element) in textPrefix.withIndex()) {
        val elLen = element.text.length
        // Elements that end at or before the closer are kept whole.
        if (offset + elLen <= unbalancedIndex) {
          add(element)
          offset += elLen
          continue
        }
        // Split the element around the typed enclosure and turn the enclosure itself into a skip element
        val substringIndex = unbalancedIndex - offset
        val manipulator = InlineCompletionElementManipulator.getApplicable(element)
        val head = manipulator!!.substring(element, 0, substringIndex)
        if (head != null && head.text.isNotEmpty()) {
          add(head)
        }
        add(InlineCompletionSkipTextElement(enclosure.toString()))
        val tail = manipulator.substring(element, substringIndex + 1, elLen)
        if (tail != null && tail.text.isNotEmpty()) {
          add(tail)
        }
        // Dropping from the full element list keeps the non-text elements that follow the text
        // prefix.
        addAll(variant.elements.drop(index + 1))
        break
      }
    }
    return UpdateResult.Changed(variant.copy(newElements))
  }

  /**
   * Only a lookup change in LookupItemWhenCollision mode that selects a non-ML item invalidates
   * the session.
   */
  private fun shouldLookupEventInvalidateSession(event: InlineCompletionEvent.InlineLookupEvent): Boolean {
    if (event !is InlineCompletionEvent.LookupChange) return false
    return when (MLCompletionSettings.getInstance().uxMode()) {
      MLCompletionUxMode.Independent -> false
      MLCompletionUxMode.LookupItemWhenCollision -> !MLCompletionLookupElement.isInstance(event.event.item)
    }
  }
}
