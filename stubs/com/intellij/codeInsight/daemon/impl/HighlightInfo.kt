// Stand-in for the IntelliJ Platform host: a highlighted range of a file and what colours it.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.psi.PsiFile

class HighlightInfoType(val name: String, val attributesKey: TextAttributesKey)

class HighlightInfo(val type: HighlightInfoType, val startOffset: Int, val endOffset: Int, val forcedTextAttributes: TextAttributes?)

fun interface HighlightInfoFilter {
  fun accept(info: HighlightInfo, file: PsiFile?): Boolean
}
