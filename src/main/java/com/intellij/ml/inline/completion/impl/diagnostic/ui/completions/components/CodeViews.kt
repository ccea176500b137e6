/*
 * Builds a read-only, syntax-highlighted code viewer component from a string. The text is wrapped
 * in an in-memory file, so the file type drives highlighting, and that file's document backs an
 * editor viewer. The gutter shows line numbers shifted by a caller-given offset, and range
 * highlights are layered on top. The editor stays alive until the passed disposable is disposed,
 * which then releases it.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LineNumberConverter
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorMarkupModel
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.observable.util.whenDisposed
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.JBColor

import java.awt.Color

import javax.swing.JComponent

/**
 * Wraps the text in an in-memory file so the platform can derive a document and a highlighter from
 * it.
 */
private fun createFile(content: String, fileType: FileType): LightVirtualFile {
  val file = LightVirtualFile("temp", fileType, content)
  // An unknown type falls back to plain text, so the highlighter is built for a registered type.
  if (file.fileType == UnknownFileType.INSTANCE) {
    file.fileType = PlainTextFileType.INSTANCE
  }
  return file
}

/**
 * Configures a viewer over the given document; the caller owns its lifetime through the
 * disposable.
 */
private fun createViewEditor(file: LightVirtualFile, document: Document,
                             lineNumbersOffset: Int,
                             disposable: Disposable): EditorEx {
  val factory = EditorFactory.getInstance()
  // Passing null for the project creates the viewer without project context; the cast relies on
  // the factory returning an EditorEx.
  val editor = factory.createViewer(document, null) as EditorEx
  // Editors from EditorFactory must be released explicitly, or they leak; this ties that release
  // to the caller's disposable.
  disposable.whenDisposed {
    factory.releaseEditor(editor)
  }
  editor.file = file
  editor.isCaretEnabled = true
  // The highlighter comes from the file, so its type decides the colouring.
  editor.highlighter = EditorHighlighterFactory.getInstance()
    .createEditorHighlighter(null, file)
  (editor.markupModel as EditorMarkupModel).isErrorStripeVisible = false
  editor.settings.apply {
    isDndEnabled = false
    isLineNumbersShown = true
    additionalLinesCount = 0
    isLineMarkerAreaShown = false
    isFoldingOutlineShown = false
    isRightMarginShown = false
    isShowIntentionBulb = false
    // Long lines wrap to the component width, but no wrap markers are drawn.
    isUseSoftWraps = true
    isPaintSoftWraps = false
    isRefrainFromScrolling = true
    isAdditionalPageAtBottom = false
    isCaretRowShown = false
    // Shifts shown numbers, e.g. with offset 10 the gutter line numbered 1 reads 11.
    editor.gutterComponentEx.lineNumberConverter = object : LineNumberConverter {
      override fun convert(editor: Editor, lineNumber: Int): Int {
        return lineNumber + lineNumbersOffset
      }

      override fun getMaxLineNumber(editor: Editor): Int {
        // The largest shown number sizes the gutter, e.g. 5 lines with offset 10 gives 15.
        return document.lineCount + lineNumbersOffset
      }
    }
  }
  return editor
}

private fun applyHighlighting(
  editor: Editor,
  suggestionHighlightingRange: TextRange?,
  customHighlighting: List<Pair<TextRange, TextAttributes>>
) {
  // The suggestion range, if any, gets a wavy underline at layer 100.
  suggestionHighlightingRange?.let {
    editor.markupModel.addRangeHighlighter(it.startOffset, it.endOffset, 100,
                                           TextAttributes().apply {
                                             withAdditionalEffect(
                                               EffectType.WAVE_UNDERSCORE,
                                               JBColor(Color(0xCC66FF), Color(0xCC66FF)
                                               )
                                             )
                                           },
                                           HighlighterTargetArea.EXACT_RANGE)
  }
  // Custom ranges use layer 200, so they paint above the suggestion underline where the two
  // overlap.
  customHighlighting.forEach { (range, attributes) ->
    editor.markupModel.addRangeHighlighter(range.startOffset, range.endOffset, 200, attributes, HighlighterTargetArea.EXACT_RANGE)
  }
}

fun createCodeViewerComponent(
  code: String, suggestionHighlightingRange: TextRange?, fileType: FileType,
  lineNumbersOffset: Int, disposable: Disposable, customHighlighting: List<Pair<TextRange, TextAttributes>> = emptyList()
): JComponent {
  val file = createFile(code, fileType)
  // Fails loudly when the in-memory file yields no document, since nothing could be shown.
  val document = VirtualFileUtil.findDocument(file) ?: error("Can't create inmemory document")
  val editor = createViewEditor(file, document, lineNumbersOffset, disposable)
  applyHighlighting(editor, suggestionHighlightingRange, customHighlighting)
  return editor.component
}
