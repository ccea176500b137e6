// Stand-in for the IntelliJ Platform host: file types, chosen by a file's extension.
package com.intellij.openapi.fileTypes

import com.intellij.ide.highlighter.JavaFileType
import com.intellij.lang.Language

interface FileType {
  val name: String
  val defaultExtension: String
}

abstract class LanguageFileType(val language: Language) : FileType

class PlainTextFileType private constructor() : LanguageFileType(PlainTextLanguage) {
  override val name: String get() = "PLAIN_TEXT"
  override val defaultExtension: String get() = "txt"

  companion object {
    @JvmField
    val INSTANCE: PlainTextFileType = PlainTextFileType()
  }
}

object PlainTextLanguage : Language("TEXT") {
  override val associatedFileType: LanguageFileType get() = PlainTextFileType.INSTANCE
}

class UnknownFileType private constructor() : FileType {
  override val name: String get() = "UNKNOWN"
  override val defaultExtension: String get() = ""

  companion object {
    @JvmField
    val INSTANCE: UnknownFileType = UnknownFileType()
  }
}

class FileTypeManager {
  private val fileTypes: List<FileType> get() = listOf(JavaFileType.INSTANCE, PlainTextFileType.INSTANCE)

  /**
   * Only the Java and plain-text types are known here; the platform matches the name against all
   * registered file types.
   */
  fun getFileTypeByFileName(name: String): FileType =
    fileTypes.firstOrNull { name.endsWith("." + it.defaultExtension) } ?: UnknownFileType.INSTANCE

  companion object {
    private val instance = FileTypeManager()

    @JvmStatic
    fun getInstance(): FileTypeManager = instance
  }
}
