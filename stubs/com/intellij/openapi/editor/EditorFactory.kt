// Stand-in for the IntelliJ Platform host: creates and releases editors over documents.
package com.intellij.openapi.editor

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class EditorFactory {
  private val editors = CopyOnWriteArrayList<Editor>()

  fun createDocument(text: CharSequence): Document = DocumentImpl(text.toString())

  /** An editor of a project's file gets the inline completion handler, as the IDE does. */
  fun createEditor(document: Document, project: Project?, file: VirtualFile? = FileDocumentManager.getInstance().getFile(document)): Editor =
    register(EditorImpl(document, project, file, false)).also { if (project != null) InlineCompletion.install(it) }

  fun createViewer(document: Document, project: Project? = null): Editor = register(EditorImpl(document, project, null, true))

  fun releaseEditor(editor: Editor) {
    if (editors.remove(editor)) {
      InlineCompletion.uninstall(editor)
      (editor as EditorImpl).release()
    }
  }

  private fun register(editor: EditorImpl) = editor.also { editors += it }

  companion object {
    private val instance = EditorFactory()
    @JvmStatic fun getInstance(): EditorFactory = instance
  }
}
