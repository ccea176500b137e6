// Stand-in for the IntelliJ Platform host: notifications of document changes.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import java.util.EventListener

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
  val oldLength: Int get() = oldFragment.length
  val newLength: Int get() = newFragment.length
}

interface DocumentListener : EventListener {
  fun beforeDocumentChange(event: DocumentEvent) {}
  fun documentChanged(event: DocumentEvent) {}
}
