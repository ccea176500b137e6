/*
 * Declares what a language supplies to handle brackets and quotes in ML completion proposals: a
 * lexer, an enclosure definition, a brace matcher for a file type and language, and the closing
 * components a proposal lacks. Each ClosingComponent is tied to the offset of its opening. It is
 * either one enclosure character or free text that may force a line break.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionProposalsContext
import com.intellij.openapi.fileTypes.FileType

interface MLCompletionEnclosuresSupporter {
  sealed interface ClosingComponent {
    val text : String
    val openOffset : Int
    val forceLineBreak : Boolean

    /**
     * Its text is always the single closing character, and it never forces a line break.
     */
    data class Enclosure(val enclosure: Char, override val openOffset: Int) : ClosingComponent {
      override val text: String = enclosure.toString()

      override val forceLineBreak: Boolean
        get() = false
    }

    /**
     * Free-form closing text, with the line-break flag set by whoever creates it.
     */
    data class Other(override val text: String, override val openOffset: Int, override val forceLineBreak: Boolean) : ClosingComponent
  }

  val lexer: MLCompletionLexer

  val definition : MLCompletionEnclosuresDefinition

  fun getBraceMatcher(fileType: FileType, language: Language): MLCompletionBraceMatcher

  fun getMissingClosingComponents(proposalsContext: MLCompletionProposalsContext, proposal: RawMLCompletionProposal): List<ClosingComponent>
}
