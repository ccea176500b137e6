// Stand-in for the IntelliJ Platform host: the editor highlighter of a file and its factory.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Knows the file type whose lexer colours the editor's text. */
class EditorHighlighter(val fileType: FileType)

class EditorHighlighterFactory {
  fun createEditorHighlighter(project: Project?, file: VirtualFile): EditorHighlighter = EditorHighlighter(file.fileType)

  companion object {
    private val instance = EditorHighlighterFactory()
    @JvmStatic fun getInstance(): EditorHighlighterFactory = instance
  }
}
