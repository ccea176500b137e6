// Stand-in for the IntelliJ Platform host: a file that lives in memory only.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.vfs.VirtualFile

class LightVirtualFile(
  override val name: String,
  override var fileType: FileType,
  override val content: CharSequence,
) : VirtualFile() {
  constructor(name: String, content: CharSequence) : this(name, FileTypeManager.getInstance().getFileTypeByFileName(name), content)
}
