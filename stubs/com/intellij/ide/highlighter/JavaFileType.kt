// Stand-in for the IntelliJ Platform host: the file type of `.java` files.
package com.intellij.ide.highlighter

import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.fileTypes.LanguageFileType

class JavaFileType private constructor() : LanguageFileType(JavaLanguage.INSTANCE) {
  override val name: String get() = "JAVA"
  override val defaultExtension: String get() = "java"

  companion object {
    @JvmField
    val INSTANCE: JavaFileType = JavaFileType()
  }
}
