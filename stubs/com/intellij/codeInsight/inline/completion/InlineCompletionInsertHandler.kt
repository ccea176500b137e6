// Stand-in for the IntelliJ Platform host: what runs around the insertion of an accepted suggestion.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.psi.PsiFile
import java.awt.Color
import java.awt.Font

/** Carries the accepted suggestion's user data; [insertedRange] is set once the text is in. */
class InlineCompletionInsertEnvironment(
  val editor: Editor,
  val file: PsiFile,
  var insertedRange: TextRange,
  data: UserDataHolder,
) : UserDataHolder by data

interface InlineCompletionInsertHandler {
  fun beforeInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>) {}

  fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>)
}

/** Puts the caret at the end of the inserted text (past the skipped characters, before a virtual line ending). */
open class DefaultInlineCompletionInsertHandler : InlineCompletionInsertHandler {
  override fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>) {
    environment.editor.caretModel.moveToOffset(environment.insertedRange.endOffset)
  }
}

/**
 * Here attributes ignores the editor and always gives gray italic. IntelliJ takes the colour from
 * the editor's colour scheme.
 */
object InlineCompletionFontUtils {
  /** The gray italic of a suggestion in [editor]. */
  fun attributes(editor: Editor): TextAttributes = TextAttributes(Color.GRAY, fontType = Font.ITALIC)

  fun font(editor: Editor): Font = editor.colorsScheme.getFont(EditorFontType.ITALIC)
}
