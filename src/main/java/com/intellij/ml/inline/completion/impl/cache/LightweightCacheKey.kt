/*
 * Identifies an editor state for cache lookup by hashing the document text before and after the
 * caret's line, keeping that line's text split at the offset, and recording the file path. Keys
 * are built under a read action, through a suspending or a blocking entry point, from an explicit
 * offset or from the caret offset.
 */
package com.intellij.ml.inline.completion.impl.cache

import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.TextRange
import com.intellij.util.DocumentUtil

data class LightweightCacheKey(
  val documentPrefixHash: Int,
  val documentPostfixHash: Int,
  val linePrefix: String,
  val lineSuffix: String,
  val filePath: String
) {
  /**
   * Checks this key against a stored one. Hashes and path must be equal, this line prefix may
   * extend the stored one, and this line suffix may have extra text in front of the stored one; so
   * a prefix "val xy" matches a stored "val x".
   */
  fun matches(other: LightweightCacheKey): Boolean {
    return documentPrefixHash == other.documentPrefixHash
           && documentPostfixHash == other.documentPostfixHash
           && filePath == other.filePath
           && lineSuffix.endsWith(other.lineSuffix)
           && linePrefix.startsWith(other.linePrefix)
  }

  companion object {
    private fun build(editor: Editor, offset: Int): LightweightCacheKey {
      // Throws if the current operation was canceled, before any document text is read.
      ProgressManager.checkCanceled()
      val document = editor.document

      val (prefix, lineSplit, postfix) = splitByCurrentLine(document, offset)
      val (linePrefix, lineSuffix) = lineSplit

      return LightweightCacheKey(
        prefix.hashCode(), postfix.hashCode(),
        linePrefix,
        lineSuffix,
        editor.virtualFile.path
      )
    }

    private fun CharSequence.subSequenceAfter(startIndex: Int): CharSequence {
      return this.subSequence(startIndex, this.length)
    }

    private fun CharSequence.subSequenceBefore(endIndex: Int): CharSequence {
      return this.subSequence(0, endIndex)
    }

    private fun splitByCurrentLine(
      document: Document, offset: Int
    ): Triple<CharSequence, Pair<String, String>, CharSequence> {
      val line = document.getLineNumber(offset)
      val range = DocumentUtil.getLineTextRange(document, line)

      fun getTextSafe(start: Int, end: Int): String {
        // Guards empty or inverted ranges, such as a caret at the start of its line, by returning
        // an empty string.
        return if (start >= end) "" else document.getText(TextRange(start, end))
      }

      val linePrefix = getTextSafe(range.startOffset, offset).removeSuffix("\n")
      val lineSuffix = getTextSafe(offset, range.endOffset)

      val prefix = document.charsSequence.subSequenceBefore(range.startOffset)
      val postfix = document.charsSequence.subSequenceAfter(range.endOffset)

      return Triple(prefix, linePrefix to lineSuffix, postfix)
    }

    suspend fun of(editor: Editor, offset: Int): LightweightCacheKey = readAction { build(editor, offset) }

    fun ofBlocking(editor: Editor, offset: Int): LightweightCacheKey = runReadAction { build(editor, offset) }
    suspend fun of(editor: Editor): LightweightCacheKey = readAction { build(editor, editor.caretModel.offset) }
    fun ofBlocking(editor: Editor): LightweightCacheKey = runReadAction { build(editor, editor.caretModel.offset) }
  }
}
