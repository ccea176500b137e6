// Stand-in for the IntelliJ Platform host: a language, compared by identity.
package com.intellij.lang

import com.intellij.openapi.fileTypes.LanguageFileType

/**
 * Unlike the platform, a repeated ID is not rejected here.
 */
open class Language(val id: String) {
  open val displayName: String get() = id
  open val associatedFileType: LanguageFileType? get() = null

  override fun toString(): String = "Language: $id"

  companion object {
    @JvmField
    val ANY: Language = Language("")
  }
}
