// Stand-in for the IntelliJ Platform host: the running inline completion session of an editor and what it shows.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.Job

class InlineCompletionState {
  /** The elements shown now. */
  @Volatile var elements: List<InlineCompletionElement> = emptyList()
    internal set
}

class InlineCompletionContext(val editor: Editor, val language: Language) {
  val state = InlineCompletionState()

  companion object {
    fun getOrNull(editor: Editor): InlineCompletionContext? = InlineCompletionSession.getOrNull(editor)?.context
  }
}

class InlineCompletionSession(
  val editor: Editor,
  val provider: InlineCompletionProvider,
  val request: InlineCompletionRequest,
  val context: InlineCompletionContext,
) {
  val logs = InlineCompletionLogsContainer()
  internal var job: Job? = null
  /** The shown variant; null while the provider computes. */
  @Volatile var snapshot: InlineCompletionVariant.Snapshot? = null
    internal set
  internal var presentables: List<InlineCompletionElement.Presentable> = emptyList()

  companion object {
    fun getOrNull(editor: Editor): InlineCompletionSession? = InlineCompletion.getHandlerOrNull(editor)?.session
  }
}
