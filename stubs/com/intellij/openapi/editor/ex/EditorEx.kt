// Stand-in for the IntelliJ Platform host: the extended editor API, its gutter and markup model.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LineNumberConverter
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface EditorEx : Editor {
  var file: VirtualFile?
  var isCaretEnabled: Boolean
  var highlighter: EditorHighlighter?
  val gutterComponentEx: EditorGutterComponentEx
}

/** The gutter: paints line numbers through its converter. */
class EditorGutterComponentEx(private val editor: Editor) : JComponent() {
  var lineNumberConverter: LineNumberConverter = LineNumberConverter.Default

  fun lineNumberText(line: Int): String = lineNumberConverter.convert(editor, line + 1)?.toString() ?: ""
}

class EditorMarkupModel(document: com.intellij.openapi.editor.Document) : MarkupModel(document) {
  var isErrorStripeVisible = true
}
