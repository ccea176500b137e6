package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile

/** The proposal sent to the filter model, with where it was requested. */
internal data class ProposalForFilterModel(
  val proposal: AnalyzedMLCompletionProposal,
  val documentAtCompletion: Document,
  val offsetAtCompletion: Int,
  val fetchedFile: PsiFile,
) : SessionMessagePayload()
