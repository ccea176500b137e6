// Stand-in for the IntelliJ Platform host: the brace pairs of a language.
package com.intellij.codeInsight.highlighting

import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.JavaTokenType as T
import com.intellij.psi.tree.IElementType

class BraceMatcher(private val pairs: List<Pair<IElementType, IElementType>>) {
  fun getOppositeBraceTokenType(type: IElementType): IElementType? =
    pairs.firstNotNullOfOrNull { (open, close) -> if (type == open) close else if (type == close) open else null }
}

object BraceMatchingUtil {
  private val JAVA = BraceMatcher(listOf(T.LPARENTH to T.RPARENTH, T.LBRACE to T.RBRACE, T.LBRACKET to T.RBRACKET))

  /**
   * Only Java has brace pairs here; the platform uses each language's registered brace matcher.
   */
  @JvmStatic
  fun getBraceMatcher(fileType: FileType, language: Language): BraceMatcher =
    if (language == JavaLanguage.INSTANCE || (fileType as? LanguageFileType)?.language == JavaLanguage.INSTANCE) JAVA else BraceMatcher(emptyList())
}
