// Stand-in for the IntelliJ Platform host: the inline completion handler of an editor, which runs the providers.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionVirtualLineEndingElement
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager.UpdateResult
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.util.application
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.awt.EventQueue

object InlineCompletion {
  private val KEY = Key.create<InlineCompletionHandler>("inline.completion.handler")

  fun getHandlerOrNull(editor: Editor): InlineCompletionHandler? = editor.getUserData(KEY)

  fun install(editor: Editor) = editor.putUserData(KEY, InlineCompletionHandler(editor))

  fun uninstall(editor: Editor) {
    getHandlerOrNull(editor)?.dispose()
    editor.putUserData(KEY, null)
  }
}

/**
 * Turns the editor's typing and calls into events for the providers: the first enabled provider computes a
 * suggestion after its debounce, the session shows its variant's elements, later events go through the
 * provider's update manager, and [insert] puts the shown text in through the provider's insert handler.
 */
class InlineCompletionHandler internal constructor(val editor: Editor) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val lock = Any()
  private val disposable = Disposer.newDisposable()
  private var inserting = false

  @Volatile var session: InlineCompletionSession? = null
    private set

  init {
    editor.document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) = onDocumentChanged(event)
    }, disposable)
  }

  /** The elements the editor shows now. */
  val shownElements: List<InlineCompletionElement> get() = session?.context?.state?.elements ?: emptyList()

  fun invokeEvent(event: InlineCompletionEvent) = invokeEvent(event, 1)

  /** Runs on the EDT, as in the IDE, so that it never holds the handler while a write action waits for it. */
  internal fun invokeEvent(event: InlineCompletionEvent, attempts: Int) {
    if (!EventQueue.isDispatchThread()) return application.invokeAndWait { invokeEvent(event, attempts) }
    synchronized(lock) { handle(event, attempts) }
  }

  private fun handle(event: InlineCompletionEvent, attempts: Int) {
    val current = session
    if (current != null) {
      val manager = current.provider.getSuggestionUpdateManager()
      val snapshot = current.snapshot
      when {
        snapshot == null -> if (manager.updateWhileNoVariants(event)) return
        else -> when (val result = manager.update(event, snapshot)) {
          UpdateResult.Same -> return
          is UpdateResult.Changed -> {
            if (result.snapshot.elements.none { it is InlineCompletionTextElement || it is InlineCompletionSkipTextElement }) hide() else show(current, result.snapshot)
            return
          }
          UpdateResult.Invalidated -> {}
        }
      }
      hide()
    }
    start(event, attempts)
  }

  private fun start(event: InlineCompletionEvent, attempts: Int) {
    val ids = (event as? InlineCompletionEvent.ManualCall)?.providerIds
    val provider = InlineCompletionProvider.extensions().filter { ids == null || it.id in ids }.firstOrNull { it.isEnabled(event) }
    val request = provider?.let { event.toRequest() }
    if (provider == null || request == null) return retry(event, attempts)
    val started = InlineCompletionSession(editor, provider, request, InlineCompletionContext(editor, request.file.language))
    session = started
    started.job = scope.launch {
      val variant = try {
        // Only the first variant is used here, while the platform keeps every variant and lets the
        // user switch between them.
        provider.getSuggestion(request).getVariants().firstOrNull()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        LOG.warn("Inline completion failed", e)
        null
      }
      // The whole flow of elements is collected before anything is shown, whereas the platform
      // renders each element as soon as it is emitted.
      val elements = variant?.elements?.toList() ?: emptyList()
      withContext(Dispatchers.EDT) {
        synchronized(lock) {
          if (session !== started) return@withContext
          if (elements.none { InlineCompletionElementManipulator.getApplicable(it) != null }) {
            hide()
            retry(event, attempts)
          }
          else show(started, InlineCompletionVariant.Snapshot(elements, variant!!.data))
        }
      }
    }
  }

  private fun retry(event: InlineCompletionEvent, attempts: Int) {
    if (attempts > 1) application.invokeLater { invokeEvent(event, attempts - 1) }
  }

  private fun show(session: InlineCompletionSession, snapshot: InlineCompletionVariant.Snapshot) {
    session.presentables.forEach { it.dispose() }
    var offset = editor.caretModel.offset
    session.presentables = snapshot.elements.map { element -> element.toPresentable().also { offset = it.render(editor, offset) } }
    session.snapshot = snapshot
    session.context.state.elements = snapshot.elements
  }

  /** Ends the session and removes what it shows. */
  fun hide() {
    if (!EventQueue.isDispatchThread()) return application.invokeAndWait { hide() }
    synchronized(lock) { hideSession() }
  }

  private fun hideSession() {
    val current = session ?: return
    session = null
    current.job?.cancel()
    current.presentables.forEach { it.dispose() }
    current.context.state.elements = emptyList()
  }

  /**
   * Accepts the shown suggestion: text elements go in at the caret, the caret moves over skip elements, virtual
   * line endings go in after the rest; then the provider's insert handler runs and [InlineCompletionEvent.SuggestionInserted] follows.
   */
  fun insert() {
    if (!EventQueue.isDispatchThread()) return application.invokeAndWait { insert() }
    val (accepted, snapshot) = synchronized(lock) { session?.let { s -> s.snapshot?.let { s to it } } } ?: return
    hide()
    val start = editor.caretModel.offset
    val environment = InlineCompletionInsertEnvironment(editor, accepted.request.file, TextRange(start, start), snapshot.data)
    val handler = accepted.provider.getInsertHandler()
    handler.beforeInsertion(environment, snapshot.elements)
    inserting = true
    try {
      runWriteAction {
        var offset = start
        val lineEnding = StringBuilder()
        for (element in snapshot.elements) when (element) {
          is InlineCompletionSkipTextElement -> offset += element.text.length
          is InlineCompletionVirtualLineEndingElement -> lineEnding.append(element.text)
          is InlineCompletionTextElement -> editor.document.insertString(offset, element.text).also { offset += element.text.length }
        }
        if (lineEnding.isNotEmpty()) editor.document.insertString(offset, lineEnding)
        environment.insertedRange = TextRange(start, offset)
      }
    }
    finally {
      inserting = false
    }
    handler.afterInsertion(environment, snapshot.elements)
    invokeEvent(InlineCompletionEvent.SuggestionInserted(editor, accepted.provider.id))
  }

  /** A typed closing character that only moved the caret over the same one in the document. */
  internal fun typedOver(typed: String, offset: Int) =
    invokeEvent(InlineCompletionEvent.DocumentChange(TypingEvent.OneSymbol(typed, TextRange(offset, offset + typed.length)), editor))

  private fun onDocumentChanged(event: DocumentEvent) {
    if (inserting) return
    val new = event.newFragment.toString()
    val range = TextRange(event.offset, event.offset + new.length)
    val typing = when {
      event.oldLength > 0 -> null
      (editor as? EditorImpl)?.isInsertingPairedEnclosure == true -> TypingEvent.PairedEnclosureInsertion(new, range)
      new.startsWith("\n") && new.isBlank() -> TypingEvent.NewLine(new, range)
      new.length == 1 -> TypingEvent.OneSymbol(new, range)
      else -> null
    }
    when {
      typing != null -> invokeEvent(InlineCompletionEvent.DocumentChange(typing, editor))
      event.oldLength == 1 && new.isEmpty() -> invokeEvent(InlineCompletionEvent.Backspace(editor))
      else -> hide()
    }
  }

  /** Waits until pending calls ran and no provider computes. */
  fun waitUntilIdle() {
    while (true) {
      if (!EventQueue.isDispatchThread()) EventQueue.invokeAndWait {}
      val job = synchronized(lock) { session?.job }?.takeIf { it.isActive }
      if (job == null) {
        if (!EventQueue.isDispatchThread()) EventQueue.invokeAndWait {}
        if (synchronized(lock) { session?.job }?.isActive != true) return
        continue
      }
      runBlocking { job.join() }
    }
  }

  internal fun dispose() {
    hide()
    Disposer.dispose(disposable)
    scope.cancel()
  }

  private companion object {
    val LOG = logger<InlineCompletionHandler>()
  }
}
