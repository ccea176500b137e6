// Stand-in for the IntelliJ Platform host: suggestions, their variants and the rules that keep them in step with typing.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.TypingEvent
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.flow.Flow

interface InlineCompletionSuggestion {
  suspend fun getVariants(): List<InlineCompletionVariant>

  object Empty : InlineCompletionSuggestion {
    override suspend fun getVariants(): List<InlineCompletionVariant> = emptyList()
  }
}

interface InlineCompletionSingleSuggestion : InlineCompletionSuggestion {
  companion object {
    fun build(data: UserDataHolderBase = UserDataHolderBase(), elements: Flow<InlineCompletionElement>): InlineCompletionSingleSuggestion =
      object : InlineCompletionSingleSuggestion {
        override suspend fun getVariants() = listOf(InlineCompletionVariant(data, elements))
      }
  }
}

class InlineCompletionVariant(val data: UserDataHolderBase, val elements: Flow<InlineCompletionElement>) {
  /** The variant's elements as computed, with its data. */
  class Snapshot(val elements: List<InlineCompletionElement>, val data: UserDataHolderBase) {
    fun copy(elements: List<InlineCompletionElement> = this.elements) = Snapshot(elements, data)
  }
}

abstract class InlineCompletionSuggestionUpdateManager {
  abstract fun update(event: InlineCompletionEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult

  /** Whether [event] leaves a session whose variants are still being computed running. */
  open fun updateWhileNoVariants(event: InlineCompletionEvent): Boolean = false

  sealed interface UpdateResult {
    data class Changed(val snapshot: InlineCompletionVariant.Snapshot) : UpdateResult
    data object Invalidated : UpdateResult
    data object Same : UpdateResult
  }

  /** Typing what the suggestion starts with consumes it; any other event invalidates it; lookup events leave it. */
  open class Default : InlineCompletionSuggestionUpdateManager() {
    override fun update(event: InlineCompletionEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult = when (event) {
      is InlineCompletionEvent.DocumentChange -> onDocumentChange(event, variant)
      is InlineCompletionEvent.InlineLookupEvent -> onLookupEvent(event, variant)
      else -> UpdateResult.Invalidated
    }

    open fun onDocumentChange(event: InlineCompletionEvent.DocumentChange, variant: InlineCompletionVariant.Snapshot): UpdateResult {
      if (event.typing is TypingEvent.PairedEnclosureInsertion) return UpdateResult.Invalidated
      var rest = event.typing.typed
      val elements = mutableListOf<InlineCompletionElement>()
      for (element in variant.elements) {
        val manipulator = InlineCompletionElementManipulator.getApplicable(element)
        if (rest.isEmpty() || manipulator == null) {
          elements += element
          continue
        }
        val length = minOf(rest.length, element.text.length)
        if (!element.text.startsWith(rest.take(length))) return UpdateResult.Invalidated
        rest = rest.drop(length)
        manipulator.substring(element, length, element.text.length)?.let { elements += it }
      }
      if (rest.isNotEmpty() || elements.none { InlineCompletionElementManipulator.getApplicable(it) != null }) return UpdateResult.Invalidated
      return UpdateResult.Changed(variant.copy(elements))
    }

    open fun onLookupEvent(event: InlineCompletionEvent.InlineLookupEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult = UpdateResult.Same
  }
}
