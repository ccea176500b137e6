/*
 * Decides when this ML inline completion provider runs, how long it waits, and whether a proposal
 * becomes a suggestion. getDebounceDelay uses isZeroDebounce to skip the subclass delay for some
 * events. getEditorIfEnabledFor turns each event into an editor, or null when the provider should
 * not run, based on the trigger-on-typing setting and the UX mode.
 * checkUxCompatibilityAndGetSuggestion first checks under a read lock that the active lookup does
 * not conflict. If it conflicts, it logs the mismatch and returns an empty suggestion; otherwise
 * it converts the proposal and lets canShowMultiLine gate multi-line output.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.DebouncedInlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.diagnostic.IncompatibleUxMode
import com.intellij.ml.inline.completion.impl.inline.lookup.MLCompletionLookupElement
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultiLinePolicies
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlin.time.Duration

/** A base class for different types of ML Completion. */
internal abstract class MLInlineCompletionProvider : DebouncedInlineCompletionProvider() {
  abstract override fun getInsertHandler(): MLCompletionInsertHandler
  abstract override fun getSuggestionUpdateManager(): MLCompletionSuggestionUpdateManager

  protected abstract fun defaultDebounce(request: InlineCompletionRequest): Duration

  /**
   * For example, a DirectCall request gets Duration.ZERO and never reaches defaultDebounce, while
   * a DocumentChange request uses the subclass value.
   */
  final override suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration {
    return if (request.event.isZeroDebounce()) Duration.ZERO else defaultDebounce(request)
  }

  /**
   * A null result means this event does not trigger the provider; DirectCall returns its editor
   * even when typing triggers are off.
   */
  protected open fun getEditorIfEnabledFor(event: InlineCompletionEvent): Editor? {
    val triggerOnTyping = MLCompletionSettings.getInstance().state.triggerOnTypings
    return when (event) {
      is InlineCompletionEvent.DirectCall -> event.editor
      is InlineCompletionEvent.DocumentChange -> if (triggerOnTyping) event.editor else null
      is InlineCompletionEvent.SuggestionInserted -> if (triggerOnTyping) event.editor else null
      is InlineCompletionEvent.TemplateInserted -> if (triggerOnTyping) event.editor else null
      is InlineCompletionEvent.LookupChange -> when (MLCompletionSettings.getInstance().uxMode()) {
        // Lookup changes never trigger in Independent mode; in collision mode they trigger only
        // for this provider's own lookup item, and only if typing triggers are on.
        MLCompletionUxMode.Independent -> null
        MLCompletionUxMode.LookupItemWhenCollision -> {
          val ourLookupItem = MLCompletionLookupElement.isInstanceFor(event.event.item, this)
          val editor = if (ourLookupItem) runReadAction { event.event.lookup?.editor } else null
          if (triggerOnTyping) editor else null
        }
      }
      is InlineCompletionEvent.Backspace -> when (MLCompletionSettings.getInstance().uxMode()) {
        MLCompletionUxMode.Independent -> null
        MLCompletionUxMode.LookupItemWhenCollision -> {
          // The active lookup is read under a read lock, and backspace retriggers only while this
          // provider's item is the current one.
          val editor = runReadAction {
            val lookup = LookupManager.getActiveLookup(event.editor)
            val ourLookupItem = MLCompletionLookupElement.isInstanceFor(lookup?.currentItem, this)
            if (ourLookupItem) event.editor else null
          }
          if (triggerOnTyping) editor else null
        }
      }
      is InlineCompletionEvent.ManualCall ->
        when (event.getPurposeOrNull()) {
          MLCompletionManualCallPurpose.AutoRetry -> if (triggerOnTyping) event.editor else null
          MLCompletionManualCallPurpose.LookupItemInserted -> if (triggerOnTyping) event.editor else null
          // These two purposes bypass the trigger-on-typing setting.
          MLCompletionManualCallPurpose.ShowRemainingMultiline -> event.editor
          MLCompletionManualCallPurpose.RemDevLookupFirstLine -> event.editor
          // A manual call with no recognised purpose never triggers this provider.
          null -> null
        }
      else -> null
    }
  }

  protected fun InlineCompletionEvent.isZeroDebounce(): Boolean {
    return this is InlineCompletionEvent.DirectCall || this is InlineCompletionEvent.LookupChange
            || isShowRemainingMultilineEvent(this) || isRemDevLookupFirstLine(this)
  }

  protected suspend fun AnalyzedMLCompletionProposal.checkUxCompatibilityAndGetSuggestion(
    request: MLCompletionRequest<*>
  ): InlineCompletionSuggestion {
    val compatible = readAction { isUxModeCompatible(request.parameters.editor) }

    if (!compatible) {
      request.sessionLogger.fire(IncompatibleUxMode)
      return InlineCompletionSuggestion.Empty
    }

    // canShowMultiLine is passed as a function reference, so a subclass override takes part in the
    // conversion.
    return with(MLCompletionInlineCompletionUtils) { toSuggestion(request, ::canShowMultiLine) }
  }

  /** Can be overridden by subclasses. */
  protected open suspend fun canShowMultiLine(request: MLCompletionRequest<*>): Boolean {
    // The policy is built from the language kit's multilinePolicy setting together with this
    // request.
    val policy = MLCompletionMultiLinePolicies.toPolicy(
      request.languageKit.languageSettings.multilinePolicy,
      request
    )

    // Only the isApplicable flag of the outcome is used; which enabled or disabled reason produced
    // it does not matter here.
    val applicabilityResult = policy.check()

    return applicabilityResult.isApplicable
  }

  @RequiresReadLock
  private fun isUxModeCompatible(editor: Editor?): Boolean {
    return when (MLCompletionSettings.getInstance().uxMode()) {
      MLCompletionUxMode.Independent -> true
      MLCompletionUxMode.LookupItemWhenCollision -> {
        val activeLookup = LookupManager.getActiveLookup(editor)
        val activeLookupItem = activeLookup?.currentItem
        // With no current lookup item, or with an ML lookup element selected, the proposal is
        // compatible; any other provider's selected item blocks it.
        activeLookupItem == null || MLCompletionLookupElement.isInstance(activeLookupItem)
      }
    }
  }
}
