package com.intellij.ml.inline.completion.impl.kit

import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement

/**
 * It sees only the location, never the suggestion itself.
 */
interface MLCompletionMultilineSupporter {
  /** Whether a multi-line suggestion fits at [offset], where [element] is. */
  fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int): Boolean
}
