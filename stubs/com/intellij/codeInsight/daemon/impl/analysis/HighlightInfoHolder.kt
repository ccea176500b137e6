// Stand-in for the IntelliJ Platform host: collects the highlights of a file that its filters let through.
package com.intellij.codeInsight.daemon.impl.analysis

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoFilter
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesScheme
import com.intellij.psi.PsiFile

open class HighlightInfoHolder(val contextFile: PsiFile, vararg filters: HighlightInfoFilter) {
  private val filters = filters.toList()
  private val infos = ArrayList<HighlightInfo>()

  fun add(info: HighlightInfo) {
    if (filters.all { it.accept(info, contextFile) }) infos += info
  }

  fun size(): Int = infos.size
  fun get(i: Int): HighlightInfo = infos[i]

  open fun getColorsScheme(): TextAttributesScheme = EditorColorsManager.getInstance().globalScheme
}
