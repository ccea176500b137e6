// Stand-in for the IntelliJ Platform host: the events that start or update inline completion, and the request.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import java.util.concurrent.atomic.AtomicLong

class InlineCompletionRequest(
  val event: InlineCompletionEvent,
  val file: PsiFile,
  val editor: Editor,
  val document: Document,
  val startOffset: Int,
  val endOffset: Int,
  val lookupElement: LookupElement? = null,
) : UserDataHolderBase() {
  val requestId: Long = nextId.incrementAndGet()

  private companion object {
    val nextId = AtomicLong()
  }
}

/** What was typed: [range] is where it went into the document. */
sealed class TypingEvent(val typed: String, val range: TextRange) {
  class OneSymbol(typed: String, range: TextRange) : TypingEvent(typed, range)
  class NewLine(typed: String, range: TextRange) : TypingEvent(typed, range)
  /** The closing half of a typed pair, put after the caret by the editor. */
  class PairedEnclosureInsertion(typed: String, range: TextRange) : TypingEvent(typed, range)
}

sealed interface InlineCompletionEvent {
  val editor: Editor

  /** The request at the caret, or null when the editor shows no file of a project. */
  fun toRequest(): InlineCompletionRequest? = editor.caretModel.offset.let { requestAt(it, it) }

  class DirectCall(override val editor: Editor) : InlineCompletionEvent

  class DocumentChange(val typing: TypingEvent, override val editor: Editor) : InlineCompletionEvent {
    override fun toRequest() =
      requestAt(typing.range.startOffset, if (typing is TypingEvent.PairedEnclosureInsertion) typing.range.startOffset else typing.range.endOffset)
  }

  class SuggestionInserted(override val editor: Editor, val providerId: InlineCompletionProviderID) : InlineCompletionEvent

  class TemplateInserted(override val editor: Editor) : InlineCompletionEvent

  class Backspace(override val editor: Editor) : InlineCompletionEvent

  sealed interface InlineLookupEvent : InlineCompletionEvent {
    val event: LookupEvent
    override val editor: Editor get() = event.lookup.editor
  }

  class LookupChange(override val event: LookupEvent) : InlineLookupEvent {
    override fun toRequest() = editor.caretModel.offset.let { requestAt(it, it, event.item) }
  }

  /** A call made by code; [providerIds] null asks every provider. */
  class ManualCall(override val editor: Editor, val providerIds: Set<InlineCompletionProviderID>?, val additionalData: UserDataHolder) : InlineCompletionEvent {
    /** Invokes this call again, a few times, until a provider shows a suggestion. */
    fun invokeUntilSessionCreated(handler: InlineCompletionHandler) = handler.invokeEvent(this, MANUAL_CALL_ATTEMPTS)

    companion object
  }
}

private const val MANUAL_CALL_ATTEMPTS = 5

private fun InlineCompletionEvent.requestAt(start: Int, end: Int, lookupElement: LookupElement? = null): InlineCompletionRequest? {
  val project = editor.project ?: return null
  val file = runReadAction { PsiDocumentManager.getInstance(project).getPsiFile(editor.document) } ?: return null
  return InlineCompletionRequest(this, file, editor, editor.document, start, end, lookupElement)
}
