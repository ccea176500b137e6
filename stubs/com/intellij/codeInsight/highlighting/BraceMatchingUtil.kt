// Stand-in for the IntelliJ Platform host: the brace pairs of a language.
package com.intellij.codeInsight.highlighting

import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.JavaTokenType
import com.intellij.psi.tree.IElementType

interface BraceMatcher {
  fun getOppositeBraceTokenType(type: IElementType): IElementType?
}

/** A matcher over a list of (open, close) token type pairs. */
class PairedBraceMatcherAdapter(private val pairs: List<Pair<IElementType, IElementType>>) : BraceMatcher {
  override fun getOppositeBraceTokenType(type: IElementType): IElementType? =
    pairs.firstNotNullOfOrNull { (open, close) -> if (type == open) close else if (type == close) open else null }
}

object BraceMatchingUtil {
  private val matchers: Map<Language, BraceMatcher> = mapOf(
    JavaLanguage.INSTANCE to PairedBraceMatcherAdapter(listOf(
      JavaTokenType.LPARENTH to JavaTokenType.RPARENTH, JavaTokenType.LBRACE to JavaTokenType.RBRACE, JavaTokenType.LBRACKET to JavaTokenType.RBRACKET))
  )
  private val NONE = PairedBraceMatcherAdapter(emptyList())

  /** The matcher of [language], else of the file type's language; one knowing no braces for other languages. */
  @JvmStatic
  fun getBraceMatcher(fileType: FileType, language: Language): BraceMatcher =
    matchers[language] ?: (fileType as? LanguageFileType)?.language?.let { matchers[it] } ?: NONE
}
