package com.intellij.ml.inline.completion.impl

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.concurrency.annotations.RequiresReadLock

data class MLCompletionParameters(
  val editor: Editor,
  val file: PsiFile,
  val offset: Int,
  val position: PsiElement,
  val inlineRequest: InlineCompletionRequest,
  @Deprecated("None of the current UX modes support extension of lookup items")
  val lookupItemPrefix: LookupElement? // Suppose we typed chars "abc", then [a,b,c] chars are set to contributors,
  // besides, lookupItemPrefix = "obj.field" lookup element is set to contributors,
  // and a contributor can return "obj.field.foo" as proposal which replaces previous variant and shifts caret by 4 chars
) {

  val fileLanguage: Language get() = file.language

  /**
   * Project and language are derived from the file on each access rather than stored.
   */
  val project: Project get() = file.project

  companion object {
    /**
     * Must run under a read lock because the element at the offset is resolved from the PSI tree.
     */
    @RequiresReadLock
    fun fromRequest(request: InlineCompletionRequest): MLCompletionParameters = MLCompletionParameters(
      request.editor,
      request.file,
      request.endOffset,
      PsiUtilCore.getElementAtOffset(request.file, request.endOffset),
      request,
      null
    )
  }

}
