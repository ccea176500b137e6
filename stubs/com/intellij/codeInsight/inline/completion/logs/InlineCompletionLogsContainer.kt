// Stand-in for the IntelliJ Platform host: the log fields gathered for one inline completion session.
package com.intellij.codeInsight.inline.completion.logs

import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

class InlineCompletionLogsContainer {
  private val fields = ConcurrentHashMap<String, Any>()
  val logs: Map<String, Any> get() = fields.toMap()

  /** Records [value] under [name]; a null value removes it. */
  fun add(name: String, value: Any?) {
    if (value == null) fields.remove(name) else fields[name] = value
  }

  companion object {
    /** The container of the editor's current session. */
    fun get(editor: Editor): InlineCompletionLogsContainer? = InlineCompletionSession.getOrNull(editor)?.logs
  }
}
