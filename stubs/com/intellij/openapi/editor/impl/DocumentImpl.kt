// Stand-in for the IntelliJ Platform host: a document over a string with its line starts.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  private val listeners = CopyOnWriteArrayList<DocumentListener>()
  @Volatile
  private var content: String = text.toString()
  @Volatile
  private var lineStarts: IntArray = computeLineStarts(content)

  override var modificationStamp: Long = 0L
    private set

  override val text: String get() = content
  override val charsSequence: CharSequence get() = content
  override val textLength: Int get() = content.length
  override val lineCount: Int get() = lineStarts.size

  override fun getLineNumber(offset: Int): Int {
    require(offset in 0..content.length) { "Offset $offset out of [0, ${content.length}]" }
    val index = lineStarts.binarySearch(offset)
    return if (index >= 0) index else -index - 2
  }

  override fun getLineStartOffset(line: Int): Int = lineStarts[line]

  override fun getLineEndOffset(line: Int): Int =
    if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else content.length

  /**
   * No write-action check is made here, unlike the platform's document, which throws when it is
   * changed outside a write action.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    val event = DocumentEvent(this, startOffset, content.substring(startOffset, endOffset), s.toString())
    listeners.forEach { it.beforeDocumentChange(event) }
    synchronized(this) {
      content = content.replaceRange(startOffset, endOffset, s)
      lineStarts = computeLineStarts(content)
      modificationStamp++
    }
    listeners.forEach { it.documentChanged(event) }
  }

  override fun addDocumentListener(listener: DocumentListener) {
    listeners += listener
  }

  override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  override fun removeDocumentListener(listener: DocumentListener) {
    listeners -= listener
  }

  private companion object {
    /**
     * A '\r' is neither rejected nor taken as a line break here, whereas the platform's document
     * refuses text that holds '\r'.
     */
    fun computeLineStarts(text: String): IntArray =
      (listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }).toIntArray()
  }
}
