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

/** The gutter: holds the converter of its line numbers. */
class EditorGutterComponentEx : JComponent() {
  var lineNumberConverter: LineNumberConverter = LineNumberConverter.Default
}

class EditorMarkupModel(document: com.intellij.openapi.editor.Document) : MarkupModel(document) {
  var isErrorStripeVisible = true
}
