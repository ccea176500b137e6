// Stand-in for the IntelliJ Platform host: the Java language.
package com.intellij.lang.java

import com.intellij.ide.highlighter.JavaFileType
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType

class JavaLanguage private constructor() : Language("JAVA") {
  override val associatedFileType: LanguageFileType get() = JavaFileType.INSTANCE

  companion object {
    @JvmField
    val INSTANCE: JavaLanguage = JavaLanguage()
  }
}
