package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal

/** The proposals entering the pipeline, with the text around the caret. */
internal data class PipelineStartsWith(
  val proposals: List<RawMLCompletionProposal>,
  val previewContext: PreviewContext?,
) : SessionMessagePayload()

/** The file text before and after the caret. */
data class PreviewContext(val prefix: String, val suffix: String, val language: Language)
