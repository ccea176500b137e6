// Stand-in for the IntelliJ Platform host: one document per file, and the file of each document.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.util.Collections
import java.util.WeakHashMap

class FileDocumentManager {
  private val files = Collections.synchronizedMap(WeakHashMap<Document, VirtualFile>())

  /**
   * Never null here; the platform's gives null for files without a document.
   */
  fun getDocument(file: VirtualFile): Document = synchronized(file) {
    file.getUserData(DOCUMENT_KEY) ?: DocumentImpl(file.content).also {
      file.putUserData(DOCUMENT_KEY, it)
      files[it] = file
    }
  }

  fun getFile(document: Document): VirtualFile? = files[document]

  /** The documents of every file opened so far. */
  val openDocuments: List<Document> get() = synchronized(files) { files.keys.toList() }

  companion object {
    private val DOCUMENT_KEY = Key.create<Document>("file.document")
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}
