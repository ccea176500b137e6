package com.intellij.ml.inline.completion.impl.postprocessing

import com.intellij.ml.inline.completion.impl.MLCompletionParameters

/** Adds a language's own stages to the post-processing pipeline of a request. */
interface MLCompletionPipelineConfigurator {
  /**
   * Called once per request, so the stages may depend on its parameters.
   */
  fun configure(parameters: MLCompletionParameters): MLCompletionPipelineConfiguration

  /**
   * For languages with no stages of their own; it always returns the shared EMPTY configuration.
   */
  object Empty : MLCompletionPipelineConfigurator {
    override fun configure(parameters: MLCompletionParameters): MLCompletionPipelineConfiguration = MLCompletionPipelineConfiguration.EMPTY
  }
}
