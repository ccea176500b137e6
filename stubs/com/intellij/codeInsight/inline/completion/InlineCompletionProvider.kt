// Stand-in for the IntelliJ Platform host: inline completion providers and their extension point.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.delay
import kotlin.time.Duration

data class InlineCompletionProviderID(val id: String)

interface InlineCompletionProvider {
  val id: InlineCompletionProviderID

  fun isEnabled(event: InlineCompletionEvent): Boolean

  suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion

  /**
   * The platform's provider interface gives a default insert handler, but here each provider must
   * supply its own.
   */
  fun getInsertHandler(): InlineCompletionInsertHandler

  fun getSuggestionUpdateManager(): InlineCompletionSuggestionUpdateManager

  companion object {
    val EP_NAME = ExtensionPointName<InlineCompletionProvider>("com.intellij.inline.completion.provider")

    fun extensions(): List<InlineCompletionProvider> = EP_NAME.extensionList
  }
}

/** Waits [getDebounceDelay] before computing; a newer event cancels the wait. */
abstract class DebouncedInlineCompletionProvider : InlineCompletionProvider {
  abstract suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration

  abstract suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion

  final override suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion {
    delay(getDebounceDelay(request))
    return getSuggestionDebounced(request)
  }
}
