// Stand-in for the IntelliJ Platform host: a file the IDE knows, and the lookup of its document.
package com.intellij.openapi.vfs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.UserDataHolderBase

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val fileType: FileType
  open val path: String get() = "/$name"
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  /**
   * Always true here; the platform's turns false once the file is deleted.
   */
  open val isValid: Boolean get() = true

  /** The file's text as it was opened; its document holds the text from then on. */
  abstract val content: CharSequence

  override fun toString(): String = path
}

object VirtualFileUtil {
  @JvmStatic
  fun findDocument(file: VirtualFile): Document? = FileDocumentManager.getInstance().getDocument(file)
}
